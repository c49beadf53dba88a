// Stand-in for the Create mod's com.simibubi.create.content.contraptions.AbstractContraptionEntity (not served by any registry).
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** An entity carrying a contraption; its position is the contraption's local origin. */
public abstract class AbstractContraptionEntity extends Entity {
    protected Contraption contraption;

    protected AbstractContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Contraption getContraption() {
        return contraption;
    }

    /** Turns a contraption-local vector as the entity is turned; the plain entity is not turned. */
    protected Vec3 rotate(Vec3 local, float partialTicks, boolean inverse) {
        return local;
    }

    /** A contraption-local point in level coordinates. */
    public Vec3 toGlobalVector(Vec3 local, float partialTicks) {
        return rotate(local, partialTicks, false).add(position());
    }

    /** A level point in contraption-local coordinates. */
    public Vec3 toLocalVector(Vec3 global, float partialTicks) {
        return rotate(global.subtract(position()), partialTicks, true);
    }
}
