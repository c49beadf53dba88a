// Stand-in for the game's net.minecraft.client.renderer.entity.state.EntityRenderState (not served by any registry).
package net.minecraft.client.renderer.entity.state;

/** What an entity renderer extracted from its entity for one frame. */
public final class EntityRenderState {
}
