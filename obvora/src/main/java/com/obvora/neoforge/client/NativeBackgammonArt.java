/*
 * Draws the backgammon table: the board, checker and die images come from one 512 by 384 texture
 * sheet, while point triangles, lanes and die pips are built from solid rectangle fills. Callers
 * pass each screen box. stack works out the checker size and spacing for a column and hands each
 * checker to checker, and die draws a face image and then places pips on a three-by-three grid.
 * Most entry points return without drawing when the box has no area. The class keeps no state, so
 * later calls simply paint over earlier ones.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Player;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Backgammon board, checker and dice art drawn from one texture sheet. */
final class NativeBackgammonArt {
    private static final Identifier ART = Identifier.fromNamespaceAndPath("obvora", "textures/gui/backgammon_v2_preview.png");
    private static final int TEX_W = 512, TEX_H = 384;
    /**
     * The board takes the top 512 by 256 of the sheet; checkers (96 square) and dice (64 square)
     * sit in a row starting at v=272, and 272+96 stays inside the 384-pixel height.
     */
    private static final int BOARD_U = 0, BOARD_V = 0, BOARD_W = 512, BOARD_H = 256;
    private static final int IVORY_U = 0, CHARCOAL_U = 96, CHECKER_V = 272, CHECKER_SOURCE = 96;
    private static final int DIE_UNUSED_U = 192, DIE_SPENT_U = 256, DIE_V = 272, DIE_SOURCE = 64;

    private static final int SHADOW = 0x650e0a07, FRAME_DARK = 0xff2b170d, FRAME_MID = 0xff6b3e1d, FRAME_LIGHT = 0xffb98247;
    private static final int FELT = 0xffe0d4b6, FELT_LIGHT = 0xffeae0c8;
    private static final int POINT_LIGHT = 0xffc9a66b, POINT_LIGHT_EDGE = 0xffe0bf83;
    private static final int POINT_DARK = 0xff2d6b57, POINT_DARK_EDGE = 0xff47836a;
    private static final int BAR = 0xff3e2413, BAR_LIGHT = 0xff704326;
    private static final int CHECKER_IVORY = 0xfff1e3bf, CHECKER_IVORY_SHADE = 0xffb99862, CHECKER_IVORY_INK = 0xff72502b;
    private static final int CHECKER_INK = 0xff303743, CHECKER_INK_SHADE = 0xff151b24, CHECKER_INK_EDGE = 0xff87909a;
    private static final int GOLD = 0xffe0ae52;
    private static final int DIE_FACE = 0xfff4e6c8, DIE_EDGE = 0xffb18b54, DIE_INK = 0xff2c1d14;

    private NativeBackgammonArt() {}

    static void background(GuiGraphicsExtractor g, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        GuiArt.blit(g, ART, x, y, width, height,
                BOARD_U, BOARD_V, BOARD_W, BOARD_H, TEX_W, TEX_H);
        // A one-pixel light line down the exact middle, kept 10 pixels clear of the top and bottom
        // edges.
        g.fill(x + width / 2 - 1, y + 10, x + width / 2, y + height - 10, BAR_LIGHT);
    }

    static void point(GuiGraphicsExtractor g, int x, int y, int width, int height, boolean up, boolean light) {
        if (width <= 0 || height <= 0) return;
        int fill = light ? POINT_LIGHT : POINT_DARK;
        int edge = light ? POINT_LIGHT_EDGE : POINT_DARK_EDGE;
        // The triangle fills 72% of the box height, so a 100-pixel box gives a 72-row point.
        int visualHeight = Math.max(1, height * 72 / 100);
        // Up-pointing triangles sit on the bottom of the box and down-pointing ones hang from the
        // top, so the wide base is always against the box edge.
        int origin = up ? y + height - visualHeight : y;
        for (int row = 0; row < visualHeight; row++) {
            int depth = up ? visualHeight - 1 - row : row;
            // The inset grows with distance from the base: with width 20 and 72 rows, the tip row
            // (depth 71) is inset 20*71/144 = 9 on each side, and the base row is inset 0.
            int inset = Math.max(0, width * depth / (2 * visualHeight));
            g.fill(x + inset, origin + row,
                    x + width - inset, origin + row + 1, fill);
            // Edge-coloured lines on the second row and the second-to-last row, drawn one pixel
            // inside the triangle's width.
            if (row == 1 || row == visualHeight - 2)
                g.fill(x + inset + 1, origin + row, x + width - inset - 1, origin + row + 1, edge);
        }
        // lipY lands two rows in from the wide base in both directions, marking a two-pixel notch
        // at the centre.
        int centre = x + width / 2, lipY = up ? origin + visualHeight - 3 : origin + 1;
        g.fill(centre - 1, lipY, centre + 1, lipY + 1, edge);
    }

    static void lane(GuiGraphicsExtractor g, int x, int y, int width, int height, boolean off) {
        g.fill(x, y, x + width, y + height, off ? FRAME_MID : BAR);
        // Three nested fills inset by 0, 2 and 4 pixels give a framed lane, and off lanes also get
        // a two-pixel centre stripe.
        g.fill(x + 2, y + 2, x + width - 2, y + height - 2, off ? FRAME_LIGHT : BAR_LIGHT);
        g.fill(x + 4, y + 4, x + width - 4, y + height - 4, off ? 0xff81552f : BAR);
        if (off) g.fill(x + width / 2 - 1, y + 8, x + width / 2 + 1, y + height - 8, 0xffb98345);
    }

    static void stack(GuiGraphicsExtractor g, int x, int y, int width, int height, int count,
                      Player owner, boolean top, boolean off, boolean bar) {
        if (count <= 0 || width <= 0 || height <= 0 || owner == null) return;
        int availableWidth = Math.max(1, width - 4);
        // The checker is at most four pixels narrower than the lane (five for board points, six
        // for off lanes), then it shrinks if needed so count checkers with minGap spacing still
        // fit in the height.
        int size = Math.max(1, Math.min(availableWidth,
                off ? Math.max(1, width - 6) : Math.max(1, width - 5)));
        int minGap = bar ? 1 : 2;
        int maxSizeForStack = Math.max(1, height - minGap * Math.max(0, count - 1) - 2);
        size = Math.min(size, maxSizeForStack);
        int available = Math.max(0, height - size - 2), step = count == 1 ? 0
                : Math.min(Math.max(minGap, Math.min(Math.max(1, size / 3), available)), available / (count - 1));
        // Top stacks start two pixels below the top edge; bottom stacks end two pixels above the
        // bottom edge.
        int total = size + step * (count - 1), start = top ? y + 2 : y + height - total - 2;
        if (off) {
            // Off lanes use a tighter fan: with size 14, width 20 and count 5, fan = min(2, 3) = 2
            // and step becomes 3, so borne-off checkers overlap heavily.
            int fan = Math.max(1, Math.min(size / 5, width / Math.max(1, count + 1)));
            step = Math.min(fan + 1, available / Math.max(1, count - 1));
            total = size + step * (count - 1);
            start = top ? y + 2 : y + height - total - 2;
        }
        for (int i = 0; i < count; i++) {
            int cy = start + i * step;
            int cx = x + (width - size) / 2;
            checker(g, cx, cy, size, owner == Player.ONE);
        }
    }

    /**
     * Player ONE gets the ivory image at u=0 and any other owner gets the charcoal image at u=96.
     */
    private static void checker(GuiGraphicsExtractor g, int x, int y, int size, boolean light) {
        SelectionOutline.blit(g, ART,
                x, y, size, size, light ? IVORY_U : CHARCOAL_U, CHECKER_V, CHECKER_SOURCE, CHECKER_SOURCE, TEX_W, TEX_H);
    }

    private static void disc(GuiGraphicsExtractor g, int cx, int cy, int radius, int colour) {
        for (int dy = -radius; dy <= radius; dy++) {
            int span = (int) Math.sqrt(Math.max(0, radius * radius - dy * dy));
            g.fill(cx - span, cy + dy, cx + span + 1, cy + dy + 1, colour);
        }
    }

    private static void ring(GuiGraphicsExtractor g, int cx, int cy, int radius, int thickness, int colour) {
        for (int dy = -radius; dy <= radius; dy++) {
            int outer = (int) Math.sqrt(Math.max(0, radius * radius - dy * dy));
            int innerRadius = Math.max(0, radius - thickness);
            int inner = (int) Math.sqrt(Math.max(0, innerRadius * innerRadius - dy * dy));
            if (outer < inner) continue;
            g.fill(cx - outer, cy + dy, cx - inner, cy + dy + 1, colour);
            g.fill(cx + inner, cy + dy, cx + outer + 1, cy + dy + 1, colour);
        }
    }

    static void die(GuiGraphicsExtractor g, int x, int y, int size, int value, boolean spent) {
        if (size <= 0) return;
        int alpha = spent ? 0x88 : 0xff;
        GuiArt.blit(g, ART, x, y, size, size,
                spent ? DIE_SPENT_U : DIE_UNUSED_U, DIE_V, DIE_SOURCE, DIE_SOURCE, TEX_W, TEX_H);
        // For a 24-pixel die, dot = min(8, 4) = 4 and near = 6 - 2 = 4, so pip positions are 4, 10
        // and 16 along each axis.
        int dot = Math.max(1, Math.min(Math.max(1, size / 3), size / 6));
        int near = Math.max(0, Math.min(size - dot, size / 4 - dot / 2));
        int[] pos = {near, (size - dot) / 2, size - near - dot};
        // Values outside 1 to 6 are clamped, so 0 shows one pip and 7 shows six.
        boolean[][] marks = switch (Math.max(1, Math.min(6, value))) {
            case 1 -> new boolean[][]{{false, false, false}, {false, true, false}, {false, false, false}};
            case 2 -> new boolean[][]{{true, false, false}, {false, false, false}, {false, false, true}};
            case 3 -> new boolean[][]{{true, false, false}, {false, true, false}, {false, false, true}};
            case 4 -> new boolean[][]{{true, false, true}, {false, false, false}, {true, false, true}};
            case 5 -> new boolean[][]{{true, false, true}, {false, true, false}, {true, false, true}};
            default -> new boolean[][]{{true, false, true}, {true, false, true}, {true, false, true}};
        };
        for (int row = 0; row < 3; row++) for (int col = 0; col < 3; col++) {
            if (marks[row][col]) {
                // The pip colour takes the faded alpha for spent dice, so both the face image and
                // its pips dim together.
                g.fill(x + pos[col], y + pos[row], x + pos[col] + dot, y + pos[row] + dot,
                        (alpha << 24) | 0x2c1d14);
            }
        }
    }
}
