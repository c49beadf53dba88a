/*
 * Builds and tears down game tables for runtime tests. frame places either one small block or a
 * 3x3 large table, chosen from the game's board item, with FITTED set false and an optional
 * facing. fitted then deals the game on that frame and throws if the deal fails. frame calls clear
 * first, so placing at an anchor replaces a table already there. clear removes the block entity
 * before changing any block.
 */
package com.obvora.neoforge.testing;

import com.obvora.neoforge.block.GameTableBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Places and clears game tables for runtime tests. */
public final class TableFixtures {
    private TableFixtures() {}

    /**
     * A game counts as large only when TTBoardItems returns a board for it and that board reports
     * large(); unknown ids fall back to the small table.
     */
    public static boolean large(String gameId) {
        BoardInsertItem board = TTBoardItems.byGame(gameId);
        return board != null && board.large();
    }

    /** Place the table the game needs and deal the game on it. */
    public static GameTableBlockEntity fitted(Level level, BlockPos anchor, String gameId) {
        // A null facing keeps the block's default facing.
        return fitted(level, anchor, gameId, null);
    }

    public static GameTableBlockEntity fitted(Level level, BlockPos anchor, String gameId, Direction facing) {
        GameTableBlockEntity entity = frame(level, anchor, gameId, facing);
        // A failed deal throws instead of handing back a table with no game on it.
        if (!entity.deal(gameId, 0L)) {
            throw new IllegalStateException("could not fit " + gameId);
        }
        return entity;
    }

    /** Place the table frame without dealing anything. */
    public static GameTableBlockEntity frame(Level level, BlockPos anchor, String gameId, Direction facing) {
        clear(level, anchor);
        if (large(gameId)) {
            BlockState frame = TTBlocks.LARGE_GAME_TABLE.get().defaultBlockState()
                    .setValue(LargeGameTableBlock.FITTED, false);
            if (facing != null) {
                frame = frame.setValue(GameTableBlock.FACING, facing);
            }
            // Uses the same offset-to-part mapping as the removal tests: offsets -1..1 become part
            // indices 0..2.
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                level.setBlock(anchor.offset(x, 0, z), frame
                                .setValue(LargeGameTableBlock.PART_X, x + 1)
                                .setValue(LargeGameTableBlock.PART_Z, z + 1),
                        Block.UPDATE_ALL);
            }
        } else {
            BlockState frame = TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState()
                    .setValue(LargeGameTableBlock.FITTED, false);
            level.setBlock(anchor, facing == null ? frame : frame.setValue(GameTableBlock.FACING, facing),
                    Block.UPDATE_ALL);
        }
        // For a large table the anchor is the center part, which is where the block entity is
        // read.
        return (GameTableBlockEntity) level.getBlockEntity(anchor);
    }

    /** Remove a test-owned fixture without entrusting cleanup to the block-change callback. */
    public static void clear(Level level, BlockPos anchor) {
        BlockState state = level.getBlockState(anchor);
        // Blocks that are not tables are left alone, so clear does nothing on air or terrain.
        if (!(state.getBlock() instanceof GameTableBlock)) return;
        // The anchor of a large table may be any of its parts; center works out the real center
        // from that part's state so the whole 3x3 gets cleared.
        BlockPos center = state.getBlock() instanceof LargeGameTableBlock
                ? LargeGameTableBlock.center(anchor, state) : anchor;
        // The block entity is removed first, so the air placement at the center runs with no table
        // entity present.
        level.removeBlockEntity(center);
        level.setBlock(center, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        if (!(state.getBlock() instanceof LargeGameTableBlock)) return;
        for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
            BlockPos part = center.offset(x, 0, z);
            // Only positions still holding a large-table block are set to air; parts already gone
            // after the center's removal, and any other blocks, are skipped.
            if (level.getBlockState(part).getBlock() instanceof LargeGameTableBlock) {
                level.setBlock(part, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
    }
}
