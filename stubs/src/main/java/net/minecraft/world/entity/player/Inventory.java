// Stand-in for the game's net.minecraft.world.entity.player.Inventory (not served by any registry).
package net.minecraft.world.entity.player;

import java.util.function.Predicate;
import net.minecraft.core.NonNullList;
import net.minecraft.util.Prediction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

/**
 * A player's 36 main slots (0 to 8 the hotbar) plus 4 armour slots and the offhand (40).
 */
public final class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    private static final int SIZE = 41;

    public final Player player;
    private final NonNullList<ItemStack> items = NonNullList.withSize(SIZE, ItemStack.EMPTY);
    private int selected;

    public Inventory(Player player) {
        this.player = player;
    }

    public int getSelectedSlot() {
        return selected;
    }

    public void setSelectedSlot(int slot) {
        if (slot < 0 || slot >= 9) throw new IllegalArgumentException("Invalid selected slot " + slot);
        this.selected = slot;
    }

    public ItemStack getSelectedItem() {
        return items.get(selected);
    }

    public ItemStack setSelectedItem(ItemStack stack) {
        return items.set(selected, stack);
    }

    @Override
    public int getContainerSize() {
        return SIZE;
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < SIZE ? items.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        return stack.isEmpty() || amount <= 0 ? ItemStack.EMPTY : stack.split(amount);
    }

    @Override
    public void clearContent() {
        items.clear();
    }

    public boolean contains(Predicate<ItemStack> test) {
        return hasAnyMatching(test);
    }

    /**
     * Moves as much of the stack as fits into the main slots: first onto the selected stack and
     * matching stacks, then into empty slots. The given stack shrinks by what was taken.
     */
    public boolean add(ItemStack stack) {
        // In creative mode the game empties the stack and reports success, while this stub adds it
        // like any other stack.
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        // The offhand is tried only after every main slot in this stub, while the game tries the
        // selected slot, then the offhand, then the main slots.
        mergeInto(selected, stack);
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) mergeInto(i, stack);
        if (!stack.isEmpty() && ItemStack.isSameItemSameComponents(getItem(SLOT_OFFHAND), stack)) mergeInto(SLOT_OFFHAND, stack);
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
                items.set(i, stack.split(moved));
            }
        }
        return stack.getCount() < before;
    }

    private void mergeInto(int slot, ItemStack stack) {
        ItemStack present = items.get(slot);
        if (present.isEmpty() || !ItemStack.isSameItemSameComponents(present, stack)) return;
        int room = present.getMaxStackSize() - present.getCount();
        int moved = Math.min(room, stack.getCount());
        if (moved <= 0) return;
        present.grow(moved);
        stack.shrink(moved);
    }

    /** Adds the stack; what does not fit is dropped at the player. */
    public void placeItemBackInInventory(ItemStack stack, Prediction prediction) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack.copy(), false);
            stack.setCount(0);
        }
    }

    public void placeItemBackInInventory(ItemStack stack) {
        placeItemBackInInventory(stack, Prediction.SERVER_ONLY);
    }
}
