// Stand-in for the game's net.minecraft.client.renderer.SubmitNodeCollector (not served by any registry).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Collects what renderers submit for a frame; the frame's drawing happens later. */
public interface SubmitNodeCollector {
    /** Submits geometry written by the renderer, at the pose stack's current pose, in the render type. */
    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer);

    /** Writes vertices into the consumer, relative to the given pose. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
