package com.obvora.core.spanish;

import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.List;

/**
 * The Spanish deck: the four suits and their ten ranks in card-id order, and
 * the compact deck encoding the Spanish-deck games share.
 */
public final class SpanishDeck {
    private SpanishDeck() {
    }

    /** The forty cards of the full Spanish deck, in card-id order. */
    public static List<SpanishCard> full() {
        List<SpanishCard> cards = new ArrayList<>(SpanishCard.DECK_SIZE);
        for (int id = 0; id < SpanishCard.DECK_SIZE; id++) {
            cards.add(SpanishCard.of(id));
        }
        return cards;
    }

    /**
     * The Valencian deck, 22 cards: the aces of espadas and bastos, and the
     * 3 to 7 of every suit.
     */
    public static List<SpanishCard> valencian() {
        List<SpanishCard> cards = new ArrayList<>(22);
        for (SpanishCard card : full()) {
            // Only two aces belong, so the deck is 2 + five ranks times four suits = 22 cards.
            boolean ace = card.rank() == 1 && (card.suit() == SpanishSuit.ESPADAS || card.suit() == SpanishSuit.BASTOS);
            if (ace || card.rank() >= 3 && card.rank() <= 7) {
                cards.add(card);
            }
        }
        return cards;
    }

    /** A Fisher-Yates shuffled copy of the deck, drawn from the given stream. */
    public static List<SpanishCard> shuffled(List<SpanishCard> cards, Rng rng) {
        // Works on a copy, so the caller's list keeps its order.
        List<SpanishCard> out = new ArrayList<>(cards);
        for (int i = out.size() - 1; i > 0; i--) {
            // j runs over 0..i inclusive, so a card may stay in place; the same Rng state always
            // gives the same order.
            int j = rng.nextInt(i + 1);
            SpanishCard swap = out.get(i);
            out.set(i, out.get(j));
            out.set(j, swap);
        }
        return out;
    }

    /** The deck as card ids in one string, "-" for an empty deck. */
    public static String encode(List<SpanishCard> cards) {
        if (cards.isEmpty()) {
            return "-";
        }
        StringBuilder out = new StringBuilder(cards.size() * 3);
        for (SpanishCard card : cards) {
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(card.id());
        }
        return out.toString();
    }

    /** The cards a string encoded, "-" for none. */
    public static List<SpanishCard> decode(String text) {
        if (text.equals("-")) {
            return List.of();
        }
        List<SpanishCard> cards = new ArrayList<>();
        // The -1 limit keeps trailing empty pieces, so "3," is rejected instead of read as one
        // card.
        for (String id : text.split(",", -1)) {
            // At most two digits and no leading zero, so each list has one spelling, the one
            // encode writes; ids of 40 and up fail in SpanishCard.of.
            if (id.isEmpty() || !id.chars().allMatch(Character::isDigit)
                    || id.length() > 2 || id.length() == 2 && id.charAt(0) == '0') {
                throw new IllegalArgumentException("Not a card list: " + text);
            }
            cards.add(SpanishCard.of(Integer.parseInt(id)));
        }
        return cards;
    }
}
