package com.obvora.neoforge.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Source of vertex consumers for table geometry. */
interface GeometryBuffers {
    /**
     * Returns the consumer that vertices of this render type are written into.
     */
    VertexConsumer getBuffer(RenderType renderType);
}
