// Stand-in for the game's net.minecraft.server.level.ServerLevel (not served by any registry).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * A level on the server. Each tick advances the clock, ticks entities and block entities, and
 * unloads chunks nobody holds: not forced, no player within VIEW_DISTANCE chunks, and loaded
 * for more than UNLOAD_DELAY ticks. Unloading saves the chunk (and its saveable entities) to the
 * chunk source's storage; loading it again reads them back.
 */
public final class ServerLevel extends Level {
    public static final int VIEW_DISTANCE = 8;
    public static final int UNLOAD_DELAY = 20;

    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();
    private final Set<Long> forcedChunks = new HashSet<>();
    private final Map<Long, Long> loadedAt = new HashMap<>();
    private final Map<Long, List<CompoundTag>> storedEntities = new HashMap<>();

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, int minY, int height) {
        super(dimension, server.registryAccess(), false, minY, height);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public List<ServerPlayer> players() {
        return Collections.unmodifiableList(players);
    }

    /** Puts a player that joined or changed level into this level. */
    public void addNewPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
        player.setLevel(this);
    }

    /** Takes a player out of this level. */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        players.remove(player);
    }

    void addPlayer(ServerPlayer player) {
        addNewPlayer(player);
    }

    void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    public Set<Long> getForcedChunks() {
        return Collections.unmodifiableSet(forcedChunks);
    }

    /** Keeps a chunk loaded (and loads it) or lets it go; false when nothing changed. */
    public boolean setChunkForced(int x, int z, boolean forced) {
        long key = ChunkPos.asLong(x, z);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (forced) getChunk(x, z);
        return changed;
    }

    LevelChunk loadedChunk(long key) {
        return chunks.get(key);
    }

    @Override
    protected LevelChunk loadChunk(ChunkPos pos) {
        LevelChunk chunk = super.loadChunk(pos);
        loadedAt.put(pos.toLong(), gameTime);
        chunkSource.fill(chunk);
        List<CompoundTag> entities = storedEntities.remove(pos.toLong());
        if (entities != null) {
            for (CompoundTag tag : entities) {
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(tag.getStringOr("id", "")));
                Entity entity = type == null ? null : type.create(this);
                if (entity == null) continue;
                entity.load(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag));
                addFreshEntity(entity);
            }
        }
        for (BlockEntity blockEntity : new ArrayList<>(chunk.blockEntities())) {
            blockEntityLoaded.accept(this, blockEntity);
        }
        return chunk;
    }

    /** Advances the level by one tick; then watching players get the chunks and changes they see. */
    public void tick(BooleanSupplier hasTimeLeft) {
        gameTime++;
        tickEntities();
        tickBlockEntities();
        unloadIdleChunks();
        chunkSource.broadcastChanges();
    }

    /** Marks the block as changed; players who see its chunk get it (and its block entity's update) after the tick. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        chunkSource.blockChanged(pos);
    }

    private void unloadIdleChunks() {
        for (LevelChunk chunk : new ArrayList<>(loadedChunks())) {
            long key = chunk.getPos().toLong();
            if (forcedChunks.contains(key) || gameTime - loadedAt.getOrDefault(key, gameTime) < UNLOAD_DELAY
                    || nearPlayer(chunk.getPos())) continue;
            unload(chunk);
        }
    }

    private boolean nearPlayer(ChunkPos pos) {
        for (ServerPlayer player : players) {
            ChunkPos at = new ChunkPos(player.blockPosition());
            if (Math.abs(at.x - pos.x) <= VIEW_DISTANCE && Math.abs(at.z - pos.z) <= VIEW_DISTANCE) return true;
        }
        return false;
    }

    /** Saves a chunk and its saveable entities, then drops it from memory. */
    private void unload(LevelChunk chunk) {
        chunkSource.saveChunk(chunk);
        List<CompoundTag> saved = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity instanceof ServerPlayer || entity.isPassenger()
                    || !new ChunkPos(entity.blockPosition()).equals(chunk.getPos())) continue;
            if (entity.shouldBeSaved()) {
                TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, registryAccess());
                if (entity.saveAsPassenger(output)) {
                    CompoundTag tag = output.buildResult();
                    Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
                    if (id != null) {
                        tag.putString("id", id.toString());
                        saved.add(tag);
                    }
                }
            }
            entity.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        }
        if (!saved.isEmpty()) storedEntities.put(chunk.getPos().toLong(), saved);
        for (BlockEntity blockEntity : chunk.blockEntities()) blockEntity.setRemoved();
        chunks.remove(chunk.getPos().toLong());
        loadedAt.remove(chunk.getPos().toLong());
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().identifier() + "]";
    }
}
