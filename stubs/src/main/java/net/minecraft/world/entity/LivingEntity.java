// Stand-in for the game's net.minecraft.world.entity.LivingEntity (not served by any registry).
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity with health. */
public abstract class LivingEntity extends Entity {
    private float health = 20.0F;
    private float yHeadRot;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getYHeadRot() {
        return yHeadRot;
    }

    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    /**
     * Fixed at 20 in this stub, while the game reads the max-health attribute, so modifiers change
     * it.
     */
    public float getMaxHealth() {
        return 20.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean blocksBuilding() {
        return isAlive();
    }
}
