// Stand-in for the game's net.minecraft.world.ContainerHelper (not served by any registry).
package net.minecraft.world;

import java.util.List;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Saves and loads the stacks of a container under "Items", each with its slot. */
public final class ContainerHelper {
    private ContainerHelper() {
    }

    public static void saveAllItems(ValueOutput output, List<ItemStack> items) {
        saveAllItems(output, items, true);
    }

    public static void saveAllItems(ValueOutput output, List<ItemStack> items, boolean alwaysPutTag) {
        ValueOutput.ValueOutputList list = output.childrenList("Items");
        for (int slot = 0; slot < items.size(); slot++) {
            ItemStack stack = items.get(slot);
            if (stack.isEmpty()) continue;
            ValueOutput entry = list.addChild();
            entry.putByte("Slot", (byte) slot);
            entry.store(ItemStack.MAP_CODEC, stack);
        }
        if (list.isEmpty() && !alwaysPutTag) output.discard("Items");
    }

    /** Saves into a tag (the older form); returns the tag. */
    public static CompoundTag saveAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registries);
        saveAllItems(output, items, true);
        tag.merge(output.buildResult());
        return tag;
    }

    /** Loads from a tag (the older form). */
    public static void loadAllItems(CompoundTag tag, NonNullList<ItemStack> items, HolderLookup.Provider registries) {
        loadAllItems(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag), items);
    }

    public static void loadAllItems(ValueInput input, List<ItemStack> items) {
        for (ValueInput entry : input.childrenListOrEmpty("Items")) {
            int slot = entry.getByteOr("Slot", (byte) 0) & 255;
            if (slot >= items.size()) continue;
            entry.read(ItemStack.MAP_CODEC).ifPresent(stack -> items.set(slot, stack));
        }
    }
}
