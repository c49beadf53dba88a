package com.obvora.neoforge.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.Identifier;

/** Packet payload that has an id and writes itself to a buffer. */
public interface TablePayload {

    Identifier id();

    /**
     * Any decoder must read fields back in the order written here.
     */
    void encode(FriendlyByteBuf buf);
}
