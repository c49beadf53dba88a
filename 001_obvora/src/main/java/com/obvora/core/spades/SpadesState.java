package com.obvora.core.spades;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.cards.Suit;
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

/** Immutable public Spades state. Opponent hands are omitted from views. */
public final class SpadesState implements CardGameState {
    public static final int SEATS = 4;
    public static final int TARGET = 500;
    private static final String VERSION = "S2";

    /**
     * Phase 0 is bidding and phase 1 is trick play. A bid of -1 means not yet bid, and 0 means
     * nil. Scores and bags are per team (seat ordinal mod 2). Sizes are kept even where a hand is
     * hidden.
     */
    private final Player turn;
    private final Player leader;
    private final int phase;
    private final int dealer;
    private final int round;
    private final long seed;
    private final boolean broken;
    private final int[] bids;
    private final int[] tricks;
    private final int[] scores;
    private final int[] bags;
    private final int[] sizes;
    private final List<Card> trick;
    private final List<List<Card>> hands;
    /**
     * Null means a full view. Otherwise it holds the seats whose hands this view may show.
     */
    private final Set<Player> viewers;
    /**
     * The legal-move cache is filled lazily. It is safe to keep because every other field is fixed
     * at construction.
     */
    private List<Move> legal;

    private SpadesState(Player t, int ph, int d, int r, long sd, boolean br, int[] bi,
                        int[] tr, int[] sc, int[] ba, Player l, List<Card> tk,
                        List<List<Card>> h, int[] sz, Set<Player> v) {
        turn = t; phase = ph; dealer = d; round = r; seed = sd; broken = br;
        bids = bi.clone(); tricks = tr.clone(); scores = sc.clone(); bags = ba.clone();
        leader = l; sizes = sz.clone(); trick = List.copyOf(tk);
        List<List<Card>> x = new ArrayList<>();
        // Hidden hands stay null rather than empty, which is how encode tells them apart.
        for (List<Card> a : h) x.add(a == null ? null : List.copyOf(a));
        hands = Collections.unmodifiableList(x);
        viewers = v == null ? null : Collections.unmodifiableSet(v.isEmpty()
                ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(v));
    }

    public static SpadesState deal(Rng r) {
        // The seed is built from two 30-bit draws. For example, draws 1 and 5 give (1<<30)^5 =
        // 1073741829.
        long seed = ((long) r.nextInt(1 << 30) << 30) ^ r.nextInt(1 << 30);
        // Dealer 3 makes seat 0 the first to bid and lead.
        return newDeal(seed, 3, 0, new int[2], new int[2]);
    }

    private static SpadesState newDeal(long seed, int dealer, int round, int[] scores, int[] bags) {
        // Mixing in round and dealer gives each deal its own shuffle that is still reproducible
        // from the game seed. For example, seed 100, round 2, dealer 1 uses 100+62+1 = 163.
        List<Card> d = Deck.shuffled(Deck.standard(), new SeededRng(seed + 31L * round + dealer));
        List<List<Card>> h = new ArrayList<>();
        int at = 0;
        for (int p = 0; p < 4; p++) {
            List<Card> a = new ArrayList<>(d.subList(at, at + 13));
            a.sort(Comparator.comparingInt(Card::id));
            h.add(a);
            at += 13;
        }
        // The seat after the dealer bids first and leads the first trick.
        Player first = Player.of((dealer + 1) % 4);
        return new SpadesState(first, 0, dealer, round, seed, false, new int[]{-1,-1,-1,-1},
                new int[4], scores, bags, first, List.of(), h, new int[]{13,13,13,13}, null);
    }

    @Override public GameRules rules() { return SpadesRules.INSTANCE; }
    @Override public int players() { return 4; }
    @Override public Player toMove() { return turn; }
    @Override public Piece pieceAt(int square) { return null; }
    @Override public boolean isFullView() { return viewers == null; }
    @Override public Set<Player> viewers() { return viewers == null ? Set.of() : viewers; }
    @Override public boolean handVisible(Player p) { return viewers == null || viewers.contains(p); }
    @Override public List<Card> hand(Player p) { return handVisible(p) ? hands.get(p.ordinal()) : List.of(); }
    @Override public int handSize(Player p) { return sizes[p.ordinal()]; }
    @Override public int drawPileSize() { return 0; }
    @Override public List<Card> discardPile() { return List.of(); }
    public int phase() { return phase; }
    public int dealer() { return dealer; }
    public int round() { return round; }
    public int bid(Player p) { return bids[p.ordinal()]; }
    public int tricks(Player p) { return tricks[p.ordinal()]; }
    public int score(Player p) { return scores[team(p)]; }
    public int teamScore(int t) { return scores[t]; }
    public int bags(int t) { return bags[t]; }
    @Override public List<Card> trick() { return trick; }
    @Override public Player trickLeader() { return leader; }
    public boolean spadesBroken() { return broken; }
    private int team(Player p) { return p.ordinal() % 2; }
    /**
     * Rank 1 is treated as 14, so the ace beats the king (13).
     */
    private static int power(Card c) { return c.rank() == 1 ? 14 : c.rank(); }

    /** Cards legal for the active seat. Hidden views return an empty list. */
    public List<Card> playable() {
        if (phase != 1 || !handVisible(turn)) return List.of();
        List<Card> h = hand(turn);
        // When leading, spades are held back until broken, unless the hand has nothing else.
        if (trick.isEmpty()) {
            if (broken) return h;
            List<Card> o = h.stream().filter(c -> c.suit() != Suit.SPADES).toList();
            return o.isEmpty() ? h : o;
        }
        Suit led = Lists.first(trick).suit();
        // A player must follow the led suit if able, and may play anything otherwise.
        List<Card> follow = h.stream().filter(c -> c.suit() == led).toList();
        return follow.isEmpty() ? h : follow;
    }

    @Override
    public List<Move> legalMoves() {
        if (legal == null) {
            List<Move> o = new ArrayList<>();
            // There are no moves once the game is over, or when the view hides the active hand.
            if (!status().isOver() && (isFullView() || handVisible(turn))) {
                if (phase == 0) {
                    // Bids are place moves to square 13 tagged "bid:n" for 1 to 13. Nil is the
                    // only way to bid zero.
                    for (int n = 1; n <= 13; n++) o.add(Move.place(13, "bid:" + n));
                    o.add(Move.place(13, "bid:nil"));
                } else for (Card c : playable()) o.add(Move.place(c.id(), "play"));
            }
            legal = List.copyOf(o);
        }
        return legal;
    }

    @Override
    public Optional<Move> findMove(int from, int to, String promotion) {
        return legalMoves().stream().filter(m -> m.from() == from && m.to() == to
                && Objects.equals(m.promotion(), promotion)).findFirst();
    }

    @Override
    public SpadesState apply(Move m) {
        // Views lack the seed and the hidden hands, so only full states may advance.
        if (!isFullView()) throw new IllegalStateException("view cannot apply");
        if (!legalMoves().contains(m)) throw new IllegalArgumentException("illegal spades move");
        int[] bi = bids.clone(), tr = tricks.clone(), sc = scores.clone(), ba = bags.clone(), sz = sizes.clone();
        List<List<Card>> h = new ArrayList<>();
        for (List<Card> a : hands) h.add(new ArrayList<>(a));

        if (phase == 0) {
            // This drops the "bid:" prefix, leaving a number or "nil".
            String token = m.promotion().substring(4);
            bi[turn.ordinal()] = token.equals("nil") ? 0 : Integer.parseInt(token);
            Player n = turn.next(4);
            boolean done = true;
            // Bidding ends only when all four seats hold a bid of 0 or more.
            for (int bid : bi) done &= bid >= 0;
            if (!done) return new SpadesState(n, 0, dealer, round, seed, broken, bi, tr, sc, ba, leader,
                    trick, h, sz, null);
            // Play opens with the seat after the dealer, whoever bid last.
            Player first = Player.of((dealer + 1) % 4);
            return new SpadesState(first, 1, dealer, round, seed, broken, bi, tr, sc, ba, first, List.of(),
                    h, sz, null);
        }

        Card c = Card.of(m.to());
        h.get(turn.ordinal()).remove(c);
        sz[turn.ordinal()]--;
        List<Card> tk = new ArrayList<>(trick);
        tk.add(c);
        // Any spade played breaks spades, including a spade played when the player cannot follow
        // suit.
        boolean nb = broken || c.suit() == Suit.SPADES;
        if (tk.size() < 4) return new SpadesState(turn.next(4), 1, dealer, round, seed, nb, bi, tr,
                sc, ba, leader, tk, h, sz, null);

        // A spade beats any non-spade, and otherwise only a higher card of the suit in front wins.
        // Card i was played by the seat i places after the leader.
        Player win = leader;
        Card best = Lists.first(tk);
        for (int i = 1; i < 4; i++) {
            Card q = tk.get(i);
            if ((q.suit() == Suit.SPADES && best.suit() != Suit.SPADES)
                    || (q.suit() == best.suit() && power(q) > power(best))) {
                best = q;
                win = Player.of((leader.ordinal() + i) % 4);
            }
        }
        tr[win.ordinal()]++;
        // All hands empty means all 13 tricks are done, so the round is scored and a fresh deal
        // follows.
        if (sz[0] + sz[1] + sz[2] + sz[3] == 0) {
            for (int t = 0; t < 2; t++) {
                int contract = Math.max(0, bi[t]) + Math.max(0, bi[t + 2]);
                int won = (bi[t] > 0 ? tr[t] : 0) + (bi[t + 2] > 0 ? tr[t + 2] : 0);
                sc[t] += roundScore(bi, tr, t);
                // Each nil bid scores +100 if its bidder took no tricks and -100 otherwise.
                for (int seat : new int[]{t, t + 2}) if (bi[seat] == 0) sc[t] += tr[seat] == 0 ? 100 : -100;
                int nilBags = (bi[t] == 0 ? tr[t] : 0) + (bi[t + 2] == 0 ? tr[t + 2] : 0);
                // Tricks taken by a nil bidder count as bags, as do overtricks on a made contract.
                ba[t] += nilBags + (contract > 0 && won >= contract ? won - contract : 0);
                // Each 10 bags costs 100 points. The loop covers gains of 20 or more in one round.
                while (ba[t] >= 10) { sc[t] -= 100; ba[t] -= 10; }
            }
            // The deal passes to the next seat, and the new deal derives from the same game seed.
            int nd = (dealer + 1) % 4;
            return newDeal(seed, nd, round + 1, sc, ba);
        }
        // The trick winner leads the next trick.
        return new SpadesState(win, 1, dealer, round, seed, nb, bi, tr, sc, ba, win, List.of(), h, sz, null);
    }

    /** Contract score for a team, counting only tricks taken by its non-nil bidders. */
    public static int roundScore(int[] bids, int[] tricks, int team) {
        int contract = Math.max(0, bids[team]) + Math.max(0, bids[team + 2]);
        int won = (bids[team] > 0 ? tricks[team] : 0) + (bids[team + 2] > 0 ? tricks[team + 2] : 0);
        // Example: contract 5 with 7 won gives 52, and with 4 won gives -50. A team that bid only
        // nil scores 0 here.
        return contract == 0 ? 0 : won >= contract ? 10 * contract + won - contract : -10 * contract;
    }

    @Override
    public GameStatus status() {
        // The game ends only when a team has reached 500 and the scores differ. A tie keeps play
        // going.
        if (scores[0] < TARGET && scores[1] < TARGET) return GameStatus.IN_PROGRESS;
        if (scores[0] == scores[1]) return GameStatus.IN_PROGRESS;
        return scores[0] > scores[1] ? GameStatus.winFor(java.util.EnumSet.of(Player.ONE, Player.THREE))
                : GameStatus.winFor(java.util.EnumSet.of(Player.TWO, Player.FOUR));
    }

    @Override public SpadesState viewFor(Set<Player> v) {
        Set<Player> s = EnumSet.noneOf(Player.class);
        // A view can only narrow the visible seats of its source, never add hidden ones.
        if (v != null) for (Player p : v) if (handVisible(p)) s.add(p);
        List<List<Card>> h = new ArrayList<>();
        for (int i = 0; i < 4; i++) h.add(s.contains(Player.of(i)) ? hands.get(i) : null);
        // Views carry seed 0, so the deals of later rounds are not derivable from a view.
        return new SpadesState(turn, phase, dealer, round, 0, broken, bids, tricks, scores, bags, leader,
                trick, h, sizes, s);
    }

    @Override public String encode() {
        // There are 18 space-separated fields: version, turn, phase, dealer, round, seed, broken,
        // leader, trick, bids, tricks, scores, bags, four hands and a view marker.
        StringBuilder s = new StringBuilder(VERSION).append(' ').append(turn.code()).append(' ')
                .append(phase).append(' ').append(dealer).append(' ').append(round).append(' ')
                .append(isFullView() ? seed : 0).append(' ').append(broken ? 'B' : '-').append(' ')
                .append(leader == null ? '0' : leader.code()).append(' ').append(Deck.encode(trick))
                .append(' ').append(csv(bids)).append(' ').append(csv(tricks)).append(' ')
                .append(csv(scores)).append(' ').append(csv(bags));
        for (int i = 0; i < 4; i++) s.append(' ').append(hands.get(i) == null
                ? "#" + sizes[i] : Deck.encode(hands.get(i)));
        return s.append(' ').append(isFullView() ? "F" : "V" + viewerCodes()).toString();
    }

    private String viewerCodes() {
        StringBuilder s = new StringBuilder();
        if (viewers != null) for (Player p : Player.values()) if (viewers.contains(p)) s.append(p.code());
        return s.toString();
    }

    private static String csv(int[] a) { StringBuilder s = new StringBuilder(); for (int x : a) {
        if (!s.isEmpty()) s.append(','); s.append(x); } return s.toString(); }
    private static int[] arr(String s, int n) {
        // The -1 limit keeps trailing empty fields, so a trailing comma fails the length check.
        String[] x = s.split(",", -1); if (x.length != n) throw new IllegalArgumentException("Bad spades array");
        int[] a = new int[n]; for (int i = 0; i < n; i++) a[i] = Integer.parseInt(x[i]); return a; }

    public static SpadesState decode(String e) {
        String[] f = e.trim().split("\\s+");
        if (f.length != 18 || !VERSION.equals(f[0])) throw new IllegalArgumentException("Not Spades S2");
        Player t = Player.fromCode(f[1].charAt(0));
        int ph = Integer.parseInt(f[2]), d = Integer.parseInt(f[3]), r = Integer.parseInt(f[4]);
        long seed = Long.parseLong(f[5]);
        boolean br = f[6].equals("B");
        // A leader written as "0" means no leader.
        Player l = f[7].equals("0") ? null : Player.fromCode(f[7].charAt(0));
        List<Card> tk = Deck.decode(f[8]);
        int[] bi = arr(f[9], 4), tr = arr(f[10], 4), sc = arr(f[11], 2), ba = arr(f[12], 2);
        boolean full = f[17].equals("F");
        if (!full && !f[17].startsWith("V")) throw new IllegalArgumentException("Bad Spades view");
        List<List<Card>> h = new ArrayList<>();
        int[] sz = new int[4];
        for (int i = 0; i < 4; i++)
            if (f[13 + i].startsWith("#")) { sz[i] = Integer.parseInt(f[13 + i].substring(1)); h.add(null); }
            else { h.add(Deck.decode(f[13 + i])); sz[i] = h.get(i).size(); }
        Set<Player> v = full ? null : parseViewers(f[17].substring(1));
        validate(full, ph, d, r, t, l, bi, tr, sc, ba, tk, h, sz);
        // The seed is discarded unless the state is a full view.
        return new SpadesState(t, ph, d, r, full ? seed : 0, br, bi, tr, sc, ba, l, tk, h, sz, v);
    }
    private static Set<Player> parseViewers(String s) {
        EnumSet<Player> o = EnumSet.noneOf(Player.class); for (char c : s.toCharArray()) o.add(Player.fromCode(c));
        return o; }
    private static void validate(boolean full, int ph, int d, int r, Player t, Player l, int[] bi,
                                 int[] tr, int[] sc, int[] ba, List<Card> tk, List<List<Card>> h, int[] sz) {
        // Phase 1 requires a leader to anchor trick winners.
        if (ph < 0 || ph > 1 || d < 0 || d >= 4 || r < 0 || (ph == 1 && l == null)) throw new IllegalArgumentException("Bad Spades phase");
        for (int b : bi) if (b < -1 || b > 13) throw new IllegalArgumentException("Bad bid");
        int completed = 0;
        for (int n : tr) { if (n < 0 || n > 13) throw new IllegalArgumentException("Bad trick count"); completed += n; }
        // Bags at 10 or more never survive scoring, so such values are rejected.
        for (int n : ba) if (n < 0 || n >= 10) throw new IllegalArgumentException("Bad bags");
        boolean[] u = new boolean[52]; int present = 0;
        for (Card c : tk) { mark(u, c); present++; }
        for (List<Card> x : h) if (x != null) for (Card c : x) { mark(u, c); present++; }
        for (int i = 0; i < 4; i++) if (h.get(i) != null && sz[i] != h.get(i).size())
            throw new IllegalArgumentException("Bad hand size");
        // Each completed trick removes four cards. For example, after 3 tricks the hands plus
        // current trick must hold 40.
        if (full && present != 52 - completed * 4) throw new IllegalArgumentException("Bad Spades material count");
    }
    private static void mark(boolean[] u, Card c) { if (u[c.id()]) throw new IllegalArgumentException("Duplicate card");
        u[c.id()] = true; }
    /**
     * Equality uses the encoding, so a view and its full state differ even with the same cards.
     */
    @Override public boolean equals(Object o) { return o instanceof SpadesState x && encode().equals(x.encode()); }
    @Override public int hashCode() { return encode().hashCode(); }
    @Override public String toString() { return encode(); }
}
