package com.obvora.neoforge.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;

/**
 * Table geometry recorded once and replayed later: the renderers draw into it under an identity
 * pose, and {@link #submit} hands the recorded quads of each render type to the collector under
 * the real pose.
 */
final class TableGeometry implements GeometryBuffers {
    // One recorder per render type, kept in the order the types were first asked for.
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    @Override
    public VertexConsumer getBuffer(RenderType renderType) {
        return recorders.computeIfAbsent(renderType, type -> new Recorder());
    }

    /**
     * Replays every recorded quad under {@code poses}. A light of -1 keeps the light each vertex
     * was recorded with; any other value replaces it.
     */
    void submit(PoseStack poses, SubmitNodeCollector collector, int light) {
        recorders.forEach((type, recorder) -> collector.submitCustomGeometry(poses, type,
                (pose, out) -> recorder.replay(pose, out, light)));
    }

    /** One vertex, with the pose it was recorded under already applied. */
    private static final class Vertex {
        float x, y, z, u, v, nx, ny = 1, nz;
        int red = 255, green = 255, blue = 255, alpha = 255, overlayU, overlayV, lightU, lightV;
    }

    // The pose-taking calls of VertexConsumer transform positions and normals before they reach
    // these plain ones, so what is kept here is already in the recording pose's space.
    private static final class Recorder implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            Vertex vertex = new Vertex();
            vertex.x = x;
            vertex.y = y;
            vertex.z = z;
            vertices.add(vertex);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            Vertex vertex = vertices.getLast();
            vertex.red = red;
            vertex.green = green;
            vertex.blue = blue;
            vertex.alpha = alpha;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            vertices.getLast().u = u;
            vertices.getLast().v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            vertices.getLast().overlayU = u;
            vertices.getLast().overlayV = v;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            vertices.getLast().lightU = u;
            vertices.getLast().lightV = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            Vertex vertex = vertices.getLast();
            vertex.nx = x;
            vertex.ny = y;
            vertex.nz = z;
            return this;
        }

        void replay(PoseStack.Pose pose, VertexConsumer out, int light) {
            for (Vertex v : vertices) {
                VertexConsumer vertex = out.addVertex(pose, v.x, v.y, v.z)
                        .setColor(v.red, v.green, v.blue, v.alpha).setUv(v.u, v.v).setUv1(v.overlayU, v.overlayV);
                (light == -1 ? vertex.setUv2(v.lightU, v.lightV) : vertex.setLight(light))
                        .setNormal(pose, v.nx, v.ny, v.nz);
            }
        }
    }
}
