/*
 * Keeps one tint colour per graphics context and passes it into every textured blit made through
 * these helpers, beside a helper that centres text. setColor packs float channels into an ARGB int
 * and stores it in a weak map keyed by the context, so the tint stays on that context until
 * changed and the entry can be dropped once the context is no longer referenced; a context never
 * tinted blits with -1, which is opaque white.
 */
package com.obvora.neoforge.client;

import java.util.WeakHashMap;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

/**
 * Small native-GUI rendering helpers around Minecraft's current 2D graphics API.
 */
final class GuiArt {
    // The current tint of each graphics context, applied to every blit made through here.
    private static final WeakHashMap<GuiGraphicsExtractor, Integer> TINTS = new WeakHashMap<>();

    private GuiArt() {
    }

    static int tint(GuiGraphicsExtractor graphics) {
        return TINTS.getOrDefault(graphics, -1);
    }

    static void tint(GuiGraphicsExtractor graphics, int color) {
        TINTS.put(graphics, color);
    }

    /**
     * Channels are meant to lie in 0 to 1; for example alpha 1, red 1, green 0.5 and blue 0 pack
     * to 0xFFFF7F00, since 0.5 * 255 truncates to 127.
     */
    static void setColor(GuiGraphicsExtractor graphics, float red, float green, float blue, float alpha) {
        tint(graphics, ((int) (alpha * 255.0f) << 24)
                | ((int) (red * 255.0f) << 16)
                | ((int) (green * 255.0f) << 8)
                | (int) (blue * 255.0f));
    }

    static void blit(GuiGraphicsExtractor graphics, Identifier texture,
                     int x, int y, int width, int height, float u, float v,
                     int vWidth, int vHeight, int textureWidth, int textureHeight) {
        graphics.blit(
                RenderPipelines.GUI_TEXTURED,
                texture,
                x,
                y,
                u,
                v,
                width,
                height,
                vWidth,
                vHeight,
                textureWidth,
                textureHeight,
                tint(graphics)
        );
    }

    /**
     * Draws the texture region at its natural size by passing width and height both as the
     * on-screen size and as the region size.
     */
    static void blit(GuiGraphicsExtractor graphics, Identifier texture,
                     int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {
        blit(graphics, texture, x, y, width, height, u, v,
                width, height, textureWidth, textureHeight);
    }

    static void centered(GuiGraphicsExtractor graphics, Font font, String text,
                         int centerX, int y, int color) {
        // The text width is halved by integer division, so a 7-pixel string starts 3 pixels left
        // of centerX.
        graphics.text(font, text, centerX - (font.width(text) / 2), y, color);
    }
}
