/*
 * Places a table as a 3×3 grid of LargeGameTableBlock parts centred on the placement position,
 * each part carrying its grid column and row in PART_X and PART_Z. place rejects stacks that carry
 * a stored block state or block entity data. placeBlock checks all nine cells before changing any
 * of them. If setting a part fails, it writes every recorded original state back inside
 * LargeGameTableBlock.restoring. Once all parts are set, it updates their neighbour shapes.
 */
package com.obvora.neoforge.item;

import com.obvora.neoforge.block.LargeGameTableBlock;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;

public class LargeGameTableItem extends BlockItem {

    public LargeGameTableItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // A stack carrying either component returns FAIL and places nothing.
        if (context.getItemInHand().has(DataComponents.BLOCK_STATE)
                || context.getItemInHand().has(DataComponents.BLOCK_ENTITY_DATA)) {
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }

    @Override
    protected boolean placeBlock(BlockPlaceContext context, BlockState root) {
        Level level  = context.getLevel();
        Player player = context.getPlayer();
        BlockPos center = context.getClickedPos();

        // LinkedHashMap keeps the px-outer, pz-inner order, so the parts are set in the same order
        // as the checks, and the rollback restores cells in that order too.
        Map<BlockPos, BlockState> originals = new LinkedHashMap<>();
        Map<BlockPos, BlockState> parts    = new LinkedHashMap<>();
        for (int px = -1; px <= 1; px++) {
            for (int pz = -1; pz <= 1; pz++) {
                BlockPos pos = center.offset(px, 0, pz);
                // Offsets -1..1 become part indices 0..2; for example px = -1 and pz = 1 give
                // PART_X 0 and PART_Z 2, and the centre cell is (1, 1).
                BlockState state = root.setValue(LargeGameTableBlock.PART_X, px + 1)
                        .setValue(LargeGameTableBlock.PART_Z, pz + 1);

                // Every cell must be in height and world-border bounds, loaded, editable by the
                // player, free of block entities, replaceable, and unobstructed by entities; a
                // null player skips the per-player item check.
                if (!level.isOutsideBuildHeight(pos)
                        && level.getWorldBorder().isWithinBounds(pos)
                        && level.hasChunkAt(pos)
                        && level.mayInteract(player, pos)
                        && (player == null || player.mayUseItemAt(
                                pos,
                                context.getClickedFace(),
                                context.getItemInHand()))
                        && level.getBlockEntity(pos) == null
                        && level.getBlockState(pos).canBeReplaced(context)
                        && level.isUnobstructed(
                                state,
                                pos,
                                player == null
                                        ? CollisionContext.empty()
                                        : CollisionContext.of(player))) {
                    originals.put(pos, level.getBlockState(pos));
                    parts.put(pos, state);
                    continue;
                }

                // Any failing cell rejects the whole table before the world has been touched.
                return false;
            }
        }

        for (var part : parts.entrySet()) {
            // On a failed set, all nine recorded originals are written back, including cells not
            // yet reached, and placement reports failure.
            if (!level.setBlock(part.getKey(), part.getValue(), Block.UPDATE_ALL_IMMEDIATE)) {
                LargeGameTableBlock.restoring(
                        () ->
                            originals.forEach(
                                    (pos, original) ->
                                            level.setBlock(
                                                    pos,
                                                    original,
                                                    Block.UPDATE_ALL)));
                return false;
            }
        }

        // Neighbour shapes are updated only after all nine parts exist, so each update sees the
        // complete table.
        for (BlockPos pos : parts.keySet()) {
            BlockState placed = level.getBlockState(pos);
            placed.updateNeighbourShapes(level, pos, Block.UPDATE_ALL);
        }
        return true;
    }
}
