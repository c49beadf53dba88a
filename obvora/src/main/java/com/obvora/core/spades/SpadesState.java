/*
 * Models a four-seat Spades game as immutable snapshots: a deal produces a bidding phase (phase
 * 0), then a trick-playing phase (phase 1), and apply returns a new state for each bid or card.
 * Only full-view states (viewers null) can apply moves. viewFor derives per-player snapshots that
 * hide other hands and the seed. encode and decode turn a state into a space-separated text form
 * and back, and equals and hashCode compare by that text. Each round's deal is reshuffled from the
 * stored seed, the round number and the dealer.
 */
package com.obvora.core.spades;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.cards.Suit;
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

/** Immutable Spades state with per-viewer snapshots. */
public final class SpadesState implements CardGameState {
  public static final int SEATS = 4;
  private static final String VERSION = "S3";
  /**
   * Clockwise seating order used by every turn step, so partners alternate around the table.
   */
  private static final Player[] ROUND = {Player.ONE, Player.THREE, Player.TWO, Player.FOUR};

  private final Player turn, leader;
  private final int phase, dealer, round, target;
  private final long seed;
  private final boolean broken;
  private final int[] bids, tricks, scores, bags, sizes;
  private final List<Card> trick;
  private final List<List<Card>> hands;
  private final Set<Player> viewers;
  private final GameOptions options;
  /**
   * Lazily filled cache of legalMoves; it is the only non-final field, and every other field is
   * fixed at construction.
   */
  private List<Move> legal;

  public static Player nextSeat(Player p) {
    return seatAfter(p, 1);
  }

  /**
   * Finds p's index in ROUND and steps around it; floorMod keeps negative steps in range, e.g.
   * steps -1 from ONE gives FOUR. Throws for any player outside ROUND.
   */
  public static Player seatAfter(Player p, int steps) {
    for (int i = 0; i < 4; i++) if (ROUND[i] == p) return ROUND[Math.floorMod(i + steps, 4)];
    throw new IllegalArgumentException("No seat " + p);
  }

  private SpadesState(
      Player t,
      int ph,
      int d,
      int r,
      long sd,
      boolean br,
      int[] bi,
      int[] tr,
      int[] sc,
      int[] ba,
      Player l,
      List<Card> tk,
      List<List<Card>> h,
      int[] sz,
      Set<Player> v,
      GameOptions o) {
    turn = t;
    phase = ph;
    dealer = d;
    round = r;
    seed = sd;
    broken = br;
    // Arrays are cloned and lists copied so callers' later edits cannot change this state; a hand
    // entry may be null, meaning it is hidden in this view.
    bids = bi.clone();
    tricks = tr.clone();
    scores = sc.clone();
    bags = ba.clone();
    leader = l;
    sizes = sz.clone();
    trick = List.copyOf(tk);
    List<List<Card>> x = new ArrayList<>();
    for (List<Card> a : h) x.add(a == null ? null : List.copyOf(a));
    hands = Collections.unmodifiableList(x);
    viewers = v == null ? null : Collections.unmodifiableSet(v.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(v));
    // The stored options are limited to Spades keys first, so the target score is always read from
    // a recognised setting.
    options = o.restrictTo(SpadesRules.OPTIONS);
    target = Integer.parseInt(options.valueOf("target", SpadesRules.OPTIONS));
  }

  public static SpadesState deal(Rng r) {
    return deal(r, GameOptions.DEFAULTS);
  }

  public static SpadesState deal(Rng r, GameOptions o) {
    // Two 30-bit draws are combined into one 60-bit seed: the first is shifted up 30 bits and
    // XORed with the second.
    long seed = ((long) r.nextInt(1 << 30) << 30) ^ r.nextInt(1 << 30);
    // The first game starts with dealer index 3, round 0, and zero scores and bags for both teams.
    return newDeal(seed, 3, 0, new int[2], new int[2], o);
  }

  private static SpadesState newDeal(
      long seed, int dealer, int round, int[] scores, int[] bags, GameOptions o) {
    // Mixing round and dealer into the seed gives each round a different shuffle that is still
    // reproducible from the stored seed.
    List<Card> d = Deck.shuffled(Deck.standard(), new SeededRng(seed + 31L * round + dealer));
    List<List<Card>> h = new ArrayList<>();
    int at = 0;
    for (int p = 0; p < 4; p++) {
      // Each seat takes the next 13 cards of the shuffled deck, sorted by card id.
      List<Card> a = new ArrayList<>(d.subList(at, at + 13));
      a.sort(Comparator.comparingInt(Card::id));
      h.add(a);
      at += 13;
    }
    Player first = nextSeat(Player.of(dealer));
    // Bids start at -1, meaning not yet bid. The seat after the dealer both acts first and is
    // recorded as leader.
    return new SpadesState(first, 0, dealer, round, seed, false, new int[] {-1, -1, -1, -1}, new int[4], scores, bags, first, List.of(), h, new int[] {13, 13, 13, 13}, null, o);
  }

  @Override
  public GameRules rules() {
    return SpadesRules.INSTANCE;
  }

  @Override
  public int players() {
    return 4;
  }

  @Override
  public Player toMove() {
    return turn;
  }

  @Override
  public Piece pieceAt(int s) {
    return null;
  }

  @Override
  public boolean isFullView() {
    return viewers == null;
  }

  @Override
  public Set<Player> viewers() {
    return viewers == null ? Set.of() : viewers;
  }

  @Override
  public boolean handVisible(Player p) {
    return viewers == null || viewers.contains(p);
  }

  @Override
  public List<Card> hand(Player p) {
    return handVisible(p) ? hands.get(p.ordinal()) : List.of();
  }

  @Override
  public int handSize(Player p) {
    return sizes[p.ordinal()];
  }

  @Override
  public int drawPileSize() {
    return 0;
  }

  @Override
  public List<Card> discardPile() {
    return List.of();
  }

  @Override
  public GameOptions options() {
    return options;
  }

  public int target() {
    return target;
  }

  public int phase() {
    return phase;
  }

  public int dealer() {
    return dealer;
  }

  public int round() {
    return round;
  }

  public int bid(Player p) {
    return bids[p.ordinal()];
  }

  public int tricks(Player p) {
    return tricks[p.ordinal()];
  }

  public int score(Player p) {
    // Team index is ordinal / 2; status treats team 0 as ONE and TWO.
    return scores[team(p)];
  }

  public int teamScore(int t) {
    return scores[t];
  }

  public int bags(int t) {
    return bags[t];
  }

  @Override
  public List<Card> trick() {
    return trick;
  }

  @Override
  public Player trickLeader() {
    return leader;
  }

  public boolean spadesBroken() {
    return broken;
  }

  private int team(Player p) {
    return p.ordinal() / 2;
  }

  private static int power(Card c) {
    // An ace (rank 1) ranks above the king, so ranks run from 2 up to 14.
    return c.rank() == 1 ? 14 : c.rank();
  }

  public List<Card> playable() {
    // Empty outside play or when the mover's hand is hidden in this view.
    if (phase != 1 || !handVisible(turn)) return List.of();
    List<Card> h = hand(turn);
    if (trick.isEmpty()) {
      // When leading, spades are excluded until broken, unless the hand holds nothing but spades.
      if (broken) return h;
      List<Card> o = h.stream().filter(c -> c.suit() != Suit.SPADES).toList();
      return o.isEmpty() ? h : o;
    }
    Suit led = Lists.first(trick).suit();
    List<Card> follow = h.stream().filter(c -> c.suit() == led).toList();
    // When following, the led suit is required if held; otherwise any card may be played.
    return follow.isEmpty() ? h : follow;
  }

  @Override
  public List<Move> legalMoves() {
    if (legal == null) {
      List<Move> o = new ArrayList<>();
      if (!status().isOver() && (isFullView() || handVisible(turn)))
        if (phase == 0) {
          // Bids travel in the promotion string ("bid:1" to "bid:13", "bid:nil"); the square
          // argument is a fixed 13. Play moves carry the card id instead, which apply reads back
          // from to().
          for (int n = 1; n <= 13; n++) o.add(Move.place(13, "bid:" + n));
          o.add(Move.place(13, "bid:nil"));
        } else for (Card c : playable()) o.add(Move.place(c.id(), "play"));
      legal = List.copyOf(o);
    }
    return legal;
  }

  @Override
  public Optional<Move> findMove(int from, int to, String promotion) {
    return legalMoves().stream()
        .filter(m -> m.from() == from && m.to() == to && Objects.equals(m.promotion(), promotion))
        .findFirst();
  }

  @Override
  public SpadesState apply(Move m) {
    if (!isFullView()) throw new IllegalStateException("view cannot apply");
    // Rejects any move not in this state's legal list, so bids and plays are checked in one place.
    if (!legalMoves().contains(m)) throw new IllegalArgumentException("illegal spades move");
    int[] bi = bids.clone(), tr = tricks.clone(), sc = scores.clone(), ba = bags.clone(), sz = sizes.clone();
    List<List<Card>> h = new ArrayList<>();
    for (List<Card> a : hands) h.add(new ArrayList(a));
    if (phase == 0) {
      String token = m.promotion().substring(4);
      // The "bid:" prefix is stripped; nil is stored as 0, which keeps it apart from the -1 "not
      // yet bid" marker.
      bi[turn.ordinal()] = token.equals("nil") ? 0 : Integer.parseInt(token);
      Player n = nextSeat(turn);
      boolean done = true;
      // Bidding ends once all four bids are non-negative. Play then starts with the seat after the
      // dealer leading.
      for (int bid : bi) done &= bid >= 0;
      if (!done) return new SpadesState(n, 0, dealer, round, seed, broken, bi, tr, sc, ba, leader, trick, h, sz, null, options);
      Player first = nextSeat(Player.of(dealer));
      return new SpadesState(first, 1, dealer, round, seed, broken, bi, tr, sc, ba, first, List.of(), h, sz, null, options);
    }
    Card c = Card.of(m.to());
    h.get(turn.ordinal()).remove(c);
    sz[turn.ordinal()]--;
    List<Card> tk = new ArrayList<>(trick);
    tk.add(c);
    // Spades become broken as soon as any spade is played, including when a player follows with
    // one because they lack the led suit.
    boolean nb = broken || c.suit() == Suit.SPADES;
    if (tk.size() < 4)
      return new SpadesState(nextSeat(turn), 1, dealer, round, seed, nb, bi, tr, sc, ba, leader, tk, h, sz, null, options);
    Player win = leader;
    Card best = Lists.first(tk);
    // Cards in the trick follow seating order from the leader, so position i belongs to
    // seatAfter(leader, i). Example: leader ONE, the third card (i=2) is a spade and none before
    // it was, so TWO wins unless a later card is a higher spade.
    for (int i = 1; i < 4; i++) {
      Card q = tk.get(i);
      if ((q.suit() == Suit.SPADES && best.suit() != Suit.SPADES)
          || (q.suit() == best.suit() && power(q) > power(best))) {
        best = q;
        win = seatAfter(leader, i);
      }
    }
    tr[win.ordinal()]++;
    // All hands empty means all 13 tricks are done, so both teams are scored before the next deal.
    if (sz[0] + sz[1] + sz[2] + sz[3] == 0) {
      for (int t = 0; t < 2; t++) {
        int a = 2 * t, b = 2 * t + 1;
        int contract = Math.max(0, bi[a]) + Math.max(0, bi[b]);
        int won = (bi[a] > 0 ? tr[a] : 0) + (bi[b] > 0 ? tr[b] : 0);
        sc[t] += roundScore(bi, tr, t);
        for (int seat : new int[] {a, b})
          if (bi[seat] == 0) sc[t] += tr[seat] == 0 ? 100 : -100;
        int nilBags = (bi[a] == 0 ? tr[a] : 0) + (bi[b] == 0 ? tr[b] : 0);
        // Tricks taken by nil bidders all count as bags, plus any overtricks beyond a made
        // contract. Example: bids 4 and 3, tricks 5 and 3 give contract 7 and won 8, so one bag.
        ba[t] += nilBags + (contract > 0 && won >= contract ? won - contract : 0);
        // Every full ten bags costs 100 points and is removed, keeping bags within 0 to 9 as
        // decode requires.
        while (ba[t] >= 10) {
          sc[t] -= 100;
          ba[t] -= 10;
        }
      }
      int nd = nextSeat(Player.of(dealer)).ordinal();
      // The dealer moves one seat clockwise and the round count increases; newDeal resets bids,
      // tricks and hands while keeping scores and bags.
      return newDeal(seed, nd, round + 1, sc, ba, options);
    }
    // The trick winner leads the next trick.
    return new SpadesState(win, 1, dealer, round, seed, nb, bi, tr, sc, ba, win, List.of(), h, sz, null, options);
  }

  public static int roundScore(int[] bids, int[] tricks, int team) {
    int a = 2 * team, b = 2 * team + 1;
    int contract = Math.max(0, bids[a]) + Math.max(0, bids[b]);
    int won = (bids[a] > 0 ? tricks[a] : 0) + (bids[b] > 0 ? tricks[b] : 0);
    // Only positive bids form the contract and only their bidders' tricks count. Made contracts
    // score 10 per bid trick plus 1 per overtrick; failed ones lose 10 per bid trick. Example:
    // contract 7 with 8 won gives 71; with 6 won gives -70. All-nil teams score 0 here.
    return contract == 0 ? 0 : won >= contract ? 10 * contract + won - contract : -10 * contract;
  }

  @Override
  public GameStatus status() {
    // The game goes on while both teams are below target, and also on a tied score even if the
    // target has been reached.
    if (scores[0] < target && scores[1] < target) return GameStatus.IN_PROGRESS;
    if (scores[0] == scores[1]) return GameStatus.IN_PROGRESS;
    return scores[0] > scores[1] ? GameStatus.winFor(EnumSet.of(Player.ONE, Player.TWO)) : GameStatus.winFor(EnumSet.of(Player.THREE, Player.FOUR));
  }

  @Override
  public SpadesState viewFor(Set<Player> v) {
    Set<Player> seats = EnumSet.noneOf(Player.class);
    // Only seats already visible here can be added, so a view can never reveal more than its
    // source.
    if (v != null) for (Player p : v) if (handVisible(p)) seats.add(p);
    List<List<Card>> h = new ArrayList<>();
    for (int i = 0; i < 4; i++) h.add(seats.contains(Player.of(i)) ? hands.get(i) : null);
    // The seed is set to 0 in views so hidden hands cannot be reproduced from it.
    return new SpadesState(turn, phase, dealer, round, 0L, broken, bids, tricks, scores, bags, leader, trick, h, sizes, seats, options);
  }

  @Override
  public String encode() {
    StringBuilder s = new StringBuilder(VERSION).append(' ').append(turn.code()).append(' ')
        .append(phase).append(' ').append(dealer).append(' ').append(round).append(' ')
        .append(isFullView() ? seed : 0L).append(' ').append(broken ? 'B' : '-').append(' ')
        .append(leader == null ? '0' : leader.code()).append(' ').append(Deck.encode(trick)).append(' ')
        .append(csv(bids)).append(' ').append(csv(tricks)).append(' ').append(csv(scores)).append(' ')
        .append(csv(bags));
    // Hidden hands are written as "#" plus their card count, so views keep hand sizes without the
    // cards.
    for (int i = 0; i < 4; i++) s.append(' ').append(hands.get(i) == null ? "#" + sizes[i] : Deck.encode(hands.get(i)));
    s.append(' ').append(isFullView() ? "F" : "V" + viewerCodes());
    // Options are appended only when not default, which gives the optional nineteenth field that
    // decode expects.
    if (!options.isDefault()) s.append(' ').append(options.encode());
    return s.toString();
  }

  private String viewerCodes() {
    StringBuilder s = new StringBuilder();
    if (viewers != null) for (Player p : Player.values()) if (viewers.contains(p)) s.append(p.code());
    return s.toString();
  }

  private static String csv(int[] a) {
    StringBuilder s = new StringBuilder();
    for (int x : a) {
      if (!s.isEmpty()) s.append(',');
      s.append(x);
    }
    return s.toString();
  }

  private static int[] arr(String s, int n) {
    // The limit of -1 keeps trailing empty fields, so a trailing comma changes the field count and
    // is rejected instead of being dropped.
    String[] x = s.split(",", -1);
    if (x.length != n) throw new IllegalArgumentException("Bad spades array");
    int[] a = new int[n];
    for (int i = 0; i < n; i++) a[i] = Integer.parseInt(x[i]);
    return a;
  }

  public static SpadesState decode(String e) {
    String[] f = e.trim().split("\\s+");
    // Field layout: 0 version, 1 turn, 2 phase, 3 dealer, 4 round, 5 seed, 6 broken flag, 7
    // leader, 8 trick, 9–12 bids, tricks, scores and bags, 13–16 hands, 17 view, 18 optional
    // settings.
    if ((f.length != 18 && f.length != 19) || !VERSION.equals(f[0]))
      throw new IllegalArgumentException("Not Spades S3");
    GameOptions o = f.length == 19 ? parseOptions(f[18]) : GameOptions.DEFAULTS;
    Player t = Player.fromCode(f[1].charAt(0));
    int ph = Integer.parseInt(f[2]), d = Integer.parseInt(f[3]), r = Integer.parseInt(f[4]);
    long seed = Long.parseLong(f[5]);
    boolean br = f[6].equals("B");
    Player l = f[7].equals("0") ? null : Player.fromCode(f[7].charAt(0));
    List<Card> tk = Deck.decode(f[8]);
    int[] bi = arr(f[9], 4), tr = arr(f[10], 4), sc = arr(f[11], 2), ba = arr(f[12], 2);
    boolean full = f[17].equals("F");
    if (!full && !f[17].startsWith("V")) throw new IllegalArgumentException("Bad Spades view");
    List<List<Card>> h = new ArrayList<>();
    int[] sz = new int[4];
    for (int i = 0; i < 4; i++)
      if (f[13 + i].startsWith("#")) {
        sz[i] = Integer.parseInt(f[13 + i].substring(1));
        h.add(null);
      } else {
        h.add(Deck.decode(f[13 + i]));
        sz[i] = h.get(i).size();
      }
    Set<Player> v = full ? null : parseViewers(f[17].substring(1));
    validate(full, ph, d, r, t, l, bi, tr, sc, ba, tk, h, sz);
    return new SpadesState(t, ph, d, r, full ? seed : 0L, br, bi, tr, sc, ba, l, tk, h, sz, v, o);
  }

  private static GameOptions parseOptions(String s) {
    GameOptions o = GameOptions.parse(s, SpadesRules.OPTIONS);
    // An explicit but default settings field is rejected, because encode never writes one.
    if (o.isDefault()) throw new IllegalArgumentException("Empty Spades settings");
    return o;
  }

  private static Set<Player> parseViewers(String s) {
    EnumSet<Player> o = EnumSet.noneOf(Player.class);
    for (char c : s.toCharArray()) o.add(Player.fromCode(c));
    return o;
  }

  private static void validate(
      boolean full,
      int ph,
      int d,
      int r,
      Player t,
      Player l,
      int[] bi,
      int[] tr,
      int[] sc,
      int[] ba,
      List<Card> tk,
      List<List<Card>> h,
      int[] sz) {
    if (ph < 0 || ph > 1 || d < 0 || d >= 4 || r < 0 || (ph == 1 && l == null))
      throw new IllegalArgumentException("Bad Spades phase");
    for (int b : bi) if (b < -1 || b > 13) throw new IllegalArgumentException("Bad bid");
    int completed = 0;
    for (int n : tr) {
      if (n < 0 || n > 13) throw new IllegalArgumentException("Bad trick count");
      completed += n;
    }
    // Bags must stay below 10, since apply converts each full ten into a penalty.
    for (int n : ba) if (n < 0 || n >= 10) throw new IllegalArgumentException("Bad bags");
    boolean[] u = new boolean[52];
    int present = 0;
    for (Card c : tk) {
      mark(u, c);
      present++;
    }
    for (List<Card> x : h)
      if (x != null)
        for (Card c : x) {
          mark(u, c);
          present++;
        }
    for (int i = 0; i < 4; i++)
      if (h.get(i) != null && sz[i] != h.get(i).size())
        throw new IllegalArgumentException("Bad hand size");
    // Only full views can be checked against the 52-card total. Example: after 3 finished tricks,
    // hands plus the current trick must hold 52 - 12 = 40 cards.
    if (full && present != 52 - completed * 4) throw new IllegalArgumentException("Bad Spades material count");
  }

  private static void mark(boolean[] u, Card c) {
    if (u[c.id()]) throw new IllegalArgumentException("Duplicate card");
    u[c.id()] = true;
  }

  @Override
  public boolean equals(Object o) {
    // Equality goes through the text form, so two states are equal only when phase, hands, viewers
    // and options all match as well.
    return o instanceof SpadesState x && encode().equals(x.encode());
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
