package com.obvora.core.truco;

import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.spanish.SpanishDeck;
import com.obvora.core.spanish.SpanishSuit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * What separates the Truco rule sets: the deck, the muestra and its piezas,
 * card strength, envido and flor values, and the call ladders.
 */
public enum TrucoRuleset {
    /** Argentine Truco: full deck, no muestra, flor possible. */
    ARGENTINE("ar"),

    /** Uruguayan Truco: full deck, a muestra whose suit makes piezas, flor possible. */
    URUGUAYAN("uy"),

    /** Valencian Truco: the 22-card deck, no muestra, no flor, truco up to joc fora. */
    VALENCIAN("va");

    /** The truco call words, indexed by level minus one. */
    static final List<String> TRUCO_TOKENS = List.of("truco", "retruco", "vale4", "jocfora");

    /** The pieza ranks, strongest first. */
    static final List<Integer> PIEZAS = List.of(2, 4, 5, 11, 10);

    /** The envido value of each pieza, in {@link #PIEZAS} order. */
    private static final int[] PIEZA_ENVIDO = { 30, 29, 28, 27, 27 };

    private final String code;

    TrucoRuleset(String code) {
        this.code = code;
    }

    /** The short code that names the ruleset. */
    public String code() {
        return code;
    }

    /** Parses a ruleset code, failing loudly on an unknown one. */
    public static TrucoRuleset fromCode(String code) {
        for (TrucoRuleset ruleset : values()) {
            if (ruleset.code.equals(code)) {
                return ruleset;
            }
        }
        throw new IllegalArgumentException("Not a Truco ruleset: " + code);
    }

    /** The deck this ruleset plays. */
    public List<SpanishCard> deck() {
        return this == VALENCIAN ? SpanishDeck.valencian() : SpanishDeck.full();
    }

    /** Whether a muestra is turned after the deal. */
    public boolean hasMuestra() {
        return this == URUGUAYAN;
    }

    /** Whether the ruleset knows flor at all. */
    public boolean hasFlor() {
        return this != VALENCIAN;
    }

    /**
     * The trick strength, higher wins. Piezas come first, then the ace of
     * espadas, the ace of bastos, the seven of espadas and the seven of oros;
     * below them threes, twos, the other aces, reyes, caballos, sotas, and the
     * other sevens down to fours.
     */
    public int strength(SpanishCard card, SpanishCard muestra) {
        int pieza = piezaRank(card, muestra);
        if (pieza > 0) {
            // Piezas score 20 down to 16 in PIEZAS order, so the weakest pieza still beats the ace
            // of espadas at 14.
            return 20 - PIEZAS.indexOf(pieza);
        }
        int rank = card.rank();
        SpanishSuit suit = card.suit();
        if (rank == 1 && suit == SpanishSuit.ESPADAS) {
            return 14;
        }
        if (rank == 1 && suit == SpanishSuit.BASTOS) {
            return 13;
        }
        if (rank == 7 && suit == SpanishSuit.ESPADAS) {
            return 12;
        }
        if (rank == 7 && suit == SpanishSuit.OROS) {
            return 11;
        }
        // Plain cards: threes 10, twos 9, other aces 8, then rey 7, caballo 6, sota 5, and the
        // sevens down to fours 4 to 1.
        return switch (rank) {
            case 1 -> 8;
            case 2 -> 9;
            case 3 -> 10;
            case 4 -> 1;
            case 5 -> 2;
            case 6 -> 3;
            case 7 -> 4;
            case 10 -> 5;
            case 11 -> 6;
            case 12 -> 7;
            default -> throw new IllegalArgumentException("Not a Truco card: " + card);
        };
    }

    /**
     * The pieza rank of the card against the muestra, Uruguayan only: for a
     * card of the muestra's suit, its own rank when that is a pieza rank, or
     * for the rey the muestra's rank when that is a pieza rank. 0 when not a
     * pieza.
     */
    public int piezaRank(SpanishCard card, SpanishCard muestra) {
        // Without a muestra, or in another ruleset, no card is a pieza.
        if (this != URUGUAYAN || muestra == null || card.suit() != muestra.suit()) {
            return 0;
        }
        if (PIEZAS.contains(card.rank())) {
            return card.rank();
        }
        // The rey stands in for the turned card: with a 4 as muestra, the rey of that suit is
        // pieza 4, strength 19 and envido 29.
        if (card.rank() == SpanishCard.REY && PIEZAS.contains(muestra.rank())) {
            return muestra.rank();
        }
        return 0;
    }

    /** Whether the card is a pieza. */
    public boolean isPieza(SpanishCard card, SpanishCard muestra) {
        return piezaRank(card, muestra) > 0;
    }

    /** The envido value of a card alone: its rank, figures count 0. */
    public static int envidoValue(SpanishCard card) {
        return card.isFigure() ? 0 : card.rank();
    }

    /** The envido value of a pieza, 0 for any other card. */
    public int piezaValue(SpanishCard card, SpanishCard muestra) {
        int pieza = piezaRank(card, muestra);
        // For instance pieza 2 is worth 30 and pieza 10 is worth 27.
        return pieza == 0 ? 0 : PIEZA_ENVIDO[PIEZAS.indexOf(pieza)];
    }

    /** The best envido total of a hand. */
    public int envido(List<SpanishCard> hand, SpanishCard muestra) {
        return envidoCards(hand, muestra).points;
    }

    /** The cards backing {@link #envido}, the ones a win shows; for an empty hand, none. */
    public List<SpanishCard> envidoShown(List<SpanishCard> hand, SpanishCard muestra) {
        return envidoCards(hand, muestra).cards;
    }

    /** An envido holding's total and the cards backing it. */
    private record Count(int points, List<SpanishCard> cards) {
    }

    /**
     * The best envido holding of a hand and its cards, candidates walked in
     * order and ties keeping the earlier one: a single card's value, 20 + both
     * values for a same-suit pair, a pieza plus the other card's value.
     */
    private Count envidoCards(List<SpanishCard> hand, SpanishCard muestra) {
        Count best = null;
        for (int i = 0; i < hand.size(); i++) {
            SpanishCard a = hand.get(i);
            best = better(best, new Count(envidoValue(a), List.of(a)));
            for (int j = i + 1; j < hand.size(); j++) {
                SpanishCard b = hand.get(j);
                if (a.suit() == b.suit()) {
                    // A same-suit 7 and 5 give 7 + 5 + 20 = 32; two figures of one suit give 20.
                    best = better(best, new Count(envidoValue(a) + envidoValue(b) + 20, List.of(a, b)));
                }
                if (isPieza(a, muestra)) {
                    // A pieza 2 with a 7 gives 30 + 7 = 37; the pair need not share a suit.
                    best = better(best, new Count(piezaValue(a, muestra) + envidoValue(b), List.of(a, b)));
                }
                if (isPieza(b, muestra)) {
                    // Listed pieza first, so the shown cards always lead with the pieza.
                    best = better(best, new Count(piezaValue(b, muestra) + envidoValue(a), List.of(b, a)));
                }
            }
        }
        // An empty hand scores 0 and shows no cards.
        return best == null ? new Count(0, List.of()) : best;
    }

    private static Count better(Count held, Count candidate) {
        // Only a strictly greater total replaces, so on a tie the holding found first stays.
        return held != null && candidate.points <= held.points ? held : candidate;
    }

    /** Whether a three-card hand has flor: all its cards that are not piezas share a suit. */
    public boolean hasFlor(List<SpanishCard> hand, SpanishCard muestra) {
        if (this == VALENCIAN || hand.size() != 3) {
            return false;
        }
        List<SpanishCard> others = new ArrayList<>();
        for (SpanishCard card : hand) {
            if (!isPieza(card, muestra)) {
                others.add(card);
            }
        }
        // With two or three piezas the hand is flor whatever the remaining card.
        if (others.size() <= 1) {
            return true;
        }
        return others.stream().allMatch(other -> other.suit() == others.get(0).suit());
    }

    /** The value of a flor hand, or -1 without flor. */
    public int flor(List<SpanishCard> hand, SpanishCard muestra) {
        if (!hasFlor(hand, muestra)) {
            return -1;
        }
        List<SpanishCard> piezas = new ArrayList<>();
        int others = 0;
        for (SpanishCard card : hand) {
            if (isPieza(card, muestra)) {
                piezas.add(card);
            } else {
                others += envidoValue(card);
            }
        }
        if (piezas.isEmpty()) {
            // Example: a same-suit 7, 6 and 5 make 20 + 18 = 38.
            return others + 20;
        }
        // the best pieza counts in full, further piezas only their last digit
        piezas.sort(Comparator.comparingInt((SpanishCard piece) -> piezaValue(piece, muestra)).reversed());
        // Example: piezas 2 and 4 with a 7 make 30 + 7 + 29 % 10 = 46.
        int value = piezaValue(piezas.get(0), muestra) + others;
        for (int i = 1; i < piezas.size(); i++) {
            value += piezaValue(piezas.get(i), muestra) % 10;
        }
        return value;
    }

    /** The contraflor's value: 5 in Uruguayan, 6 otherwise. */
    public int contraflorValue() {
        return this == URUGUAYAN ? 5 : 6;
    }

    /** The highest truco level the ruleset offers: joc fora in Valencian, vale 4 otherwise. */
    public int maxTrucoLevel() {
        return this == VALENCIAN ? 4 : 3;
    }

    /** The call word of a truco level, 1 .. maxTrucoLevel. */
    public static String trucoToken(int level) {
        // Levels run 1..4; 0 or 5 throws IndexOutOfBoundsException.
        return TRUCO_TOKENS.get(level - 1);
    }

    /** The level of a truco call word, 0 for an unknown word. */
    public static int trucoLevel(String token) {
        // An unknown word gives indexOf -1, so the result is 0.
        return TRUCO_TOKENS.indexOf(token) + 1;
    }

    /** The points a truco level is worth, accepted. */
    public int trucoAccepted(int level) {
        if (level == 0) {
            // Level 0, no truco called, plays for 1 point; truco 2, retruco 3, vale 4 4.
            return 1;
        }
        if (level == 4) {
            throw new IllegalArgumentException("Joc Fora is played for the whole coto");
        }
        return level + 1;
    }

    /** The points a truco level is worth, refused. */
    public int trucoRefused(int level) {
        // Refusing pays the accepted value of the level below: a refused truco gives 1, a refused
        // vale 4 gives 3.
        return level;
    }

    /*
     * ============================================================
     *  THE ENVIDO CALLS
     * ============================================================
     */

    /** The calls that may open the envido. */
    public List<String> envidoOpenings() {
        return this == VALENCIAN ? List.of("envido", "falta") : List.of("envido", "real", "falta");
    }

    /**
     * The calls that may follow a chain: after envido a second envido (once),
     * real (not in Valencian) and falta; after real, falta; after falta, none.
     */
    public List<String> envidoRaises(List<String> calls) {
        // The chain must hold at least one call; an empty list throws IndexOutOfBoundsException.
        String last = calls.get(calls.size() - 1);
        long envidos = calls.stream().filter("envido"::equals).count();
        List<String> out = new ArrayList<>();
        switch (last) {
            case "envido" -> {
                // A second envido is offered only while exactly one envido stands in the chain.
                if (envidos == 1) {
                    out.add("envido");
                }
                if (this != VALENCIAN) {
                    out.add("real");
                }
                out.add("falta");
            }
            case "real" -> out.add("falta");
            default -> {
            }
        }
        return out;
    }

    /** Points an envido call chain without falta is worth, accepted. */
    public int envidoAccepted(List<String> calls) {
        if (calls.contains("falta")) {
            throw new IllegalArgumentException("Falta is worth what the score says");
        }
        if (this == VALENCIAN) {
            // Valencian values only the chain's length: one call is 2, any longer chain 4.
            return calls.size() == 1 ? 2 : 4;
        }
        int sum = 0;
        for (String call : calls) {
            // Example: envido, envido, real is 2 + 2 + 3 = 7.
            sum += call.equals("real") ? 3 : 2;
        }
        return sum;
    }

    /**
     * Points an envido call chain is worth, refused: 1 for a single call,
     * otherwise the accepted value of the chain without its last call.
     */
    public int envidoRefused(List<String> calls) {
        // In chains built from envidoRaises falta can only come last, so the shortened chain never
        // holds it: envido, real, falta refused pays 2 + 3 = 5.
        return calls.size() == 1 ? 1 : envidoAccepted(calls.subList(0, calls.size() - 1));
    }
}
