package com.obvora.neoforge.compat.create;

import com.obvora.neoforge.block.GameTableBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.block.TableSites;
import com.simibubi.create.content.contraptions.AbstractContraptionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the table inside a contraption, and keeps the tables alive while no chunk
 * does.
 *
 * <p>A placed table is a block entity and frees its own garbage; a carrier table
 * has nothing of its own — it is a projection over NBT inside a contraption — so
 * it has to be dropped once the contraption is.
 */
final class CarrierTables implements TableSites.Carriers {

    /** A table, by who and where: entity UUID + local position. */
    private record Key(UUID entity, BlockPos local) { }

    /**
     * Shared by the whole server and touched only from the server thread. tick drops entries whose
     * contraption is gone, and clear empties it on server stop.
     */
    private static final Map<Key, CarrierTable> LIVE = new HashMap<>();
    private static final List<Pending> PENDING = new ArrayList<>();

    /** How many ticks after tracking starts a new tracker gets a second snapshot. */
    private static final int RESEND_TICKS = 20;

    /** A snapshot owed to one player at a later tick. */
    private record Pending(ServerPlayer player,
                            AbstractContraptionEntity entity, int dueTick) { }

    /**
     * Whether this block is the single owner of a play site: not a chair, and
     * the centre of a table rather than one of its other sections.
     */
    static boolean isCentre(BlockState state) {
        return state.getBlock() instanceof LargeGameTableBlock
                ? LargeGameTableBlock.isCenter(state)
                : state.getBlock() instanceof GameTableBlock;
    }

    /** The table at this local position, if there is one. */
    static CarrierTable get(AbstractContraptionEntity entity, BlockPos local) {
        // The client and removed entities never get a table, so LIVE holds only live server
        // tables.
        if (entity.isRemoved() || entity.level().isClientSide()) return null;
        var contraption = entity.getContraption();
        if (contraption == null) return null;

        var layout = contraption.getBlocks().get(local);
        // Only a table centre with block-entity NBT owns a table. Other sections, chairs and other
        // blocks give null.
        if (layout == null || layout.nbt() == null || !isCentre(layout.state())) return null;

        Key key = new Key(entity.getUUID(), local.immutable());
        CarrierTable table = LIVE.get(key);
        // The same UUID on a different entity object means the contraption was rebuilt. The old
        // table is retired, and a new one is built over the current NBT.
        if (table != null && table.entity == entity) return table;
        if (table != null) table.setRemoved(); // the entity was replaced

        table = new CarrierTable(entity, key.local(), layout.state(), layout.nbt());
        LIVE.put(key, table);
        return table;
    }

    @Override
    public GameTableBlockEntity server(ServerPlayer player,
                                       int entityId, BlockPos local) {
        Entity entity = player.serverLevel().getEntity(entityId);
        // The id is resolved in the player's own level. Anything other than a contraption gives no
        // table.
        return entity instanceof AbstractContraptionEntity carrier
                ? get(carrier, local) : null;
    }

    @Override
    public GameTableBlockEntity client(Level level, int entityId, BlockPos local) {
        // Called on the server, this always gives null.
        if (!level.isClientSide()) return null;
        Entity entity = level.getEntity(entityId);
        if (!(entity instanceof AbstractContraptionEntity carrier)
                || carrier.getContraption() == null) return null;
        // The contraption's client side holds the block entities it presents.
        return carrier.getContraption().getBlockEntityClientSide(local)
                instanceof GameTableBlockEntity table ? table : null;
    }

    /**
     * Send a player the tables on a contraption they start tracking, if any,
     * and schedule a second send for later.
     *
     * <p>A placed table is synced by its chunk; a contraption entity is not in
     * one, so this does it instead.
     */
    static void startTracking(ServerPlayer player, Entity target) {
        if (!(target instanceof AbstractContraptionEntity entity)) return;
        if (snapshotAll(player, entity)) {
            // A resend is queued only when the contraption carries a table. It is due 20 ticks
            // later, counted on the same server tick clock that tick receives.
            PENDING.add(new Pending(player, entity, player.server.getTickCount() + RESEND_TICKS));
        }
    }

    /**
     * Send a player every table on a contraption, now.
     *
     * @return whether the contraption carries a table at all
     */
    private static boolean snapshotAll(ServerPlayer player,
                                       AbstractContraptionEntity entity) {
        var contraption = entity.getContraption();
        if (contraption == null || entity.isRemoved()) return false;
        boolean any = false;
        for (var layout : new ArrayList<>(contraption.getBlocks().values())) {
            if (!isCentre(layout.state())) continue;
            var table = get(entity, layout.pos());
            if (table == null) continue;
            table.snapshot(player, false);
            any = true;
        }
        return any;
    }

    /**
     * The server heartbeat: send the resends that are due, drop tables whose
     * contraption is gone, and tick the rest.
     */
    static void tick(int now) {
        var it = PENDING.iterator();
        while (it.hasNext()) {
            Pending pending = it.next();
            // Not yet due: it stays queued.
            if (pending.dueTick() > now) continue;
            it.remove();
            // A due entry is always dropped, and a player who has left is skipped.
            if (!pending.player().hasDisconnected()) {
                snapshotAll(pending.player(), pending.entity());
            }
        }

        // The sweep runs before ticking, so a table whose contraption is gone never ticks again.
        var liveIt = LIVE.entrySet().iterator();
        while (liveIt.hasNext()) {
            CarrierTable table = liveIt.next().getValue();
            if (table.entity.isRemoved() || table.entity.getContraption() == null) {
                table.setRemoved();
                liveIt.remove();
            }
        }
        // Iterate a copy, so ticking cannot disturb the map being walked.
        for (CarrierTable table : new ArrayList<>(LIVE.values())) {
            if (!table.isRemoved()) table.serverTick();
        }
    }

    /** The server stopped: everything is gone with the level. */
    static void clear() {
        LIVE.values().forEach(CarrierTable::setRemoved);
        LIVE.clear();
        PENDING.clear();
    }
}
