// Stand-in for the game's net.minecraft.client.renderer.GameRenderer (not served by any registry).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.Camera;

/** Owns the main frame buffer, the camera, and what the level's renderers submit. */
public final class GameRenderer {
    private final Window window;
    private final RenderTarget mainRenderTarget;
    private final Camera mainCamera = new Camera();
    private final SubmitNodeStorage submitNodeStorage = new SubmitNodeStorage();

    public GameRenderer(Window window) {
        this.window = window;
        this.mainRenderTarget = new RenderTarget(window.getWidth(), window.getHeight());
    }

    /** The main frame buffer, kept at the window's size. */
    public RenderTarget mainRenderTarget() {
        mainRenderTarget.width = window.getWidth();
        mainRenderTarget.height = window.getHeight();
        return mainRenderTarget;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    /** What the last frame's block entity renderers submitted. */
    public SubmitNodeStorage getSubmitNodeStorage() {
        return submitNodeStorage;
    }
}
