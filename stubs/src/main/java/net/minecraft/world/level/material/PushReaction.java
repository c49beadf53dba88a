// Stand-in for the game's net.minecraft.world.level.material.PushReaction (not served by any registry).
package net.minecraft.world.level.material;

/** How a block reacts to pistons. */
public enum PushReaction {
    NORMAL,
    DESTROY,
    BLOCK,
    IGNORE,
    PUSH_ONLY
}
