package com.obvora.core.spanish;

/**
 * A card of the Spanish deck, a rank and a suit.
 *
 * <p>The Spanish deck has no 8s and no 9s. Ranks run 1, 2, 3, 4, 5, 6, 7, 10,
 * 11, 12. Every card also has a dense <em>column</em>, the same rank with the
 * two missing ranks closed up, 0..9, and the <em>id</em> is
 * {@code suit * 10 + column}. That keeps every id below {@link #DECK_SIZE}
 * and legible: the id's last digit is the same rank in every suit.
 */
public record SpanishCard(int rank, SpanishSuit suit) {
    /** The figure ranks. */
    public static final int SOTA = 10;
    public static final int CABALLO = 11;
    public static final int REY = 12;

    /** Columns per suit. */
    public static final int COLUMNS = 10;
    /** The cards a full deck holds. */
    public static final int DECK_SIZE = 40;

    /**
     * Every card is built through here, so a rank of 8, 9 or outside 1..12, or a missing suit,
     * never exists as a card.
     */
    public SpanishCard {
        if (!isRank(rank)) {
            throw new IllegalArgumentException("Not a Spanish rank: " + rank);
        }
        if (suit == null) {
            throw new IllegalArgumentException("A card needs a suit");
        }
    }

    /** Whether the number is a rank the deck has. */
    public static boolean isRank(int rank) {
        return rank >= 1 && rank <= 7 || rank >= 10 && rank <= 12;
    }

    /** The dense column of this card's rank, 0..9. */
    public int column() {
        // Ranks 10 to 12 drop by three to close the gap left by 8 and 9: 10 gives 7, 12 gives 9.
        return rank <= 7 ? rank - 1 : rank - 3;
    }

    /** The dense id, {@code suit * 10 + column}, below {@link #DECK_SIZE}. */
    public int id() {
        // Suit ordinal 2 with a caballo gives 2 * 10 + 8 = 28.
        return suit.ordinal() * COLUMNS + column();
    }

    /** The card with the given id. */
    public static SpanishCard of(int id) {
        if (id < 0 || id >= DECK_SIZE) {
            throw new IllegalArgumentException("Not a Spanish card id: " + id);
        }
        int column = id % COLUMNS;
        // Inverse of column(): id 37 gives column 7, so rank 10, and suit ordinal 3.
        return new SpanishCard(column < 7 ? column + 1 : column + 3, SpanishSuit.values()[id / COLUMNS]);
    }

    /** The named card of the deck. */
    public static SpanishCard of(int rank, SpanishSuit suit) {
        return new SpanishCard(rank, suit);
    }

    /** Whether the rank is a figure, Sota, Caballo or Rey. */
    public boolean isFigure() {
        // Figures are the only ranks at or above 10, since 8 and 9 do not exist.
        return rank >= SOTA;
    }

    /** The rank followed by the suit letter. */
    @Override
    public String toString() {
        return Integer.toString(rank) + suit.letter();
    }
}
