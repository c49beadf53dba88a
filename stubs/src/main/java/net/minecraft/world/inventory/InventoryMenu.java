// Stand-in for the game's net.minecraft.world.inventory.InventoryMenu (not served by any registry).
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Inventory;

/** The player's own inventory menu (container id 0): one slot per inventory slot. */
public final class InventoryMenu extends AbstractContainerMenu {
    public InventoryMenu(Inventory inventory) {
        super(0);
        for (int i = 0; i < inventory.getContainerSize(); i++) addSlot(new Slot(inventory, i));
    }
}
