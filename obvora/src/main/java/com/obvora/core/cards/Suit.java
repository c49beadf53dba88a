package com.obvora.core.cards;

/**
 * A suit, with its letter and its glyph.
 *
 * <p>{@link #letter} is what {@link Card#toString()} joins to a rank.
 */
public enum Suit {

    /**
     * Declaration order sets each suit's block in Card.id() and its row on the card sheet.
     */
    SPADES('S', '\u2660'),
    HEARTS('H', '\u2665'),
    DIAMONDS('D', '\u2666'),
    CLUBS('C', '\u2663');

    private final char letter;
    private final char symbol;

    Suit(char letter, char symbol) {
        this.letter = letter;
        this.symbol = symbol;
    }

    /** The lowercased name, e.g. {@code spades} and {@code diamonds}. */
    public String key() {
        return name().toLowerCase();
    }

    public char letter() {
        return letter;
    }

    /** The suit's glyph. */
    public char symbol() {
        return symbol;
    }

    /** Hearts and diamonds are the red suits; clubs and spades the black. */
    public boolean isRed() {
        return this == HEARTS || this == DIAMONDS;
    }

    /** The suit named by {@link #key()}. */
    public static Suit fromKey(String key) {
        // The match is exact and case-sensitive, so SPADES is rejected.
        for (Suit suit : values()) {
            if (suit.key().equals(key)) {
                return suit;
            }
        }
        throw new IllegalArgumentException("Not a suit: " + key);
    }
}
