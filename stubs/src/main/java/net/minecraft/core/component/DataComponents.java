// Stand-in for the game's net.minecraft.core.component.DataComponents (not served by any registry).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import java.util.function.UnaryOperator;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.CustomData;

/** The data component types the mod reads and writes on item stacks. */
public final class DataComponents {
    private static final Codec<CustomData> CUSTOM_DATA_CODEC = CompoundTag.CODEC.xmap(CustomData::of, CustomData::copyTag);

    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data",
            b -> b.persistent(CUSTOM_DATA_CODEC)
                    .networkSynchronized(ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, CustomData::copyTag)));
    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name",
            b -> b.persistent(ComponentSerialization.CODEC).networkSynchronized(ComponentSerialization.STREAM_CODEC));
    /** Block entity data carried by a block item; kept as a compound tag. */
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data",
            b -> b.persistent(CUSTOM_DATA_CODEC)
                    .networkSynchronized(ByteBufCodecs.COMPOUND_TAG.map(CustomData::of, CustomData::copyTag)));
    /** Block state properties carried by a block item (not saved here). */
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", b -> b);

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, UnaryOperator<DataComponentType.Builder<T>> builder) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, name,
                builder.apply(DataComponentType.builder()).build());
    }
}
