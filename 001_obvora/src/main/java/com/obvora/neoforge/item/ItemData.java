package com.obvora.neoforge.item;

import net.minecraft.class_1799;
import net.minecraft.class_2487;
import net.minecraft.class_9279;
import net.minecraft.class_9334;

/** Reads and writes custom data on an item stack. */
public final class ItemData {
    /**
     * Static helpers only; never instantiated.
     */
    private ItemData() {}

    /**
     * Same lookup as the board insert tooltip uses when checking for BoardSave.
     */
    public static class_2487 read(class_1799 stack) {
        return stack.method_58695(class_9334.field_49628, class_9279.field_49302).method_57461();
    }

    public static void write(class_1799 stack, class_2487 tag) {
        stack.method_57379(class_9334.field_49628, class_9279.method_57456(tag.method_10553()));
    }
}
