// Stand-in for the game's net.minecraft.world.level.LevelReader (not served by any registry).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

/** A block reader that knows which chunks are loaded. */
public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    boolean isClientSide();
}
