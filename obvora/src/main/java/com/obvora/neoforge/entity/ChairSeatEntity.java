/*
 * Gives a player an invisible, unsaved, physics-free mount for sitting on a game chair block. seat
 * finds or spawns the mount at a chair, links it to the chair's table through
 * GameChairBlock.linkedTable, and starts the ride. On the server, tick discards the mount once it
 * is empty or its block is no longer a game chair, and otherwise pins it back to the chair.
 * removePassenger tells the linked table the player stood up, unless a same-table transfer is in
 * progress; dismountSpot sets a leaving player down behind the chair.
 */
package com.obvora.neoforge.entity;

import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTEntities;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class ChairSeatEntity extends Entity {
    /** Height of the seat above the chair block's base. */
    private static final double SEAT_HEIGHT = 0.3;

    /**
     * tablePos and tableSeat are filled by rememberTable on each seat call; they stay null when
     * the chair has no linked table, and removePassenger then notifies no table.
     */
    private BlockPos tablePos;
    private Player tableSeat;
    /**
     * True only on the old seat while seat() runs startRiding for the player, so that seat's
     * removePassenger skips standFrom during a move between seats at the same table.
     */
    private boolean transferring;

    public ChairSeatEntity(EntityType<? extends ChairSeatEntity> type, Level level) {
        super(type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Spawns a fresh seat (or reuses an existing empty one) at the chair and rides it. */
    public static boolean seat(ServerLevel level, BlockPos pos, ServerPlayer player) {
        return seat(level, pos, player, false);
    }

    /** With {@code transferAllowed}, moving over from another seat of the same
     *  table keeps that old seat's removal callback from treating the move as
     *  the player standing up from the table. */
    public static boolean seat(ServerLevel level, BlockPos pos, ServerPlayer player,
                               boolean transferAllowed) {
        ChairSeatEntity seat = null;
        // AABB(pos) spans the chair's one block; a seat carrying someone else refuses the player,
        // while an empty seat or one the player already rides is reused (the last one found wins).
        for (ChairSeatEntity existing : level.getEntitiesOfClass(ChairSeatEntity.class, new AABB(pos))) {
            if (existing.isVehicle() && !existing.hasPassenger(player)) {
                return false;
            }
            seat = existing;
        }
        if (seat == null) {
            // A new seat is positioned before it is added to the level, so it appears already on
            // the chair.
            seat = new ChairSeatEntity(TTEntities.CHAIR_SEAT.get(), level);
            seat.moveToChair(pos);
            level.addFreshEntity(seat);
        }
        // Recomputed even for a reused seat, so the link follows the chair's current table.
        seat.rememberTable(pos);
        // Only a sibling seat at the same table may suspend the departure
        // callback; every other vehicle dismounts as usual.
        ChairSeatEntity previous = transferAllowed
                && player.getVehicle() instanceof ChairSeatEntity old
                && old != seat && old.tablePos != null
                && old.tablePos.equals(seat.tablePos)
                        ? old : null;
        // The finally block clears the flag even if startRiding throws, so the old seat never
        // stays marked as transferring.
        if (previous != null) previous.transferring = true;
        try {
            return player.startRiding(seat, true, true);
        } finally {
            if (previous != null) previous.transferring = false;
        }
    }

    private void rememberTable(BlockPos pos) {
        // Cleared first so a chair with no link, or a non-chair block, leaves both null rather
        // than the previous table.
        tablePos = null;
        tableSeat = null;
        BlockState chair = level().getBlockState(pos);
        if (!(chair.getBlock() instanceof GameChairBlock)) return;
        GameChairBlock.linkedTable(level(), pos, chair).ifPresent(link -> {
            tablePos = link.table().getBlockPos().immutable();
            tableSeat = link.seat();
        });
    }

    private void moveToChair(BlockPos pos) {
        BlockState chair = level().getBlockState(pos);
        double dx = 0;
        double dz = 0;
        // Inset chairs seat a quarter block toward their facing; other chairs at the centre.
        if (chair.getBlock() instanceof com.obvora.neoforge.block.GameChairBlock) {
            boolean inset = chair.getValue(com.obvora.neoforge.block.GameChairBlock.INSET);
            if (inset) {
                // For example, an inset chair facing north has getStepZ of -1, so dz is -0.25 and
                // the seat sits a quarter block north of the centre.
                dx = chair.getValue(com.obvora.neoforge.block.GameChairBlock.FACING).getStepX() * 0.25;
                dz = chair.getValue(com.obvora.neoforge.block.GameChairBlock.FACING).getStepZ() * 0.25;
            }
        }
        // For example, a centred chair at (10, 64, -3) puts the seat at (10.5, 64.3, -2.5); y +
        // 0.3 and the ±0.25 inset both stay inside the chair's own block.
        this.setPos(pos.getX() + 0.5 + dx, pos.getY() + SEAT_HEIGHT, pos.getZ() + 0.5 + dz);
    }

    @Override
    public void tick() {
        super.tick();
        // blockPosition is the chair block itself, because the seat never leaves it, so this
        // checks that the chair is still there.
        if (!level().isClientSide() && (!isVehicle()
                || !level().getBlockState(blockPosition()).is(TTBlocks.GAME_CHAIR.get()))) {
            discard();
            return;
        }
        if (!level().isClientSide()) moveToChair(blockPosition());
    }

    @Override
    protected boolean canAddPassenger(Entity passenger) { return getPassengers().isEmpty(); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) { }

    @Override
    protected void readAdditionalSaveData(ValueInput tag) { }

    @Override
    protected void addAdditionalSaveData(ValueOutput tag) { }

    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    public boolean saveAsPassenger(ValueOutput output) { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void removePassenger(Entity passenger) {
        super.removePassenger(passenger);
        // Client copies, non-player riders and players who disconnected get no table callback.
        if (level().isClientSide() || !(passenger instanceof ServerPlayer player)
                || player.hasDisconnected()) return;
        if (transferring) return;
        // hasChunkAt keeps an unloaded table chunk from being loaded just to report a departure.
        if (tablePos != null && tableSeat != null && level().hasChunkAt(tablePos)
                && level().getBlockEntity(tablePos) instanceof GameTableBlockEntity table) {
            table.standFrom(player, tableSeat);
        }
    }

    @Override
    public Vec3 getDismountLocationForPassenger(LivingEntity passenger) {
        return dismountSpot(level(), blockPosition())
                .orElseGet(() -> super.getDismountLocationForPassenger(passenger));
    }

    /** The spot behind the chair to stand a dismounting player on, if both
     *  blocks there have no collision; empty otherwise. */
    public static Optional<Vec3> dismountSpot(Level level, BlockPos chair) {
        BlockState state = level.getBlockState(chair);
        if (!(state.getBlock() instanceof GameChairBlock)) return Optional.empty();
        // The spot is the block opposite the chair's facing, so a player stands up out of the back
        // of the chair.
        BlockPos behind = chair.relative(state.getValue(GameChairBlock.FACING).getOpposite());
        if (!level.getBlockState(behind).getCollisionShape(level, behind).isEmpty()
                || !level.getBlockState(behind.above()).getCollisionShape(level, behind.above()).isEmpty()) {
            return Optional.empty();
        }
        // Bottom centre of that block, so the player lands on its floor.
        return Optional.of(Vec3.atBottomCenterOf(behind));
    }
}
