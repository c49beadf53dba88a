// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry (not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The renderer providers mods give for their block entity types, made when the client sets up rendering. */
public final class BlockEntityRendererRegistry {
    private static final Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> PROVIDERS = new LinkedHashMap<>();

    private BlockEntityRendererRegistry() {
    }

    public static synchronized <E extends BlockEntity, S extends BlockEntityRenderState> void register(
            BlockEntityType<? extends E> type, BlockEntityRendererProvider<E, S> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The providers given so far, by block entity type. */
    public static synchronized Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers() {
        return new LinkedHashMap<>(PROVIDERS);
    }
}
