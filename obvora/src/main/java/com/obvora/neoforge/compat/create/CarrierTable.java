package com.obvora.neoforge.compat.create;

import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.TableSites;
import com.obvora.neoforge.network.CarrierTablePayload;
import com.obvora.neoforge.platform.Platform;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import com.simibubi.create.content.contraptions.Contraption;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A mounted table: a {@link GameTableBlockEntity} riding on a contraption.
 *
 * <p>A placed table stores its state in its level's chunk; a contraption is not
 * in a chunk. So the contraption carries the state instead: the block's NBT
 * inside the assembled contraption is the storage, and this object projects it
 * out onto each player.
 */
final class CarrierTable extends GameTableBlockEntity {

    /** The moving contraption that carries this table. */
    final AbstractContraptionEntity entity;

    /** The live block-entity NBT inside the assembled contraption: the storage. */
    private final CompoundTag shared;

    /** Which seats we saw occupied on their chair; a seat seen and then left is a stand-up. */
    private final boolean[] seen = new boolean[4];

    /** Last chair each passenger sat on, so a change can be told from a seating. */
    private final Map<UUID, BlockPos> lastAt = new HashMap<>();

    /** Guards the initial {@link #loadWithComponents}, which {@link #setChanged} would copy back. */
    private boolean loading = true;

    /**
     * The order matters: the level is set before loading, and onLoad runs only after the load has
     * finished and loading is false.
     */
    CarrierTable(AbstractContraptionEntity entity, BlockPos local, BlockState state,
                 CompoundTag shared) {
        super(local, state);
        this.entity = entity;
        this.shared = shared;
        setLevel(entity.level());
        // While loading is true, setChanged returns at once, so the load cannot write the shared
        // tag back over itself.
        loadWithComponents(shared, entity.registryAccess());
        loading = false;
        onLoad();
    }

    /** The assembled layout, holding the table and its chairs. */
    private Contraption contraption() {
        return entity.getContraption();
    }

    @Override
    public boolean inReach(Player player) {
        // The reach is 8 blocks, compared squared (64) against the table centre's current world
        // position. A removed contraption is never in reach.
        return player.level() == level
                && !entity.isRemoved()
                && player.distanceToSqr(worldPoint()) <= 8.0 * 8.0;
    }

    /** It is in the world, at wherever the contraption has put it. */
    @Override
    protected Vec3 worldPoint() {
        // A partial tick of 1.0 gives the position at the end of the current tick.
        return entity.toGlobalVector(Vec3.atCenterOf(worldPosition), 1.0f);
    }

    @Override
    protected BlockState chairState(com.obvora.core.game.Player seat) {
        // Without a contraption, or without a block at the chair's position, this reads as air, so
        // a seat with no chair looks empty.
        var layout = contraption() == null ? null
                : contraption().getBlocks().get(chairPos(seat));
        return layout == null ? Blocks.AIR.defaultBlockState() : layout.state();
    }

    /** Whether the player rides this contraption on the seat's chair. */
    @Override
    protected boolean onChair(ServerPlayer player, com.obvora.core.game.Player seat) {
        // The player must ride this very entity, and the contraption must record their seat at the
        // chair's local position.
        return player.getVehicle() == entity
                && contraption() != null
                && Objects.equals(
                contraption().getSeatOf(player.getUUID()),
                chairPos(seat));
    }

    /** {@inheritDoc} */
    @Override
    public boolean onAnyChair(ServerPlayer player) {
        if (player.getVehicle() != entity || contraption() == null) return false;
        BlockPos at = contraption().getSeatOf(player.getUUID());
        var info = at == null ? null
                : contraption().getBlocks().get(at);
        return info != null && info.state().getBlock() instanceof GameChairBlock;
    }

    @Override
    public boolean mountChair(ServerPlayer player, com.obvora.core.game.Player seat,
                              boolean transfer) {
        if (contraption() == null || entity.isRemoved()) return false;
        // Already on the chair: only lastAt is updated, so reconcile does not take this for a new
        // seating.
        if (onChair(player, seat)) {
            lastAt.put(player.getUUID(), chairPos(seat).immutable());
            return true;
        }
        // addSittingPassenger takes an index into the contraption's seat list. A chair that is not
        // in that list cannot be mounted.
        int index = contraption().getSeats().indexOf(chairPos(seat));
        if (index < 0) return false;
        entity.addSittingPassenger(player, index);
        // Success is checked after the call, because the passenger is not always placed on that
        // seat.
        boolean mounted = onChair(player, seat);
        if (mounted) lastAt.put(player.getUUID(), chairPos(seat).immutable());
        return mounted;
    }

    /** Nothing in the world changes, so nothing redstone can hear. */
    @Override
    protected void notifyComparators() { }

    @Override
    protected boolean completeFrame() {
        return false;
    }

    @Override
    protected void setPhysicalFitted(boolean fitted) {
        // A contraption block never changes shape.
    }

    /**
     * Write through to the contraption's own NBT.
     *
     * <p>The shared tag's contents are replaced with a fresh save of this table,
     * without its position keys.
     */
    @Override
    public void setChanged() {
        // Only the server writes to the storage, and never during the initial load.
        if (loading || level == null || level.isClientSide()) return;
        CompoundTag fresh = saveWithFullMetadata(level.registryAccess());
        // The position keys are stripped, so the stored tag carries no coordinates; the
        // contraption places the block itself.
        fresh.remove("x");
        fresh.remove("y");
        fresh.remove("z");
        // The tag is emptied in place and refilled, not replaced, because the contraption holds
        // this same object. Keys missing from the fresh save must vanish too. The copy of the keys
        // avoids removing entries while iterating them.
        for (String key : new ArrayList<>(shared.getAllKeys())) shared.remove(key);
        shared.merge(fresh);
    }

    /** Sync to everyone tracking the contraption, not to a chunk that has no one. */
    @Override
    public void broadcast() {
        if (!(level instanceof ServerLevel server)) return;
        // This reaches the players who track the chunk under the entity's block position; false
        // means all of them, not only those at the view edge.
        for (var player : server.getChunkSource().chunkMap
                .getPlayers(new ChunkPos(entity.blockPosition()), false)) {
            snapshot(player, false);
        }
    }

    /**
     * Catch a player up to the table as it stands.
     *
     * <p>This does <i>not</i> seat them or open the table; it only hands over
     * the state.
     */
    @Override
    public void sendViewTo(ServerPlayer player) {
        snapshot(player, false);
    }

    /**
     * Send the table to one player.
     *
     * <p>The update tag travels with, for rules that hide information, the view
     * of the game for the seats this player controls, computed per receiver.
     */
    void snapshot(ServerPlayer player, boolean open) {
        if (level == null || level.isClientSide() || player.serverLevel() != level
                || entity.isRemoved()) return;
        // A per-player view is built only for hidden-information rules; otherwise an empty view is
        // sent.
        String view = rules().hiddenInformation()
                ? state().viewFor(controlledSeats(player.getUUID())).encode() : "";
        Platform.sendToPlayer(player, new CarrierTablePayload(
                entity.getId(), worldPosition,
                getUpdateTag(level.registryAccess()), view, open));
    }

    @Override
    public void serverTick() {
        super.serverTick();
        if (!(level instanceof ServerLevel server)) return;
        // The base tick always runs; seat reconciliation needs a live contraption.
        if (contraption() == null || entity.isRemoved()) return;
        reconcile(server);
    }

    private void reconcile(ServerLevel server) {
        // Seats a player left through: stand them up.
        for (int i = 0; i < 4; i++) {
            com.obvora.core.game.Player seat = com.obvora.core.game.Player.of(i);
            UUID holder = seat(seat);
            var player = holder == null ? null
                    : server.getServer().getPlayerList().getPlayer(holder);
            if (player == null) {
                seen[i] = false;
                continue;
            }
            if (onChair(player, seat)) {
                seen[i] = true;
            } else if (seen[i]) {
                seen[i] = false;
                standFrom(player, seat);
            }
        }

        // Riders who changed chair without being told: that is a seating.
        Map<UUID, BlockPos> now = new HashMap<>();
        for (Entity passenger : entity.getPassengers()) {
            if (!(passenger instanceof ServerPlayer player)) continue;
            BlockPos at = contraption().getSeatOf(player.getUUID());
            if (at == null) continue; // not on a seat
            now.put(player.getUUID(), at);
            // A rider who is still on last tick's chair, or any rider while the table is not
            // playable, is not seated again.
            if (!isPlayable() || at.equals(lastAt.get(player.getUUID()))) continue;

            for (int i = 0; i < 4; i++) {
                com.obvora.core.game.Player seat = com.obvora.core.game.Player.of(i);
                // Skip other chairs, a seat this rider already holds, a seat without a chair, and
                // a seat they may not take.
                if (!at.equals(chairPos(seat))
                        || isSeated(player.getUUID(), seat)
                        || !hasChair(seat) || !canSit(player.getUUID(), seat)) continue;
                if (!sit(player, seat)) continue;
                seen[i] = true;
                setWatching(player, true);
                // Newly seated: bring the view to them.
                snapshot(player, true);
            }
        }
        // lastAt is replaced wholesale, so riders who got off are forgotten.
        lastAt.clear();
        lastAt.putAll(now);
    }

    /** One address per table, wherever the contraption goes. */
    ResourceLocation address() {
        return TableSites.carrier(entity.getId());
    }
}
