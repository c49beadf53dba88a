// Stand-in for the game's net.minecraft.client.renderer.feature.ModelFeatureRenderer (not served by any registry).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

/** Draws submitted models; here it only names the crumbling overlay passed to renderers. */
public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** The block-breaking overlay: its stage (0 to 9) and the camera pose it is drawn in. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
