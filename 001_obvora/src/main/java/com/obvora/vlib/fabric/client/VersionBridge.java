package com.obvora.vlib.fabric.client;

import com.obvora.vlib.client.WorldFrame;

import java.util.function.Consumer;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents;
import net.minecraft.class_310;

/** End-of-world-render hook; Fabric uses its end-of-main event. */
final class VersionBridge {
    private VersionBridge() {}

    /**
     * Each call adds another END_MAIN listener, so calling this twice makes the renderer run twice
     * for every world render.
     */
    static void renderWorld(Consumer<WorldFrame> renderer) {
        WorldRenderEvents.END_MAIN.register((WorldRenderEvents.EndMain) context -> {
            class_310 minecraft = class_310.method_1551();
            renderer.accept(new WorldFrame(context.matrices(), minecraft.field_1773.method_19418(),
                    minecraft.method_61966().method_60637(false)));
        });
    }
}
