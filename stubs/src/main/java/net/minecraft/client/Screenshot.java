// Stand-in for the game's net.minecraft.client.Screenshot (not served by any registry).
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.network.chat.Component;

/**
 * Saves the frame buffer as a PNG under the game directory's screenshots folder. Drawing is inert,
 * so the picture is the buffer's size with every pixel transparent.
 */
public final class Screenshot {
    private Screenshot() {
    }

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale,
            Consumer<Component> callback) {
        File file = new File(new File(gameDirectory, "screenshots"), name);
        int scale = Math.max(1, downscale);
        try (NativeImage image = new NativeImage(Math.max(1, target.width / scale),
                Math.max(1, target.height / scale), false)) {
            image.writeToFile(file.toPath());
            callback.accept(Component.literal("Saved screenshot as " + file.getName()));
        } catch (IOException exception) {
            callback.accept(Component.literal("Couldn't save screenshot: " + exception.getMessage()));
        }
    }
}
