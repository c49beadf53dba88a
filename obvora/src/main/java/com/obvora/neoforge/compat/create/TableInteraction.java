package com.obvora.neoforge.compat.create;

import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.registry.TTTags;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Opening and staking at a table riding on a contraption: right-click opens it,
 * right-click with a stake places the stake.
 */
final class TableInteraction extends MovingInteractionBehaviour {

    @Override
    public boolean handlePlayerInteraction(Player player, InteractionHand hand, BlockPos localPos,
                                           AbstractContraptionEntity entity) {
        // On the client, the click is claimed with no action; the server does the work.
        if (!(player instanceof ServerPlayer serverPlayer)) return true;
        if (entity.getContraption() == null) {
            return false;
        }
        var layout = entity.getContraption().getBlocks().get(localPos);
        if (layout == null) {
            return false;
        }
        BlockState state = layout.state();
        // A click on any section of a large table resolves to its centre, which owns the table.
        BlockPos centre = state.getBlock() instanceof LargeGameTableBlock
                ? LargeGameTableBlock.center(localPos, state) : localPos;

        CarrierTable table = CarrierTables.get(entity, centre);
        if (table == null) return true; // no table data here: do nothing

        ItemStack held = serverPlayer.getItemInHand(hand);
        // A stake that is placed uses up the click. If it is not placed, the click falls through
        // to opening.
        if (held.is(TTTags.STAKES) && table.stake(serverPlayer, held)) return true;
        table.deliverPending(serverPlayer);
        // The table opens only when it is playable and the player is within reach.
        if (table.isPlayable() && table.inReach(serverPlayer)) {
            table.setWatching(serverPlayer, true);
            // No chunk syncs a moving table: send the state to its trackers,
            // and open it for this player.
            table.broadcast();
            table.snapshot(serverPlayer, true);
        }

        // Claim the interaction whatever happened.
        return true;
    }
}
