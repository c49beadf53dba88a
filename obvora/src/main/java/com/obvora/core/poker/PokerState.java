/*
 * Models a No-Limit Hold'em match as a chain of immutable snapshots. deal builds the first hand,
 * and apply turns each betting token into a new state. Internal steps (progressIfReady,
 * advanceStreet, skipDeadTurn, autoRunoutIfNeeded, settle) pass the turn on, deal board cards, run
 * out boards once no betting is left, and pay pots. After settling, a state waits in RESULT until
 * next_hand starts the following hand with a reseeded shuffle. It ends in MATCH_OVER once at most
 * one seat holds chips. viewFor makes card-hiding views that cannot apply moves, and encode/decode
 * round-trip any state as a pipe-separated PK2 string, which equals and hashCode also compare.
 */
package com.obvora.core.poker;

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

/** Immutable heads-up, three-handed, or four-handed Texas No-Limit Hold'em.
 *  Blinds escalate in ten-hand cycles and busted players leave the match.
 *  Legal moves are encoded as promotion tokens such as {@code raise:120} and
 *  {@code all_in}, without board-path expansion. */
public final class PokerState implements CardGameState {
    /**
     * PREFLOP through RIVER accept betting tokens, RESULT accepts only next_hand, and MATCH_OVER
     * accepts nothing because toMove is null there.
     */
    public enum Phase { PREFLOP, FLOP, TURN, RIVER, RESULT, MATCH_OVER }
    /**
     * Blinds double every HANDS_PER_BLIND_LEVEL hands, with doubling capped at level 10: hand 25
     * is level 2, giving 40/80, and from hand 100 on the blinds stay at 10240/20480.
     */
    public static final int STARTING_STACK = 1000, BASE_SMALL_BLIND = 10,
        BASE_BIG_BLIND = 20, HANDS_PER_BLIND_LEVEL = 10;

    /**
     * currentBet is the highest street bet the seat to move must match, and minRaise is the
     * smallest raise increment. raiseProgress is copied into views and the encoding, while the
     * betting paths here always build states with 0.
     */
    private final int players, handNumber, smallBlind, bigBlind, currentBet, minRaise, raiseProgress;
    /**
     * toMove is null in MATCH_OVER; winner is set only when the match ends and stays null when no
     * seat has chips left.
     */
    private final Player dealer, toMove, winner;
    private final Phase phase;
    /**
     * Arrays are indexed by seat ordinal: chips behind, chips put in this hand (their sum is the
     * pot), chips put in this street, chips won at the last settlement, and the street bet at the
     * seat's last action (-1 if it has not acted this street).
     */
    private final int[] stacks, contributions, streetBets, lastWinnings, actedBet;
    /**
     * folded also covers busted seats, acted resets each street, and canRaise says whether the
     * seat may still raise or move all-in past the current bet.
     */
    private final boolean[] folded, allIn, acted, canRaise;
    /** Index = seat; null hole cards means hidden from this view. */
    private final List<List<Card>> holeCards;
    /**
     * board doubles as the discard pile for the card-game interface, and deck is null in views.
     */
    private final List<Card> board, deck;
    /**
     * Reseeds the shuffle for each following hand; views carry 0.
     */
    private final long seed;
    /**
     * null marks the full view; otherwise it holds the seats whose hole cards this view shows.
     */
    private final Set<Player> viewers;
    /**
     * Filled on the first legalMoves call and reused, which holds because every other field is
     * fixed after construction.
     */
    private List<Move> legalMoves;
    /**
     * Draw pile size kept by a view, which carries no deck. Set only right after construction.
     */
    private int hiddenDeckSize;

    /**
     * Clones every array and copies every list, so apply and newHand can keep mutating their
     * working arrays after passing them in.
     */
    private PokerState(int players, int handNumber, Player dealer, Player toMove, Phase phase,
            int smallBlind, int bigBlind, int currentBet, int minRaise, int raiseProgress,
            int[] stacks, int[] contributions, int[] streetBets, int[] lastWinnings,
            boolean[] folded, boolean[] allIn, boolean[] acted, boolean[] canRaise, int[] actedBet,
            List<List<Card>> holeCards, List<Card> board, List<Card> deck, long seed,
            Set<Player> viewers, Player winner) {
        this.players = players; this.handNumber = handNumber; this.dealer = dealer; this.toMove = toMove;
        this.phase = phase; this.smallBlind = smallBlind; this.bigBlind = bigBlind;
        this.currentBet = currentBet; this.minRaise = minRaise; this.raiseProgress = raiseProgress;
        this.stacks = stacks.clone(); this.contributions = contributions.clone();
        this.streetBets = streetBets.clone(); this.lastWinnings = lastWinnings.clone();
        this.folded = folded.clone(); this.allIn = allIn.clone(); this.acted = acted.clone();
        this.canRaise = canRaise.clone(); this.actedBet = actedBet.clone();
        List<List<Card>> hands = new ArrayList<>(holeCards.size());
        // The loop copies hands one by one because List.copyOf rejects null elements, and null is
        // how a view marks a hidden hand.
        for (List<Card> hand : holeCards) hands.add(hand == null ? null : List.copyOf(hand));
        this.holeCards = Collections.unmodifiableList(hands);
        this.board = List.copyOf(board);
        this.deck = deck == null ? null : List.copyOf(deck);
        this.seed = seed;
        // EnumSet.copyOf cannot copy an empty collection that is not an EnumSet, so the empty case
        // takes noneOf instead.
        this.viewers = viewers == null ? null : Collections.unmodifiableSet(
            viewers.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
        this.winner = winner;
    }

    /**
     * Seat players-1 deals first, so with four seats seat 0 posts the small blind, seat 1 the big
     * blind and seat 2 acts first. Heads-up, seat 1 deals and posts the small blind and seat 0
     * posts the big blind.
     */
    public static PokerState deal(int players, Rng rng) {
        if (players < 2 || players > 4) throw new IllegalArgumentException("Poker takes 2 to 4 players");
        Objects.requireNonNull(rng, "rng");
        List<Card> deck = Deck.shuffled(rng);
        // Shifting binds tighter than XOR, so the first 30-bit draw fills bits 30–59 and the
        // second fills bits 0–29 without overlap.
        long seed = (long) rng.nextInt(1 << 30) << 30 ^ rng.nextInt(1 << 30);
        int[] stacks = new int[players]; Arrays.fill(stacks, STARTING_STACK);
        Player firstDealer = Player.of(players - 1);
        return newHand(players, 0, firstDealer, stacks, deck, seed);
    }

    /**
     * Starts a hand from the given stacks. It ends the match if at most one seat has chips, deals
     * two cards to each seat with chips, posts the blinds, and hands control to the first seat
     * able to act.
     */
    private static PokerState newHand(int players, int number, Player dealer, int[] stacks,
            List<Card> rawDeck, long seed) {
        // postBlind changes the stacks in place, so the caller's array is cloned first.
        stacks = stacks.clone();
        List<Player> alive = alivePlayers(players, stacks);
        if (alive.size() <= 1) {
            return terminal(players, number, dealer, stacks, alive.isEmpty() ? null : Lists.first(alive));
        }
        List<Card> deck = new ArrayList<>(rawDeck);
        List<List<Card>> hole = new ArrayList<>(players);
        for (int i = 0; i < players; i++) hole.add(new ArrayList<>());
        // Each round gives one card per live seat in seat order, so every live seat holds two
        // cards after both rounds. Busted seats keep empty lists, which previousBigBlind reads to
        // find who played.
        for (int round = 0; round < 2; round++) for (Player seat : alive)
            hole.get(seat.ordinal()).add(Lists.removeFirst(deck));
        List<Card> board = new ArrayList<>();
        int[] contributions = new int[players], streetBets = new int[players],
            lastWinnings = new int[players];
        boolean[] folded = new boolean[players], allIn = new boolean[players],
            acted = new boolean[players], canRaise = new boolean[players];
        int[] actedBet = new int[players]; Arrays.fill(actedBet, -1);
        // Busted seats count as folded, so nextActive skips them and the showdown leaves them out.
        for (int i = 0; i < players; i++) folded[i] = stacks[i] == 0;
        Arrays.fill(canRaise, true);
        int level = number / HANDS_PER_BLIND_LEVEL;
        // Example: hand 12 is level 1, giving 20/40.
        int small = BASE_SMALL_BLIND * (1 << Math.min(level, 10));
        int big = BASE_BIG_BLIND * (1 << Math.min(level, 10));
        boolean headsUp = alive.size() == 2;
        // Heads-up the dealer posts the small blind; otherwise it is the next seat with chips
        // after the dealer.
        Player smallBlind = headsUp ? dealer : nextAlive(dealer, players, stacks);
        Player bigBlind = nextAlive(smallBlind, players, stacks);
        postBlind(smallBlind, small, stacks, contributions, streetBets, allIn);
        postBlind(bigBlind, big, stacks, contributions, streetBets, allIn);
        // When fewer than two seats can still bet, currentBet drops to the highest blind posted.
        // Example: heads-up, the dealer posts 10 and the big blind has only 5 and goes all-in;
        // currentBet becomes 10, the dealer has matched it, and autoRunoutIfNeeded deals the board
        // at once.
        int fundedCount = 0, coveredCurrent = 0;
        for (int i = 0; i < players; i++) {
            if (!folded[i] && !allIn[i]) fundedCount++;
        }
        if (fundedCount <= 1) {
            for (int i = 0; i < players; i++) {
                if (!folded[i]) coveredCurrent = Math.max(coveredCurrent, streetBets[i]);
            }
        }
        int currentBet = fundedCount <= 1 ? coveredCurrent : big;
        int minRaise = big;
        // Preflop action starts after the big blind, except heads-up, where the dealer acts first.
        Player first = nextAlive(bigBlind, players, stacks);
        if (headsUp) first = dealer;
        PokerState opening = new PokerState(players, number, dealer, first, Phase.PREFLOP,
            small, big, currentBet, minRaise, 0, stacks, contributions, streetBets,
            lastWinnings, folded, allIn, acted, canRaise, actedBet, hole, board, deck,
            seed, null, null);
        // The first actor may already be all-in from a blind, and a short all-in blind may leave
        // nothing to bet, so the turn is moved and a runout is tried.
        return opening.skipDeadTurn().autoRunoutIfNeeded();
    }

    /**
     * The match-over state has empty rather than null hands so it stays a full view. toMove is
     * null, and winner is null when no seat has chips.
     */
    private static PokerState terminal(int players, int number, Player dealer, int[] stacks, Player winner) {
        int[] zero = new int[players];
        List<List<Card>> noCards = new ArrayList<>();
        for (int i = 0; i < players; i++) noCards.add(List.of());
        return new PokerState(players, number, dealer, null, Phase.MATCH_OVER, 0, 0, 0, 0, 0,
            stacks, zero, zero, zero, new boolean[players], new boolean[players],
            new boolean[players], new boolean[players], new int[players], noCards,
            List.of(), List.of(), 0L, null, winner);
    }

    /**
     * A short stack posts only what it has and is marked all-in when it reaches zero.
     */
    private static void postBlind(Player seat, int amount, int[] stacks, int[] contributions,
            int[] streetBets, boolean[] allIn) {
        int paid = Math.min(amount, stacks[seat.ordinal()]);
        stacks[seat.ordinal()] -= paid;
        contributions[seat.ordinal()] += paid;
        streetBets[seat.ordinal()] += paid;
        allIn[seat.ordinal()] = stacks[seat.ordinal()] == 0;
    }

    private static List<Player> alivePlayers(int players, int[] stacks, boolean ignored) {
        return alivePlayers(players, stacks);
    }

    private static List<Player> alivePlayers(int players, int[] stacks) {
        List<Player> out = new ArrayList<>();
        for (int i = 0; i < players; i++) if (stacks[i] > 0) out.add(Player.of(i));
        return out;
    }

    /**
     * Scans seats in ascending ordinal order with wraparound, ending at from itself, and returns
     * from when no seat has chips.
     */
    private static Player nextAlive(Player from, int players, int[] stacks) {
        for (int step = 1; step <= players; step++) {
            Player candidate = Player.of((from.ordinal() + step) % players);
            if (stacks[candidate.ordinal()] > 0) return candidate;
        }
        return from;
    }

    /**
     * Same scan for seats neither folded nor all-in; it can return from itself and gives null when
     * no seat can act.
     */
    private static Player nextActive(Player from, int players, boolean[] folded, boolean[] allIn) {
        for (int step = 1; step <= players; step++) {
            Player candidate = Player.of((from.ordinal() + step) % players);
            if (!folded[candidate.ordinal()] && !allIn[candidate.ordinal()]) return candidate;
        }
        return null;
    }

    /**
     * Poker moves carry their token in the promotion string and have an empty path; anything with
     * a path is not a poker action.
     */
    private static boolean action(Move move, String action) {
        return move != null && move.path().isEmpty() && action.equals(move.promotion());
    }

    private static String token(Move move) {
        return move == null || !move.path().isEmpty() ? null : move.promotion();
    }

    public GameRules rules() { return PokerRules.INSTANCE; }
    public int players() { return players; }
    public Player toMove() { return toMove; }
    /**
     * There are no board squares, so no square holds a piece.
     */
    public Piece pieceAt(int square) { return null; }
    /**
     * A full view reports an empty set; isFullView tells that apart from a view with no viewers.
     */
    public Set<Player> viewers() { return viewers == null ? Set.of() : viewers; }
    public boolean isFullView() { return viewers == null; }
    /**
     * Busted seats in a full view have empty lists, so they count as visible but show no cards.
     */
    public boolean handVisible(Player seat) {
        return seat != null && seat.ordinal() < players && holeCards.get(seat.ordinal()) != null;
    }
    public List<Card> hand(Player seat) { return handVisible(seat) ? holeCards.get(seat.ordinal()) : List.of(); }
    /**
     * A hidden hand is reported as two cards without revealing them.
     */
    public int handSize(Player seat) {
        if (seat == null || seat.ordinal() >= players) return 0;
        List<Card> hand = holeCards.get(seat.ordinal());
        return hand == null ? 2 : hand.size();
    }
    /**
     * A view has no deck, so it reports the size copied in by viewFor or decode.
     */
    public int drawPileSize() { return deck == null ? hiddenDeckSize : deck.size(); }
    public List<Card> discardPile() { return board; }

    public int handNumber() { return handNumber; }
    public Player dealer() { return dealer; }
    public Phase phase() { return phase; }
    public int smallBlind() { return smallBlind; }
    public int bigBlind() { return bigBlind; }
    public int currentBet() { return currentBet; }
    public int minRaise() { return minRaise; }
    public int chipStack(Player seat) { return stacks[seat.ordinal()]; }
    public List<Integer> chipStacks() { return ints(stacks); }
    public int contribution(Player seat) { return contributions[seat.ordinal()]; }
    public List<Integer> contributions() { return ints(contributions); }
    public List<Integer> currentBets() { return ints(streetBets); }
    public List<Integer> lastWinnings() { return ints(lastWinnings); }
    public List<Card> holeCards(Player seat) { return hand(seat); }
    public List<Card> board() { return board; }
    /**
     * After settle the contributions are zeroed, so a RESULT state reports a pot of 0.
     */
    public int pot() { int sum = 0; for (int chips : contributions) sum += chips; return sum; }
    public boolean folded(Player seat) { return folded[seat.ordinal()]; }
    public boolean allIn(Player seat) { return allIn[seat.ordinal()]; }
    public Player winner() { return winner; }

    public boolean infoBesideCards() { return true; }
    /**
     * One chips entry per seat, keyed by the seat code, followed by the pot.
     */
    public List<GameState.Info> info() {
        List<GameState.Info> out = new ArrayList<>();
        for (int i = 0; i < players; i++)
            out.add(new GameState.Info("chips." + Player.of(i).code(), stacks[i]));
        out.add(new GameState.Info("pot", pot()));
        return out;
    }
    public String phaseKey() { return phase.name().toLowerCase(); }

    /**
     * A view that cannot see the mover's hand offers no betting moves. Only one raise size is
     * listed: the minimum target, capped by the mover's chips. Example: currentBet 20, minRaise
     * 20, street bet 0 and stack 1000 give raise:40, while a stack of 30 gives raise:30.
     */
    public List<Move> legalMoves() {
        if (legalMoves != null) return legalMoves;
        List<Move> out = new ArrayList<>();
        if (phase == Phase.RESULT) out.add(action("next_hand"));
        else if ((phase == Phase.PREFLOP || phase == Phase.FLOP || phase == Phase.TURN || phase == Phase.RIVER)
                && (isFullView() || handVisible(toMove))) {
            out.add(action("fold"));
            if (streetBets[toMove.ordinal()] == currentBet) out.add(action("check"));
            else out.add(action("call"));
            if (canRaise[toMove.ordinal()] && stacks[toMove.ordinal()] > 0) {
                // The count includes the mover, so more than one means some other seat can still
                // answer a raise.
                boolean otherNonAllIn = nonAllInCount() > 1;
                int target = Math.min(streetBets[toMove.ordinal()] + stacks[toMove.ordinal()],
                    currentBet + minRaise);
                if (otherNonAllIn && target > currentBet) out.add(action("raise:" + target));
            }
            // all_in follows isLegal, which can allow it even when no raise token is listed, for
            // example as a short call.
            if (isLegal(action("all_in"))) out.add(action("all_in"));
        }
        legalMoves = List.copyOf(out);
        return legalMoves;
    }

    private static Move action(String action) { return new Move(List.of(), action); }

    /**
     * Every token is checked against the seat to move. Fold is always allowed, check needs a
     * matched bet, call needs an unmatched bet, and raise/all_in follow the rules below.
     */
    public boolean isLegal(Move move) {
        if (move == null) return false;
        if (phase == Phase.RESULT) return action(move, "next_hand");
        if (toMove == null || (phase != Phase.PREFLOP && phase != Phase.FLOP
                && phase != Phase.TURN && phase != Phase.RIVER)) return false;
        String token = token(move); if (token == null) return false;
        int player = toMove.ordinal(), stack = stacks[player], street = streetBets[player];
        if (token.equals("fold")) return true;
        if (token.equals("check")) return street == currentBet;
        if (token.equals("call")) return street < currentBet && stack > 0;
        if (token.equals("all_in")) {
            if (stack <= 0) return false;
            // With nobody left to answer, going all-in is allowed only if it does not put in more
            // than the current bet.
            if (nonAllInCount() <= 1) return street + stack <= currentBet;
            return canRaise[player] || street + stack <= currentBet;
        }
        if (token.startsWith("raise:")) {
            // A raise must go above currentBet and stay within the mover's chips. Its increment
            // must reach minRaise unless it puts in every chip. Example: currentBet 100, minRaise
            // 60, street 0, stack 130: raise:130 passes as an all-in, and raise:120 fails.
            if (nonAllInCount() <= 1 || !canRaise[player] || stack <= 0) return false;
            int target;
            try { target = Integer.parseInt(token.substring(6)); }
            catch (NumberFormatException invalid) { return false; }
            int maximum = street + stack;
            if (target <= currentBet || target > maximum) return false;
            int raise = target - currentBet;
            return raise >= minRaise || target == maximum;
        }
        return false;
    }

    /**
     * Poker moves have no squares, so only from and to of -1 with a token can match.
     */
    public Optional<Move> findMove(int from, int to, String promotion) {
        if (from != -1 || to != -1 || promotion == null) return Optional.empty();
        Move move = action(promotion);
        return isLegal(move) ? Optional.of(move) : Optional.empty();
    }

    /**
     * Moves the seat to move by one token. It works on cloned arrays, updates currentBet, minRaise
     * and who may still raise, then lets progressIfReady end the street or the hand.
     */
    public PokerState apply(Move move) {
        if (!isFullView()) throw new IllegalStateException("A view cannot apply poker moves");
        if (!isLegal(move)) throw new IllegalArgumentException("Illegal poker move " + move);
        // isLegal already rejected everything except next_hand in RESULT.
        if (phase == Phase.RESULT) return beginNextHand();
        String token = token(move);
        int[] nextStacks = stacks.clone(), nextContrib = contributions.clone(),
            nextStreet = streetBets.clone(), nextWin = lastWinnings.clone();
        boolean[] nextFolded = folded.clone(), nextAllIn = allIn.clone(),
            nextActed = acted.clone(), nextCanRaise = canRaise.clone();
        int[] nextActedBet = actedBet.clone();
        List<List<Card>> nextHands = copyHands(holeCards);
        List<Card> nextBoard = new ArrayList<>(board), nextDeck = new ArrayList<>(deck);
        int player = toMove.ordinal();
        int previousCurrent = currentBet;
        if (token.equals("fold")) nextFolded[player] = true;
        else if (token.equals("check")) { /* no chips */ }
        else if (token.equals("call")) pay(player, Math.min(currentBet - nextStreet[player], nextStacks[player]),
            nextStacks, nextContrib, nextStreet, nextAllIn);
        else if (token.equals("all_in")) pay(player, nextStacks[player], nextStacks, nextContrib, nextStreet, nextAllIn);
        else if (token.startsWith("raise:")) {
            int target = Integer.parseInt(token.substring(6));
            // isLegal guarantees the target fits in the stack, so pay never throws here.
            pay(player, target - nextStreet[player], nextStacks, nextContrib, nextStreet, nextAllIn);
        }
        // The acting seat may raise again only if a later full raise reopens the betting for it.
        nextActed[player] = true; nextCanRaise[player] = false; nextActedBet[player] = nextStreet[player];
        // Only a full raise sets a new minimum. Example: currentBet 100, minRaise 100: raising to
        // 300 is an increase of 200, so minRaise becomes 200. A short all-in to 150 is an increase
        // of 50, so minRaise stays 100.
        int newCurrent = Math.max(currentBet, nextStreet[player]);
        int newMinimum = minRaise;
        int increase = Math.max(0, newCurrent - previousCurrent);
        if (increase >= minRaise) newMinimum = increase;
        // A seat may raise if it has not acted this street, or if the bet rose by at least the
        // minimum since its last action. Example: A bets 100, then B goes all-in to 150. A sees
        // only 50 more, which is below 100, so A can only call or fold.
        for (int i = 0; i < players; i++)
            nextCanRaise[i] = !nextFolded[i] && !nextAllIn[i]
                && (!nextActed[i] || newCurrent - nextActedBet[i] >= newMinimum);
        // Can be null when no seat can act; progressIfReady then finds the street complete.
        Player nextPlayer = nextActive(toMove, players, nextFolded, nextAllIn);
        PokerState interim = new PokerState(players, handNumber, dealer, nextPlayer, phase,
            smallBlind, bigBlind, newCurrent, newMinimum, 0, nextStacks, nextContrib,
            nextStreet, nextWin, nextFolded, nextAllIn, nextActed, nextCanRaise,
            nextActedBet, nextHands, nextBoard, nextDeck, seed, null, null);
        return interim.progressIfReady();
    }

    /**
     * One unfolded seat wins without a showdown. A street ends when every seat able to act has
     * acted and matched currentBet. Otherwise the turn moves on, and at the river the hand goes to
     * a showdown.
     */
    private PokerState progressIfReady() {
        int live = 0; Player last = null;
        for (int i = 0; i < players; i++) if (!folded[i]) { live++; last = Player.of(i); }
        if (live == 1) return settle(last);
        boolean done = true;
        for (int i = 0; i < players; i++)
            if (!folded[i] && !allIn[i] && (!acted[i] || streetBets[i] != currentBet)) done = false;
        if (!done) return skipDeadTurn();
        if (phase == Phase.RIVER) return settle(null);
        return advanceStreet();
    }

    /**
     * Deals the next street from the top of the deck, three cards after preflop and one otherwise,
     * with no burn. It resets street bets, acted marks and raise rights, and lets the first seat
     * after the dealer open at a zero bet with a big-blind minimum. Callers settle at the river
     * instead of calling this.
     */
    private PokerState advanceStreet() {
        List<Card> nextBoard = new ArrayList<>(board), nextDeck = new ArrayList<>(deck);
        if (phase == Phase.PREFLOP) {
            nextBoard.add(Lists.removeFirst(nextDeck));
            nextBoard.add(Lists.removeFirst(nextDeck));
            nextBoard.add(Lists.removeFirst(nextDeck));
        } else nextBoard.add(Lists.removeFirst(nextDeck));
        Phase nextPhase = phase == Phase.PREFLOP ? Phase.FLOP
            : phase == Phase.FLOP ? Phase.TURN : Phase.RIVER;
        int[] zeroStreet = new int[players]; int[] notActed = new int[players];
        Arrays.fill(notActed, -1);
        boolean[] freshActed = new boolean[players], resetRaise = new boolean[players];
        Arrays.fill(resetRaise, true);
        Player first = nextActive(dealer, players, folded, allIn);
        PokerState advanced = new PokerState(players, handNumber, dealer, first, nextPhase,
            smallBlind, bigBlind, 0, bigBlind, 0, stacks, contributions, zeroStreet,
            lastWinnings, folded, allIn, freshActed, resetRaise, notActed, holeCards,
            nextBoard, nextDeck, seed, null, null);
        return advanced.skipDeadTurn().autoRunoutIfNeeded();
    }

    /**
     * Keeps the state if the mover can act; otherwise passes the turn to the next seat able to
     * act, searching from the dealer when toMove is null.
     */
    private PokerState skipDeadTurn() {
        if (toMove != null && !folded[toMove.ordinal()] && !allIn[toMove.ordinal()]) return this;
        Player next = nextActive(toMove == null ? dealer : toMove, players, folded, allIn);
        return new PokerState(players, handNumber, dealer, next, phase, smallBlind, bigBlind,
            currentBet, minRaise, raiseProgress, stacks, contributions, streetBets, lastWinnings,
            folded, allIn, acted, canRaise, actedBet, holeCards, board, deck, seed, null, winner);
    }

    /**
     * Deals streets one after another until the river and then settles, e.g. preflop with both
     * seats all-in runs flop, turn, river and the showdown in one call.
     */
    private PokerState autoRunoutIfNeeded() {
        if (phase == Phase.RESULT || phase == Phase.MATCH_OVER || !canRunoutAutomatically()) return this;
        if (phase == Phase.RIVER) return settle(null);
        return advanceStreet().autoRunoutIfNeeded();
    }

    /**
     * Betting is over when no seat can act, or when one can and has nothing to call, since no
     * other seat can answer a bet.
     */
    private boolean canRunoutAutomatically() {
        int remaining = 0; int only = -1;
        for (int i = 0; i < players; i++)
            if (!folded[i] && !allIn[i]) { remaining++; only = i; }
        if (remaining == 0) return true;
        return remaining == 1 && (currentBet == 0 || streetBets[only] >= currentBet);
    }

    private int nonAllInCount() {
        int count = 0;
        for (int i = 0; i < players; i++) if (!folded[i] && !allIn[i]) count++;
        return count;
    }

    /**
     * Refunds any uncalled excess first, then pays the whole pot to the fold winner or splits it
     * at a showdown. The next state is RESULT, with the lowest seat holding chips to move, or
     * MATCH_OVER if one seat has every chip.
     */
    private PokerState settle(Player foldWinner) {
        int[] nextStacks = stacks.clone(), nextContrib = contributions.clone();
        int[] wins = new int[players];
        if (foldWinner != null) {
            refundUncalled(nextContrib, nextStacks, folded);
            int amount = 0; for (int c : nextContrib) amount += c;
            nextStacks[foldWinner.ordinal()] += amount;
            wins[foldWinner.ordinal()] = amount;
        } else {
            refundUncalled(nextContrib, nextStacks, folded);
            distributeShowdown(nextContrib, nextStacks, wins);
        }
        List<Player> remaining = alivePlayers(players, nextStacks);
        Player matchWinner = remaining.size() == 1 ? Lists.first(remaining) : null;
        Phase nextPhase = matchWinner == null ? Phase.RESULT : Phase.MATCH_OVER;
        // In RESULT this seat sends next_hand; in MATCH_OVER the value is discarded because toMove
        // is set to null.
        Player turn = matchWinner == null && !remaining.isEmpty() ? Lists.first(remaining)
            : remaining.isEmpty() ? Player.ONE : Lists.first(remaining);
        int[] zero = new int[players];
        return new PokerState(players, handNumber, dealer, nextPhase == Phase.RESULT ? turn : null,
            nextPhase, smallBlind, bigBlind, 0, 0, 0, nextStacks, zero, zero, wins,
            folded, allIn, acted, canRaise, actedBet, holeCards, board, deck, seed,
            null, matchWinner);
    }

    /**
     * Builds side pots from the distinct contribution levels. Example: A 50, B 200, C 200 give a
     * 150 pot at level 50 open to all three, then (200-50)×2 = 300 at level 200 open to B and C.
     * Folded chips fill the pots, but folded seats never win them.
     */
    private void distributeShowdown(int[] contrib, int[] stacks, int[] wins) {
        List<Integer> levels = new ArrayList<>();
        for (int amount : contrib) if (amount > 0 && !levels.contains(amount)) levels.add(amount);
        Collections.sort(levels);
        int previous = 0;
        for (int level : levels) {
            int pot = 0;
            // Each seat that reached this level adds the slice between the previous level and this
            // one.
            for (int amount : contrib) if (amount >= level) pot += level - previous;
            List<Player> eligible = new ArrayList<>();
            for (int i = 0; i < players; i++)
                if (!folded[i] && contrib[i] >= level) eligible.add(Player.of(i));
            if (!eligible.isEmpty()) {
                PokerHand best = null; List<Player> winners = new ArrayList<>();
                for (Player seat : eligible) {
                    // The seven cards are the seat's two hole cards plus the five board cards,
                    // which showdowns here always have.
                    PokerHand hand = PokerHand.evaluate(combined(seat));
                    if (best == null || hand.beats(best)) { best = hand; winners.clear(); winners.add(seat); }
                    else if (hand.ties(best)) winners.add(seat);
                }
                // Leftover chips from an uneven split go one each to winners in seat order
                // starting after the dealer, e.g. 301 between two winners is 150 each plus 1 to
                // the first winner past the dealer.
                int each = pot / winners.size(), odd = pot % winners.size();
                for (Player seat : winners) {
                    stacks[seat.ordinal()] += each; wins[seat.ordinal()] += each;
                }
                for (int delta = 1; delta <= players && odd > 0; delta++) {
                    Player seat = Player.of((dealer.ordinal() + delta) % players);
                    if (winners.contains(seat)) { stacks[seat.ordinal()]++; wins[seat.ordinal()]++; odd--; }
                }
            }
            previous = level;
        }
    }

    private List<Card> combined(Player seat) {
        List<Card> cards = new ArrayList<>(holeCards.get(seat.ordinal()));
        cards.addAll(board); return cards;
    }

    /**
     * If one unfolded seat put in the most, its excess over the next largest contribution (folded
     * seats included) goes back to its stack. Example: A puts in 300 and B is all-in for 100, so A
     * gets 200 back. A tie at the top refunds nothing.
     */
    private static void refundUncalled(int[] contrib, int[] stacks, boolean[] folded) {
        int top = 0, topSeat = -1, topCount = 0;
        for (int i = 0; i < contrib.length; i++) {
            if (folded[i]) continue;
            if (contrib[i] > top) { top = contrib[i]; topSeat = i; topCount = 1; }
            else if (contrib[i] == top) topCount++;
        }
        if (topCount != 1 || topSeat < 0) return;
        int second = 0;
        for (int i = 0; i < contrib.length; i++) if (i != topSeat) second = Math.max(second, contrib[i]);
        if (top > second) { int amount = top - second; contrib[topSeat] -= amount; stacks[topSeat] += amount; }
    }

    /**
     * Finds the finished hand's big blind, moves the big blind to the next seat with chips, and
     * places the small blind and dealer on the seats with chips before it. Heads-up, the dealer is
     * the small blind. Example, four seats after hand 0: the big blind moves from 1 to 2, the
     * small blind to 1, and the dealer to 0.
     */
    private PokerState beginNextHand() {
        List<Player> alive = alivePlayers(players, stacks);
        Player previousBig = previousBigBlind();
        Player newBig = nextAlive(previousBig, players, stacks);
        Player newSmall = previousAlive(newBig, players, stacks);
        Player newDealer = alive.size() == 2 ? newSmall : previousAlive(newSmall, players, stacks);
        // The new shuffle depends only on the seed and hand number, so a replay with the same seed
        // deals the same cards.
        return newHand(players, handNumber + 1, newDealer, stacks,
            Deck.shuffled(Deck.standard(), new SeededRng(seed + handNumber + 1L)), seed + 1L);
    }

    /**
     * Seats that were dealt cards this hand are the participants. Heads-up the big blind is the
     * seat after the dealer; otherwise it is two participants after the dealer.
     */
    private Player previousBigBlind() {
        List<Player> participants = new ArrayList<>();
        for (int i = 0; i < players; i++) if (!holeCards.get(i).isEmpty()) participants.add(Player.of(i));
        if (participants.size() < 2) return dealer;
        Player previousSmall = nextParticipant(dealer, participants);
        return participants.size() == 2 ? nextParticipant(dealer, participants)
            : nextParticipant(previousSmall, participants);
    }

    /**
     * Wraps modulo four. Seats beyond a smaller table are never participants, so they are skipped.
     */
    private static Player nextParticipant(Player from, List<Player> participants) {
        for (int step = 1; step <= 4; step++) {
            Player candidate = Player.of((from.ordinal() + step) % 4);
            if (participants.contains(candidate)) return candidate;
        }
        return Lists.first(participants);
    }

    /**
     * Scans backwards; adding players before the modulo keeps the index from going negative.
     * Returns from when no seat has chips.
     */
    private Player previousAlive(Player from, int players, int[] stacks) {
        for (int step = 1; step <= players; step++) {
            Player candidate = Player.of((from.ordinal() - step + players) % players);
            if (stacks[candidate.ordinal()] > 0) return candidate;
        }
        return from;
    }

    /**
     * Throws if the amount is negative or more than the stack, and marks the seat all-in when its
     * stack reaches zero.
     */
    private static void pay(int player, int amount, int[] stacks, int[] contrib,
            int[] street, boolean[] allIn) {
        if (amount < 0 || amount > stacks[player])
            throw new IllegalArgumentException("Invalid poker payment");
        stacks[player] -= amount; contrib[player] += amount; street[player] += amount;
        allIn[player] = stacks[player] == 0;
    }

    /**
     * Mutable copy for apply; hidden null hands stay null.
     */
    private static List<List<Card>> copyHands(List<List<Card>> source) {
        List<List<Card>> out = new ArrayList<>();
        for (List<Card> hand : source) out.add(hand == null ? null : new ArrayList<>(hand));
        return out;
    }

    /**
     * Returns an unmodifiable boxed snapshot, so callers cannot reach the internal array.
     */
    private static List<Integer> ints(int[] raw) {
        List<Integer> out = new ArrayList<>(raw.length);
        for (int value : raw) out.add(value);
        return List.copyOf(out);
    }

    public GameStatus status() {
        return phase == Phase.MATCH_OVER ? GameStatus.winFor(winner) : GameStatus.IN_PROGRESS;
    }

    /**
     * A view can only narrow its viewers, never widen them. Once a hand ends with a full board and
     * two or more unfolded seats, their hands are shown to everyone; a hand won by folds reveals
     * nothing extra. The view drops the deck and seed.
     */
    public PokerState viewFor(Set<Player> requested) {
        Set<Player> visible = requested;
        if (viewers != null) {
            EnumSet<Player> limited = viewers.isEmpty() ? EnumSet.noneOf(Player.class)
                : EnumSet.copyOf(viewers);
            limited.retainAll(requested); visible = limited;
        }
        List<List<Card>> shownHands = new ArrayList<>();
        int liveShowdownSeats = 0; for (int i = 0; i < players; i++) if (!folded[i]) liveShowdownSeats++;
        boolean showdown = (phase == Phase.RESULT || phase == Phase.MATCH_OVER)
            && board.size() == 5 && liveShowdownSeats >= 2;
        for (int i = 0; i < players; i++) {
            Player seat = Player.of(i);
            shownHands.add(visible.contains(seat) || (showdown && !folded[i]) ? holeCards.get(i) : null);
        }
        PokerState view = new PokerState(players, handNumber, dealer, toMove, phase, smallBlind, bigBlind,
            currentBet, minRaise, raiseProgress, stacks, contributions, streetBets,
            lastWinnings, folded, allIn, acted, canRaise, actedBet, shownHands, board,
            null, 0L, visible, winner);
        // The constructor has no parameter for the hidden draw size, so it is set here before the
        // view is returned.
        view.hiddenDeckSize = drawPileSize();
        return view;
    }

    /**
     * Writes 24 pipe-separated fields. canRaise and actedBet share field 17 joined by '~', and
     * minRaise and raiseProgress share field 9 joined by ':'. Hidden hands are written as "#2" and
     * a hidden deck as "#" plus its size. The last field is F for a full view, 0 for no viewers,
     * or the viewer codes.
     */
    public String encode() {
        StringBuilder out = new StringBuilder("PK2|").append(players).append('|')
            .append(handNumber).append('|').append(dealer == null ? '-' : dealer.code())
            .append('|').append(toMove == null ? '-' : toMove.code()).append('|')
            .append(phase.name()).append('|').append(smallBlind).append('|')
            .append(bigBlind).append('|').append(currentBet).append('|')
            .append(minRaise).append(':').append(raiseProgress).append('|');
        out.append(csv(stacks)).append('|').append(csv(contributions)).append('|')
            .append(csv(streetBets)).append('|').append(csv(lastWinnings)).append('|')
            .append(flags(folded)).append('|').append(flags(allIn)).append('|')
            .append(flags(acted)).append('|').append(flags(canRaise)).append('~')
            .append(csv(actedBet)).append('|');
        for (int i = 0; i < players; i++) {
            if (i > 0) out.append(';');
            out.append(holeCards.get(i) == null ? "#2" : Deck.encode(holeCards.get(i)));
        }
        out.append('|').append(Deck.encode(board)).append('|')
            .append(deck == null ? "#" + drawPileSize() : Deck.encode(deck)).append('|')
            .append(isFullView() ? seed : 0L).append('|')
            .append(winner == null ? '-' : winner.code()).append('|');
        if (viewers == null) out.append('F');
        else if (viewers.isEmpty()) out.append('0');
        else for (Player seat : viewers) out.append(seat.code());
        return out.toString();
    }

    /**
     * The -1 limit keeps trailing empty fields, such as an empty board, so the count of 24 can be
     * checked. Any runtime failure is rethrown as IllegalArgumentException.
     */
    public static PokerState decode(String text) {
        String[] f = text.split("\\|", -1);
        try {
            if (!f[0].equals("PK2")) throw new IllegalArgumentException("Not Poker PK2");
            int players = Integer.parseInt(f[1]);
            if (players < 2 || players > 4) throw new IllegalArgumentException();
            if (f.length != 24) throw new IllegalArgumentException("Bad Poker field count");
            int handNumber = Integer.parseInt(f[2]);
            Player dealer = f[3].equals("-") ? null : Player.fromCode(f[3].charAt(0));
            Player toMove = f[4].equals("-") ? null : Player.fromCode(f[4].charAt(0));
            Phase phase = Phase.valueOf(f[5]);
            int small = Integer.parseInt(f[6]), big = Integer.parseInt(f[7]),
                currentBet = Integer.parseInt(f[8]);
            int minRaise, raiseProgress;
            // Without ':' the field is minRaise alone, and raiseProgress is 0.
            if (f[9].contains(":")) {
                int[] raise = parseInts(f[9].replace(':', ','), 2);
                minRaise = raise[0]; raiseProgress = raise[1];
            } else {
                minRaise = Integer.parseInt(f[9]); raiseProgress = 0;
            }
            int[] stacks = parseInts(f[10], players), contrib = parseInts(f[11], players),
                street = parseInts(f[12], players), win = parseInts(f[13], players);
            boolean[] folded = parseFlags(f[14], players), allIn = parseFlags(f[15], players),
                acted = parseFlags(f[16], players);
            String canField = f[17]; int marker = canField.indexOf('~');
            boolean[] canRaise = parseFlags(marker < 0 ? canField : canField.substring(0, marker), players);
            int[] actedBet = new int[players];
            // Without '~' every seat counts as not having acted on this street.
            if (marker < 0) Arrays.fill(actedBet, -1);
            else actedBet = parseInts(canField.substring(marker + 1), players);
            boolean full = f[23].equals("F");
            List<List<Card>> hands = new ArrayList<>();
            String[] handFields = f[18].split(";", -1);
            if (handFields.length != players) throw new IllegalArgumentException("Bad Poker hands");
            for (String field : handFields) hands.add(field.startsWith("#") ? null : Deck.decode(field));
            List<Card> board = Deck.decode(f[19]);
            List<Card> deck = f[20].startsWith("#") ? null : Deck.decode(f[20]);
            long seed = Long.parseLong(f[21]);
            Player winner = f[22].equals("-") ? null : Player.fromCode(f[22].charAt(0));
            Set<Player> viewers = full ? null : parseViewers(f[23]);
            // A full state must carry the deck and every hand.
            if (full && (deck == null || hands.contains(null))) throw new IllegalArgumentException("Full Poker state hides cards");
            validateDecoded(players, handNumber, dealer, toMove, phase, small, big,
                currentBet, minRaise, raiseProgress, stacks, contrib, street, win, actedBet, winner);
            PokerState state = new PokerState(players, handNumber, dealer, toMove, phase, small, big,
                currentBet, minRaise, raiseProgress, stacks, contrib, street, win, folded,
                allIn, acted, canRaise, actedBet, hands, board, deck, full ? seed : 0L,
                viewers, winner);
            // A view carries the draw size in place of cards, so it is restored after
            // construction.
            if (deck == null) state.hiddenDeckSize = Integer.parseInt(f[20].substring(1));
            return state;
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("Not a Poker position: " + text, invalid);
        }
    }

    private static void validateDecoded(int players, int handNumber, Player dealer, Player toMove,
            Phase phase, int small, int big, int currentBet, int minRaise, int raiseProgress,
            int[] stacks, int[] contributions, int[] streetBets, int[] lastWinnings,
            int[] actedBet, Player winner) {
        // chipCap is the match total, e.g. 4000 with four seats. blindCap is 20 × 1024 = 20480,
        // the highest big blind. Rejecting Integer.MAX_VALUE keeps handNumber + 1 in beginNextHand
        // from overflowing.
        int chipCap = STARTING_STACK * players, blindCap = BASE_BIG_BLIND * 1024;
        boolean betting = phase == Phase.PREFLOP || phase == Phase.FLOP
            || phase == Phase.TURN || phase == Phase.RIVER;
        if (handNumber < 0 || handNumber == Integer.MAX_VALUE || dealer == null
                || dealer.ordinal() >= players || (toMove != null && toMove.ordinal() >= players)
                || (betting && toMove == null) || (winner != null && winner.ordinal() >= players)
                || (phase == Phase.MATCH_OVER && winner == null) || small < 0 || small > blindCap
                || big < 0 || big > blindCap || currentBet < 0 || currentBet > chipCap
                || minRaise < 0 || minRaise > Math.max(chipCap, big) || raiseProgress < 0
                || raiseProgress > chipCap) {
            throw new IllegalArgumentException("Invalid Poker turn or betting limits");
        }
        // The sum uses a long, so summing up to four seats of capped values cannot overflow before
        // it is compared with chipCap.
        long totalChips = 0;
        for (int i = 0; i < players; i++) {
            if (stacks[i] < 0 || contributions[i] < 0 || streetBets[i] < 0 || lastWinnings[i] < 0
                    || stacks[i] > chipCap || contributions[i] > chipCap || streetBets[i] > chipCap
                    || lastWinnings[i] > chipCap || actedBet[i] < -1 || actedBet[i] > chipCap) {
                throw new IllegalArgumentException("Invalid Poker chip count");
            }
            totalChips += (long) stacks[i] + contributions[i];
        }
        if (totalChips > chipCap) throw new IllegalArgumentException("Poker chips exceed the match total");
    }

    private static String csv(int[] values) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) out.append(',');
            out.append(values[i]);
        }
        return out.toString();
    }

    /**
     * split drops trailing empty strings, so a missing value gives the wrong count and throws.
     */
    private static int[] parseInts(String text, int count) {
        String[] raw = text.split(","); if (raw.length != count) throw new IllegalArgumentException();
        int[] out = new int[count];
        for (int i = 0; i < count; i++) out[i] = Integer.parseInt(raw[i]);
        return out;
    }

    private static String flags(boolean[] values) {
        StringBuilder out = new StringBuilder(); for (boolean value : values) out.append(value ? '1' : '0');
        return out.toString();
    }

    private static boolean[] parseFlags(String text, int count) {
        if (text.length() != count) throw new IllegalArgumentException();
        boolean[] out = new boolean[count];
        // Any character other than '1' reads as false.
        for (int i = 0; i < count; i++) out[i] = text.charAt(i) == '1';
        return out;
    }

    private static Set<Player> parseViewers(String text) {
        EnumSet<Player> out = EnumSet.noneOf(Player.class);
        // "0" stands for a view with no viewers.
        if (text.equals("0")) return out;
        for (char code : text.toCharArray()) out.add(Player.fromCode(code));
        return out;
    }

    @Override public boolean equals(Object other) {
        // Compares encodings, so a view never equals the full state it came from.
        return other instanceof PokerState state && encode().equals(state.encode());
    }
    @Override public int hashCode() { return encode().hashCode(); }
    @Override public String toString() { return encode(); }
}
