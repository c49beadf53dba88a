package com.obvora.core.cards;

/**
 * Where each {@link Card} sits on {@value #FILE}: a regular grid of
 * {@value #COLUMNS}x{@value #ROWS} faces at {@value #CARD_W}x{@value #CARD_H}
 * pixels. The column is the rank (ace first) and the row is the suit, in
 * {@link Suit} order:
 *
 * <pre>
 * row 0  Spades   ♠       row 2  Diamonds ♦
 * row 1  Hearts   ♥       row 3  Clubs    ♣
 * </pre>
 */
public final class CardSheet {

    /** The sheet's file name. */
    public static final String FILE = "cards_table_faces.png";

    /** Pixels per card face. */
    public static final int CARD_W = 192;
    public static final int CARD_H = 272;

    public static final int COLUMNS = 13;
    public static final int ROWS = 4;

    /**
     * 13 * 192 by 4 * 272, so 2496 x 1088 pixels.
     */
    public static final int SHEET_W = COLUMNS * CARD_W;
    public static final int SHEET_H = ROWS * CARD_H;

    private CardSheet() {
    }

    /** The column holds the rank: 0 for the ace through 12 for the king. */
    public static int column(Card card) {
        return card.rank() - 1;
    }

    /** The row holds the suit, in {@link Suit} order. */
    public static int row(Card card) {
        // Follows the declaration order of Suit, so reordering its constants moves every row.
        return card.suit().ordinal();
    }

    /** The left edge of {@code card}'s face, in pixels. */
    public static int x(Card card) {
        return column(card) * CARD_W;
    }

    /** The top edge of {@code card}'s face, in pixels. */
    public static int y(Card card) {
        return row(card) * CARD_H;
    }

    /**
     * Texture coordinates as fractions of the sheet, 0 to 1. Seven of hearts: column 6, row 1, so
     * u runs 6/13 to 7/13 and v 0.25 to 0.5.
     */
    public static float u0(Card card) {
        return column(card) / (float) COLUMNS;
    }

    public static float v0(Card card) {
        return row(card) / (float) ROWS;
    }

    /**
     * The far edge is where the next column or row starts.
     */
    public static float u1(Card card) {
        return (column(card) + 1) / (float) COLUMNS;
    }

    public static float v1(Card card) {
        return (row(card) + 1) / (float) ROWS;
    }
}
