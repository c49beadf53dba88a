/*
 * Every shape except valueCell goes through surface, which draws a one-pixel edge around a face
 * colour with the corners left out. fade scales a colour's alpha for banners.
 */
package com.obvora.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Bordered panels, buttons and callouts drawn with plain fills. */
final class ControlArt {
    static final int CALLOUT_EDGE = 0xffe1b14b;
    static final int CALLOUT_FACE = 0xff293f35;

    private ControlArt() {
    }

    static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        surface(g, x, y, w, h, 0xff526b60, 0xff293f35);
    }

    static void button(GuiGraphicsExtractor g, int x, int y, int w, int h,
            boolean enabled, boolean hover) {
        // Disabled takes precedence over hover.
        int edge = !enabled ? 0xff4b5a52 : hover ? 0xffb7c7aa : 0xff749082;
        int face = !enabled ? 0xff28352f : hover ? 0xff355c4d : 0xff234638;
        surface(g, x, y, w, h, edge, face);
    }

    static void banner(GuiGraphicsExtractor g, int x, int y, int w, int h, float alpha) {
        surface(g, x, y, w, h, fade(0xff749082, alpha), fade(0xff234638, alpha));
    }

    static void callout(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        surface(g, x, y, w, h, CALLOUT_EDGE, CALLOUT_FACE);
    }

    static void valueCell(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        g.fill(x, y, x + w, y + h, 0xffd6d5b8);
    }

    /**
     * Alpha is clamped to 0..1 and applied to the existing alpha byte only: 0xff at 0.5 gives
     * round(127.5) = 128.
     */
    static int fade(int argb, float alpha) {
        return Math.round((argb >>> 24) * Math.max(0f, Math.min(1f, alpha))) << 24
                | (argb & 0x00ffffff);
    }

    private static void surface(GuiGraphicsExtractor g, int x, int y, int w, int h,
            int edge, int face) {
        // Below 3 px there is no room for a face inside the border, so nothing is drawn.
        if (w < 3 || h < 3) {
            return;
        }
        // The two overlapping edge rectangles leave the four corner pixels unpainted, giving
        // clipped corners.
        g.fill(x + 1, y, x + w - 1, y + h, edge);
        g.fill(x, y + 1, x + w, y + h - 1, edge);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, face);
    }
}
