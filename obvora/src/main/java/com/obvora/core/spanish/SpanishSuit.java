package com.obvora.core.spanish;

/**
 * A suit of the Spanish deck, with its letter.
 *
 * <p>{@link #letter} is what {@link SpanishCard#toString()} joins to a rank.
 */
public enum SpanishSuit {

    /**
     * Declaration order sets each suit's block of ten in SpanishCard.id() and its row on the
     * card sheet.
     */
    OROS('O'),
    COPAS('C'),
    ESPADAS('E'),
    BASTOS('B');

    private final char letter;

    SpanishSuit(char letter) {
        this.letter = letter;
    }

    /** The lowercased name, e.g. {@code oros} and {@code espadas}. */
    public String key() {
        return name().toLowerCase();
    }

    public char letter() {
        return letter;
    }
}
