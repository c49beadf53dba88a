package com.obvora.neoforge.entity;

import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.SeatOfflineTimes;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Seat bookkeeping around login and logout: records the game time of a
 * logout in {@link SeatOfflineTimes}, and frees a player from a chair
 * when they leave or come back inside one.
 */
public final class ChairPlayerEvents {
    private ChairPlayerEvents() {}

    /** A player is logging out: record the disconnect time and vacate any held seat. */
    public static void onLogout(ServerPlayer player) {
        // The overworld's game time is used even when the player logs out in another dimension, so
        // every recorded logout shares one clock.
        SeatOfflineTimes.get(player.level())
                .recordLogout(player.getUUID(), player.level().getServer().overworld().getGameTime());
        if (player.getVehicle() instanceof ChairSeatEntity) {
            // Vacate an occupied seat so a seat isn't held for a player who has
            // already left.
            BlockPos chair = ((ChairSeatEntity) player.getVehicle()).blockPosition();
            // The chair position is read before this call because stopRiding clears the vehicle.
            player.stopRiding();
            ChairSeatEntity.dismountSpot(player.level(), chair)
                    .ifPresent(spot -> player.teleportTo(spot.x, spot.y, spot.z));
        }
    }

    /** A player is logging in: if they reconnect inside a chair (a stale seat), free their body. */
    public static void onLogin(ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        // Only a player whose feet are inside a game chair is moved. If no clear spot lies behind
        // the chair, they stay where they are.
        if (!(player.level().getBlockState(feet).getBlock() instanceof GameChairBlock)) return;
        ChairSeatEntity.dismountSpot(player.level(), feet)
                .ifPresent(spot -> player.teleportTo(spot.x, spot.y, spot.z));
    }
}
