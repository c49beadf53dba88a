// Stand-in for the game's net.minecraft.world.inventory.CraftingMenu (not served by any registry).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

/** A crafting table's menu: slot 0 is the result, slots 1 to 9 the grid. */
public final class CraftingMenu extends AbstractContainerMenu {
    private final SimpleContainer result = new SimpleContainer(1);
    private final SimpleContainer grid = new SimpleContainer(9);

    public CraftingMenu(int containerId) {
        super(containerId);
        addSlot(new Slot(result, 0));
        for (int i = 0; i < 9; i++) addSlot(new Slot(grid, i));
    }
}
