// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent (not served by any registry).
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Posted when an entity is taken out of a level, for whatever reason (removal, unloading, changing dimension). */
public final class EntityLeaveLevelEvent extends EntityEvent {
    private final Level level;

    public EntityLeaveLevelEvent(Entity entity, Level level) {
        super(entity);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }
}
