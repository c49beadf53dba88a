// Stand-in for the game's net.minecraft.client.renderer.RenderPipelines (not served by any registry).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

/** The drawing setups the mod names. */
public final class RenderPipelines {
    public static final RenderPipeline GUI_TEXTURED = new RenderPipeline("pipeline/gui_textured");

    private RenderPipelines() {
    }
}
