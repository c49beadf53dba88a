// Stand-in for the game's net.minecraft.world.inventory.AbstractContainerMenu (not served by any registry).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

/** An open container screen's server side: its id and slots. */
public abstract class AbstractContainerMenu {
    public final int containerId;
    public final List<Slot> slots = new ArrayList<>();

    protected AbstractContainerMenu(int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }
}
