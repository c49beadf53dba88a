// Stand-in for the Create mod's com.simibubi.create.content.contraptions.ControlledContraptionEntity (not served by any registry).
package com.simibubi.create.content.contraptions;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A contraption turned about the vertical axis by the block that drives it. */
public abstract class ControlledContraptionEntity extends AbstractContraptionEntity {
    protected float angle;
    protected float prevAngle;

    protected ControlledContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public float getAngle(float partialTicks) {
        return prevAngle + (angle - prevAngle) * partialTicks;
    }

    @Override
    protected Vec3 rotate(Vec3 local, float partialTicks, boolean inverse) {
        double radians = Math.toRadians(inverse ? -getAngle(partialTicks) : getAngle(partialTicks));
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return new Vec3(local.x * cos - local.z * sin, local.y, local.x * sin + local.z * cos);
    }
}
