// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.item.ItemEvent (not served by any registry).
package net.neoforged.neoforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** An event about a dropped item entity. */
public abstract class ItemEvent extends EntityEvent {
    private final ItemEntity item;

    protected ItemEvent(ItemEntity item) {
        super(item);
        this.item = item;
    }

    @Override
    public ItemEntity getEntity() {
        return item;
    }
}
