/*
 * Draws tutorial diagrams into a GUI graphics context. `draw` picks a layout by diagram type:
 * lesson scenes go to `LessonSceneArt`, card lists become a centred row of faces and backs (or a
 * dashed empty outline), and marks become a row of dice, stones or score panels. Lines are built
 * only from filled squares: `stroke` stamps squares along a segment, `line` layers a dark wide
 * stroke under a gold narrow one, and `arrow` and `jump` build on `line`. Text helpers push and
 * pop the pose matrix around scaled text.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.game.Player;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Renders guide diagrams using the regular ObvoRa pieces and cards. */
final class VisualGuideArt {
    private VisualGuideArt() {}

    static void draw(GuiGraphicsExtractor g, Font font, VisualGuide.Diagram d, int x, int y, int w, int h) {
        if (d instanceof LessonScene scene) {
            LessonSceneArt.draw(g, font, scene, x, y, w, h);
        } else if (d instanceof VisualGuide.Cards cards) {
            int n = cards.ids().length;
            if (n == 0) {
                // Empty pile: dashed card outline with a zero in the middle.
                int cw = Math.min(65, Math.min(w, h * 5 / 7));
                int ch = cw * 7 / 5;
                int left = x + (w - cw) / 2;
                int top = y + (h - ch) / 2;
                // Dashes are 4 px long every 8 px; the min clamps the last dash to the card edge.
                for (int i = 0; i < cw; i += 8) {
                    g.fill(left + i, top, left + Math.min(cw, i + 4), top + 2, 0xFF9D8556);
                    g.fill(left + i, top + ch - 2, left + Math.min(cw, i + 4), top + ch, 0xFF9D8556);
                }
                for (int i = 0; i < ch; i += 8) {
                    g.fill(left, top + i, left + 2, top + Math.min(ch, i + 4), 0xFF9D8556);
                    g.fill(left + cw - 2, top + i, left + cw, top + Math.min(ch, i + 4), 0xFF9D8556);
                }
                number(g, font, "0", x + w / 2, y + h / 2 - 6, 0xFF49331E);
                return;
            }
            int gap = 8;
            // Width fits n cards plus gaps across w and leaves 8 px of height for the highlight
            // frame; with w=300, h=120, n=3 it is min(96, 94, 80)=80, so ch=112.
            int cw = Math.min(96, Math.min((w - (n - 1) * gap) / n, (h - 8) * 5 / 7));
            int ch = cw * 7 / 5;
            int total = n * cw + (n - 1) * gap;
            int left = x + (w - total) / 2;
            int top = y + (h - ch) / 2;
            for (int i = 0; i < n; i++) {
                int cx = left + i * (cw + gap);
                // A highlight index outside 0..n-1 frames nothing; the frame is a 3 px dark ring
                // with a 2 px gold ring inside.
                if (i == cards.highlight()) {
                    g.fill(cx - 3, top - 3, cx + cw + 3, top + ch + 3, 0xFF725328);
                    g.fill(cx - 2, top - 2, cx + cw + 2, top + ch + 2, 0xFFF4C963);
                }
                // Negative ids are face-down cards.
                if (cards.ids()[i] < 0) {
                    NativeCardArt.back(g, cx, top, cw, ch);
                } else {
                    Card card = Card.of(cards.ids()[i]);
                    NativeCardArt.face(g, cx, top, cw, ch, card);
                    // Label scale grows with card width but stops at 2; cw=80 gives 74/22≈3.4, so
                    // 2 is used.
                    cardIdentity(g, font, card, cx, top, cw, Math.min(2f, (cw - 6) / 22f));
                }
            }
        } else if (d instanceof VisualGuide.Marks mk) {
            int[] values = mk.values();
            int n = values.length;
            if (n == 0) return;
            // Square mark size, at most 54, shrinking to fit n marks with 8 px gaps and 4 px
            // margins.
            int size = Math.min(54, Math.min(h - 8, (w - 8 * (n - 1)) / n));
            int left = x + (w - n * size - (n - 1) * 8) / 2;
            int top = y + (h - size) / 2;
            for (int i = 0; i < n; i++) {
                int sx = left + i * (size + 8);
                int v = values[i];
                // The kind is checked per mark, so an empty value array returns above without
                // checking it.
                switch (mk.kind()) {
                    case "dice" -> NativeBackgammonArt.die(g, sx, top, size, v, false);
                    // Negative values draw a `Player.ONE` stone; zero or positive values draw a
                    // `Player.TWO` stone.
                    case "counters" -> NativeGoArt.stone(g, sx, top, size, size, v < 0 ? Player.ONE : Player.TWO);
                    case "score" -> {
                        NativeSecondaryArt.panel(g, sx, top, size, size, false);
                        number(g, font, Integer.toString(v), sx + size / 2, top + size / 2 - 6, 0xFFF4E3B9);
                    }
                    default -> throw new IllegalArgumentException("Unknown guide symbol: " + mk.kind());
                }
            }
        }
    }

    /**
     * The r=2 pass stamps 5 px squares and the r=1 pass stamps 3 px squares, leaving a 1 px dark
     * edge around a gold core.
     */
    static void line(GuiGraphicsExtractor g, int ax, int ay, int bx, int by) {
        stroke(g, ax, ay, bx, by, 2, 0xFF35251A);
        stroke(g, ax, ay, bx, by, 1, 0xFFFFD76E);
    }

    static void cardIdentity(GuiGraphicsExtractor g, Font f, Card c, int x, int y, int w, float scale) {
        String text = c.rankLabel() + c.suit().symbol();
        // The backing strip grows with the scale so the 9 px-high label stays covered.
        g.fill(x + 2, y + 2, x + w - 2, y + 3 + (int) Math.ceil(9 * scale), 0xFFFFF2D4);
        g.pose().pushMatrix();
        g.pose().translate(x + w / 2f, y + 3);
        g.pose().scale(scale, scale);
        // Shifting by half the text width centres the label on the card's middle in scaled space.
        g.text(f, Component.literal(text), -f.width(text) / 2, 0,
                c.suit().isRed() ? 0xFF9E302A : 0xFF32271E, false);
        g.pose().popMatrix();
    }

    /**
     * Draws text at 1.5x size, centred on `cx`; callers subtract 6 from the centre y to balance it
     * vertically.
     */
    private static void number(GuiGraphicsExtractor g, Font f, String text, int cx, int y, int color) {
        g.pose().pushMatrix();
        g.pose().translate(cx, y);
        g.pose().scale(1.5f, 1.5f);
        g.text(f, Component.literal(text), -f.width(text) / 2, 0, color, false);
        g.pose().popMatrix();
    }

    /** Draws a curved arrow arcing from one square to another, as a quadratic Bezier. */
    static void jump(GuiGraphicsExtractor g, int ax, int ay, int bx, int by, int square) {
        double dx = bx - ax, dy = by - ay;
        double len = Math.hypot(dx, dy);
        double ux = dx / len, uy = dy / len;
        // Endpoints are pulled 0.35 of a square toward each other along the direction, and the
        // control point is pushed 1.1 squares sideways along (-uy, ux) to make the arc.
        double sx = ax + ux * square * .35, sy = ay + uy * square * .35;
        double ex = bx - ux * square * .35, ey = by - uy * square * .35;
        double cx = (ax + bx) / 2.0 - uy * square * 1.1, cy = (ay + by) / 2.0 + ux * square * 1.1;
        int px = (int) Math.round(sx), py = (int) Math.round(sy);
        // The curve is drawn as 16 chords; only the last one is an arrow, so the head follows the
        // curve's final direction.
        for (int i = 1; i <= 16; i++) {
            double t = i / 16.0, q = 1 - t;
            int nx = (int) Math.round(q * q * sx + 2 * q * t * cx + t * t * ex);
            int ny = (int) Math.round(q * q * sy + 2 * q * t * cy + t * t * ey);
            if (i == 16) arrow(g, px, py, nx, ny);
            else line(g, px, py, nx, ny);
            px = nx;
            py = ny;
        }
    }

    static void arrow(GuiGraphicsExtractor g, int ax, int ay, int bx, int by) {
        double len = Math.hypot(bx - ax, by - ay);
        if (len < 1) return;
        double ux = (bx - ax) / len, uy = (by - ay) / len;
        // Head length is a third of the segment, kept between 5 and 9 px; each barb goes back
        // `head` and sideways 0.6·`head`.
        int head = (int) Math.min(9, Math.max(5, len / 3));
        line(g, ax, ay, bx, by);
        line(g, bx, by, (int) Math.round(bx - head * ux + head * .6 * uy),
                (int) Math.round(by - head * uy - head * .6 * ux));
        line(g, bx, by, (int) Math.round(bx - head * ux - head * .6 * uy),
                (int) Math.round(by - head * uy + head * .6 * ux));
    }

    private static void stroke(GuiGraphicsExtractor g, int ax, int ay, int bx, int by, int r, int color) {
        // One square per pixel along the longer axis; a zero-length segment stamps a single square
        // at the start.
        int steps = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
        for (int i = 0; i <= steps; i++) {
            float t = steps == 0 ? 0f : i / (float) steps;
            int px = Math.round(ax + (bx - ax) * t);
            int py = Math.round(ay + (by - ay) * t);
            g.fill(px - r, py - r, px + r + 1, py + r + 1, color);
        }
    }
}
