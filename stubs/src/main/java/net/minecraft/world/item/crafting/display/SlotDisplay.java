// Stand-in for the game's net.minecraft.world.item.crafting.display.SlotDisplay (not served by any registry).
package net.minecraft.world.item.crafting.display;

import java.util.List;
import net.minecraft.world.item.ItemStack;

/** What a recipe slot shows: one or more stacks. */
public interface SlotDisplay {
    List<ItemStack> resolveForStacks(SlotDisplayContext context);

    /** A slot showing one fixed stack. */
    record ItemStackSlotDisplay(ItemStack stack) implements SlotDisplay {
        @Override
        public List<ItemStack> resolveForStacks(SlotDisplayContext context) {
            return List.of(stack.copy());
        }
    }
}
