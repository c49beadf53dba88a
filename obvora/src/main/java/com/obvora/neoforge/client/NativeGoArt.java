/*
 * Draws a Go board in the GUI as a stretched wood texture with grid lines and star points laid
 * over it. Stones are taken from a two-cell sprite sheet. Callers pass the board's pixel box, the
 * board size and the cell size, and the grid lines run through the centres of the cells.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Player;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Go board and stone art drawn from textures. */
final class NativeGoArt {
    private static final Identifier BOARD = Identifier.fromNamespaceAndPath(
            "obvora", "textures/gui/go_v1_board.png");
    private static final Identifier STONES = Identifier.fromNamespaceAndPath(
            "obvora", "textures/gui/go_v1_stones.png");
    private static final int BOARD_SOURCE = 512;
    private static final int STONE_SOURCE = 32;

    private NativeGoArt() {
    }

    static void background(
            final GuiGraphicsExtractor g,
            final int x,
            final int y,
            final int width,
            final int height,
            final int boardSize,
            final int cellSize
    ) {
        // Nothing is drawn for an empty box, a board smaller than 2 or a zero cell size.
        if (width <= 0 || height <= 0 || boardSize < 2 || cellSize <= 0) return;
        GuiArt.blit(g, BOARD, x, y, width, height,
                0, 0, BOARD_SOURCE, BOARD_SOURCE, BOARD_SOURCE, BOARD_SOURCE);
        // Lines are 2 pixels thick once cells reach 28 pixels.
        final int grid = cellSize >= 28 ? 2 : 1;
        // The first line runs through the centre of the first cell.
        final int left = x + cellSize / 2;
        final int top = y + cellSize / 2;
        final int right = left + (boardSize - 1) * cellSize;
        final int bottom = top + (boardSize - 1) * cellSize;
        final int ink = 0xFF3D2618;
        for (int i = 0; i < boardSize; i++) {
            final int px = left + i * cellSize;
            final int py = top + i * cellSize;
            // The extra grid width on the far end lets each line close the corner with the
            // crossing line.
            g.fill(px, top, px + grid, bottom + grid, ink);
            g.fill(left, py, right + grid, py + grid, ink);
        }
        for (final int[] star : starPoints(boardSize)) {
            final int px = left + star[0] * cellSize;
            final int py = top + star[1] * cellSize;
            final int radius = cellSize >= 28 ? 2 : 1;
            g.fill(px - radius, py - radius, px + radius + 1, py + radius + 1, 0xFF24170F);
        }
    }

    static void stone(
            final GuiGraphicsExtractor g,
            final int x,
            final int y,
            final int width,
            final int height,
            final Player owner
    ) {
        if (owner == null || width <= 0 || height <= 0) return;
        // The sheet holds two 32-pixel stones side by side, with Player ONE's on the left.
        final int sourceX = owner == Player.ONE ? 0 : STONE_SOURCE;
        SelectionOutline.blit(g, STONES, x, y, width, height,
                sourceX, 0, STONE_SOURCE, STONE_SOURCE, STONE_SOURCE * 2, STONE_SOURCE);
    }

    /**
     * Only 9, 13 and 19 boards get star points; any other size gets none.
     */
    private static int[][] starPoints(final int size) {
        if (size == 9) return new int[][] {{2, 2}, {2, 6}, {4, 4}, {6, 2}, {6, 6}};
        if (size == 13) return new int[][] {{3, 3}, {3, 9}, {6, 6}, {9, 3}, {9, 9}};
        if (size == 19) return new int[][] {{3, 3}, {3, 9}, {3, 15}, {9, 3}, {9, 9},
                {9, 15}, {15, 3}, {15, 9}, {15, 15}};
        return new int[0][0];
    }
}
