// Stand-in for NeoForge's net.neoforged.neoforge.event.level.BlockEvent (not served by any registry).
package net.neoforged.neoforge.event.level;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** An event about a block in a level. */
public abstract class BlockEvent extends Event {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    protected BlockEvent(Level level, BlockPos pos, BlockState state) {
        this.level = level;
        this.pos = pos;
        this.state = state;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    /**
     * Posted after an entity placed a block, before the placement is final; cancelling it puts
     * the replaced blocks back.
     */
    public static class EntityPlaceEvent extends BlockEvent implements ICancellableEvent {
        private final Entity entity;
        private final BlockState placedAgainst;

        public EntityPlaceEvent(Level level, BlockPos pos, BlockState placedBlock, BlockState placedAgainst,
                                Entity entity) {
            super(level, pos, placedBlock);
            this.entity = entity;
            this.placedAgainst = placedAgainst;
        }

        public Entity getEntity() {
            return entity;
        }

        public BlockState getPlacedBlock() {
            return getState();
        }

        public BlockState getPlacedAgainst() {
            return placedAgainst;
        }
    }

    /** Posted when one placement by an entity set several blocks at once; cancelling undoes all of them. */
    public static final class EntityMultiPlaceEvent extends EntityPlaceEvent {
        private final List<BlockPos> positions;

        public EntityMultiPlaceEvent(Level level, List<BlockPos> positions, BlockState placedBlock,
                                     BlockState placedAgainst, Entity entity) {
            super(level, positions.getFirst(), placedBlock, placedAgainst, entity);
            this.positions = List.copyOf(positions);
        }

        /** Every position the placement set, the first one being the clicked placement. */
        public List<BlockPos> getPositions() {
            return positions;
        }
    }
}
