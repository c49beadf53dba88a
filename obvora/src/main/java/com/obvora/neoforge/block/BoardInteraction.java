package com.obvora.neoforge.block;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Server-side fit/remove actions for board blocks.
 *
 * Stateless.
 */
public final class BoardInteraction {

    private BoardInteraction() {}

    /**
     * The table block entity at a click position, resolving large table parts;
     * null if the chunk is unloaded or there is none.
     */
    public static GameTableBlockEntity table(Level level, BlockPos pos) {
        // An unloaded position returns null before any block entity lookup.
        if (!level.hasChunkAt(pos)) return null;
        // A direct table entity wins; otherwise a large table part resolves to its owning entity.
        return level.getBlockEntity(pos) instanceof GameTableBlockEntity table
                ? table
                : LargeGameTableBlock.resolve(level, pos).orElse(null);
    }

    /**
     * Place the held game-board item on the table, or complain why it can't.
     */
    public static InteractionResult fit(Level level, BlockPos pos, Player player, ItemStack held) {
        if (!level.isClientSide()) {
            GameTableBlockEntity table = table(level, pos);
            // No table gives the "frame" key. fitBoard returns null on success, or a message key
            // suffix.
            String error = table == null ? "frame" : table.fitBoard(player, held);
            if (error != null)
                player.sendOverlayMessage(Component.translatable("message.obvora.board." + error));
        }
        // SUCCESS on both sides even when fitting failed, so the click always counts as handled.
        return InteractionResult.SUCCESS;
    }

    /**
     * Pick this table's board up, but only for a sneaking, empty-handed player
     */
    public static boolean remove(Level level, BlockPos pos, Player player) {
        GameTableBlockEntity table = table(level, pos);
        // These checks run on both sides so client and server return the same result; only the
        // server changes the board.
        if (table == null || !table.isPhysicalTable()
                || !player.isShiftKeyDown() || !player.getMainHandItem().isEmpty()) return false;
        if (!level.isClientSide()) {
            String error = table.removeBoard(player);
            if (error != null)
                player.sendOverlayMessage(Component.translatable("message.obvora.board." + error));
        }
        // True even when removeBoard reported an error, so the click is still taken.
        return true;
    }
}
