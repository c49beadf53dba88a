// Stand-in for the game's net.minecraft.world.level.block.Blocks (not served by any registry).
package net.minecraft.world.level.block;

import java.util.function.Function;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/** The game's own blocks that the mod names. */
public final class Blocks {
    public static final Block AIR = register("air", Block::new, BlockBehaviour.Properties.of().air().replaceable().noCollision());
    public static final Block STONE = register("stone", Block::new,
            BlockBehaviour.Properties.of().mapColor(MapColor.STONE).strength(1.5F, 6.0F));
    /**
     * This stub gives the comparator default properties, whereas the game's comparator breaks
     * instantly and uses stone sounds.
     */
    public static final Block COMPARATOR = register("comparator", ComparatorBlock::new, BlockBehaviour.Properties.of());

    private Blocks() {
    }

    private static Block register(String name, Function<BlockBehaviour.Properties, Block> factory,
            BlockBehaviour.Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
