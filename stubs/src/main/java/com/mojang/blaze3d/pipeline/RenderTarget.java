// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderTarget (not served by any registry).
package com.mojang.blaze3d.pipeline;

/** A frame buffer's size. Drawing is inert, so it holds no pixels. */
public final class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
