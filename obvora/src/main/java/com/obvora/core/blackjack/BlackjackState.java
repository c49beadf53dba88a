/*
 * Models a Blackjack match of one to four seats against a dealer as immutable snapshots. Each move
 * copies the arrays and lists, changes the copy and returns a new state, and the private chain
 * applyBet, startRound, advanceIfDone, dealerPlay and settleRound carries play from betting
 * through seat turns to payouts. Seats bet in order, then each seat and the dealer get two cards;
 * seats act hand by hand until every hand is stood, the dealer draws to 17, each hand is paid, and
 * after round ten the match ends. Only the full view (viewers null) may apply moves, while viewFor
 * builds copies that blank the hole card, the shoe and the seed. encode writes every field into a
 * fifteen-field text that decode reads back and checks, and equality and hashing compare that
 * text.
 */
package com.obvora.core.blackjack;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Immutable Blackjack match state: chip stacks, bets, seat hands, the dealer hand and a six-deck shoe.
 * Views hide the dealer's hole card until the dealer plays and hide the order of the shoe.
 */
public final class BlackjackState implements CardGameState {
    /**
     * Play runs BETTING, then PLAYER, then the dealer draws and settles into RESULT, or into
     * MATCH_OVER once the last round is paid. During play DEALER is held only by the brief state
     * between dealer drawing and settlement, so apply never returns it.
     */
    public enum Phase { BETTING, PLAYER, DEALER, RESULT, MATCH_OVER }

    /**
     * Each seat starts with this many chips, and status compares a lone player's final stack
     * against it.
     */
    public static final int STARTING_STACK = 1_000;
    public static final int MAX_ROUNDS = 10;
    /**
     * Bets are whole multiples of ten in this range, or zero to sit the round out.
     */
    public static final int MIN_BET = 10;
    public static final int MAX_BET = 200;

    /**
     * handIndex picks which of toMove's hands is acting; round counts from one up to MAX_ROUNDS.
     */
    private final int players, round, handIndex;
    private final Phase phase;
    private final Player toMove;      // betting seat, active player, or null while dealer settles
    /**
     * Indexed by seat ordinal. Stacks already have the round's wagers taken out, and lastWinnings
     * holds each seat's net result for the last settled round, summed over its hands.
     */
    private final int[] stacks, bets, lastWinnings;
    private final List<List<Hand>> hands; // one hand normally; up to four after splits
    private final List<Card> dealer;      // hole card null before reveal in a seat view
    private final List<Card> shoe;        // six-deck shoe; cards are hidden as nulls in a view
    /**
     * The next round's shoe is shuffled from seed plus round, so a full state fixes later shoes;
     * views carry zero here.
     */
    private final long seed;
    /**
     * Null means a full view that sees and may move for every seat; a set, possibly empty, marks a
     * view limited to those seats.
     */
    private final Set<Player> viewers;
    /**
     * Set only when the match ends, to the first seat holding the largest stack.
     */
    private final Player winner;
    /**
     * Filled lazily by legalMoves and reused. It is not part of encode, so it never affects
     * equality.
     */
    private List<Move> legalMoves;

    /**
     * The wager is the chips riding on the hand, and a double raises it. A stood hand's turn is
     * over. A split hand can never count as a natural, and splitAces blocks every action but
     * stand.
     */
    private record Hand(List<Card> cards, int wager, boolean stood, boolean doubled,
                        boolean split, boolean splitAces) {
        /**
         * Copies the card list into an unmodifiable one, so the mutable lists that apply and
         * startRound build cannot change a hand later.
         */
        Hand(List<Card> cards, int wager, boolean stood, boolean doubled, boolean split, boolean splitAces) {
            this.cards = Collections.unmodifiableList(new ArrayList<>(cards)); this.wager = wager; this.stood = stood;
            this.doubled = doubled; this.split = split; this.splitAces = splitAces;
        }
        /**
         * Keeps the wager and both split flags; stand and hit use it because they change only the
         * cards and the stood flag.
         */
        Hand with(List<Card> cards, boolean stood, boolean doubled) {
            return new Hand(cards, wager, stood, doubled, split, splitAces);
        }
    }

    /**
     * Copies every array, hand list, dealer list and shoe, so callers may go on mutating what they
     * passed in. The stored hand lists are unmodifiable, which is why apply works on copyHands.
     */
    private BlackjackState(int players, int round, Phase phase, Player toMove, int handIndex,
                           int[] stacks, int[] bets, int[] lastWinnings, List<List<Hand>> hands,
                           List<Card> dealer, List<Card> shoe, long seed, Set<Player> viewers, Player winner) {
        this.players = players; this.round = round; this.phase = phase; this.toMove = toMove;
        this.handIndex = handIndex; this.stacks = stacks.clone(); this.bets = bets.clone();
        this.lastWinnings = lastWinnings.clone();
        List<List<Hand>> copiedHands = new ArrayList<>();
        for (List<Hand> seat : hands) {
            List<Hand> q = new ArrayList<>();
            for (Hand h : seat) q.add(h == null ? null : new Hand(h.cards, h.wager, h.stood, h.doubled, h.split, h.splitAces));
            copiedHands.add(Collections.unmodifiableList(q));
        }
        this.hands = Collections.unmodifiableList(copiedHands);
        this.dealer = Collections.unmodifiableList(new ArrayList<>(dealer));
        this.shoe = shoe == null ? null : Collections.unmodifiableList(new ArrayList<>(shoe));
        this.seed = seed;
        // EnumSet.copyOf rejects an empty plain collection, so the empty case is built with noneOf
        // instead.
        this.viewers = viewers == null ? null : Collections.unmodifiableSet(viewers.isEmpty()
                ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
        this.winner = winner;
    }

    /**
     * Starts round one in BETTING with seat one to bet, every stack at STARTING_STACK, empty hands
     * and dealer, and the first shoe drawn from rng.
     */
    public static BlackjackState deal(int players, Rng rng) {
        if (players < 1 || players > 4) throw new IllegalArgumentException("Blackjack takes 1 to 4 players");
        Objects.requireNonNull(rng, "rng");
        List<Card> shoe = sixDeckShoe(rng);
        // Two 30-bit draws, the first shifted left 30 bits and XORed with the second, give a seed
        // of up to 60 bits. They are drawn after the shuffle, so the order of rng use is fixed.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
        int[] stacks = new int[players];
        Arrays.fill(stacks, STARTING_STACK);
        return new BlackjackState(players, 1, Phase.BETTING, Player.ONE, 0, stacks, new int[players],
                new int[players], emptyHands(players), List.of(), shoe, seed, null, null);
    }

    /**
     * Six copies of Deck.standard() are concatenated and shuffled together by the given source.
     */
    private static List<Card> sixDeckShoe(Rng rng) {
        List<Card> all = new ArrayList<>(312);
        for (int d = 0; d < 6; d++) all.addAll(Deck.standard());
        return Deck.shuffled(all, rng);
    }

    private static List<List<Hand>> emptyHands(int players) {
        List<List<Hand>> out = new ArrayList<>();
        for (int i = 0; i < players; i++) out.add(List.of());
        return out;
    }
    /**
     * Actions travel as moves with an empty path and the action name in the promotion slot. token
     * reads that name back and gives null for any move with a path.
     */
    private static Move action(String token) { return new Move(List.of(), token); }
    private static String token(Move m) {
        return m != null && m.path().isEmpty() ? m.promotion() : null;
    }

    @Override public GameRules rules() { return BlackjackRules.INSTANCE; }
    @Override public int players() { return players; }
    @Override public Player toMove() { return toMove; }
    @Override public Piece pieceAt(int square) { return null; }
    @Override public Set<Player> viewers() { return viewers == null ? Set.of() : viewers; }
    @Override public boolean isFullView() { return viewers == null; }
    /**
     * Every seated player's hand counts as visible, whatever the viewer set.
     */
    @Override public boolean handVisible(Player p) { return p != null && p.ordinal() < players; }
    /**
     * A full view may act for any seat; a limited view only for seats in its viewer set.
     */
    private boolean canActFor(Player p) {
        return p != null && p.ordinal() < players && (viewers == null || viewers.contains(p));
    }

    // CardGameState
    @Override public List<Card> hand(Player p) {
        // Only the seat's first hand is returned; hands(p) gives all of them after a split.
        return handVisible(p) && !hands.get(p.ordinal()).isEmpty()
                ? Lists.first(hands.get(p.ordinal())).cards : List.of();
    }
    @Override public int handSize(Player p) {
        // Counts cards across all of a seat's hands, so a split seat with two three-card hands
        // reports six.
        return p != null && p.ordinal() < players ? hands.get(p.ordinal()).stream().mapToInt(h -> h.cards.size()).sum() : 0;
    }
    @Override public int drawPileSize() { return shoe == null ? 0 : shoe.size(); }
    @Override public List<Card> discardPile() { return List.of(); }

    // BlackjackState public views
    public int round() { return round; }
    public Phase phase() { return phase; }
    public int handIndex() { return handIndex; }
    public int chipStack(Player p) { return stacks[p.ordinal()]; }
    public List<Integer> chipStacks() { return ints(stacks); }
    public int bet(Player p) { return bets[p.ordinal()]; }
    public List<Integer> bets() { return ints(bets); }
    public List<Integer> lastWinnings() { return ints(lastWinnings); }
    public List<Card> dealerHand() { return dealer.stream().filter(Objects::nonNull).toList(); }
    /**
     * Index one is the upcard because startRound deals the hole card first; null until the dealer
     * holds two cards.
     */
    public Card dealerUpcard() { return dealer.size() < 2 ? null : dealer.get(1); }
    // All of a seat's hands, split ones included.
    public List<List<Card>> hands(Player p) {
        if (!handVisible(p)) return List.of();
        return hands.get(p.ordinal()).stream().map(h -> h.cards).toList();
    }
    public int handCount(Player p) { return p != null && p.ordinal() < players ? hands.get(p.ordinal()).size() : 0; }
    public int wager(Player p, int index) { return hands.get(p.ordinal()).get(index).wager; }
    public int handTotal(Player p, int index) {
        return value(hands.get(p.ordinal()).get(index).cards).total;
    }
    public boolean handSoft(Player p, int index) { return value(hands.get(p.ordinal()).get(index).cards).soft; }
    /**
     * A split hand is never natural, even ace and ten, the same rule settleRound uses when paying
     * 3:2.
     */
    public boolean handNatural(Player p, int index) {
        Hand h = hands.get(p.ordinal()).get(index);
        return !h.split && h.cards.size() == 2 && handTotal(p, index) == 21;
    }
    public int dealerTotal() { return value(dealer).total; }
    public boolean dealerNatural() { return isNatural(dealer); }
    /** The dealer's visible cards. */
    public List<Card> board() { return dealerHand(); }

    @Override public boolean infoBesideCards() { return true; }
    @Override public List<GameState.Info> info() {
        List<GameState.Info> out = new ArrayList<>();
        // One entry per seat, keyed "chips." plus the seat code, holding the current stack.
        for (int i = 0; i < players; i++) out.add(new GameState.Info("chips." + Player.of(i).code(), stacks[i]));
        return out;
    }
    @Override public String phaseKey() { return phase.name().toLowerCase(); }

    public static Move betMove(int chips) { return action("bet:" + chips); }
    public static Move actionMove(String name) { return action(name); }

    /**
     * In BETTING the mover gets 0 and every multiple of ten from MIN_BET up to the lower of
     * MAX_BET and its stack, so a stack of 35 allows 0, 10, 20 and 30. In PLAYER, stand is offered
     * on any open hand and the other actions only off split aces. RESULT offers next_round and
     * MATCH_OVER offers nothing.
     */
    @Override public List<Move> legalMoves() {
        if (legalMoves != null) return legalMoves;
        List<Move> out = new ArrayList<>();
        if (phase == Phase.BETTING && toMove != null && canActFor(toMove)) {
            out.add(betMove(0));
            int max = Math.min(MAX_BET, stacks[toMove.ordinal()]);
            for (int b = MIN_BET; b <= max; b += 10) out.add(betMove(b));
        } else if (phase == Phase.PLAYER && toMove != null && canActFor(toMove)) {
            Hand h = hands.get(toMove.ordinal()).get(handIndex);
            if (!h.stood) {
                out.add(action("stand"));
                if (!h.splitAces) {
                    out.add(action("hit"));
                    // Doubling and splitting both take a second wager equal to the hand's, so the
                    // remaining stack must cover it.
                    if (h.cards.size() == 2 && stacks[toMove.ordinal()] >= h.wager) out.add(action("double"));
                    // Splitting needs a first pair of equal rank and fewer than four hands at the
                    // seat, which caps a seat at four hands.
                    if (h.cards.size() == 2 && hands.get(toMove.ordinal()).size() < 4
                            && stacks[toMove.ordinal()] >= h.wager && h.cards.get(0).rank() == h.cards.get(1).rank()) {
                        out.add(action("split"));
                    }
                }
            }
        } else if (phase == Phase.RESULT) out.add(action("next_round"));
        legalMoves = List.copyOf(out);
        return legalMoves;
    }

    /**
     * Applies the same rules as legalMoves, but parses the token directly instead of searching the
     * list.
     */
    @Override public boolean isLegal(Move move) {
        if (move == null || token(move) == null) return false;
        String t = token(move);
        // next_round is accepted with no viewer check, since it belongs to no seat.
        if (phase == Phase.RESULT) return t.equals("next_round");
        if (phase == Phase.BETTING) {
            if (toMove == null || !canActFor(toMove)) return false;
            try {
                // A token without the bet: prefix becomes -1 so it fails the range test, and
                // non-numeric text fails through the caught exception.
                int b = Integer.parseInt(t.startsWith("bet:") ? t.substring(4) : "-1");
                return b == 0 || b >= MIN_BET && b <= MAX_BET && b % 10 == 0 && b <= stacks[toMove.ordinal()];
            } catch (NumberFormatException e) { return false; }
        }
        if (phase != Phase.PLAYER || toMove == null || !canActFor(toMove)) return false;
        Hand h = hands.get(toMove.ordinal()).get(handIndex);
        int stack = stacks[toMove.ordinal()];
        if (t.equals("stand")) return !h.stood;
        if (t.equals("hit")) return !h.stood && !h.splitAces;
        if (t.equals("double")) return !h.stood && !h.splitAces && h.cards.size() == 2 && stack >= h.wager;
        return t.equals("split") && !h.stood && !h.splitAces && h.cards.size() == 2
                && hands.get(toMove.ordinal()).size() < 4 && stack >= h.wager
                && h.cards.get(0).rank() == h.cards.get(1).rank();
    }

    @Override public Optional<Move> findMove(int from, int to, String promotion) {
        // Only from and to of -1 name an action, with the action token carried in promotion.
        if (from != -1 || to != -1 || promotion == null) return Optional.empty();
        Move m = action(promotion);
        return isLegal(m) ? Optional.of(m) : Optional.empty();
    }

    /**
     * Only seat actions are worked here; betting and next_round go to their own builders. The new
     * state keeps the same mover and hand, and advanceIfDone moves on once that hand is stood.
     */
    @Override public BlackjackState apply(Move move) {
        if (!isFullView()) throw new IllegalStateException("A view cannot apply blackjack moves");
        if (!isLegal(move)) throw new IllegalArgumentException("Illegal blackjack move " + move);
        String t = token(move);
        if (phase == Phase.RESULT) return nextRound();
        if (phase == Phase.BETTING) return applyBet(Integer.parseInt(t.substring(4)));

        // These working copies must be mutable, because the state's own lists are unmodifiable.
        List<List<Hand>> nh = copyHands(hands);
        int[] ns = stacks.clone();
        List<Card> shoeNext = new ArrayList<>(shoe);
        int seat = toMove.ordinal();
        Hand h = nh.get(seat).get(handIndex);
        if (t.equals("stand")) {
            nh.get(seat).set(handIndex, h.with(h.cards, true, h.doubled));
        } else if (t.equals("hit")) {
            // Cards are always drawn from the front of the shoe.
            List<Card> cards = new ArrayList<>(h.cards); cards.add(shoeNext.remove(0));
            // A total of 21 or more stands the hand at once, so both a bust and a 21 end its turn.
            boolean done = value(cards).total >= 21;
            nh.get(seat).set(handIndex, h.with(cards, done, h.doubled));
        } else if (t.equals("double")) {
            // The extra wager leaves the stack now; the hand then carries twice the wager, takes
            // exactly one card and is stood.
            ns[seat] -= h.wager;
            List<Card> cards = new ArrayList<>(h.cards); cards.add(shoeNext.remove(0));
            nh.get(seat).set(handIndex, new Hand(cards, h.wager * 2, true, true, h.split, h.splitAces));
        } else {
            // The new hand takes its own wager from the stack. Each card of the pair starts a hand
            // and gets one fresh card; the first hand stays at handIndex and the second is
            // appended at the end of the seat's list.
            ns[seat] -= h.wager;
            List<Card> a = new ArrayList<>(List.of(h.cards.get(0), shoeNext.remove(0)));
            List<Card> b = new ArrayList<>(List.of(h.cards.get(1), shoeNext.remove(0)));
            // Split aces are stood at once with one card each; other split hands stand only if the
            // new card brings them to 21 or more.
            boolean aces = h.cards.get(0).rank() == 1;
            nh.get(seat).set(handIndex, new Hand(a, h.wager, aces || value(a).total >= 21, false, true, aces));
            nh.get(seat).add(new Hand(b, h.wager, aces || value(b).total >= 21, false, true, aces));
        }
        BlackjackState next = new BlackjackState(players, round, Phase.PLAYER, toMove, handIndex,
                ns, bets, lastWinnings, nh, dealer, shoeNext, seed, null, winner);
        return next.advanceIfDone();
    }

    /**
     * The bet leaves the stack at once, so settlement later returns the full payout and not just
     * the profit. After the last seat bets, the round is dealt.
     */
    private BlackjackState applyBet(int bet) {
        int[] ns = stacks.clone(), nb = bets.clone();
        ns[toMove.ordinal()] -= bet; nb[toMove.ordinal()] = bet;
        Player next = toMove.ordinal() + 1 < players ? Player.of(toMove.ordinal() + 1) : null;
        BlackjackState nextState = new BlackjackState(players, round, Phase.BETTING, next, 0, ns, nb,
                lastWinnings, hands, dealer, shoe, seed, null, winner);
        if (next != null) return nextState;
        return nextState.startRound();
    }

    /**
     * Deals one card to each seat, then a second to each, then two to the dealer, the first being
     * the hidden hole card. A seat with a zero bet still gets cards, but its hand is stood at
     * once, as is a two-card 21.
     */
    private BlackjackState startRound() {
        List<Card> sh = new ArrayList<>(shoe);
        List<List<Hand>> hh = emptyHands(players);
        List<Card> dd = new ArrayList<>();
        for (int n = 0; n < 2; n++) for (int i = 0; i < players; i++) {
            List<Card> cards = new ArrayList<>();
            if (n == 0) cards.add(sh.remove(0));
            else { Hand old = Lists.first(hh.get(i)); cards = new ArrayList<>(old.cards); cards.add(sh.remove(0)); }
            boolean complete = bets[i] == 0 || n == 1 && isNatural(cards);
            if (n == 0) hh.set(i, new ArrayList<>(List.of(new Hand(cards, bets[i], false, false, false, false))));
            else hh.get(i).set(0, new Hand(cards, bets[i], complete, false, false, false));
        }
        dd.add(sh.remove(0)); dd.add(sh.remove(0));
        // lastWinnings is zeroed as the new round begins.
        BlackjackState s = new BlackjackState(players, round, Phase.PLAYER, Player.ONE, 0, stacks,
                bets, new int[players], hh, dd, sh, seed, null, null);
        // A dealer natural settles the round at once, before any seat acts.
        if (isNatural(dealerHandOf(dd))) return s.settleRound(true);
        // Seat one, hand zero goes first; if that hand is already stood, advanceIfDone looks for
        // the next open hand.
        return s.advanceIfDone();
    }

    /**
     * Returns this while the current hand still needs moves. Otherwise it checks the mover's later
     * hands, then each seat after the mover, wrapping round to the mover itself, and picks the
     * first open hand; when none is left the dealer plays. With three seats and seat two done, it
     * checks seat three, then seat one, then seat two again.
     */
    private BlackjackState advanceIfDone() {
        if (phase != Phase.PLAYER) return this;
        if (!hands.get(toMove.ordinal()).get(handIndex).stood) return this;
        for (int i = handIndex + 1; i < hands.get(toMove.ordinal()).size(); i++)
            if (!hands.get(toMove.ordinal()).get(i).stood)
                return new BlackjackState(players, round, phase, toMove, i, stacks, bets, lastWinnings, hands, dealer, shoe, seed, null, winner);
        for (int n = 1; n <= players; n++) {
            Player p = Player.of((toMove.ordinal() + n) % players);
            for (int i = 0; i < hands.get(p.ordinal()).size(); i++)
                if (!hands.get(p.ordinal()).get(i).stood)
                    return new BlackjackState(players, round, phase, p, i, stacks, bets, lastWinnings, hands, dealer, shoe, seed, null, winner);
        }
        return dealerPlay();
    }

    /**
     * Draws while the total is below 17, so the dealer stands on every 17, soft ones included.
     */
    private BlackjackState dealerPlay() {
        List<Card> d = new ArrayList<>(dealer), sh = new ArrayList<>(shoe);
        while (value(d).total < 17) d.add(sh.remove(0));
        return new BlackjackState(players, round, Phase.DEALER, null, 0, stacks, bets, lastWinnings, hands, d, sh, seed, null, winner)
                .settleRound(false);
    }

    /**
     * Pays each hand its gross return. After a dealer natural, a player natural gets its wager
     * back and every other hand gets nothing. Otherwise a natural returns 5/2 of the wager (20
     * returns 50), a bust returns nothing, a win returns double and a push returns the wager.
     */
    private BlackjackState settleRound(boolean dealerNatural) {
        int[] ns = stacks.clone(), wins = new int[players];
        int dealerTotal = value(dealer).total;
        for (int i = 0; i < players; i++) for (Hand h : hands.get(i)) {
            int total = value(h.cards).total;
            boolean natural = !h.split && h.cards.size() == 2 && total == 21;
            int payout = 0;
            if (dealerNatural) payout = natural ? h.wager : 0;
            else if (natural) payout = h.wager * 5 / 2;
            else if (total > 21) payout = 0;
            else if (dealerTotal > 21 || total > dealerTotal) payout = h.wager * 2;
            else if (total == dealerTotal) payout = h.wager;
            // The wager already left the stack when bet, doubled or split, so the payout is added
            // back whole and the net is payout minus wager: a lost 20 gives -20, a natural on 20
            // gives +30.
            ns[i] += payout; wins[i] += payout - h.wager;
        }
        Player winner = null;
        // After round MAX_ROUNDS the match ends instead of offering another round.
        Phase next = round >= MAX_ROUNDS ? Phase.MATCH_OVER : Phase.RESULT;
        if (next == Phase.MATCH_OVER) winner = winnerFor(ns);
        return new BlackjackState(players, round, next, next == Phase.RESULT ? Player.ONE : null, 0,
                ns, bets, wins, hands, dealer, shoe, seed, null, winner);
    }

    /**
     * Shuffles a fresh shoe from seed plus the finished round number, clears bets, hands and
     * dealer, keeps stacks and moves the stored seed on by one.
     */
    private BlackjackState nextRound() {
        List<Card> nextShoe = sixDeckShoe(new SeededRng(seed + round));
        return new BlackjackState(players, round + 1, Phase.BETTING, Player.ONE, 0, stacks,
                new int[players], new int[players], emptyHands(players), List.of(), nextShoe, seed + 1, null, null);
    }

    /**
     * A tie goes to the lowest seat, because the scan stops at the first seat holding the maximum.
     */
    private static Player winnerFor(int[] stacks) {
        int best = Arrays.stream(stacks).max().orElse(0);
        for (int i = 0; i < stacks.length; i++) if (stacks[i] == best) return Player.of(i);
        return null;
    }
    private static boolean isNatural(List<Card> cards) { return cards.size() == 2 && value(cards).total == 21; }
    private static List<Card> dealerHandOf(List<Card> cards) { return cards; }

    private record Value(int total, boolean soft) {}
    /**
     * Aces count 11 and ranks above ten count 10; while the total is over 21, one ace drops to 1.
     * Hidden null cards are skipped. Soft means an ace still counts 11: ace and six give soft 17,
     * and adding a nine makes 26, then hard 16.
     */
    private static Value value(List<Card> cards) {
        int total = 0, aces = 0;
        for (Card c : cards) {
            if (c == null) continue;
            int v = c.rank() == 1 ? 11 : Math.min(c.rank(), 10);
            total += v; if (c.rank() == 1) aces++;
        }
        while (total > 21 && aces-- > 0) total -= 10;
        return new Value(total, aces > 0);
    }

    /**
     * A single player wins above the starting stack, draws on it and loses below it; with more
     * seats, every seat tied for the top stack wins.
     */
    @Override public GameStatus status() {
        if (phase != Phase.MATCH_OVER) return GameStatus.IN_PROGRESS;
        if (players == 1) return stacks[0] > STARTING_STACK ? GameStatus.winFor(Player.ONE)
                : stacks[0] == STARTING_STACK ? GameStatus.DRAW : GameStatus.LOSS;
        int best = Arrays.stream(stacks).max().orElse(0);
        EnumSet<Player> winners = EnumSet.noneOf(Player.class);
        for (int i = 0; i < players; i++) if (stacks[i] == best) winners.add(Player.of(i));
        return GameStatus.winFor(winners);
    }

    /**
     * The viewer set is intersected with this state's own set when it has one, so a view of a view
     * never widens. Hands stay as they are. The hole card becomes null until DEALER, RESULT or
     * MATCH_OVER, the shoe keeps only its size as nulls, and the seed is replaced by zero.
     */
    @Override public BlackjackState viewFor(Set<Player> viewers) {
        // Effective visibility never grows beyond the state this image was derived from.
        Set<Player> effective = viewers;
        if (this.viewers != null) {
            EnumSet<Player> narrowed = this.viewers.isEmpty() ? EnumSet.noneOf(Player.class)
                    : EnumSet.copyOf(this.viewers);
            narrowed.retainAll(viewers);
            effective = narrowed;
        }
        List<List<Hand>> visible = hands;
        List<Card> dealerView = dealer.isEmpty() || phase == Phase.DEALER || phase == Phase.RESULT || phase == Phase.MATCH_OVER
                ? dealer : Arrays.asList(null, dealer.size() > 1 ? dealer.get(1) : null);
        return new BlackjackState(players, round, phase, toMove, handIndex, stacks, bets, lastWinnings,
                visible, dealerView,
                shoe == null ? null : Collections.nCopies(shoe.size(), null), 0, effective, winner);
    }

    /**
     * Writes fifteen '|'-separated fields: tag, seats, round, phase, mover, hand index, stacks,
     * bets, last winnings, dealer, shoe, seat hands joined by ';', seed, winner and viewers. A
     * shoe with any hidden card is written as '#' and its size, and views write seed 0. Viewers
     * are 'F' for a full view, '0' for an empty set, or else seat codes.
     */
    @Override public String encode() {
        String shoeField = shoe == null || shoe.stream().anyMatch(Objects::isNull) ? "#" + drawPileSize() : Deck.encode(shoe);
        StringBuilder out = new StringBuilder("BJ1|").append(players).append('|').append(round).append('|')
                .append(phase).append('|').append(toMove == null ? '-' : toMove.code()).append('|')
                .append(handIndex).append('|').append(csv(stacks)).append('|').append(csv(bets))
                .append('|').append(csv(lastWinnings)).append('|').append(cardsWithHidden(dealer))
                .append('|').append(shoeField).append('|');
        for (int i = 0; i < players; i++) {
            if (i > 0) out.append(';');
            out.append(encodeHands(hands.get(i)));
        }
        out.append('|').append(isFullView() ? seed : 0).append('|').append(winner == null ? '-' : winner.code())
                .append('|');
        if (viewers == null) out.append('F');
        else if (viewers.isEmpty()) out.append('0');
        else for (Player p : viewers) out.append(p.code());
        return out.toString();
    }

    /**
     * Reads encode's format; any runtime failure while parsing comes out as an
     * IllegalArgumentException that wraps it.
     */
    public static BlackjackState decode(String encoded) {
        // The -1 limit keeps trailing empty fields, so the count check sees all fifteen.
        String[] f = encoded.split("\\|", -1);
        try {
            if (f.length != 15 || !f[0].equals("BJ1")) throw new IllegalArgumentException("Not Blackjack BJ1");
            int players = Integer.parseInt(f[1]);
            if (players < 1 || players > 4) throw new IllegalArgumentException();
            int round = Integer.parseInt(f[2]);
            Phase phase = Phase.valueOf(f[3]);
            Player turn = f[4].equals("-") ? null : Player.fromCode(f[4].charAt(0));
            int handIndex = Integer.parseInt(f[5]);
            int[] stacks = parseInts(f[6], players), bets = parseInts(f[7], players), wins = parseInts(f[8], players);
            boolean full = f[14].equals("F");
            List<Card> dealer = decodeCards(f[9]);
            List<Card> shoe;
            if (f[10].startsWith("#")) {
                int hiddenCount = Integer.parseInt(f[10].substring(1));
                // A hidden shoe cannot hold more cards than six standard decks.
                if (hiddenCount < 0 || hiddenCount > 6 * Deck.standard().size()) throw new IllegalArgumentException();
                shoe = Collections.nCopies(hiddenCount, null);
            } else {
                shoe = Deck.decode(f[10]);
            }
            String[] seatFields = f[11].split(";", -1);
            if (seatFields.length != players) throw new IllegalArgumentException();
            List<List<Hand>> hands = new ArrayList<>();
            for (String sf : seatFields) hands.add(decodeHands(sf));
            long seed = Long.parseLong(f[12]);
            Player winner = f[13].equals("-") ? null : Player.fromCode(f[13].charAt(0));
            Set<Player> viewers = full ? null : parseViewers(f[14]);
            // A full view must carry a fully known shoe, since apply draws real cards from it.
            if (full && (shoe == null || shoe.stream().anyMatch(Objects::isNull))) {
                throw new IllegalArgumentException();
            }
            validateDecoded(players, round, phase, turn, handIndex, stacks, bets, wins, hands, winner);
            return new BlackjackState(players, round, phase, turn, handIndex, stacks, bets, wins, hands,
                    dealer, shoe, full ? seed : 0, viewers, winner);
        } catch (RuntimeException e) { throw new IllegalArgumentException("Not a Blackjack position: " + encoded, e); }
    }

    /**
     * Limits follow the rules. roundChipLimit 1600 is four hands each doubled to twice MAX_BET (4
     * × 400), stackLimit is 1000 plus ten rounds at that rate (17000), and a single hand's wager
     * is at most 400.
     */
    private static void validateDecoded(int players, int round, Phase phase, Player turn, int handIndex,
                                       int[] stacks, int[] bets, int[] winnings, List<List<Hand>> hands,
                                       Player winner) {
        // Per seat and round: at most four hands, each with at most a doubled maximum wager.
        int roundChipLimit = 1600, stackLimit = STARTING_STACK + MAX_ROUNDS * roundChipLimit;
        if (round < 1 || round > MAX_ROUNDS || handIndex < 0 || handIndex >= 4
                || turn != null && turn.ordinal() >= players
                || (phase == Phase.BETTING || phase == Phase.PLAYER) && turn == null
                || winner != null && winner.ordinal() >= players) {
            throw new IllegalArgumentException("Invalid Blackjack turn or round");
        }
        for (int i = 0; i < players; i++) {
            if (stacks[i] < 0 || stacks[i] > stackLimit || bets[i] < 0 || bets[i] > MAX_BET
                    || winnings[i] < -roundChipLimit || winnings[i] > roundChipLimit
                    || hands.get(i).size() > 4) {
                throw new IllegalArgumentException("Invalid Blackjack chip count or hand count");
            }
            for (Hand h : hands.get(i)) {
                if (h.wager < 0 || h.wager > 2 * MAX_BET) {
                    throw new IllegalArgumentException("Invalid Blackjack hand wager");
                }
            }
        }
        // In PLAYER phase the acting hand must exist, hold at least two cards and still be open,
        // because legalMoves and apply read it directly.
        if (phase == Phase.PLAYER) {
            List<Hand> active = hands.get(turn.ordinal());
            if (handIndex >= active.size() || active.get(handIndex).cards.size() < 2
                    || active.get(handIndex).stood) {
                throw new IllegalArgumentException("Invalid active Blackjack hand");
            }
        }
    }

    /**
     * Cards are written by id and joined by commas; a hidden card is '?' and an empty list is '-'.
     */
    private static String cardsWithHidden(List<Card> cards) {
        if (cards.isEmpty()) return "-";
        StringBuilder s = new StringBuilder();
        for (Card c : cards) {
            if (!s.isEmpty()) s.append(',');
            s.append(c == null ? "?" : c.id());
        }
        return s.toString();
    }
    private static List<Card> decodeCards(String s) {
        if (s.equals("-")) return List.of();
        List<Card> out = new ArrayList<>();
        for (String x : s.split(",")) out.add(x.equals("?") ? null : Card.of(Integer.parseInt(x)));
        return out;
    }
    /**
     * Each hand is written as wager, four flag digits (stood, doubled, split, splitAces) and its
     * cards, comma-separated; hands are joined by '~', and '-' marks a seat with no hands.
     */
    private static String encodeHands(List<Hand> hands) {
        if (hands.isEmpty()) return "-";
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < hands.size(); i++) {
            if (i > 0) s.append('~');
            Hand h = hands.get(i);
            s.append(h.wager).append(',').append("" + (h.stood ? 1 : 0) + (h.doubled ? 1 : 0)
                    + (h.split ? 1 : 0) + (h.splitAces ? 1 : 0)).append(',').append(cardsWithHidden(h.cards));
        }
        return s.toString();
    }
    private static List<Hand> decodeHands(String s) {
        if (s.equals("-")) return List.of();
        List<Hand> out = new ArrayList<>();
        for (String hf : s.split("~")) {
            // A limit of three keeps the card list, which holds its own commas, whole in the third
            // part.
            String[] p = hf.split(",", 3);
            if (p.length != 3 || p[1].length() != 4) throw new IllegalArgumentException();
            List<Card> cards = decodeCards(p[2]);
            String flags = p[1];
            out.add(new Hand(cards, Integer.parseInt(p[0]), flags.charAt(0) == '1', flags.charAt(1) == '1',
                    flags.charAt(2) == '1', flags.charAt(3) == '1'));
        }
        return out;
    }
    private static List<Integer> ints(int[] a) { List<Integer> out = new ArrayList<>(); for (int v : a) out.add(v); return List.copyOf(out); }
    private static String csv(int[] a) { StringBuilder s=new StringBuilder(); for (int i=0;i<a.length;i++){if(i>0)s.append(',');s.append(a[i]);} return s.toString(); }
    /**
     * parseInts requires exactly n comma-separated values.
     */
    private static int[] parseInts(String s, int n) { String[] p = s.split(","); if (p.length != n) throw new IllegalArgumentException(); int[] a=new int[n]; for (int i=0;i<n;i++) a[i]=Integer.parseInt(p[i]); return a; }
    /**
     * "0" stands for an empty viewer set; otherwise each character is read as a seat code.
     */
    private static Set<Player> parseViewers(String s) { EnumSet<Player> out = EnumSet.noneOf(Player.class); if (!s.equals("0")) for (char c : s.toCharArray()) out.add(Player.fromCode(c)); return out; }
    /**
     * Copies each seat's list so apply can set and add hands; the Hand objects themselves are
     * shared.
     */
    private static List<List<Hand>> copyHands(List<List<Hand>> h) { List<List<Hand>> out=new ArrayList<>(); for (List<Hand> seat:h) out.add(new ArrayList<>(seat)); return out; }

    /**
     * Two states are equal exactly when every encoded field matches, seed and viewers included,
     * and each call encodes both states again.
     */
    @Override public boolean equals(Object other) { return other instanceof BlackjackState s && encode().equals(s.encode()); }
    @Override public int hashCode() { return encode().hashCode(); }
    @Override public String toString() { return encode(); }
}
