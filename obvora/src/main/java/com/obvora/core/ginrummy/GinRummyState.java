/*
 * Runs a two-player Gin Rummy match as immutable snapshots, where each move produces a new state.
 * A deal goes through an opening offer of the upcard (phases 3 to 5), then alternating draw and
 * discard turns (phases 0 and 1). It ends on a knock or gin, scored with automatic layoffs, or on
 * a redeal when the stock runs low. Later deals are reshuffled from a stored seed plus the deal
 * number, until a score reaches the target. Full states can be narrowed to per-viewer views that
 * hide unseen hands, the stock and the seed. Both kinds round-trip through a validated text
 * encoding, which also defines equality.
 */
package com.obvora.core.ginrummy;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Gin Rummy state with full and per-viewer codecs. Layoffs are applied automatically when a knock is scored.
 */
public final class GinRummyState implements CardGameState {

    /**
     * Cards dealt to each player at the start of every deal.
     */
    public static final int HAND = 10;
    /**
     * A knock is offered only when deadwood after the discard is at most this value; zero makes it
     * gin.
     */
    public static final int KNOCK_LIMIT = 10;
    public static final int GIN_BONUS = 25;
    public static final int UNDERCUT_BONUS = 25;

    /**
     * First field of every encoding; decode rejects any other tag.
     */
    private static final String VERSION = "G2";

    /**
     * Player whose turn it is; a finished state keeps the knocker here.
     */
    private final Player toMove;
    /**
     * Player who gets the first opening offer in the current deal; becomes toMove whenever a deal
     * is (re)dealt.
     */
    private final Player first;
    /**
     * Phase code: 0 draw, 1 discard, 2 finished, 3 and 4 opening offers, 5 forced stock draw.
     */
    private final int phase;
    /**
     * Base for reshuffling every later deal; views hold 0 and so cannot recreate future deals.
     */
    private final long seed;
    private final int deal;
    private final int[] scores;
    /**
     * Top of the discard pile is the last element.
     */
    private final List<Card> discard;
    /**
     * Null in views; draws take the last element.
     */
    private final List<Card> stock;
    private final int stockCount;
    private final List<List<Card>> hands;
    /**
     * Hand sizes, kept even when a hand is hidden, so views can still report counts.
     */
    private final int[] sizes;
    /**
     * Id of the card taken from the discard pile this turn, which may not be discarded back; -1
     * when none.
     */
    private final int drawnDiscard;
    /**
     * Null marks a full view; otherwise the players whose hands this view may show.
     */
    private final Set<Player> viewers;
    private final GameOptions options;
    private final int target;
    /**
     * Lazily cached legal moves; all other fields are final, so the cache never goes stale.
     */
    private List<Move> legal;

    private GinRummyState(Player toMove, Player first, int phase, long seed, int deal, int[] scores,
                          List<Card> discard, List<Card> stock, int stockCount, List<List<Card>> hands, int[] sizes,
                          int drawnDiscard, Set<Player> viewers, GameOptions options) {
        this.toMove = toMove; this.first = first; this.phase = phase; this.seed = seed; this.deal = deal;
        // Lists are copied and the arrays cloned, so callers' collections can change without
        // touching this state.
        this.scores = scores.clone(); this.discard = List.copyOf(discard); this.stock = stock == null ? null : List.copyOf(stock);
        this.stockCount = stockCount; this.sizes = sizes.clone(); this.drawnDiscard = drawnDiscard;
        List<List<Card>> copied = new ArrayList<>();
        for (List<Card> hand : hands) copied.add(hand == null ? null : List.copyOf(hand));
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so an empty viewer
        // set goes through noneOf instead.
        this.hands = Collections.unmodifiableList(copied); this.viewers = viewers == null ? null :
                Collections.unmodifiableSet(viewers.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
        // Options outside GinRummyRules.OPTIONS are dropped, and the target is parsed as an
        // integer from the restricted options.
        this.options = options.restrictTo(GinRummyRules.OPTIONS); this.target = Integer.parseInt(this.options.valueOf("target", GinRummyRules.OPTIONS));
    }

    /** Deals a new first hand from the host RNG. */
    public static GinRummyState deal(Rng rng) { return deal(rng, GameOptions.DEFAULTS); }

    /** Deals a new first hand under the given options. */
    public static GinRummyState deal(Rng rng, GameOptions options) {
        // The first deal uses the host RNG directly; later deals are rebuilt from the seed created
        // below.
        List<Card> deck = Deck.shuffled(rng);
        List<List<Card>> hands = new ArrayList<>(); int cursor = 0;
        for (int p = 0; p < 2; p++) {
            List<Card> hand = new ArrayList<>(deck.subList(cursor, cursor + HAND));
            // Hands are sorted by card id here, and after every draw, so equal hands encode
            // identically.
            hand.sort(Comparator.comparingInt(Card::id)); hands.add(hand); cursor += HAND;
        }
        List<Card> discard = new ArrayList<>(List.of(deck.get(cursor++)));
        // Two 30-bit draws make a seed of up to 60 bits: the first fills bits 30 to 59 and the
        // second is XORed into the low bits.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
        // The stock count 31 is 52 cards minus 20 dealt minus the one upcard.
        return new GinRummyState(Player.ONE, Player.ONE, 3, seed, 0, new int[2], discard, new ArrayList<>(deck.subList(cursor, deck.size())), 31, hands, new int[] { HAND, HAND }, -1, null, options);
    }

    private static GinRummyState nextDeal(long seed, int number, int[] scores, Player first, GameOptions options) {
        // Each deal gets its own RNG seeded with seed + 31 × number, so deal 3 from seed S
        // shuffles with S + 93 and is reproducible from the encoding.
        List<Card> deck = Deck.shuffled(Deck.standard(), new SeededRng(seed + 31L * number));
        List<List<Card>> hands = new ArrayList<>(); int cursor = 0;
        for (int p = 0; p < 2; p++) { List<Card> h = new ArrayList<>(deck.subList(cursor, cursor + HAND)); h.sort(Comparator.comparingInt(Card::id)); hands.add(h); cursor += HAND; }
        return new GinRummyState(first, first, 3, seed, number, scores, new ArrayList<>(List.of(deck.get(cursor++))), new ArrayList<>(deck.subList(cursor, deck.size())), 31, hands, new int[] { HAND, HAND }, -1, null, options);
    }

    @Override public GameRules rules() { return GinRummyRules.INSTANCE; }
    @Override public int players() { return 2; }
    @Override public Player toMove() { return toMove; }
    @Override public Piece pieceAt(int square) { return null; }
    @Override public boolean isFullView() { return viewers == null; }
    @Override public Set<Player> viewers() { return viewers == null ? Set.of() : viewers; }
    /** Returns whether the viewer can inspect the hand. */
    @Override public boolean handVisible(Player player) { return viewers == null || viewers.contains(player); }
    @Override public List<Card> hand(Player player) { return handVisible(player) ? hands.get(player.ordinal()) : List.of(); }
    @Override public int handSize(Player player) { return sizes[player.ordinal()]; }
    @Override public int drawPileSize() { return stockCount; }
    @Override public List<Card> discardPile() { return discard; }
    public int score(Player player) { return scores[player.ordinal()]; }
    public int dealNumber() { return deal; }
    @Override public GameOptions options() { return options; }
    /** Returns the final score threshold. */
    public int target() { return target; }
    public int phase() { return phase; }
    /**
     * Unknown phase codes fall back to the draw key.
     */
    @Override public String phaseKey() { return switch (phase) { case 0 -> "draw"; case 1 -> "discard"; case 2 -> "finished"; case 3 -> "opening_offer_nondealer"; case 4 -> "opening_offer_dealer"; case 5 -> "opening_forced_draw"; default -> "draw"; }; }
    /** Returns whether current deadwood permits knocking. */
    public boolean canKnock() { return phase == 1 && legalMoves().stream().anyMatch(m -> "knock".equals(m.promotion()) || "gin".equals(m.promotion())); }
    /** Returns whether current hand is gin. */
    public boolean canGin() { return phase == 1 && legalMoves().stream().anyMatch(m -> "gin".equals(m.promotion())); }

    /** Computes the best deadwood for a hand. */
    public int deadwood(Player player) { return deadwood(hand(player)); }

    /** Computes minimum unmatched Gin Rummy deadwood. */
    public static int deadwood(List<Card> cards) { int total = cards.stream().mapToInt(c -> Math.min(10, c.rank())).sum(); return total - bestMeldValue(cards); }

    /**
     * Finds the largest total card value coverable by disjoint melds. It tries every subset of
     * three or more cards that forms a meld, then recurses on the cards left over. For 7♥8♥9♥ with
     * K♠ the best is 24 (the run), so deadwood is 34 − 24 = 10. Cost grows with 2^size, which
     * stays small for 10 or 11 cards.
     */
    private static int bestMeldValue(List<Card> cards) {
        int best = 0;
        for (int mask = 1; mask < 1 << cards.size(); mask++) {
            if (Integer.bitCount(mask) < 3 || !meld(cards, mask)) continue;
            // Card value is the rank capped at ten, so ranks above ten count as ten.
            int value = 0; for (int i = 0; i < cards.size(); i++) if ((mask & (1 << i)) != 0) value += Math.min(10, cards.get(i).rank());
            best = Math.max(best, value + bestMeldValue(remove(cards, mask)));
        }
        return best;
    }

    private static List<Card> remove(List<Card> cards, int mask) { List<Card> result = new ArrayList<>(); for (int i = 0; i < cards.size(); i++) if ((mask & (1 << i)) == 0) result.add(cards.get(i)); return result; }

    /**
     * A subset is a meld if it is a set (one rank, all suits different) or a run (one suit, ranks
     * consecutive once sorted); callers enforce the minimum size.
     */
    private static boolean meld(List<Card> cards, int mask) {
        List<Card> chosen = new ArrayList<>();
        for (int i = 0; i < cards.size(); i++) if ((mask & (1 << i)) != 0) chosen.add(cards.get(i));
        boolean set = chosen.stream().allMatch(c -> c.rank() == Lists.first(chosen).rank())
                && chosen.stream().map(Card::suit).distinct().count() == chosen.size();
        if (set) return true;
        // Sorting by rank lets the run check compare only neighbours; since ranks must rise by
        // exactly one, a run cannot wrap around.
        chosen.sort(Comparator.comparingInt(Card::rank));
        for (int i = 1; i < chosen.size(); i++) if (chosen.get(i).suit() != Lists.first(chosen).suit() || chosen.get(i).rank() != chosen.get(i - 1).rank() + 1) return false;
        return true;
    }

    /**
     * Works on a copy of the mover's hand, so the live hand is untouched.
     */
    private int deadwoodAfterDiscard(Card card) { List<Card> h = new ArrayList<>(hand(toMove)); h.remove(card); return deadwood(h); }

    @Override public List<Move> legalMoves() {
        // Moves are empty once the game is over, in phase 2, or in a view that cannot see the
        // mover's hand.
        if (legal != null) return legal; if (status().isOver() || phase == 2 || !isFullView() && !handVisible(toMove)) return legal = List.of();
        List<Move> moves = new ArrayList<>();
        // Both opening offers let the player take the upcard, encoded with the card id and
        // "take_discard", or pass.
        if (phase == 3 || phase == 4) { moves.add(Move.place(Lists.last(discard).id(), "take_discard")); moves.add(Move.PASS); }
        else if (phase == 5) { if (stockCount > 0) moves.add(Move.DRAW); }
        else if (phase == 0) { if (stockCount > 2) moves.add(Move.DRAW); if (!discard.isEmpty()) moves.add(Move.place(Lists.last(discard).id(), "draw_discard")); }
        else for (Card card : hand(toMove)) {
            // The card just taken from the discard pile cannot go straight back.
            if (card.id() == drawnDiscard) continue;
            moves.add(Move.place(card.id(), "discard"));
            int after = deadwoodAfterDiscard(card);
            // Knock and gin are extra moves beside the plain discard of the same card; deadwood 0
            // after the discard makes it gin instead of knock.
            if (after <= KNOCK_LIMIT) moves.add(Move.place(card.id(), after == 0 ? "gin" : "knock"));
        }
        return legal = List.copyOf(moves);
    }

    @Override public Optional<Move> findMove(int from, int to, String promotion) { return legalMoves().stream().filter(m -> m.from() == from && m.to() == to && Objects.equals(m.promotion(), promotion)).findFirst(); }

    @Override public GinRummyState apply(Move move) {
        // Views lack the stock and hidden hands, so they cannot advance play.
        if (!isFullView()) throw new IllegalStateException("A Gin Rummy view cannot apply a move");
        if (!legalMoves().contains(move)) throw new IllegalArgumentException("Illegal Gin Rummy move " + move);
        // Everything is copied first, so this state stays unchanged and returns the same results
        // if reused.
        List<List<Card>> nextHands = new ArrayList<>(); for (List<Card> h : hands) nextHands.add(new ArrayList<>(h)); int[] nextSizes = sizes.clone(); List<Card> nextStock = new ArrayList<>(stock); List<Card> nextDiscard = new ArrayList<>(discard); int p = toMove.ordinal();
        // First opening offer: a pass hands the offer to the other player in phase 4; taking the
        // upcard moves straight to discarding, with that card barred from being discarded.
        if (phase == 3) { if (move.isPass()) return new GinRummyState(first.other(), first, 4, seed, deal, scores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, -1, null, options); Card top = nextDiscard.remove(nextDiscard.size() - 1); nextHands.get(p).add(top); nextHands.get(p).sort(Comparator.comparingInt(Card::id)); nextSizes[p]++; return new GinRummyState(toMove, first, 1, seed, deal, scores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, top.id(), null, options); }
        // Second offer: if the dealer also passes, the first player must draw from the stock
        // (phase 5).
        if (phase == 4) { if (move.isPass()) return new GinRummyState(first, first, 5, seed, deal, scores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, -1, null, options); Card top = nextDiscard.remove(nextDiscard.size() - 1); nextHands.get(p).add(top); nextHands.get(p).sort(Comparator.comparingInt(Card::id)); nextSizes[p]++; return new GinRummyState(toMove, first, 1, seed, deal, scores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, top.id(), null, options); }
        if (phase == 5) { Card top = nextStock.remove(nextStock.size() - 1); nextHands.get(p).add(top); nextHands.get(p).sort(Comparator.comparingInt(Card::id)); nextSizes[p]++; return new GinRummyState(toMove, first, 1, seed, deal, scores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, -1, null, options); }
        // Normal draw from the stock top or the discard top; only a discard-pile draw records the
        // card as not discardable this turn.
        if (phase == 0) { Card drawn = move.isDraw() ? nextStock.remove(nextStock.size() - 1) : nextDiscard.remove(nextDiscard.size() - 1); nextHands.get(p).add(drawn); nextHands.get(p).sort(Comparator.comparingInt(Card::id)); nextSizes[p]++; return new GinRummyState(toMove, first, 1, seed, deal, scores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, move.isDraw() ? -1 : drawn.id(), null, options); }
        Card discardedCard = Card.of(move.from()); nextHands.get(p).remove(discardedCard); nextSizes[p]--; nextDiscard.add(discardedCard);
        // A plain discard that leaves two or fewer stock cards ends the deal with no score, and
        // the same first player opens the redeal.
        if ("discard".equals(move.promotion())) return nextStock.size() <= 2 ? nextDeal(seed, deal + 1, scores, first, options) : new GinRummyState(toMove.other(), first, 0, seed, deal, scores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, -1, null, options);
        // knockDeadwood is the knocker's deadwood after the discard; finalDeadwood is the
        // opponent's deadwood after layoffs onto the knocker's melds.
        int[] nextScores = scores.clone(); int knockDeadwood = deadwood(nextHands.get(p)); int finalDeadwood = deadwoodAfterLayoff(nextHands.get(p), nextHands.get(1 - p));
        // Gin scores 25 plus the opponent's deadwood without layoffs. A knock at 7 against 12
        // scores the knocker 5. A knock at 7 against 5 gives the opponent 2 + 25 = 27. Equal
        // deadwood also counts as an undercut and gives the opponent 25.
        if ("gin".equals(move.promotion())) nextScores[p] += GIN_BONUS + deadwood(nextHands.get(1 - p));
        else if (knockDeadwood < finalDeadwood) nextScores[p] += finalDeadwood - knockDeadwood;
        else nextScores[1 - p] += knockDeadwood - finalDeadwood + UNDERCUT_BONUS;
        // Reaching the target freezes the state in phase 2 with the final scores; otherwise the
        // non-knocker opens the next deal.
        if (nextScores[0] >= target || nextScores[1] >= target) return new GinRummyState(toMove, first, 2, seed, deal, nextScores, nextDiscard, nextStock, nextStock.size(), nextHands, nextSizes, -1, null, options);
        return nextDeal(seed, deal + 1, nextScores, toMove.other(), options);
    }

    /**
     * Enumerates each way of arranging the knocker's melds that reaches the knocker's best meld
     * value. For each arrangement it finds the best layoff and keeps the lowest resulting opponent
     * deadwood. It starts from the opponent's deadwood without layoffs.
     */
    private static int deadwoodAfterLayoff(List<Card> knocker, List<Card> opponent) {
        int best = deadwood(opponent); int optimal = bestMeldValue(knocker); List<List<Card>> chosen = new ArrayList<>(); int[] bestPtr = {best};
        enumerateMeldPartitions(knocker, 0, 0, 0, optimal, chosen, opponent, bestPtr); return bestPtr[0];
    }
    /**
     * Walks the knocker's cards by index and either leaves card i out or starts a meld containing
     * it from the unused cards. Partial totals above the optimum are pruned, and only arrangements
     * reaching exactly the optimum are evaluated.
     */
    private static void enumerateMeldPartitions(List<Card> knocker, int i, int used, int value, int optimal, List<List<Card>> melds, List<Card> opponent, int[] best) {
        if (i == knocker.size()) { if (value == optimal) best[0] = Math.min(best[0], bestLayoff(melds, opponent)); return; }
        enumerateMeldPartitions(knocker, i + 1, used, value, optimal, melds, opponent, best);
        // A card already inside a chosen meld cannot start another one.
        if ((used & (1 << i)) != 0) return;
        for (int mask = 1; mask < 1 << knocker.size(); mask++) {
            if ((mask & (1 << i)) == 0 || (mask & used) != 0 || Integer.bitCount(mask) < 3 || !meld(knocker, mask)) continue;
            List<Card> cards = new ArrayList<>(); for (int b = 0; b < knocker.size(); b++) if ((mask & (1 << b)) != 0) cards.add(knocker.get(b));
            int v = cards.stream().mapToInt(c -> Math.min(10, c.rank())).sum();
            // The meld is pushed before recursing and popped afterwards, so the shared list is
            // restored for the next candidate.
            if (value + v <= optimal) { melds.add(cards); enumerateMeldPartitions(knocker, i + 1, used | mask, value + v, optimal, melds, opponent, best); Lists.removeLast(melds); }
        }
    }
    /**
     * Tries every nonempty subset of opponent cards that can be fully laid off, and returns the
     * lowest deadwood of the cards left in hand.
     */
    private static int bestLayoff(List<List<Card>> melds, List<Card> opponent) {
        int best = deadwood(opponent); for (int mask = 1; mask < 1 << opponent.size(); mask++) if (canAssignLayoff(melds, opponent, mask, 0, new ArrayList<>())) best = Math.min(best, deadwood(remove(opponent, mask))); return best;
    }
    /**
     * Backtracking search placing each card of mask onto some meld so that every extended meld is
     * still valid. Because the melds grow as cards are placed, a run 5♣6♣7♣ can take both 8♣ and
     * 9♣. Looping over all unassigned cards, not just the first, lets 8♣ go in before 9♣.
     */
    private static boolean canAssignLayoff(List<List<Card>> melds, List<Card> opponent, int mask, int assigned, List<List<Card>> additions) {
        if (assigned == mask) return true;
        for (int i = 0; i < opponent.size(); i++) {
            int bit = 1 << i; if ((mask & bit) == 0 || (assigned & bit) != 0) continue;
            Card card = opponent.get(i);
            for (List<Card> meld : melds) {
                List<Card> extended = new ArrayList<>(meld); extended.add(card);
                if (!meld(extended, (1 << extended.size()) - 1)) continue;
                // The added card is removed on both success and failure, so the melds come back
                // unchanged to the caller.
                meld.add(card); if (canAssignLayoff(melds, opponent, mask, assigned | bit, additions)) { Lists.removeLast(meld); return true; } Lists.removeLast(meld);
            }
        }
        return false;
    }

    /**
     * Play continues while both scores are below the target; after that equal scores are a draw
     * and otherwise the higher score wins.
     */
    @Override public GameStatus status() { if (scores[0] < target && scores[1] < target) return GameStatus.IN_PROGRESS; if (scores[0] == scores[1]) return GameStatus.DRAW; return GameStatus.winFor(scores[0] > scores[1] ? Player.ONE : Player.TWO); }
    /**
     * Only requested players whose hands this state already shows stay visible, so narrowing never
     * widens a view. Hidden hands become null. The stock and seed are dropped, and drawnDiscard is
     * kept only if the mover's hand stays visible. A null request yields a view showing no hands.
     */
    @Override public GinRummyState viewFor(Set<Player> requested) { Set<Player> allowed = EnumSet.noneOf(Player.class); if (requested != null) for (Player p : requested) if (handVisible(p)) allowed.add(p); List<List<Card>> rows = new ArrayList<>(); for (int i = 0; i < 2; i++) rows.add(allowed.contains(Player.of(i)) ? hands.get(i) : null); return new GinRummyState(toMove, first, phase, 0L, deal, scores, discard, null, stockCount, rows, sizes, allowed.contains(toMove) ? drawnDiscard : -1, allowed, options); }

    /**
     * Writes 13 space-separated fields: version, mover, phase, seed (0 in views), deal, scores as
     * "a,b", discard, stock or "#count", both hands or "#size", first player, drawn-discard id,
     * and F or V plus viewer codes. Options are added as a 14th field only when not default.
     */
    @Override public String encode() { StringBuilder out = new StringBuilder(VERSION).append(' ').append(toMove.code()).append(' ').append(phase).append(' ').append(isFullView() ? seed : 0L).append(' ').append(deal).append(' ').append(scores[0]).append(',').append(scores[1]).append(' ').append(Deck.encode(discard)).append(' ').append(stock == null ? "#" + stockCount : Deck.encode(stock)); for (int i = 0; i < 2; i++) out.append(' ').append(hands.get(i) == null ? "#" + sizes[i] : Deck.encode(hands.get(i))); out.append(' ').append(first.code()).append(' ').append(isFullView() || viewers.contains(toMove) ? drawnDiscard : -1).append(' ').append(isFullView() ? "F" : "V" + viewerCodes()); if (!options.isDefault()) out.append(' ').append(options.encode()); return out.toString(); }
    private String viewerCodes() { StringBuilder out = new StringBuilder(); if (viewers != null) for (Player p : Player.values()) if (viewers.contains(p)) out.append(p.code()); return out.toString(); }

    /**
     * Parses the layout written by encode. It rebuilds hidden hands and the stock as counts and
     * validates cards and counts before building the state.
     */
    public static GinRummyState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+"); if ((f.length != 13 && f.length != 14) || !VERSION.equals(f[0])) throw new IllegalArgumentException("Not Gin Rummy G2");
        // A 14th field must carry non-default options, matching encode, so each state has a single
        // encoding.
        GameOptions options = f.length == 14 ? parseOptions(f[13]) : GameOptions.DEFAULTS;
        Player toMove = Player.fromCode(f[1].charAt(0)); int phase = Integer.parseInt(f[2]); long seed = Long.parseLong(f[3]); int deal = Integer.parseInt(f[4]); String[] s = f[5].split(",", -1); if (s.length != 2) throw new IllegalArgumentException("Bad Gin scores"); int[] scores = new int[] { Integer.parseInt(s[0]), Integer.parseInt(s[1]) };
        List<Card> discard = Deck.decode(f[6]); Player first = Player.fromCode(f[10].charAt(0)); int drawn = Integer.parseInt(f[11]); boolean full = f[12].equals("F"); if (!full && !f[12].startsWith("V")) throw new IllegalArgumentException("Bad Gin view marker");
        // The stock is decoded only in full states; views keep just its count.
        List<Card> stock = full ? Deck.decode(f[7]) : null; int stockCount = full ? stock.size() : parseHiddenCount(f[7]); List<List<Card>> hands = new ArrayList<>(); int[] sizes = new int[2]; for (int p = 0; p < 2; p++) { if (f[8 + p].startsWith("#")) { sizes[p] = parseHiddenCount(f[8 + p]); hands.add(null); } else { hands.add(Deck.decode(f[8 + p])); sizes[p] = hands.get(p).size(); } }
        Set<Player> viewers = full ? null : parseViewers(f[12].substring(1)); validate(full, phase, deal, scores, discard, stock, stockCount, hands, sizes, first, drawn); return new GinRummyState(toMove, first, phase, full ? seed : 0L, deal, scores, discard, stock, stockCount, hands, sizes, drawn, viewers, options);
    }

    /**
     * Default options written explicitly are rejected, since encode never produces them.
     */
    private static GameOptions parseOptions(String field) { GameOptions options = GameOptions.parse(field, GinRummyRules.OPTIONS); if (options.isDefault()) throw new IllegalArgumentException("Empty Gin settings field"); return options; }

    private static int parseHiddenCount(String field) {
        if (!field.startsWith("#")) throw new IllegalArgumentException("Bad hidden count");
        return Integer.parseInt(field.substring(1));
    }

    /**
     * Each character after the V marker is read as one player code; duplicates collapse in the
     * set.
     */
    private static Set<Player> parseViewers(String text) { EnumSet<Player> out = EnumSet.noneOf(Player.class); for (char c : text.toCharArray()) out.add(Player.fromCode(c)); return out; }
    /**
     * Checks ranges and score signs, and rejects any card that appears twice or a visible hand
     * whose size does not match. Full states must also list the whole stock and account for all 52
     * cards, so a hidden hand in a full encoding fails as a missing card.
     */
    private static void validate(boolean full, int phase, int deal, int[] scores, List<Card> discard, List<Card> stock, int stockCount, List<List<Card>> hands, int[] sizes, Player first, int drawn) { if (phase < 0 || phase > 5 || deal < 0 || stockCount < 0 || stockCount > 31 || drawn < -1 || drawn >= 52) throw new IllegalArgumentException("Bad Gin phase/count"); for (int score : scores) if (score < 0) throw new IllegalArgumentException("Bad Gin score"); boolean[] seen = new boolean[52]; for (Card c : discard) mark(seen, c); for (List<Card> h : hands) if (h != null) for (Card c : h) mark(seen,c); for (int p = 0; p < 2; p++) if (hands.get(p) != null && sizes[p] != hands.get(p).size()) throw new IllegalArgumentException("Bad Gin hand size"); if (full) { if (stock == null || stock.size() != stockCount) throw new IllegalArgumentException("Bad Gin stock"); for (Card c : stock) mark(seen,c); for (boolean v : seen) if (!v) throw new IllegalArgumentException("Missing Gin card"); } }
    private static void mark(boolean[] seen, Card card) { if (seen[card.id()]) throw new IllegalArgumentException("Duplicate Gin card"); seen[card.id()] = true; }
    /**
     * Equality and hashing follow the encoding, so a full state never equals its view, and seeds
     * count too.
     */
    @Override public boolean equals(Object o) { return o instanceof GinRummyState x && encode().equals(x.encode()); }
    @Override public int hashCode() { return encode().hashCode(); }
    @Override public String toString() { return encode(); }
}
