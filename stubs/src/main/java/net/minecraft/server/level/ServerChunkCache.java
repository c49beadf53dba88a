// Stand-in for the game's net.minecraft.server.level.ServerChunkCache (not served by any registry).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/**
 * A server level's chunks: the loaded ones, and the stored copies that saving writes and loading
 * reads back (block states, and block entities as their saved tags).
 */
public class ServerChunkCache {
    private final ServerLevel level;
    private final Map<Long, StoredChunk> storage = new HashMap<>();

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
