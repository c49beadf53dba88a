// Stand-in for the game's net.minecraft.server.level.ServerChunkCache (not served by any registry).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A server level's chunks: the loaded ones, and the stored copies that saving writes and loading
 * reads back (block states, and block entities as their saved tags). It also tells each player
 * in the level about the loaded chunks within view distance: the whole chunk once, then each
 * changed block with its block entity's update packet, and a forget when the chunk goes.
 */
public final class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, StoredChunk> storage = new HashMap<>();
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    private final Map<ServerPlayer, Set<Long>> seen = new HashMap<>();

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The chunk; when not loaded it is loaded if asked to, else null. */
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) {
        LevelChunk chunk = getChunkNow(x, z);
        if (chunk != null || !load) return chunk;
        return level.getChunk(x, z);
    }

    /** The chunk only if it is loaded. */
    public LevelChunk getChunkNow(int x, int z) {
        return level.loadedChunk(ChunkPos.asLong(x, z));
    }

    /** Writes every loaded chunk to storage (the flush flag changes nothing in memory). */
    public void save(boolean flush) {
        for (LevelChunk chunk : new ArrayList<>(level.loadedChunks())) saveChunk(chunk);
    }

    void saveChunk(LevelChunk chunk) {
        List<CompoundTag> entities = new ArrayList<>();
        for (BlockEntity blockEntity : chunk.blockEntities()) {
            if (!blockEntity.isRemoved()) entities.add(blockEntity.saveWithFullMetadata(level.registryAccess()));
        }
        storage.put(chunk.getPos().toLong(), new StoredChunk(Map.copyOf(chunk.blockStates()), entities));
        chunk.setUnsaved(false);
    }

    /** A block changed; it goes to the players who see it at the next broadcast. */
    public void blockChanged(BlockPos pos) {
        changed.add(pos.immutable());
    }

    /** Sends every player in the level the chunks they newly see, the changed blocks, and the chunks they lost. */
    public void broadcastChanges() {
        seen.keySet().removeIf(player -> !level.players().contains(player));
        Map<ServerPlayer, Set<Long>> fresh = new HashMap<>();
        for (ServerPlayer player : level.players()) {
            if (player.connection == null) continue;
            Set<Long> known = seen.computeIfAbsent(player, ignored -> new HashSet<>());
            ChunkPos at = new ChunkPos(player.blockPosition());
            for (Iterator<Long> it = known.iterator(); it.hasNext(); ) {
                ChunkPos pos = new ChunkPos(it.next());
                if (getChunkNow(pos.x, pos.z) == null || !inView(at, pos)) {
                    it.remove();
                    player.connection.send(new ClientboundForgetLevelChunkPacket(pos));
                }
            }
            for (LevelChunk chunk : new ArrayList<>(level.loadedChunks())) {
                if (inView(at, chunk.getPos()) && known.add(chunk.getPos().toLong())) {
                    fresh.computeIfAbsent(player, ignored -> new HashSet<>()).add(chunk.getPos().toLong());
                    player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk));
                }
            }
        }
        List<BlockPos> positions = new ArrayList<>(changed);
        changed.clear();
        for (BlockPos pos : positions) {
            long key = ChunkPos.asLong(pos);
            if (getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) == null) continue;
            BlockEntity blockEntity = level.getBlockEntity(pos);
            Packet<ClientGamePacketListener> update = blockEntity == null ? null : blockEntity.getUpdatePacket();
            for (Map.Entry<ServerPlayer, Set<Long>> entry : seen.entrySet()) {
                if (!entry.getValue().contains(key) || fresh.getOrDefault(entry.getKey(), Set.of()).contains(key)) continue;
                entry.getKey().connection.send(new ClientboundBlockUpdatePacket(pos, level.getBlockState(pos)));
                if (update != null) entry.getKey().connection.send(update);
            }
        }
    }

    private static boolean inView(ChunkPos at, ChunkPos pos) {
        return Math.abs(at.x - pos.x) <= ServerLevel.VIEW_DISTANCE && Math.abs(at.z - pos.z) <= ServerLevel.VIEW_DISTANCE;
    }

    /** Fills a freshly made chunk from storage, making its block entities from their tags. */
    void fill(LevelChunk chunk) {
        StoredChunk stored = storage.get(chunk.getPos().toLong());
        if (stored == null) return;
        stored.states().forEach(chunk::setBlockState);
        for (CompoundTag tag : stored.blockEntities()) {
            BlockPos pos = new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0));
            BlockState state = chunk.getBlockState(pos);
            BlockEntity blockEntity = BlockEntity.loadStatic(pos, state, tag, level.registryAccess());
            if (blockEntity != null) {
                blockEntity.setLevel(level);
                chunk.setBlockEntity(blockEntity);
            }
        }
        chunk.setUnsaved(false);
    }

    private record StoredChunk(Map<BlockPos, BlockState> states, List<CompoundTag> blockEntities) {
    }
}
