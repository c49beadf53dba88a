// Stand-in for Forge's net.minecraftforge.event.entity.item.ItemExpireEvent (not served by any registry).
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted when a dropped item reaches its lifespan. Listeners that add extra life keep it in the
 * world for that many more ticks; otherwise it is discarded.
 */
public final class ItemExpireEvent extends Event {
    private final ItemEntity entity;
    private int extraLife;

    public ItemExpireEvent(ItemEntity entity) {
        this.entity = entity;
    }

    public ItemEntity getEntity() {
        return entity;
    }

    public int getExtraLife() {
        return extraLife;
    }

    public void addExtraLife(int extraLife) {
        if (extraLife < 0) throw new IllegalArgumentException("extra life must not be negative: " + extraLife);
        this.extraLife += extraLife;
    }
}
