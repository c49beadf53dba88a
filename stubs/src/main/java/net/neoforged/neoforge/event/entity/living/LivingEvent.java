// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEvent (not served by any registry).
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.EntityEvent;

/** An event about a living entity. */
public abstract class LivingEvent extends EntityEvent {
    private final LivingEntity living;

    protected LivingEvent(LivingEntity living) {
        super(living);
        this.living = living;
    }

    @Override
    public LivingEntity getEntity() {
        return living;
    }
}
