// Stand-in for the game's net.minecraft.world.damagesource.DamageSources (not served by any registry).
package net.minecraft.world.damagesource;

/** The damage sources of a level. */
public final class DamageSources {
    private final DamageSource generic = new DamageSource("generic");

    public DamageSource generic() {
        return generic;
    }
}
