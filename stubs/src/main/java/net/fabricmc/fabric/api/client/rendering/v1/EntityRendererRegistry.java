// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry (not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer providers mods give for their entity types, made when the client sets up rendering. */
public final class EntityRendererRegistry {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    private EntityRendererRegistry() {
    }

    public static synchronized <E extends Entity> void register(EntityType<? extends E> type,
            EntityRendererProvider<E> provider) {
        PROVIDERS.put(type, provider);
    }

    /** The providers given so far, by entity type. */
    public static synchronized Map<EntityType<?>, EntityRendererProvider<?>> providers() {
        return new LinkedHashMap<>(PROVIDERS);
    }
}
