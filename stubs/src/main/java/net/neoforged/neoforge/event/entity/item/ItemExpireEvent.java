// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.item.ItemExpireEvent (not served by any registry).
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;

/**
 * Posted when a dropped item reaches its lifespan. Listeners that add extra life keep it in the
 * world for that many more ticks; otherwise it is discarded.
 */
public final class ItemExpireEvent extends ItemEvent {
    private int extraLife;

    public ItemExpireEvent(ItemEntity item) {
        super(item);
    }

    public int getExtraLife() {
        return extraLife;
    }

    public void addExtraLife(int extraLife) {
        if (extraLife < 0) throw new IllegalArgumentException("extra life must not be negative: " + extraLife);
        this.extraLife += extraLife;
    }
}
