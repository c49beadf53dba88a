/*
 * Draws result-screen pieces from one atlas: nine-slice frames, plaques and buttons, a crest with
 * an icon laid over it, and a small checkered board icon made of plain fills. All atlas
 * coordinates are written at half scale, and blit doubles them against a 512 by 256 texture.
 */
package com.obvora.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class NativeResultArt {
    private static final Identifier ART = Identifier.fromNamespaceAndPath("obvora", "textures/gui/results.png");

    private NativeResultArt() {}

    static void frame(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        patch(graphics, x, y, w, h, 0, 0, 48, 48, 12);
    }

    static void plaque(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        patch(graphics, x, y, w, h, 192, 0, 48, 24, 6);
    }

    static void button(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean primary, int state) {
        // primary picks the column at 64 or 128, and each state step moves the source down 32.
        patch(graphics, x, y, w, h, primary ? 64 : 128, state * 32, 48, 24, 6);
    }

    static void crest(GuiGraphicsExtractor graphics, int x, int y, boolean draw) {
        blit(graphics, x, y, 64, 64, 0, 64, 64, 64);
        // The icon index is 1 for a draw and 0 otherwise, placed at offset 18, 16 with size 28.
        NativeSecondaryArt.icon(graphics, draw ? 1 : 0, x + 18, y + 16, 28);
    }

    static void boardIcon(GuiGraphicsExtractor graphics, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFFF2D99C);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, 0xFF27382A);
        // A 1-pixel light border and a dark inset hold a 3 by 3 checker; size 16 gives 4-pixel
        // cells from x+2 to x+14.
        int cell = (size - 4) / 3;
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            int xx = x + 2 + col * cell;
            int yy = y + 2 + row * cell;
            graphics.fill(xx, yy, xx + cell, yy + cell, (row + col) % 2 == 0 ? 0xFFE9D5AD : 0xFF759077);
        }
    }

    private static void patch(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                              int u, int v, int sw, int sh, int edge) {
        // Corners shrink to half the smaller side so they never overlap, and zero width or height
        // draws nothing.
        int e = Math.min(edge, Math.min(w, h) / 2);
        int[] dw = {e, w - 2 * e, e};
        int[] dh = {e, h - 2 * e, e};
        int[] sx = {0, edge, sw - edge};
        int[] sy = {0, edge, sh - edge};
        int[] cw = {edge, sw - 2 * edge, edge};
        int[] ch = {edge, sh - 2 * edge, edge};
        int yy = y;
        for (int row = 0; row < 3; row++) {
            int xx = x;
            for (int col = 0; col < 3; col++) {
                // Edges and centre are tiled, not stretched, with the last tile cropped; shrunken
                // corners show only the top-left part of each source corner.
                for (int iy = 0; iy < dh[row]; iy += ch[row]) {
                    for (int ix = 0; ix < dw[col]; ix += cw[col]) {
                        int tw = Math.min(cw[col], dw[col] - ix);
                        int th = Math.min(ch[row], dh[row] - iy);
                        blit(graphics, xx + ix, yy + iy, tw, th, u + sx[col], v + sy[row], tw, th);
                    }
                }
                xx += dw[col];
            }
            yy += dh[row];
        }
    }

    private static void blit(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                             int u, int v, int sw, int sh) {
        GuiArt.blit(graphics, ART, x, y, w, h, u * 2, v * 2, sw * 2, sh * 2, 512, 256);
    }
}
