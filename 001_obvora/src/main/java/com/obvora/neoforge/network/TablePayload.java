package com.obvora.neoforge.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;

/** Packet payload that has an id and writes itself to a buffer. */
public interface TablePayload {

    class_2960 id();

    /**
     * Any decoder must read fields back in the order written here.
     */
    void encode(class_2540 buf);
}
