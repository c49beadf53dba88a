// Stand-in for the game's net.minecraft.client.renderer.SubmitNodeStorage (not served by any registry).
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Keeps one frame's submissions. Each submitted geometry is written out at once, at the pose
 * current when it was submitted, and only counted: how many vertices each render type got.
 */
public final class SubmitNodeStorage implements SubmitNodeCollector {
    private final Map<RenderType, Integer> vertices = new LinkedHashMap<>();

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        Counter counter = new Counter();
        renderer.render(poseStack.last(), counter);
        vertices.merge(renderType, counter.count, Integer::sum);
    }

    /** The vertices submitted so far, by render type, in the order the types first came. */
    public Map<RenderType, Integer> vertexCounts() {
        return Map.copyOf(vertices);
    }

    public void clear() {
        vertices.clear();
    }

    private static final class Counter implements VertexConsumer {
        private int count;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            count++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
