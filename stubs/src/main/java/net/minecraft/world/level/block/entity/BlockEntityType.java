// Stand-in for the game's net.minecraft.world.level.block.entity.BlockEntityType (not served by any registry).
package net.minecraft.world.level.block.entity;

import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A kind of block entity: how to make one, and the blocks it belongs to. */
public final class BlockEntityType<T extends BlockEntity> {
    public static final BlockEntityType<ComparatorBlockEntity> COMPARATOR = Registry.register(
            BuiltInRegistries.BLOCK_ENTITY_TYPE, "comparator",
            new BlockEntityType<>(ComparatorBlockEntity::new, Set.of(Blocks.COMPARATOR)));

    private final BlockEntitySupplier<? extends T> factory;
    private final Set<Block> validBlocks;

    public BlockEntityType(BlockEntitySupplier<? extends T> factory, Set<Block> validBlocks) {
        this.factory = factory;
        this.validBlocks = Set.copyOf(validBlocks);
    }

    public T create(BlockPos pos, BlockState state) {
        return factory.create(pos, state);
    }

    public boolean isValid(BlockState state) {
        return validBlocks.contains(state.getBlock());
    }

    @Override
    public String toString() {
        var id = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(this);
        return "BlockEntityType{" + (id == null ? "unregistered" : id.toString()) + "}";
    }

    /** Makes a block entity for a position and state. */
    @FunctionalInterface
    public interface BlockEntitySupplier<T extends BlockEntity> {
        T create(BlockPos pos, BlockState state);
    }
}
