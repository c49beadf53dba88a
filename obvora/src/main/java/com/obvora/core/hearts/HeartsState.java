/*
 * Models one game of Hearts as an immutable position in which each move returns a new state. A
 * game starts with deal() and runs deal by deal: seats choose three cards to pass in seat order,
 * exchange() swaps them all at once, then applyPlay() lays cards into tricks until the hands run
 * out. After that, settle() banks the points and either ends the game or starts the next deal with
 * dealNumber(). viewFor() derives a copy that hides other seats' cards and marks its viewers; only
 * the full state, whose viewers field is null, may apply moves. encode() and decode() turn a
 * position into a 24-field text line and back, and equality and hashing use that text.
 */
package com.obvora.core.hearts;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * <b>Hearts</b> — four seats and a 52-card deck. The game ends once a seat
 * reaches the target score, and the lowest score wins.
 *
 * <p>A view hides the cards held, chosen and received by the seats it is not
 * for. Each deal is shuffled from the stored seed and the deal number.
 *
 * <p>A move names the card played, or while passing, the three cards a seat
 * gives away: the lowest id as the destination and the other two in the
 * promotion field.
 */
public final class HeartsState implements CardGameState {

    public static final int SEATS = 4;
    public static final int HAND_SIZE = 13;
    /** All the points of one deal, taken by a single seat. */
    public static final int MOON = 26;

    /** Opens the first trick of every deal. */
    public static final Card TWO_OF_CLUBS = new Card(2, Suit.CLUBS);
    /** Worth thirteen points. */
    public static final Card QUEEN_OF_SPADES = new Card(Card.QUEEN, Suit.SPADES);

    /** Where each deal sends its cards, by the number of the deal. */
    private static final int[] PASS_OFFSETS = {1, 3, 2, 0};
    /**
     * These are phase keys matched to PASS_OFFSETS by index; the null entry belongs to the deal
     * with no pass, which never reports a passing phase.
     */
    private static final String[] PASS_KEYS = {"pass_left", "pass_right", "pass_across", null};

    private final Player toMove;
    /** True while seats are still choosing cards to pass. */
    private final boolean passing;
    private final int target;
    private final int deal;
    /**
     * This is the game seed that every deal's shuffle is derived from. It is written as 0 in
     * views, so a view's encoding does not carry it.
     */
    private final long seed;
    private final boolean heartsBroken;
    /** The seat that began the current trick, or null before the first card of a deal. */
    private final Player trickLeader;
    /**
     * Holds the cards of the trick under way in the order they were laid, starting with
     * trickLeader's card. A complete trick of four stays here until the winner leads the next
     * card.
     */
    private final List<Card> trick;
    private final int[] scores;
    /** Points taken by each seat in the current deal. */
    private final int[] taken;
    /** Entries are null for seats hidden from this view. */
    private final List<List<Card>> hands;
    /**
     * These sizes are kept for every seat, even where the hand itself is hidden, so that hidden
     * piles can be encoded as "#size".
     */
    private final int[] handSizes;
    /**
     * Holds each seat's chosen pass while the passing round goes on; these lists are emptied once
     * exchange() moves the cards.
     */
    private final List<List<Card>> chosen;
    private final int[] chosenSizes;
    /**
     * Filled by exchange() with the cards each seat was given, and emptied again when the first
     * trick of the deal completes.
     */
    private final List<List<Card>> received;
    private final int[] receivedSizes;
    /**
     * A null value marks the full state; otherwise it holds the seats this view was made for, and
     * may be empty.
     */
    private final Set<Player> viewers;

    /**
     * Computed lazily on first call and cached; every other field is fixed at construction.
     */
    private List<Move> legalMoves;

    private HeartsState(Player toMove, boolean passing, int target, int deal, long seed, boolean heartsBroken,
                        Player trickLeader, List<Card> trick, int[] scores, int[] taken,
                        List<List<Card>> hands, int[] handSizes, List<List<Card>> chosen, int[] chosenSizes,
                        List<List<Card>> received, int[] receivedSizes, Set<Player> viewers) {
        this.toMove = toMove;
        this.passing = passing;
        this.target = target;
        this.deal = deal;
        this.seed = seed;
        this.heartsBroken = heartsBroken;
        this.trickLeader = trickLeader;
        this.trick = List.copyOf(trick);
        this.scores = scores.clone();
        this.taken = taken.clone();
        this.hands = copyHands(hands);
        this.handSizes = handSizes.clone();
        this.chosen = copyHands(chosen);
        this.chosenSizes = chosenSizes.clone();
        this.received = copyHands(received);
        this.receivedSizes = receivedSizes.clone();
        // EnumSet.copyOf cannot take an empty collection that is not itself an EnumSet, so an
        // empty set goes through noneOf instead.
        this.viewers = viewers == null ? null : Collections.unmodifiableSet(viewers.isEmpty()
                ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
    }

    /**
     * Copies each pile but keeps null entries as null, because null marks a pile hidden from the
     * view. List.copyOf would reject null cards inside a pile.
     */
    private static List<List<Card>> copyHands(List<List<Card>> source) {
        List<List<Card>> out = new ArrayList<>(source.size());
        for (List<Card> cards : source) {
            out.add(cards == null ? null : List.copyOf(cards));
        }
        return Collections.unmodifiableList(out);
    }

    /** A fresh game to fifty, the deck chosen from {@code rng}. */
    public static HeartsState deal(Rng rng) {
        // Builds the game seed from two 30-bit draws, the first shifted up 30 bits and then XORed
        // with the second.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
        return dealNumber(0, seed, new int[SEATS], HeartsRules.TARGET);
    }

    /**
     * Shuffles from seed + 31 * deal; for example, deal 2 uses seed + 62. Each seat then takes the
     * next thirteen cards of the shuffled deck, so seat 0 gets positions 0 to 12 and seat 1 gets
     * 13 to 25.
     */
    private static HeartsState dealNumber(int deal, long seed, int[] scores, int target) {
        List<Card> deck = Deck.shuffled(new SeededRng(seed + 31L * deal));
        List<List<Card>> hands = new ArrayList<>(SEATS);
        int[] sizes = new int[SEATS];
        for (int seat = 0; seat < SEATS; seat++) {
            hands.add(sorted(deck.subList(seat * HAND_SIZE, (seat + 1) * HAND_SIZE)));
            sizes[seat] = HAND_SIZE;
        }
        // A deal with no pass skips straight to play, led by whoever holds the two of clubs. A
        // passing deal instead starts with seat ONE choosing.
        boolean passes = PASS_OFFSETS[deal % PASS_OFFSETS.length] != 0;
        Player first = passes ? Player.ONE : holderOf(hands, TWO_OF_CLUBS);
        return new HeartsState(first, passes, target, deal, seed, false, null, List.of(),
                scores, new int[SEATS], hands, sizes,
                empties(), new int[SEATS], empties(), new int[SEATS], null);
    }

    private static List<List<Card>> empties() {
        List<List<Card>> out = new ArrayList<>(SEATS);
        for (int seat = 0; seat < SEATS; seat++) {
            out.add(List.of());
        }
        return out;
    }

    private static List<Card> sorted(List<Card> cards) {
        List<Card> out = new ArrayList<>(cards);
        out.sort((a, b) -> Integer.compare(a.id(), b.id()));
        return out;
    }

    /**
     * Null piles are skipped, so this only finds the card among the hands that can be seen.
     */
    private static Player holderOf(List<List<Card>> hands, Card card) {
        for (int seat = 0; seat < SEATS; seat++) {
            if (hands.get(seat) != null && hands.get(seat).contains(card)) {
                return Player.of(seat);
            }
        }
        throw new IllegalArgumentException("Nobody holds the " + card);
    }

    /** Hearts are a point each, the queen of spades thirteen, and the rest nothing. */
    public static int pointsOf(Card card) {
        if (card.suit() == Suit.HEARTS) {
            return 1;
        }
        return card.equals(QUEEN_OF_SPADES) ? 13 : 0;
    }

    /** Aces high, for deciding who wins a trick. */
    private static int power(Card card) {
        // An ace is raised to 14 so that it beats a king, which is assumed here to rank 13.
        return card.rank() == Card.ACE ? 14 : card.rank();
    }

    @Override
    public GameRules rules() {
        return HeartsRules.INSTANCE;
    }

    @Override
    public int players() {
        return SEATS;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    @Override
    public Set<Player> viewers() {
        return viewers == null ? Set.of() : viewers;
    }

    @Override
    public boolean isFullView() {
        return viewers == null;
    }

    @Override
    public boolean handVisible(Player seat) {
        return hands.get(seat.ordinal()) != null;
    }

    @Override
    public List<Card> hand(Player seat) {
        return handVisible(seat) ? hands.get(seat.ordinal()) : List.of();
    }

    @Override
    public int handSize(Player seat) {
        return handSizes[seat.ordinal()];
    }

    /** The whole deck is dealt, so there is nothing to draw. */
    @Override
    public int drawPileSize() {
        return 0;
    }

    @Override
    public List<Card> discardPile() {
        return List.of();
    }

    @Override
    public List<Card> trick() {
        return trick;
    }

    @Override
    public Player trickLeader() {
        return trickLeader;
    }

    /** Whether this deal is still swapping three cards for three. */
    public boolean isPassing() {
        return passing;
    }

    /** The score at which the game ends. */
    public int target() {
        return target;
    }

    public int dealNumber() {
        return deal;
    }

    /** A heart has been played this deal and may now be led. */
    public boolean heartsBroken() {
        return heartsBroken;
    }

    /** Points banked in this game. */
    public int score(Player seat) {
        return scores[seat.ordinal()];
    }

    /** Points taken in the deal under way. */
    public int taken(Player seat) {
        return taken[seat.ordinal()];
    }

    /** The cards this seat has chosen to pass, empty if hidden from this view. */
    public List<Card> chosen(Player seat) {
        List<Card> cards = chosen.get(seat.ordinal());
        return cards == null ? List.of() : cards;
    }

    /** How many cards this seat has chosen to pass. */
    public int chosenSize(Player seat) {
        return chosenSizes[seat.ordinal()];
    }

    /** What came out of the pass and is now in this hand, empty otherwise. */
    public List<Card> received(Player seat) {
        List<Card> cards = received.get(seat.ordinal());
        return cards == null ? List.of() : cards;
    }

    /** Where this seat's three cards go in the pass of this deal. */
    public Player passTarget(Player seat) {
        // For example, on deal 5 the index is 5 % 4 = 1, giving an offset of 3, so the seat with
        // ordinal 0 passes to ordinal 3.
        return Player.of((seat.ordinal() + PASS_OFFSETS[deal % PASS_OFFSETS.length]) % SEATS);
    }

    /** Whether the trick under way has had all four cards laid. */
    public boolean trickComplete() {
        return trick.size() == SEATS;
    }

    /** The suit the trick under way must follow, or null when no trick is under way. */
    public Suit suitLed() {
        // A complete trick also counts as no trick under way, since the next card starts a fresh
        // one.
        return trick.isEmpty() || trickComplete() ? null : trick.get(0).suit();
    }

    /** The seat that laid the card at this place in the trick under way. */
    public Player trickPlayer(int index) {
        if (trickLeader == null || index < 0 || index >= trick.size()) {
            throw new IllegalArgumentException("No card " + index + " in this trick");
        }
        // Places in the trick count from the leader around the table; with the leader at ordinal
        // 2, place 3 is ordinal (2 + 3) % 4 = 1.
        return Player.of((trickLeader.ordinal() + index) % SEATS);
    }

    /** Whether the trick under way is the first of the deal. */
    public boolean firstTrick() {
        // Cards only leave play when a trick completes, so the cards in hands plus the cards in
        // the current trick add up to the whole deck only before the first trick ends. For
        // example, three cards into the first trick, 49 in hand plus 3 laid gives the deck size.
        if (trickComplete()) {
            return false;
        }
        int total = trick.size();
        for (int size : handSizes) {
            total += size;
        }
        return total == Card.DECK_SIZE;
    }

    @Override
    public List<GameState.Info> info() {
        List<GameState.Info> out = new ArrayList<>();
        for (int seat = 0; seat < SEATS; seat++) {
            char code = Player.of(seat).code();
            out.add(new GameState.Info("score." + code, scores[seat]));
            // Points taken in the current deal are reported only once a seat has some, while every
            // seat's score is always reported.
            if (taken[seat] > 0) {
                out.add(new GameState.Info("taken." + code, taken[seat]));
            }
        }
        out.add(new GameState.Info("target", target));
        return out;
    }

    @Override
    public boolean infoBesideCards() {
        return true;
    }

    @Override
    public String phaseKey() {
        return passing ? PASS_KEYS[deal % PASS_KEYS.length] : null;
    }

    /**
     * What the seat to move may lay down now.
     *
     * <p>Following suit is forced first; on the first trick a seat that cannot
     * follow must avoid point cards if it can. The two of clubs leads the first
     * trick, and hearts may not be led until broken unless the hand holds
     * nothing else.
     */
    public List<Card> playable() {
        List<Card> hand = hand(toMove);
        if (passing || status().isOver() || hand.isEmpty()) {
            return List.of();
        }
        boolean first = firstTrick();
        // The seat is leading here, either because the trick is empty or because the last one is
        // complete. On the first lead of a deal, the holder of the two of clubs must play it.
        if (trick.isEmpty() || trickComplete()) {
            if (first && hand.contains(TWO_OF_CLUBS)) {
                return List.of(TWO_OF_CLUBS);
            }
            List<Card> out = new ArrayList<>();
            for (Card card : hand) {
                if (heartsBroken || card.suit() != Suit.HEARTS) {
                    out.add(card);
                }
            }
            // When the hand holds only hearts and hearts are unbroken, the filter leaves nothing,
            // so the whole hand becomes playable.
            return out.isEmpty() ? hand : out;
        }
        Suit led = suitLed();
        List<Card> following = new ArrayList<>();
        for (Card card : hand) {
            if (card.suit() == led) {
                following.add(card);
            }
        }
        if (!following.isEmpty()) {
            return following;
        }
        // A seat that cannot follow may discard anything after the first trick. On the first trick
        // it is limited to pointless cards unless it holds only point cards.
        if (!first) {
            return hand;
        }
        List<Card> harmless = new ArrayList<>();
        for (Card card : hand) {
            if (pointsOf(card) == 0) {
                harmless.add(card);
            }
        }
        return harmless.isEmpty() ? hand : harmless;
    }

    /** A pass of three cards, their ids sorted so the same three always give the same move. */
    public static Move passMove(Card first, Card second, Card third) {
        int[] ids = {first.id(), second.id(), third.id()};
        Arrays.sort(ids);
        // For example, cards with ids 40, 7 and 22 sort to 7, 22, 40, which gives destination 7
        // and promotion "22,40".
        return Move.place(ids[0], ids[1] + "," + ids[2]);
    }

    /** The three cards a pass carries, lowest id first. */
    public static List<Card> passedCards(Move move) {
        List<Card> cards = new ArrayList<>(3);
        cards.add(Card.of(move.to()));
        // The promotion field holds the two higher ids, separated by a comma, as passMove writes
        // them.
        for (String id : move.promotion().split(",")) {
            cards.add(Card.of(Integer.parseInt(id.trim())));
        }
        return cards;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> out = new ArrayList<>();
            // A view that cannot see the mover's hand gets no moves, as does a finished game.
            if (!status().isOver() && handVisible(toMove)) {
                if (passing) {
                    List<Card> hand = hand(toMove);
                    // Every unordered set of three distinct cards gives one move, so a 13-card
                    // hand gives C(13,3) = 286 pass moves.
                    for (int a = 0; a < hand.size(); a++) {
                        for (int b = a + 1; b < hand.size(); b++) {
                            for (int c = b + 1; c < hand.size(); c++) {
                                out.add(passMove(hand.get(a), hand.get(b), hand.get(c)));
                            }
                        }
                    }
                } else {
                    for (Card card : playable()) {
                        out.add(Move.place(card.id()));
                    }
                }
            }
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    @Override
    public HeartsState apply(Move move) {
        if (!isFullView()) {
            throw new IllegalStateException("A view cannot apply moves; only the server's full state can");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        return passing ? applyPass(move) : applyPlay(Card.of(move.to()));
    }

    private HeartsState applyPass(Move move) {
        int seat = toMove.ordinal();
        List<Card> passed = passedCards(move);
        List<List<Card>> nextHands = new ArrayList<>(hands);
        List<Card> hand = new ArrayList<>(hands.get(seat));
        // Only the passed cards leave the hand; they wait in chosen until the last seat has
        // picked.
        hand.removeAll(passed);
        nextHands.set(seat, hand);
        int[] sizes = handSizes.clone();
        sizes[seat] = hand.size();

        List<List<Card>> nextChosen = new ArrayList<>(chosen);
        nextChosen.set(seat, List.copyOf(passed));
        int[] chosenCounts = chosenSizes.clone();
        chosenCounts[seat] = passed.size();

        // Seats choose in ordinal order, and after the last seat picks, the exchange happens.
        if (seat + 1 < SEATS) {
            return new HeartsState(toMove.next(SEATS), true, target, deal, seed, false, null, List.of(),
                    scores, taken, nextHands, sizes, nextChosen, chosenCounts,
                    received, receivedSizes, null);
        }
        return exchange(nextHands, nextChosen);
    }

    /** Once every seat has chosen, all the passed cards change hands at once. */
    private HeartsState exchange(List<List<Card>> heldBack, List<List<Card>> chosenCards) {
        List<List<Card>> nextHands = new ArrayList<>(SEATS);
        for (int seat = 0; seat < SEATS; seat++) {
            nextHands.add(new ArrayList<>(heldBack.get(seat)));
        }
        // Starts as four nulls that the loop fills. The offsets 1, 3 and 2 each send every seat's
        // cards to a different seat, so every slot gets filled exactly once.
        List<List<Card>> handedOver = new ArrayList<>(Collections.nCopies(SEATS, (List<Card>) null));
        for (int seat = 0; seat < SEATS; seat++) {
            int to = (seat + PASS_OFFSETS[deal % PASS_OFFSETS.length]) % SEATS;
            nextHands.get(to).addAll(chosenCards.get(seat));
            handedOver.set(to, List.copyOf(chosenCards.get(seat)));
        }
        int[] sizes = new int[SEATS];
        int[] receivedCounts = new int[SEATS];
        List<List<Card>> settled = new ArrayList<>(SEATS);
        for (int seat = 0; seat < SEATS; seat++) {
            settled.add(sorted(nextHands.get(seat)));
            sizes[seat] = settled.get(seat).size();
            receivedCounts[seat] = handedOver.get(seat).size();
        }
        // After the swap, whoever now holds the two of clubs leads, and hearts start unbroken.
        return new HeartsState(holderOf(settled, TWO_OF_CLUBS), false, target, deal, seed, false,
                null, List.of(), scores, taken, settled, sizes,
                empties(), new int[SEATS], handedOver, receivedCounts, null);
    }

    private HeartsState applyPlay(Card played) {
        int seat = toMove.ordinal();
        List<List<Card>> nextHands = new ArrayList<>(hands);
        List<Card> hand = new ArrayList<>(hands.get(seat));
        hand.remove(played);
        nextHands.set(seat, hand);
        int[] sizes = handSizes.clone();
        sizes[seat] = hand.size();

        // A card laid onto an empty or complete trick starts a new trick, which drops the old
        // cards and makes this seat the leader.
        boolean leading = trick.isEmpty() || trickComplete();
        List<Card> nextTrick = leading ? new ArrayList<>() : new ArrayList<>(trick);
        nextTrick.add(played);
        Player leader = leading ? toMove : trickLeader;
        // Hearts count as broken from the first heart laid in the deal, whether it was led or
        // discarded.
        boolean broken = heartsBroken || played.suit() == Suit.HEARTS;

        if (nextTrick.size() < SEATS) {
            return new HeartsState(toMove.next(SEATS), false, target, deal, seed, broken, leader, nextTrick,
                    scores, taken, nextHands, sizes, chosen, chosenSizes, received, receivedSizes, null);
        }

        // Only cards of the led suit can win, and the highest of them takes the trick. The index i
        // converts back to a seat counted from the leader.
        Player winner = leader;
        Card best = nextTrick.get(0);
        int points = 0;
        for (int i = 0; i < nextTrick.size(); i++) {
            Card card = nextTrick.get(i);
            points += pointsOf(card);
            if (card.suit() == best.suit() && power(card) > power(best)) {
                best = card;
                winner = Player.of((leader.ordinal() + i) % SEATS);
            }
        }
        int[] nextTaken = taken.clone();
        nextTaken[winner.ordinal()] += points;

        // Every seat lays one card per trick, so the winner's hand is empty only when all hands
        // are. Until then the complete trick stays on show with the winner to lead, and the record
        // of received cards is cleared.
        if (sizes[winner.ordinal()] > 0) {
            return new HeartsState(winner, false, target, deal, seed, broken, leader, nextTrick,
                    scores, nextTaken, nextHands, sizes, chosen, chosenSizes, empties(), new int[SEATS], null);
        }
        return settle(nextTaken, nextHands, sizes);
    }

    /** The deal is out: bank its points, or give every other seat the moon if one seat took them all. */
    private HeartsState settle(int[] dealPoints, List<List<Card>> emptyHands, int[] sizes) {
        int[] nextScores = scores.clone();
        int shooter = -1;
        for (int seat = 0; seat < SEATS; seat++) {
            // If one seat took all 26 points, for example a deal of {26,0,0,0}, the scores gain
            // {0,26,26,26} rather than the points taken.
            if (dealPoints[seat] == MOON) {
                shooter = seat;
            }
        }
        for (int seat = 0; seat < SEATS; seat++) {
            nextScores[seat] += shooter < 0 ? dealPoints[seat]
                    : (seat == shooter ? 0 : MOON);
        }
        // The game ends as soon as any seat reaches the target. The final state keeps this deal's
        // points as taken and leaves the hands empty.
        boolean over = false;
        for (int score : nextScores) {
            over |= score >= target;
        }
        if (over) {
            return new HeartsState(toMove, false, target, deal, seed, heartsBroken, null, List.of(),
                    nextScores, dealPoints, emptyHands, sizes, empties(), new int[SEATS], empties(), new int[SEATS], null);
        }
        // Otherwise the next deal is shuffled with a deal number one higher, carrying the banked
        // scores forward.
        return dealNumber(deal + 1, seed, nextScores, target);
    }

    @Override
    public GameStatus status() {
        int lowest = Integer.MAX_VALUE;
        boolean reached = false;
        for (int score : scores) {
            reached |= score >= target;
            lowest = Math.min(lowest, score);
        }
        if (!reached) {
            return GameStatus.IN_PROGRESS;
        }
        // The lowest score wins, and a tie for lowest is a draw; for example, scores {40,52,40,70}
        // against a target of 50 give a draw.
        Player winner = null;
        for (int seat = 0; seat < SEATS; seat++) {
            if (scores[seat] == lowest) {
                if (winner != null) {
                    return GameStatus.DRAW;
                }
                winner = Player.of(seat);
            }
        }
        return GameStatus.winFor(winner);
    }

    @Override
    public HeartsState viewFor(Set<Player> seats) {
        List<List<Card>> visibleHands = new ArrayList<>(SEATS);
        List<List<Card>> visibleChosen = new ArrayList<>(SEATS);
        List<List<Card>> visibleReceived = new ArrayList<>(SEATS);
        for (int seat = 0; seat < SEATS; seat++) {
            // Seats outside the given set keep their pile sizes but have null piles, which encode
            // as "#size".
            boolean mine = seats.contains(Player.of(seat));
            visibleHands.add(mine ? hands.get(seat) : null);
            visibleChosen.add(mine ? chosen.get(seat) : null);
            visibleReceived.add(mine ? received.get(seat) : null);
        }
        // The seed is zeroed here, and the requested seats become the viewers, which stops this
        // copy from applying moves.
        return new HeartsState(toMove, passing, target, deal, 0L, heartsBroken, trickLeader, trick,
                scores, taken, visibleHands, handSizes, visibleChosen, chosenSizes,
                visibleReceived, receivedSizes, seats);
    }

    private static String encodeCounts(int[] counts) {
        StringBuilder out = new StringBuilder(counts.length * 3);
        for (int count : counts) {
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(count);
        }
        return out.toString();
    }

    private static int[] decodeCounts(String text) {
        String[] parts = text.split(",");
        if (parts.length != SEATS) {
            throw new IllegalArgumentException("Not four numbers: " + text);
        }
        int[] out = new int[SEATS];
        for (int i = 0; i < SEATS; i++) {
            out[i] = Integer.parseInt(parts[i]);
        }
        return out;
    }

    private static void appendPile(StringBuilder out, List<Card> cards, int size) {
        // A hidden pile is written as '#' followed by its size, so its card count survives a round
        // trip through decode without revealing the cards.
        out.append(' ').append(cards == null ? "#" + size : Deck.encode(cards));
    }

    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(320);
        // The fields are, in order: seat count, mover, phase P or T, target, deal, seed, B or -
        // for broken hearts, leader or 0, trick, scores, and taken. After these come twelve piles
        // and the viewers, for 24 fields in all.
        out.append(SEATS).append(' ').append(toMove.code()).append(' ')
                .append(passing ? 'P' : 'T').append(' ')
                .append(target).append(' ').append(deal).append(' ').append(seed).append(' ')
                .append(heartsBroken ? 'B' : '-').append(' ')
                .append(trickLeader == null ? '0' : trickLeader.code()).append(' ')
                .append(Deck.encode(trick)).append(' ')
                .append(encodeCounts(scores)).append(' ')
                .append(encodeCounts(taken));
        for (int seat = 0; seat < SEATS; seat++) {
            appendPile(out, hands.get(seat), handSizes[seat]);
        }
        for (int seat = 0; seat < SEATS; seat++) {
            appendPile(out, chosen.get(seat), chosenSizes[seat]);
        }
        for (int seat = 0; seat < SEATS; seat++) {
            appendPile(out, received.get(seat), receivedSizes[seat]);
        }
        out.append(' ');
        // F marks the full state, 0 an empty viewer set, and otherwise each viewer's code is
        // written in enum order.
        if (viewers == null) {
            out.append('F');
        } else if (viewers.isEmpty()) {
            out.append('0');
        } else {
            for (Player viewer : viewers) {
                out.append(viewer.code());
            }
        }
        return out.toString();
    }

    public static HeartsState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        try {
            // Exactly 24 whitespace-separated fields are required, matching encode's layout.
            if (Integer.parseInt(fields[0]) != SEATS || fields.length != 24) {
                throw new IllegalArgumentException("Not a Hearts position: " + encoded);
            }
            Player toMove = Player.fromCode(fields[1].charAt(0));
            boolean passing = switch (fields[2]) {
                case "P" -> true;
                case "T" -> false;
                default -> throw new IllegalArgumentException("Not a Hearts phase: " + fields[2]);
            };
            int target = Integer.parseInt(fields[3]);
            int deal = Integer.parseInt(fields[4]);
            long seed = Long.parseLong(fields[5]);
            boolean broken = fields[6].equals("B");
            Player trickLeader = fields[7].equals("0") ? null : Player.fromCode(fields[7].charAt(0));
            List<Card> trick = Deck.decode(fields[8]);
            int[] scores = decodeCounts(fields[9]);
            int[] taken = decodeCounts(fields[10]);

            List<List<Card>> hands = new ArrayList<>(SEATS);
            int[] handSizes = new int[SEATS];
            List<List<Card>> chosen = new ArrayList<>(SEATS);
            int[] chosenSizes = new int[SEATS];
            List<List<Card>> received = new ArrayList<>(SEATS);
            int[] receivedSizes = new int[SEATS];
            readPiles(fields, 11, hands, handSizes);
            readPiles(fields, 15, chosen, chosenSizes);
            readPiles(fields, 19, received, receivedSizes);

            String viewerField = fields[23];
            Set<Player> viewers;
            if (viewerField.equals("F")) {
                viewers = null;
                // A full state must carry every card, so a '#' pile is rejected unless viewers are
                // named.
                if (hands.contains(null) || chosen.contains(null) || received.contains(null)) {
                    throw new IllegalArgumentException("A full Hearts state cannot hide cards: " + encoded);
                }
            } else {
                viewers = EnumSet.noneOf(Player.class);
                if (!viewerField.equals("0")) {
                    for (char c : viewerField.toCharArray()) {
                        viewers.add(Player.fromCode(c));
                    }
                }
            }
            if (trickLeader == null && !trick.isEmpty()) {
                throw new IllegalArgumentException("A trick with cards in it has a leader: " + encoded);
            }
            if (trick.size() > SEATS) {
                throw new IllegalArgumentException("A trick holds one card a seat at most: " + encoded);
            }
            return new HeartsState(toMove, passing, target, deal, seed, broken, trickLeader, trick,
                    scores, taken, hands, handSizes, chosen, chosenSizes, received, receivedSizes, viewers);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Not a Hearts position: " + encoded, e);
        }
    }

    private static void readPiles(String[] fields, int at, List<List<Card>> into, int[] sizes) {
        for (int seat = 0; seat < SEATS; seat++) {
            String field = fields[at + seat];
            // A '#' field marks a hidden pile: its entry stays null and only the size is read.
            if (field.startsWith("#")) {
                into.add(null);
                sizes[seat] = Integer.parseInt(field.substring(1));
            } else {
                List<Card> cards = Deck.decode(field);
                into.add(cards);
                sizes[seat] = cards.size();
            }
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two states are equal when their encodings match, which includes the seed and the viewer
        // set, so a view never equals the full state it came from.
        return other instanceof HeartsState that && encode().equals(that.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}
