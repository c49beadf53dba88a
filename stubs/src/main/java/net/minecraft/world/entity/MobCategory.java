// Stand-in for the game's net.minecraft.world.entity.MobCategory (not served by any registry).
package net.minecraft.world.entity;

/** The spawning group of an entity type. */
public enum MobCategory {
    MONSTER,
    CREATURE,
    AMBIENT,
    MISC
}
