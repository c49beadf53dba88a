// Stand-in for the game's net.minecraft.world.phys.HitResult (not served by any registry).
package net.minecraft.world.phys;

/** Where a ray met something. */
public abstract class HitResult {
    protected final Vec3 location;

    protected HitResult(Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return location;
    }

    public abstract Type getType();

    /** What was hit. */
    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
