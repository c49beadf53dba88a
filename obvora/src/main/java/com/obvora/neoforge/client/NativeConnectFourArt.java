/*
 * Draws Connect Four GUI art: background stretches the board texture over at least a 7-by-6 grid
 * of cells, and disc draws one player's disc from a two-disc sheet.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Player;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

final class NativeConnectFourArt {
    private static final int BOARD_WIDTH = 224, BOARD_HEIGHT = 192, DISC_SIZE = 32, DISC_SHEET_WIDTH = 64;
    static final Identifier BOARD = Identifier.fromNamespaceAndPath("obvora", "textures/gui/connect_four_v2_board.png");
    static final Identifier DISCS = Identifier.fromNamespaceAndPath("obvora", "textures/gui/connect_four_v2_discs.png");

    private NativeConnectFourArt() {}

    static void background(GuiGraphicsExtractor g, int x, int y, int width, int height, int cellSize) {
        int boardWidth = Math.max(7 * cellSize, width);
        int boardHeight = Math.max(6 * cellSize, height);
        GuiArt.blit(g, BOARD, x, y, boardWidth, boardHeight, 0, 0, BOARD_WIDTH, BOARD_HEIGHT, BOARD_WIDTH, BOARD_HEIGHT);
    }

    static void disc(GuiGraphicsExtractor g, int x, int y, int width, int height, Player owner) {
        if (owner == null) return;
        // Player ONE takes the left 32 pixels of the 64-wide sheet and any other player the right
        // half; a null owner draws nothing.
        int source = owner == Player.ONE ? 0 : DISC_SIZE;
        SelectionOutline.blit(g, DISCS, x, y, width, height, source, 0, DISC_SIZE, DISC_SIZE, DISC_SHEET_WIDTH, DISC_SIZE);
    }
}
