package com.obvora.neoforge.compat.create;

import com.obvora.neoforge.block.GameTableBlock;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.block.TableSites;
import com.obvora.neoforge.registry.TTBlocks;
import com.simibubi.create.api.behaviour.interaction.MovingInteractionBehaviour;
import com.simibubi.create.api.contraption.BlockMovementChecks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Wires the table blocks into Create's contraptions, and arranges for a table
 * riding one to behave as a table.
 */
public final class CreateCompat {

    private CreateCompat() {
    }

    public static void init() {
        // Every GameTableBlock may be moved. PASS leaves other blocks to the other checks.
        BlockMovementChecks.registerMovementAllowedCheck((state, level, pos) ->
                state.getBlock() instanceof GameTableBlock
                        ? BlockMovementChecks.CheckResult.SUCCESS
                        : BlockMovementChecks.CheckResult.PASS);

        // Without this, the sections of a large table could assemble into separate contraptions.
        BlockMovementChecks.registerAttachedCheck(CreateCompat::sameLargeTable);

        // One behaviour instance serves both table blocks.
        TableInteraction interaction = new TableInteraction();
        MovingInteractionBehaviour.REGISTRY.register(TTBlocks.SMALL_GAME_TABLE.get(), interaction);
        MovingInteractionBehaviour.REGISTRY.register(TTBlocks.LARGE_GAME_TABLE.get(), interaction);

        TableSites.install(new CarrierTables());

        // Catch-up for whoever starts tracking a contraption, and the liveness
        // sweep for the tables riding it. See CarrierTables.
        IEventBus events = NeoForge.EVENT_BUS;
        // Only server players trigger the catch-up send.
        events.addListener((PlayerEvent.StartTracking event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                CarrierTables.startTracking(player, event.getTarget());
            }
        });
        // The server's tick count is the clock that startTracking uses for due ticks.
        events.addListener((ServerTickEvent.Post event) ->
                CarrierTables.tick(event.getServer().getTickCount()));
        // The maps are static, so they are emptied here; otherwise they would outlive the server
        // that filled them.
        events.addListener((ServerStoppedEvent event) ->
                CarrierTables.clear());
    }

    /**
     * Sections of a large table attach to each other, so the whole table
     * assembles into one contraption.
     *
     * <p>A horizontal neighbour counts as the same table when it is a large
     * table section facing the same way with the same centre.
     */
    private static BlockMovementChecks.CheckResult sameLargeTable(
            BlockState a, Level level, BlockPos aPos, Direction direction) {
        // Only horizontal neighbours of a large table section are considered.
        if (!(a.getBlock() instanceof LargeGameTableBlock) || direction.getAxis().isVertical()) {
            return BlockMovementChecks.CheckResult.PASS;
        }
        BlockPos bPos = aPos.relative(direction);
        BlockState b = level.getBlockState(bPos);
        // Both conditions are needed: a section of an adjacent large table facing the same way has
        // a different centre and does not attach.
        boolean same = b.getBlock() instanceof LargeGameTableBlock
                && b.getValue(GameTableBlock.FACING) == a.getValue(GameTableBlock.FACING)
                && LargeGameTableBlock.center(bPos, b).equals(LargeGameTableBlock.center(aPos, a));
        return same ? BlockMovementChecks.CheckResult.SUCCESS : BlockMovementChecks.CheckResult.PASS;
    }
}
