// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderPipeline (not served by any registry).
package com.mojang.blaze3d.pipeline;

/** A named drawing setup. Drawing is inert here, so only the name is kept. */
public final class RenderPipeline {
    private final String location;

    public RenderPipeline(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        return location;
    }
}
