// Stand-in for the game's net.minecraft.world.level.block.RenderShape (not served by any registry).
package net.minecraft.world.level.block;

/** How a block is drawn. */
public enum RenderShape {
    INVISIBLE,
    MODEL
}
