/*
 * Draws a mancala board from one texture atlas: the board image, pit and store bowls, a ring
 * highlight traced row by row with fills, and up to 48 stones per bowl. Each drawing method first
 * shrinks the given cell to a bowl rectangle with bowlBounds, so bowls, highlights and stones
 * share one frame. Pit stones use fixed patterns for one to four stones and otherwise a
 * centre-first list of grid spots, shrinking the stones until enough spots fit; store stones are
 * laid out by storePile. All atlas drawing goes through region, which sends stone sprites to
 * SelectionOutline.blit and everything else to GuiArt.blit.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Mancala artwork drawn with native GUI quads. */
final class NativeMancalaArt {
    private static final Identifier ART =
        Identifier.fromNamespaceAndPath("obvora", "textures/gui/mancala_v4_art_preview.png");
    /**
     * The atlas is 512 by 192. The board fills its top-left 320 by 100, pit and store bowls sit at
     * u 352 and 416, and four 24-pixel stone sprites run along v 128 from u 352.
     */
    private static final int TEX_W = 512;
    private static final int TEX_H = 192;
    private static final int BOARD_W = 320;
    private static final int BOARD_H = 100;
    private static final int PIT_U = 352;
    private static final int STORE_U = 416;
    private static final int STONE_U = 352;
    private static final int STONE_V = 128;
    private static final int STONE_SOURCE = 24;

    private NativeMancalaArt() {}

    static void background(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) return;
        region(graphics, x, y, width, height, 0, 0, BOARD_W, BOARD_H);
    }

    static void pit(GuiGraphicsExtractor graphics, int x, int y, int width, int height, boolean store) {
        if (width <= 0 || height <= 0) return;
        Bowl bounds = bowlBounds(x, y, width, height, store);
        // Pits use a 64 by 64 bowl source and stores a 64 by 128 one, both at v 0.
        region(graphics, bounds.x(), bounds.y(), bounds.width(), bounds.height(),
            store ? STORE_U : PIT_U, 0, 64, store ? 128 : 64);
    }

    /** Draws only the sculpted bowl rim flush against the pit it frames. */
    static void highlight(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                          boolean store, int colour) {
        // Sides of two pixels or less are skipped.
        if (width <= 2 || height <= 2) return;
        Bowl bounds = bowlBounds(x, y, width, height, store);
        int bx = bounds.x();
        int by = bounds.y();
        int bw = bounds.width();
        int bh = bounds.height();
        // The outer ellipse is inset from the bowl edge, and the ring is about one twenty-eighth
        // of the smaller side thick; a 27 by 27 bowl gives inset 2, rx 11.5, thickness 1 and
        // innerRx 10.5.
        int inset = Math.max(2, Math.min(bw, bh) / 16);
        float rx = Math.max(1f, (bw - inset * 2) / 2f);
        float ry = Math.max(1f, (bh - inset * 2) / 2f);
        int thickness = Math.max(1, Math.min(bw, bh) / 28);
        float innerRx = Math.max(1f, rx - thickness);
        float innerRy = Math.max(1f, ry - thickness);
        int cx = bx + bw / 2;
        int cy = by + bh / 2;
        for (int row = 0; row < bh; row++) {
            float ny = (row - (bh - 1) / 2f) / ry;
            if (Math.abs(ny) > 1f) continue;
            float outer = rx * (float) Math.sqrt(1f - ny * ny);
            int leftOuter = Math.max(bx + inset, Math.round(cx - outer));
            int rightOuter = Math.min(bx + bw - inset, Math.round(cx + outer + 1f));
            float innerNy = (row - (bh - 1) / 2f) / innerRy;
            // Rows inside the outer ellipse but above or below the inner one are filled across the
            // whole outer span, closing the ring at top and bottom; other rows fill only the two
            // gaps between the inner and outer edges.
            if (Math.abs(innerNy) > 1f) {
                graphics.fill(leftOuter, by + row, rightOuter, by + row + 1, colour);
                continue;
            }
            float inner = innerRx * (float) Math.sqrt(1f - innerNy * innerNy);
            int leftInner = Math.max(bx, Math.round(cx - inner));
            int rightInner = Math.min(bx + bw, Math.round(cx + inner + 1f));
            if (leftInner > leftOuter) graphics.fill(leftOuter, by + row, leftInner, by + row + 1, colour);
            if (rightOuter > rightInner) graphics.fill(rightInner, by + row, rightOuter, by + row + 1, colour);
        }
    }

    static void stones(GuiGraphicsExtractor graphics, int x, int y, int width, int height,
                       int count, boolean store) {
        if (width <= 0 || height <= 0 || count <= 0) return;
        // At most 48 stones are drawn, whatever the count.
        int total = Math.min(48, count);
        Bowl bounds = bowlBounds(x, y, width, height, store);
        if (store) {
            // Store stones are sized from 90 percent of the raw width, the same size a square pit
            // of that width uses for one to four stones; width 40 gives 36 and then a 12-pixel
            // stone.
            int normalBowl = Math.max(1, width * 90 / 100);
            int size = Math.max(1, Math.min(28, normalBowl * 36 / 100));
            storePile(graphics, bounds, total, size);
            return;
        }
        int bx = bounds.x();
        int by = bounds.y();
        int bw = bounds.width();
        int bh = bounds.height();
        int inset = Math.max(1, Math.min(8, Math.min(bw, bh) / 12));
        // Up to four stones take 36 percent of the bowl's smaller side and more take a third of
        // it, both capped at 28 pixels.
        int preferred = count <= 4
            ? Math.max(1, Math.min(28, Math.min(bw, bh) * 36 / 100))
            : Math.max(1, Math.min(28, Math.min(bw / 3, bh / 3)));
        int stone = preferred;
        if (total <= 4) {
            // Offsets are half a stone, so neighbours just touch: a 9-pixel stone gives dx 5 and
            // two stones 10 pixels apart; three form two below one, four a 2 by 2 square.
            int dx = Math.max(1, (stone + 1) / 2);
            int dy = dx;
            int[] offsetsX = switch (total) {
                case 1 -> new int[] {0};
                case 2 -> new int[] {-dx, dx};
                case 3 -> new int[] {-dx, dx, 0};
                default -> new int[] {-dx, dx, -dx, dx};
            };
            int[] offsetsY = switch (total) {
                case 1 -> new int[] {0};
                case 2 -> new int[] {0, 0};
                case 3 -> new int[] {dy, dy, -dy};
                default -> new int[] {-dy, -dy, dy, dy};
            };
            for (int i = 0; i < total; i++) {
                int px = Math.round(bx + bw / 2f + offsetsX[i]) - stone / 2;
                int py = Math.round(by + bh / 2f + offsetsY[i]) - stone / 2;
                // (i & 3) cycles through the four stone sprites.
                region(graphics, px, py, stone, stone, STONE_U + (i & 3) * STONE_SOURCE,
                    STONE_V, STONE_SOURCE, STONE_SOURCE);
            }
            return;
        }

        List<Candidate> positions = List.of();
        // Shrinks the stone one pixel at a time until there is a spot for each stone; in a
        // 27-pixel bowl five stones start at 9, sizes 9 to 7 leave only the centre, and size 6
        // gives seven spots.
        for (int size = preferred; size >= 1; size--) {
            List<Candidate> attempt = candidates(bw, bh, size, inset);
            stone = size;
            positions = attempt;
            if (attempt.size() >= total || size == 1) break;
        }
        for (int i = 0; i < total; i++) {
            // If even 1-pixel stones lack spots, positions wrap and stones overlap; the list is
            // never empty because candidates always holds the centre.
            Candidate candidate = positions.get(i % positions.size());
            int px = Math.round(bx + bw / 2f + candidate.x()) - stone / 2;
            int py = Math.round(by + bh / 2f + candidate.y()) - stone / 2;
            region(graphics, px, py, stone, stone, STONE_U + (i & 3) * STONE_SOURCE,
                STONE_V, STONE_SOURCE, STONE_SOURCE);
        }
    }

    private static void storePile(GuiGraphicsExtractor graphics, Bowl bowl, int count, int size) {
        float half = size / 2f;
        // The pile ellipse is a fixed fraction of the bowl, centred just left of and above its
        // middle, with radii of about 39 and 43 percent of width and height.
        float cx = bowl.x() + bowl.width() * 31f / 64f;
        float cy = bowl.y() + bowl.height() * 63f / 128f;
        float rx = bowl.width() * 25f / 64f;
        float ry = bowl.height() * 55f / 128f;
        // The seed from the bowl's x gives each store its own jitter phase and sprite order, and
        // it holds steady from frame to frame while the bowl stays put.
        int seed = java.lang.Math.floorMod(bowl.x(), 31);
        float phase = seed * 0.37f;
        // maxY is the vertical room for a stone centre: the ellipse height where it is half a
        // stone wide, less half a stone and one pixel.
        float maxY = Math.max(0f, ry * (float) Math.sqrt(Math.max(0f, 1f
            - (half * half) / (rx * rx))) - half - 1f);
        for (int i = 0; i < count; i++) {
            // Each layer of 12 stones is six rows of two, with row 0 at 5/6 of maxY and row 5 at
            // -5/6; later layers reuse the rows and differ only by their jitter.
            int layer = i / 12;
            int slot = i % 12;
            int row = slot / 2;
            float dy = maxY * (1f - 2f * (row + 0.5f) / 6f)
                + (float) Math.sin(i * 1.73 + layer * 0.81 + phase) * size * 0.13f;
            dy = Math.max(-maxY, Math.min(maxY, dy));
            // Narrow toward the rim so every stone stays inside the bowl.
            float edgeY = Math.abs(dy) + half + 0.5f;
            float maxX = Math.max(0f, rx * (float) Math.sqrt(Math.max(0f, 1f
                - (edgeY * edgeY) / (ry * ry))) - half - 0.5f);
            // Even slots lean left and odd slots right, at 82 percent of the room plus a sine
            // jitter of 12 percent of the stone size.
            float side = (slot & 1) == 0 ? -1f : 1f;
            float dx = side * maxX * 0.82f
                + (float) Math.sin(i * 2.39996 + 0.6 + layer + phase) * size * 0.12f;
            dx = Math.max(-maxX, Math.min(maxX, dx));
            int variant = (i * 7 + layer + seed) & 3;
            region(graphics, Math.round(cx + dx - half), Math.round(cy + dy - half),
                size, size, STONE_U + variant * STONE_SOURCE, STONE_V,
                STONE_SOURCE, STONE_SOURCE);
        }
    }

    private static Bowl bowlBounds(int x, int y, int width, int height, boolean store) {
        if (store) {
            int padX = Math.max(2, width * 12 / 100);
            // Store vertical padding is taken from the width, not the height: width 40 and height
            // 120 give pads 4 and 8 and a 32 by 104 bowl.
            int padY = Math.max(3, width * 22 / 100);
            return new Bowl(x + padX, y + padY, Math.max(1, width - padX * 2),
                Math.max(1, height - padY * 2));
        }
        // Pit bowls are a centred square of 90 percent of the smaller side; a 40 by 30 cell gives
        // a 27-pixel square at offsets 6 and 1.
        int side = Math.max(1, Math.min(width, height) * 90 / 100);
        return new Bowl(x + (width - side) / 2, y + (height - side) / 2, side, side);
    }

    private record Bowl(int x, int y, int width, int height) {}

    private static List<Candidate> candidates(int width, int height, int stone, int inset) {
        // Offsets are relative to the bowl centre, and the radii leave room for the inset, half a
        // stone and one pixel.
        float rx = Math.max(1f, width / 2f - inset - stone / 2f - 1f);
        float ry = Math.max(1f, height / 2f - inset - stone / 2f - 1f);
        int step = Math.max(1, stone);
        int maxX = (int) Math.floor(rx / step) * step;
        int maxY = (int) Math.floor(ry / step) * step;
        List<Candidate> out = new ArrayList<>();
        boolean centre = false;
        for (int offsetY = -maxY; offsetY <= maxY; offsetY += step) {
            // Odd rows shift by half a step so stones pack in staggered rows; floorDiv keeps the
            // alternation right for negative rows.
            int stagger = java.lang.Math.floorDiv(offsetY, step) % 2 == 0 ? 0 : step / 2;
            for (int offsetX = -maxX + stagger; offsetX <= maxX; offsetX += step) {
                float nx = offsetX / rx;
                float ny = offsetY / ry;
                // Leave a gap between the stones and the rim.
                float distance = nx * nx + ny * ny;
                if (distance <= 0.92f) {
                    out.add(new Candidate(offsetX, offsetY, distance));
                    centre |= offsetX == 0 && offsetY == 0;
                }
            }
        }
        if (!centre) out.add(new Candidate(0, 0, 0f));
        // Sorting by normalised distance makes the first picks fill from the centre outward.
        out.sort(Comparator.comparingDouble(Candidate::distance));
        return out;
    }

    private record Candidate(int x, int y, float distance) {}

    private static void region(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                               int u, int v, int sw, int sh) {
        // Stone sprites are recognised by their v coordinate alone, so no other source region may
        // start at row 128.
        if (v == STONE_V) {
            SelectionOutline.blit(graphics, ART, x, y, w, h, u, v, sw, sh, TEX_W, TEX_H);
        } else {
            GuiArt.blit(graphics, ART, x, y, w, h, u, v, sw, sh, TEX_W, TEX_H);
        }
    }
}
