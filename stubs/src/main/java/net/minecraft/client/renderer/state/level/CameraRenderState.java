// Stand-in for the game's net.minecraft.client.renderer.state.level.CameraRenderState (not served by any registry).
package net.minecraft.client.renderer.state.level;

/** The camera as extracted for one frame. Nothing in it is read here. */
public final class CameraRenderState {
}
