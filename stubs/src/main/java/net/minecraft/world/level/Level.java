// Stand-in for the game's net.minecraft.world.level.Level (not served by any registry).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A world: block states and block entities kept per position in chunks, the entities in it, and
 * its clock. Chunks are loaded by reading or writing them.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    /**
     * What the loader does when a block entity joins a level: NeoForge and Forge call its
     * {@code onLoad}; the plain game calls nothing, and a Fabric host fires its load event instead.
     */
    public static BiConsumer<Level, BlockEntity> blockEntityLoaded = (level, blockEntity) -> blockEntity.onLoad();

    /** Set while block snapshots are being put back (the loader's flag). */
    public boolean restoringBlockSnapshots;
    /**
     * Set while an item is used on a block (the loader's flag): each block set meanwhile is
     * recorded with what it replaced, and its placement hooks and neighbour updates wait until
     * the placement is confirmed.
     */
    public boolean captureBlockSnapshots;
    private final List<Snapshot> capturedBlockSnapshots = new ArrayList<>();

    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final boolean clientSide;
    private final int minY;
    private final int height;
    private final RandomSource random = RandomSource.create();
    private final WorldBorder worldBorder = new WorldBorder();
    private final DamageSources damageSources = new DamageSources();
    protected final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.clientSide = clientSide;
        this.minY = minY;
        this.height = height;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public boolean isClientSide() {
        return clientSide;
    }

    /** The server running this level; null on the client. */
    public abstract MinecraftServer getServer();

    public abstract List<? extends Player> players();

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public RandomSource getRandom() {
        return random;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public DamageSources damageSources() {
        return damageSources;
    }

    public int getMinY() {
        return minY;
    }

    /** The older name of getMinY. */
    public int getMinBuildHeight() {
        return minY;
    }

    public int getMaxY() {
        return minY + height - 1;
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < minY || pos.getY() > getMaxY();
    }

    // ── chunks ──────────────────────────────────────────────────────────────

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return chunks.containsKey(ChunkPos.asLong(pos));
    }

    public boolean isLoaded(BlockPos pos) {
        return hasChunkAt(pos);
    }

    /** The chunk holding the position, loaded if needed. */
    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The chunk at chunk coordinates, loaded if needed. */
    public LevelChunk getChunk(int x, int z) {
        LevelChunk chunk = chunks.get(ChunkPos.asLong(x, z));
        return chunk != null ? chunk : loadChunk(new ChunkPos(x, z));
    }

    /** Makes a chunk present; the server level reads it back from its storage. */
    protected LevelChunk loadChunk(ChunkPos pos) {
        LevelChunk chunk = new LevelChunk(this, pos);
        chunks.put(pos.toLong(), chunk);
        return chunk;
    }

    public Collection<LevelChunk> loadedChunks() {
        return chunks.values();
    }

    // ── blocks ──────────────────────────────────────────────────────────────

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return getChunkAt(pos).getBlockState(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    /**
     * Puts a state at a position: the old block's removal hooks run, block entities are made or
     * dropped, and unless UPDATE_KNOWN_SHAPE is set the neighbours' shapes are updated.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        LevelChunk chunk = getChunkAt(pos);
        BlockState old = chunk.getBlockState(pos);
        if (old == state) return false;
        boolean blockChanged = old.getBlock() != state.getBlock();
        BlockEntity oldEntity = chunk.getBlockEntity(pos);
        boolean capturing = captureBlockSnapshots && !clientSide;
        if (capturing) {
            capturedBlockSnapshots.add(new Snapshot(pos, old,
                    oldEntity == null ? null : oldEntity.saveWithFullMetadata(registryAccess), flags));
        }
        if (blockChanged && oldEntity != null && !clientSide) {
            oldEntity.preRemoveSideEffects(pos, old);
        }
        chunk.setBlockState(pos, state);
        if (blockChanged || !(state.getBlock() instanceof EntityBlock)) {
            BlockEntity current = chunk.getBlockEntity(pos);
            if (current != null && (blockChanged || !current.getType().isValid(state))) {
                chunk.removeBlockEntity(pos);
                current.setRemoved();
            }
        }
        if (!clientSide && blockChanged && this instanceof ServerLevel server) {
            old.affectNeighborsAfterRemoval(server, pos, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity current = chunk.getBlockEntity(pos);
            if (current == null) {
                BlockEntity made = entityBlock.newBlockEntity(pos, state);
                if (made != null) {
                    made.setLevel(this);
                    chunk.setBlockEntity(made);
                    blockEntityLoaded.accept(this, made);
                }
            } else {
                current.setBlockState(state);
            }
        }
        if (!capturing) notifyPlaced(pos, old, state, flags, recursionLeft);
        return true;
    }

    /** Clients told (UPDATE_CLIENTS), the placement hook of the new state, then the updates the flags ask for. */
    private void notifyPlaced(BlockPos pos, BlockState old, BlockState state, int flags, int recursionLeft) {
        if (!clientSide && (flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(pos, old, state, flags);
        if (!clientSide) state.onPlace(this, pos, old, (flags & Block.UPDATE_MOVE_BY_PISTON) != 0);
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) updateNeighborsAt(pos, state.getBlock());
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int next = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
            state.updateNeighbourShapes(this, pos, next, recursionLeft - 1);
        }
    }

    /** The positions set while capturing, in order. */
    public List<BlockPos> capturedPositions() {
        return capturedBlockSnapshots.stream().map(Snapshot::pos).toList();
    }

    /**
     * Ends a capture. Confirmed blocks get their delayed placement hooks and updates; otherwise
     * every recorded block is put back, newest first, with restoringBlockSnapshots set.
     */
    public void finishBlockSnapshots(boolean confirmed) {
        List<Snapshot> snapshots = new ArrayList<>(capturedBlockSnapshots);
        capturedBlockSnapshots.clear();
        captureBlockSnapshots = false;
        if (confirmed) {
            for (Snapshot snapshot : snapshots) {
                notifyPlaced(snapshot.pos(), snapshot.state(), getBlockState(snapshot.pos()), snapshot.flags(), 512);
            }
            return;
        }
        restoringBlockSnapshots = true;
        try {
            for (int i = snapshots.size() - 1; i >= 0; i--) {
                Snapshot snapshot = snapshots.get(i);
                setBlock(snapshot.pos(), snapshot.state(), Block.UPDATE_CLIENTS);
                if (snapshot.blockEntity() != null && getBlockEntity(snapshot.pos()) instanceof BlockEntity restored) {
                    restored.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess,
                            snapshot.blockEntity()));
                }
            }
        } finally {
            restoringBlockSnapshots = false;
        }
    }

    /** A block as it was before a captured change. */
    private record Snapshot(BlockPos pos, BlockState state, CompoundTag blockEntity, int flags) {
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /**
     * Breaks a block; with dropBlock its loot is dropped where it stood: what its loot table from
     * the data packs gives, else (no table loaded for it) its own item.
     */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        MinecraftServer server = clientSide ? null : getServer();
        List<Item> loot = server == null ? null : server.blockLoot(state.getBlock()).orElse(null);
        if (dropBlock && loot != null) {
            for (Item item : loot) Block.popResource(this, pos, new ItemStack(item));
        } else if (dropBlock && !clientSide && state.getBlock().asItem() != Items.AIR) {
            Block.popResource(this, pos, new ItemStack(state.getBlock()));
        }
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** Tells the six neighbours that a block changed. */
    public void updateNeighborsAt(BlockPos pos, Block source) {
        for (Direction direction : Direction.values()) {
            BlockPos neighbor = pos.relative(direction);
            if (!hasChunkAt(neighbor)) continue;
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, source, pos);
        }
    }

    /** Tells comparators next to the position that its analog signal may have changed. */
    public void updateNeighbourForOutputSignal(BlockPos pos, Block source) {
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos neighbor = pos.relative(direction);
            if (!hasChunkAt(neighbor)) continue;
            getBlockState(neighbor).handleNeighborChanged(this, neighbor, source, pos);
        }
    }

    /** Tells watching clients a block changed; clients are reached through the server's sync. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return null;
        BlockEntity entity = getChunkAt(pos).getBlockEntity(pos);
        return entity == null || entity.isRemoved() ? null : entity;
    }

    /** Puts a block entity in place of any other at its position. */
    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos();
        if (isOutsideBuildHeight(pos)) return;
        LevelChunk chunk = getChunkAt(pos);
        BlockEntity previous = chunk.getBlockEntity(pos);
        if (previous == blockEntity) return;
        if (previous != null) previous.setRemoved();
        blockEntity.setLevel(this);
        blockEntity.clearRemoved();
        chunk.setBlockEntity(blockEntity);
        blockEntityLoaded.accept(this, blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        if (isOutsideBuildHeight(pos) || !hasChunkAt(pos)) return;
        BlockEntity removed = getChunkAt(pos).removeBlockEntity(pos);
        if (removed != null) removed.setRemoved();
    }

    /** Ticks every block entity whose block gives a ticker. */
    protected void tickBlockEntities() {
        List<BlockEntity> all = new ArrayList<>();
        for (LevelChunk chunk : new ArrayList<>(chunks.values())) all.addAll(chunk.blockEntities());
        for (BlockEntity blockEntity : all) {
            if (blockEntity.isRemoved()) continue;
            BlockState state = blockEntity.getBlockState();
            if (state.getBlock() instanceof EntityBlock entityBlock) {
                tick(entityBlock, blockEntity, state);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private <T extends BlockEntity> void tick(EntityBlock block, T blockEntity, BlockState state) {
        BlockEntityTicker<T> ticker = block.getTicker(this, state,
                (BlockEntityType<T>) blockEntity.getType());
        if (ticker != null) ticker.tick(this, blockEntity.getBlockPos(), state, blockEntity);
    }

    /** Plays a sound; nothing is heard in the stand-ins. */
    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) {
    }

    public boolean mayInteract(Entity entity, BlockPos pos) {
        return true;
    }

    /** Whether no entity stands in the shape the state would have at the position. */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        VoxelShape shape = state.getCollisionShape(this, pos, context);
        if (shape.isEmpty()) return true;
        List<Entity> all = new ArrayList<>(entities.values());
        all.addAll(players());
        for (Entity entity : all) {
            if (entity.isRemoved() || !entity.blocksBuilding()) continue;
            AABB box = entity.getBoundingBox();
            for (AABB part : shape.toAabbs()) {
                if (part.move(pos).intersects(box)) return false;
            }
        }
        return true;
    }

    // ── entities ────────────────────────────────────────────────────────────

    /** Adds an entity to the level. */
    public boolean addFreshEntity(Entity entity) {
        if (entity.isRemoved()) return false;
        entity.setLevel(this);
        entities.put(entity.getId(), entity);
        return true;
    }

    /** Called by an entity when it is removed. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId()) != null && !clientSide) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public Entity getEntity(UUID id) {
        for (Entity entity : entities.values()) {
            if (entity.getUUID().equals(id)) return entity;
        }
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities.values());
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        return getEntitiesOfClass(type, area, entity -> true);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        List<Entity> all = new ArrayList<>(entities.values());
        for (Player player : players()) if (!all.contains(player)) all.add(player);
        for (Entity entity : all) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(area)) {
                T typed = type.cast(entity);
                if (filter.test(typed)) found.add(typed);
            }
        }
        return found;
    }

    /** Ticks every entity that has no vehicle; passengers are then moved onto their vehicle. */
    protected void tickEntities() {
        for (Entity entity : new ArrayList<>(entities.values())) {
            if (entity.isRemoved() || entity.isPassenger()) continue;
            entity.tick();
            for (Entity passenger : entity.getPassengers()) entity.positionRider(passenger);
        }
    }
}
