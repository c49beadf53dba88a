/*
 * Hooks world rendering on the Fabric client; each call registers a listener on Fabric's
 * end-of-main level event that, every frame, hands the consumer a WorldFrame built from the pose
 * stack, main camera and partial tick.
 */
package com.obvora.vlib.fabric.client;

import com.obvora.vlib.client.WorldFrame;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;

/** End-of-world-render hook; Fabric uses its end-of-main event. */
final class VersionBridge {
    private VersionBridge() {}

    /**
     * Each call adds another listener, so calling it twice runs the renderer twice per frame.
     */
    static void renderWorld(Consumer<WorldFrame> renderer) {
        LevelRenderEvents.END_MAIN.register((LevelRenderEvents.EndMain) context -> {
            Minecraft minecraft = Minecraft.getInstance();
            renderer.accept(new WorldFrame(context.poseStack(), minecraft.gameRenderer.getMainCamera(),
                    minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        });
    }
}
