/*
 * Scores poker hands. evaluate accepts five to seven distinct non-null cards and passes every
 * five-card subset to evaluateFive. It keeps the subset with the largest packed key. evaluateFive
 * chooses the category from rank counts, suit uniformity and straightHigh, and builds tiebreakers
 * in which highRank lifts rank 1 to 14. makeComparableKey folds the category ordinal and up to
 * five tiebreakers into one base-15 integer. That key alone drives compareTo, equals and hashCode,
 * so equally strong hands made of different cards are equal.
 */
package com.obvora.core.poker;

import com.obvora.core.cards.Card;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Best five-card poker hand among five to seven cards. */
public final class PokerHand implements Comparable<PokerHand> {
    /**
     * Declaration order is strength order, because each ordinal becomes the leading digit of the
     * key; reordering these constants changes every comparison.
     */
    public enum Category {
        HIGH_CARD("High Card"), ONE_PAIR("One Pair"), TWO_PAIR("Two Pair"),
        THREE_OF_A_KIND("Three of a Kind"), STRAIGHT("Straight"), FLUSH("Flush"),
        FULL_HOUSE("Full House"), FOUR_OF_A_KIND("Four of a Kind"), STRAIGHT_FLUSH("Straight Flush");

        private final String displayName;

        Category(String displayName) { this.displayName = displayName; }

        public String displayName() { return displayName; }
    }

    /**
     * No category needs more than five tiebreakers (high card and flush use all five); unused
     * slots are padded with 0.
     */
    private static final int KICKER_SLOTS = 5;
    /**
     * One more than the largest tiebreaker value (14), so no slot can carry into the slot above
     * it.
     */
    private static final int KEY_BASE = 15;
    private static final int ACE_HIGH = 14;

    private final Category category;
    private final List<Integer> tiebreakers;
    private final List<Card> bestFive;
    private final int comparableKey;

    private PokerHand(final Category category, final List<Integer> tiebreakers,
            final List<Card> bestFive) {
        this.category = category;
        // List.copyOf gives unmodifiable lists, so later changes to the caller's lists cannot
        // alter this hand.
        this.tiebreakers = List.copyOf(tiebreakers);
        this.bestFive = List.copyOf(bestFive);
        this.comparableKey = makeComparableKey(category, this.tiebreakers);
    }

    public static PokerHand evaluate(final Collection<Card> cards) {
        Objects.requireNonNull(cards, "cards");
        if (cards.size() < 5 || cards.size() > 7) {
            throw new IllegalArgumentException("Poker needs 5 to 7 cards, got " + cards.size());
        }
        // Copying gives indexed access for any Collection, and the checks and the loop below all
        // read this one snapshot.
        List<Card> callerOwned = new ArrayList<>(cards);
        if (callerOwned.stream().anyMatch(Objects::isNull)) {
            throw new IllegalArgumentException("Poker cards cannot be null");
        }
        // Distinctness depends on Card's equals and hashCode.
        if (new HashSet<>(callerOwned).size() != callerOwned.size()) {
            throw new IllegalArgumentException("Poker cards must be distinct");
        }

        HandValue best = null;
        // The loops visit each ascending index quintuple once: 21 subsets for seven cards, 6 for
        // six and 1 for five.
        for (int a = 0; a < callerOwned.size() - 4; a++)
            for (int b = a + 1; b < callerOwned.size() - 3; b++)
                for (int c = b + 1; c < callerOwned.size() - 2; c++)
                    for (int d = c + 1; d < callerOwned.size() - 1; d++)
                        for (int e = d + 1; e < callerOwned.size(); e++) {
                            HandValue candidate = evaluateFive(List.of(
                                    callerOwned.get(a), callerOwned.get(b), callerOwned.get(c),
                                    callerOwned.get(d), callerOwned.get(e)));
                            // The strict comparison keeps the first subset found among equal keys,
                            // so bestFive follows input order on ties.
                            if (best == null || candidate.key() > best.key()) best = candidate;
                        }
        // best is never null here, because at least one subset always exists.
        return new PokerHand(best.category(), best.tiebreakers(), best.cards());
    }

    public static PokerHand evaluate(final Card... cards) {
        Objects.requireNonNull(cards, "cards");
        return evaluate(Arrays.asList(cards));
    }

    public Category category() { return category; }
    public String categoryName() { return category.displayName(); }
    public int comparableKey() { return comparableKey; }
    public List<Integer> tiebreakers() { return tiebreakers; }
    public List<Card> bestFive() { return bestFive; }

    public boolean beats(final PokerHand other) {
        return compareTo(Objects.requireNonNull(other, "other")) > 0;
    }

    public boolean ties(final PokerHand other) {
        return compareTo(Objects.requireNonNull(other, "other")) == 0;
    }

    @Override
    public int compareTo(final PokerHand other) {
        return Integer.compare(comparableKey, Objects.requireNonNull(other, "other").comparableKey);
    }

    @Override
    public boolean equals(final Object other) {
        // Equality uses only the key, which keeps it consistent with compareTo.
        return other instanceof PokerHand hand && comparableKey == hand.comparableKey;
    }

    @Override
    public int hashCode() { return Integer.hashCode(comparableKey); }

    @Override
    public String toString() { return categoryName() + " " + tiebreakers; }

    private static HandValue evaluateFive(final List<Card> cards) {
        Map<Integer, Integer> counts = new HashMap<>();
        for (Card card : cards) counts.merge(card.rank(), 1, Integer::sum);
        boolean flush = cards.stream().map(Card::suit).distinct().count() == 1;
        int straightHigh = straightHigh(counts.keySet());
        // Tested first because a straight flush outranks every other category.
        if (flush && straightHigh > 0) return value(Category.STRAIGHT_FLUSH, List.of(straightHigh), cards);

        // Five cards can hold only one quad, and the single remaining rank becomes the kicker.
        List<Integer> quads = ranksWithCount(counts, 4);
        if (!quads.isEmpty()) {
            int quad = quads.get(0);
            return value(Category.FOUR_OF_A_KIND,
                    List.of(highRank(quad), highRank(otherRank(counts, quad))), cards);
        }
        List<Integer> triples = ranksWithCount(counts, 3);
        List<Integer> pairs = ranksWithCount(counts, 2);
        // A triple plus a pair makes a full house; a second triple, if present, is used as the
        // pair.
        if (!triples.isEmpty() && (!pairs.isEmpty() || triples.size() > 1)) {
            int trip = triples.get(0);
            int pair = !pairs.isEmpty() ? pairs.get(0) : triples.get(1);
            return value(Category.FULL_HOUSE, List.of(highRank(trip), highRank(pair)), cards);
        }
        // Flush is tested before straight because it ranks higher; a full house or quads would
        // already have returned.
        if (flush) return value(Category.FLUSH, descendingRanks(cards), cards);
        if (straightHigh > 0) return value(Category.STRAIGHT, List.of(straightHigh), cards);
        if (!triples.isEmpty()) {
            int trip = triples.get(0);
            // Kickers are the two other ranks in descending order, e.g. trip 7s with K and 2 give
            // [7, 13, 2].
            List<Integer> kickers = descendingRanksExcluding(cards, Set.of(trip));
            return value(Category.THREE_OF_A_KIND, prepend(highRank(trip), kickers), cards);
        }
        if (pairs.size() >= 2) {
            int highPair = pairs.get(0);
            int lowPair = pairs.get(1);
            int kicker = otherRank(counts, highPair, lowPair);
            return value(Category.TWO_PAIR,
                    List.of(highRank(highPair), highRank(lowPair), highRank(kicker)), cards);
        }
        if (pairs.size() == 1) {
            int pair = pairs.get(0);
            return value(Category.ONE_PAIR,
                    prepend(highRank(pair), descendingRanksExcluding(cards, Set.of(pair))), cards);
        }
        return value(Category.HIGH_CARD, descendingRanks(cards), cards);
    }

    private static HandValue value(final Category category, final List<Integer> tiebreakers,
            final List<Card> cards) {
        return new HandValue(category, tiebreakers, cards, makeComparableKey(category, tiebreakers));
    }

    private static int makeComparableKey(final Category category,
            final List<Integer> tiebreakers) {
        // Example: ONE_PAIR (ordinal 1) with [14, 13, 9, 4] gives
        // ((((1·15+14)·15+13)·15+9)·15+4)·15+0 = 1514085; the largest key, about 6.8 million, fits
        // in an int.
        int key = category.ordinal();
        for (int i = 0; i < KICKER_SLOTS; i++) {
            key = key * KEY_BASE + (i < tiebreakers.size() ? tiebreakers.get(i) : 0);
        }
        return key;
    }

    /**
     * Matching ranks are sorted ace-high descending, so index 0 is always the strongest rank.
     */
    private static List<Integer> ranksWithCount(final Map<Integer, Integer> counts, final int count) {
        return counts.entrySet().stream()
                .filter(entry -> entry.getValue() == count)
                .map(Map.Entry::getKey)
                .sorted(Comparator.comparingInt(PokerHand::highRank).reversed())
                .toList();
    }

    private static int straightHigh(final Set<Integer> ranks) {
        // Returns 0 for no straight; a straight needs five distinct ranks, so any pair rules it
        // out.
        if (ranks.size() != 5) return 0;
        // The A-2-3-4-5 wheel scores 5, so it loses to a six-high straight.
        if (ranks.contains(1) && ranks.contains(2) && ranks.contains(3)
                && ranks.contains(4) && ranks.contains(5)) return 5;
        // In 10-J-Q-K-A the ace counts high, so this straight scores 14.
        if (ranks.contains(1) && ranks.contains(10) && ranks.contains(11)
                && ranks.contains(12) && ranks.contains(13)) return ACE_HIGH;
        int low = ranks.stream().min(Integer::compareTo).orElseThrow();
        int high = ranks.stream().max(Integer::compareTo).orElseThrow();
        // With five distinct ranks, a span of four means consecutive ranks, e.g. 6 through 10
        // scores 10.
        return high - low == 4 ? highRank(high) : 0;
    }

    private static int highRank(final int rank) {
        return rank == 1 ? ACE_HIGH : rank;
    }

    /**
     * Returns the highest rank not excluded, with the ace counting high; throws if no rank is
     * left.
     */
    private static int otherRank(final Map<Integer, Integer> counts, final int... excluded) {
        Set<Integer> excludedRanks = new HashSet<>();
        for (int rank : excluded) excludedRanks.add(rank);
        return counts.keySet().stream()
                .filter(rank -> !excludedRanks.contains(rank))
                .max(Comparator.comparingInt(PokerHand::highRank))
                .orElseThrow();
    }

    /**
     * Duplicate ranks are kept, so a flush or high card always yields five entries.
     */
    private static List<Integer> descendingRanks(final List<Card> cards) {
        return cards.stream().map(Card::rank).map(PokerHand::highRank)
                .sorted(Comparator.reverseOrder()).toList();
    }

    private static List<Integer> descendingRanksExcluding(final List<Card> cards,
            final Set<Integer> excluded) {
        return cards.stream().map(Card::rank).filter(rank -> !excluded.contains(rank))
                .map(PokerHand::highRank).sorted(Comparator.reverseOrder()).toList();
    }

    private static List<Integer> prepend(final int first, final List<Integer> rest) {
        List<Integer> result = new ArrayList<>(rest.size() + 1);
        result.add(first);
        result.addAll(rest);
        return result;
    }

    /**
     * The precomputed key lets candidates be compared without building a PokerHand for each one.
     */
    private record HandValue(Category category, List<Integer> tiebreakers,
            List<Card> cards, int key) {}
}
