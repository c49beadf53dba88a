package com.obvora.core.cards;

/**
 * One card of a standard 52-card deck: a {@link #rank} of 1-13 (ace low; 1,
 * 11, 12 and 13 stand for ace, jack, queen and king) and a {@link Suit}.
 *
 * <p>The label is rank followed by suit letter with no separator. A ten is a
 * {@code 10}, never a {@code T}. In the text form of a position a card is
 * written as its integer {@link #id()} rather than as its label.
 */
public record Card(int rank, Suit suit) {

    public static final int ACE = 1;
    public static final int JACK = 11;
    public static final int QUEEN = 12;
    public static final int KING = 13;

    public static final int RANKS = 13;

    /** The number of cards in a {@link Deck#standard() standard deck}. */
    public static final int DECK_SIZE = 52;

    public Card {
        // Ranks outside 1-13 are rejected, so id() always lies in 0-51.
        if (rank < ACE || rank > KING) {
            throw new IllegalArgumentException("Not a rank: " + rank);
        }
        if (suit == null) {
            throw new IllegalArgumentException("A card needs a suit");
        }
    }

    /**
     * This card's index in {@link Deck#standard()}: the suit major order of
     * {@link Suit}, then ascending rank within the suit. The ace of spades is
     * 0 and the king of clubs is 51.
     */
    public int id() {
        // Ten of hearts: 1 * 13 + 10 - 1 = 22. Reordering Suit's constants changes every id.
        return suit.ordinal() * RANKS + rank - 1;
    }

    /** The card at {@link #id() index}. */
    public static Card of(int id) {
        if (id < 0 || id >= DECK_SIZE) {
            throw new IllegalArgumentException("Not a card id: " + id);
        }
        // The inverse of id(): 22 gives rank 22 % 13 + 1 = 10 and suit values()[1], hearts.
        return new Card(id % RANKS + 1, Suit.values()[id / RANKS]);
    }

    /** The rank as a label: {@code A}, {@code J}, {@code Q} and {@code K} for 1, 11, 12 and 13. */
    public String rankLabel() {
        return switch (rank) {
            case ACE -> "A";
            case JACK -> "J";
            case QUEEN -> "Q";
            case KING -> "K";
            default -> Integer.toString(rank);
        };
    }

    /** Rank then {@link Suit#letter() suit letter}, e.g. {@code 2S}, {@code 10H}, {@code AC}. */
    @Override
    public String toString() {
        return rankLabel() + suit.letter();
    }
}
