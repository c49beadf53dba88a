/*
 * Callers get a detached tag from read, edit it, then call write to store it.
 */
package com.obvora.neoforge.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/** Reads and writes custom data on an item stack. */
public final class ItemData {
    private ItemData() {}

    public static CompoundTag read(ItemStack stack) {
        // A stack without custom data yields an empty tag.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static void write(ItemStack stack, CompoundTag tag) {
        // Copying keeps later edits to the caller's tag off the stack.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag.copy()));
    }
}
