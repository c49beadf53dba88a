// Stand-in for the game's net.minecraft.client.renderer.entity.EntityRendererProvider (not served by any registry).
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

/** Makes an entity renderer once the client's rendering is set up. */
@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What renderers are made with. Nothing in it is read here. */
    final class Context {
    }
}
