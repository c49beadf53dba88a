package com.obvora.neoforge.client;

import net.minecraft.class_2561;
import net.minecraft.class_437;

/** Base class for the ported screens. */
abstract class PortScreen extends class_437 {
    /**
     * This only passes the title through to the screen superclass.
     */
    protected PortScreen(class_2561 title) { super(title); }
}
