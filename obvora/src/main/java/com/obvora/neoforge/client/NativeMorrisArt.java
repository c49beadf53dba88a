/*
 * Draws a morris board: the atlas board image stretched over the area, then each segment of
 * MorrisRules.LINES and a two-tone disc at each of MorrisRules.POINTS, placed on a 7 by 7 grid of
 * cellSize cells. Men are separate 64-pixel atlas sprites chosen by owner.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Player;
import com.obvora.core.morris.MorrisRules;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Morris board and men drawn from the Morris art atlas, with the board lines
 * and points drawn over the board image.
 */
final class NativeMorrisArt {
    private static final Identifier ART =
        Identifier.fromNamespaceAndPath("obvora", "textures/gui/morris_v1_art_preview.png");
    private static final int TEX_W = 512;
    private static final int TEX_H = 256;
    // Board region inside the atlas.
    private static final int BOARD_SOURCE = 256;
    private static final int MAN_SOURCE = 64;
    private static final int IVORY_U = 256;
    private static final int CHARCOAL_U = 320;

    private NativeMorrisArt() {}

    static void background(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                           int cellSize) {
        if (width <= 0 || height <= 0) return;
        GuiArt.blit(graphics, ART, x, y, width, height,
            0f, 0f, BOARD_SOURCE, BOARD_SOURCE, TEX_W, TEX_H);

        int thickness = Math.max(2, cellSize / 12);
        int half = cellSize / 2;
        for (int[] line : MorrisRules.LINES) {
            // Each segment joins entries 0 and 2 of its line, read as squares on a 7-wide grid
            // (index % 7 is the column, index / 7 the row) and centred in their cell.
            int aFile = line[0] % 7;
            int aRank = line[0] / 7;
            int cFile = line[2] % 7;
            int cRank = line[2] / 7;
            int x0 = x + aFile * cellSize + half;
            int y0 = y + aRank * cellSize + half;
            int x1 = x + cFile * cellSize + half;
            int y1 = y + cRank * cellSize + half;

            // Any line that is not vertical is drawn as horizontal at y0. Splitting thickness into
            // thickness/2 before and (thickness+1)/2 after keeps odd widths exact, so 3 gives 1
            // and 2.
            if (x0 == x1) {
                graphics.fill(x0 - thickness / 2, Math.min(y0, y1) - thickness / 2,
                    x0 + (thickness + 1) / 2, Math.max(y0, y1) + (thickness + 1) / 2, 0xFF5A321F);
            } else {
                graphics.fill(Math.min(x0, x1) - thickness / 2, y0 - thickness / 2,
                    Math.max(x0, x1) + (thickness + 1) / 2, y0 + (thickness + 1) / 2, 0xFF5A321F);
            }
        }
        // Draw the points after the lines so they sit on top of them.
        for (int point : MorrisRules.POINTS) {
            int px = x + (point % 7) * cellSize + half;
            int py = y + (point / 7) * cellSize + half;
            int radius = Math.max(3, cellSize / 12);
            // A darker disc, then a lighter one two pixels smaller on top, forms a rimmed point.
            disc(graphics, px, py, radius, 0xFF492918);
            disc(graphics, px, py, Math.max(1, radius - 2), 0xFF9A5F34);
        }
    }

    static void man(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                    Player owner) {
        if (owner == null || width <= 0 || height <= 0) return;
        // Player.ONE uses the ivory sprite and any other owner the charcoal one.
        int sourceX = owner == Player.ONE ? IVORY_U : CHARCOAL_U;
        SelectionOutline.blit(graphics, ART, x, y, width, height, sourceX, 0, MAN_SOURCE, MAN_SOURCE,
            TEX_W, TEX_H);
    }

    /** Draws a filled integer disc. */
    private static void disc(GuiGraphicsExtractor graphics, int cx, int cy, int radius, int colour) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Each row spans 2*half+1 pixels; radius 3 gives 7 pixels on the middle row and 1 at
            // top and bottom.
            int half = (int) Math.floor(Math.sqrt(Math.max(0, radius * radius - dy * dy)));
            graphics.fill(cx - half, cy + dy, cx + half + 1, cy + dy + 1, colour);
        }
    }
}
