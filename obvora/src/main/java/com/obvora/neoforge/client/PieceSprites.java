/*
 * Fixed layout of a 15-column, 3-row sheet of 32-pixel cells: rows 0 and 1 hold the light and dark
 * piece sprites, and row 2 holds solid palette cells. column and row choose a piece's cell, and
 * the u/v helpers turn cells into texture coordinates.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import net.minecraft.resources.Identifier;

/** Layout of the 32px piece sprite sheet. */
public final class PieceSprites {
    public static final Identifier SHEET =
            Identifier.fromNamespaceAndPath("obvora", "textures/gui/pieces.png");

    public static final int SIZE = 32;
    public static final int COLUMNS = 15;
    /**
     * 480 × 96 pixels in total.
     */
    public static final int SHEET_WIDTH = SIZE * COLUMNS;
    public static final int SHEET_HEIGHT = SIZE * 3;

    private static final int STONE = 8;
    private static final int DISC = 9;

    public static final int PALETTE_ROW = 2;
    public static final int PALETTE_LIGHT = 0;
    public static final int PALETTE_DARK = 1;
    public static final int PALETTE_LIGHT_LAST_MOVE = 2;
    public static final int PALETTE_DARK_LAST_MOVE = 3;
    public static final int PALETTE_WOOD = 4;
    public static final int PALETTE_LINE = 5;
    public static final int PALETTE_GREEN = 6;
    public static final int PALETTE_FRAME = 7;
    public static final int PALETTE_HOLE = 8;
    public static final int PALETTE_CARD_BACK = 9;

    private PieceSprites() {
    }

    /** Sprite column for a piece, or -1 when its type has no sprite. */
    public static int column(String gameId, Piece piece) {
        // Checkers is tested first so its "king" maps to column 7 rather than the chess king's
        // column.
        if ("checkers".equals(gameId)) {
            return switch (piece.type()) {
                case "man" -> 6;
                case "king" -> 7;
                default -> -1;
            };
        }
        if ("connect_four".equals(gameId)) {
            return DISC;
        }
        // Any other game with a "stone" piece type also uses the stone column.
        if ("reversi".equals(gameId) || "morris".equals(gameId) || "backgammon".equals(gameId)
                || "stone".equals(piece.type())) {
            return STONE;
        }
        return switch (piece.type()) {
            case "king" -> 0;
            case "queen" -> 1;
            case "rook" -> 2;
            case "bishop" -> 3;
            case "knight" -> 4;
            case "pawn" -> 5;
            default -> -1;
        };
    }

    public static int row(String gameId, Piece piece) {
        // Reversi and ids starting with "go" draw Player ONE dark; other games draw Player TWO
        // dark.
        var oneIsDark = "reversi".equals(gameId) || gameId.startsWith("go");
        var one = piece.owner() == Player.ONE;
        return one == oneIsDark ? PALETTE_DARK : PALETTE_LIGHT;
    }

    public static float u0(int column) {
        // Column 2 spans u 64/480 ≈ 0.133 to 96/480 = 0.2.
        return column * SIZE / (float) SHEET_WIDTH;
    }

    public static float u1(int column) {
        return (column + 1) * SIZE / (float) SHEET_WIDTH;
    }

    public static float v0(int row) {
        return row * SIZE / (float) SHEET_HEIGHT;
    }

    public static float v1(int row) {
        return (row + 1) * SIZE / (float) SHEET_HEIGHT;
    }

    public static float paletteU(int cell) {
        // Samples the cell centre to stay clear of neighbouring cells; cell 2 gives u = 80/480 ≈
        // 0.167, and paletteV gives 80/96 ≈ 0.833.
        return (cell * SIZE + SIZE / 2F) / SHEET_WIDTH;
    }

    public static float paletteV() {
        return (PALETTE_ROW * SIZE + SIZE / 2F) / SHEET_HEIGHT;
    }
}
