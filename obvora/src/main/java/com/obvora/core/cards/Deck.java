package com.obvora.core.cards;

import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.List;

/**
 * The standard 52-card deck, its shuffle and its text form.
 */
public final class Deck {

    private Deck() {
    }

    /** The 52 cards in their canonical order, ace of spades first. */
    public static List<Card> standard() {
        List<Card> cards = new ArrayList<>(Card.DECK_SIZE);
        for (int id = 0; id < Card.DECK_SIZE; id++) {
            cards.add(Card.of(id));
        }
        return cards;
    }

    /**
     * {@code deck} shuffled by a Fisher-Yates pass, driven by {@code rng}. The
     * input is left untouched: cards are copied out, then swapped in the copy.
     */
    public static List<Card> shuffled(List<Card> deck, Rng rng) {
        List<Card> out = new ArrayList<>(deck);
        // Walk backwards, swapping each slot with one at or below it. Choosing
        // among the remaining cards rather than the whole deck is what makes the
        // permutation uniform.
        for (int i = out.size() - 1; i > 0; i--) {
            // The bound is i + 1 so that j may equal i and a card may stay where it is.
            int j = rng.nextInt(i + 1);
            Card swap = out.get(i);
            out.set(i, out.get(j));
            out.set(j, swap);
        }
        return out;
    }

    /** A {@link #standard() standard deck} shuffled by {@code rng}. */
    public static List<Card> shuffled(Rng rng) {
        return shuffled(standard(), rng);
    }

    /**
     * A position field for a stack of cards, as comma-separated
     * {@link Card#id() indices}, or {@code -} for an empty stack.
     */
    public static String encode(List<Card> cards) {
        // An empty field would fail in decode(), since "".split(",") yields one empty string that
        // parseInt rejects.
        if (cards.isEmpty()) {
            return "-";
        }
        // About three chars per card: up to two digits plus a comma.
        StringBuilder out = new StringBuilder(cards.size() * 3);
        for (Card card : cards) {
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(card.id());
        }
        return out.toString();
    }

    /** Reads {@link #encode(List)} back into cards. */
    public static List<Card> decode(String text) {
        if (text.equals("-")) {
            // This empty result is immutable, unlike the ArrayList returned for a non-empty stack.
            return List.of();
        }
        List<Card> cards = new ArrayList<>();
        for (String id : text.split(",")) {
            // Throws on a non-number or an id outside 0-51; a repeated id is accepted.
            cards.add(Card.of(Integer.parseInt(id)));
        }
        return cards;
    }
}
