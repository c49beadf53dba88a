/*
 * Holds one immutable four-seat Riichi mahjong position and advances it: apply copies the Data
 * record, changes the copy through deal, beginClaims, resolveClaims, draw, quadDraw, settleWin or
 * settleDraw, and wraps the result in a new state. Play moves through phases. In TURN a seat
 * discards or declares; CLAIM asks the three other seats one at a time, then resolveClaims picks a
 * call; RESULT deals the next hand; DECLARE collects tenpai answers once the live wall is empty.
 * Hand scoring and wait finding are delegated to RiichiHand. One binary layout, from write and
 * read, serves copying, equality, hashing and the "RJ1:" Base64 save, and the constructor runs
 * validate on every state.
 */
package com.obvora.core.mahjong;

import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.util.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/** Immutable Riichi game state with a compact string encoding. */
public final class MahjongState implements GameState {
  // Phase constants.
  public static final int TURN = 0;
  public static final int CLAIM = 1;
  public static final int RESULT = 2;
  public static final int DECLARE = 3;
  public static final int FINISHED = 4;

  // Legal move sentinels for Tsumo and Ron.
  private static final Move TSUMO = new Move(List.of(), "tsumo");
  private static final Move RON = new Move(List.of(), "ron");

  // Meld kinds: 0 chi, 1 pon, 2 open or added quad, 3 closed quad.
  private static final class Data {
    /**
     * Mixed with the deal counter in deal() so each hand gets its own shuffle; private views set
     * it to 0, which validate() requires of them.
     */
    long seed;
    /**
     * drawn, source and pending use -1 for none; pending is the discarded or added-quad tile open
     * to claims, and source is the seat it came from.
     */
    int phase, turn, round, deal, honba, deposits, kans, drawn = -1, source = -1, pending = -1;
    /**
     * claimIndex counts how many of the three other seats have answered the current claim window;
     * pendingRiichi is the seat whose riichi discard is still open to claims, so resolveClaims can
     * refund its deposit on a ron.
     */
    int claimIndex, pendingRiichi = -1;
    int winner = -1, resultFan, resultFu, resultBase, resultYakuman, liveCount;
    /**
     * Bit p set means seat p's concealed tiles are shown in this view; 15 covers all four seats.
     */
    int viewerMask = 15;
    boolean full = true, addedKan, replacement, interrupted;
    /**
     * riichi per seat is 0, 1 or 2; declarations are -1 undecided, 0 noten and 1 tenpai at an
     * exhaustive draw; payments holds each seat's change from the last settlement.
     */
    int[] scores = {30000, 30000, 30000, 30000}, riichi = new int[4],
        drawCounts = new int[4],
        declarations = {-1, -1, -1, -1},
        payments = new int[4],
        dead = new int[14];
    boolean[] ippatsu = new boolean[4], temporary = new boolean[4], permanent = new boolean[4];
    List<Integer> live = new ArrayList<>();
    /**
     * discarded keeps every tile a seat threw, even after a call removes it from the river, and
     * furiten() checks against it; forbidden holds tiles the seat may not discard right after a
     * call.
     */
    List<List<Integer>> hands = four(), rivers = four(), discarded = four(), forbidden = four();
    List<List<RiichiHand.Meld>> melds = four();
    /**
     * Per seat, the seat that fed the completing call in each of the three liability cases
     * settleWin checks (big_dragons, big_winds, four_quads, in that order), or -1.
     */
    int[][] liability = {{-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}, {-1, -1, -1}};
    /**
     * Each seat's answer in the current claim window: "pass" or choice:tile such as "pon:5", which
     * resolveClaims parses by prefix.
     */
    String[] claims = {"", "", "", ""};
    List<String> resultYaku = new ArrayList<>();
  }

  private static <T> List<List<T>> four() {
    List<List<T>> v = new ArrayList<>();
    for (int i = 0; i < 4; i++) v.add(new ArrayList<>());
    return v;
  }

  private final Data d;
  /**
   * Computed on the first legalMoves() call and reused afterwards.
   */
  private List<Move> legal;

  /**
   * Every construction runs validate(), so parsed saves, copies, views and each state returned by
   * apply are all checked.
   */
  private MahjongState(Data data) {
    d = data;
    validate();
  }

  /**
   * Deep copy made by round-tripping through the binary encoding, so apply can change every list
   * and array of the copy without touching this state.
   */
  private Data copy() {
    return read(write(d));
  }

  /**
   * Two 30-bit draws give a 60-bit seed; the first hand is dealt immediately.
   */
  public static MahjongState start(Rng rng) {
    Data n = new Data();
    n.seed = ((long) rng.nextInt(1 << 30) << 30) | rng.nextInt(1 << 30);
    deal(n);
    return new MahjongState(n);
  }

  /**
   * Redeals the current round: per-hand fields are reset while scores, round, honba and deposits
   * carry over. n.deal is read and then incremented, so each redeal in a game shuffles
   * differently.
   */
  private static void deal(Data n) {
    com.obvora.core.rng.SeededRng rng =
        new com.obvora.core.rng.SeededRng(n.seed + -7046029254386353131L * n.deal++);
    List<Integer> tiles = new ArrayList<>();
    // Tile ids 0..33 with four copies each: i / 4 maps 0-3 to 0, 4-7 to 1, and so on up to 135 to
    // 33.
    for (int i = 0; i < 136; i++) tiles.add(i / 4);
    // Fisher-Yates shuffle driven by the seeded generator, so the same seed and deal counter
    // always give the same wall.
    for (int i = 135; i > 0; i--) Collections.swap(tiles, i, rng.nextInt(i + 1));
    n.hands = four();
    n.rivers = four();
    n.melds = four();
    n.discarded = four();
    n.forbidden = four();
    n.riichi = new int[4];
    n.drawCounts = new int[4];
    n.ippatsu = new boolean[4];
    n.temporary = new boolean[4];
    n.permanent = new boolean[4];
    n.claims = new String[]{"", "", "", ""};
    n.declarations = new int[]{-1, -1, -1, -1};
    n.payments = new int[4];
    n.resultYaku = new ArrayList<>();
    for (int[] l : n.liability) Arrays.fill(l, -1);
    int index = 0;
    // Thirteen tiles per seat taken round-robin from indices 0..51; index 52 becomes the dealer's
    // first draw.
    for (int i = 0; i < 13; i++) for (int p = 0; p < 4; p++) n.hands.get(p).add(tiles.get(index++));
    n.turn = n.round % 4;
    n.drawn = tiles.get(index++);
    n.hands.get(n.turn).add(n.drawn);
    n.drawCounts[n.turn] = 1;
    for (List<Integer> h : n.hands) Collections.sort(h);
    // Indices 53..121 form the 69-tile live wall, the upper bound validate() enforces; the last 14
    // tiles become the dead wall.
    n.live = new ArrayList<>(tiles.subList(index, 122));
    n.liveCount = n.live.size();
    n.dead = tiles.subList(122, 136).stream().mapToInt(Integer::intValue).toArray();
    n.phase = TURN;
    n.kans = 0;
    n.source = -1;
    n.pending = -1;
    n.winner = -1;
    n.pendingRiichi = -1;
    n.replacement = false;
    n.interrupted = false;
    n.addedKan = false;
    n.claimIndex = 0;
    n.resultFan = 0;
    n.resultFu = 0;
    n.resultBase = 0;
    n.resultYakuman = 0;
  }

  @Override public MahjongRules rules() { return MahjongRules.INSTANCE; }
  @Override public Player toMove() { return Player.of(d.turn); }
  @Override public int players() { return 4; }
  /**
   * Tiles are not placed on squares, so this always returns null.
   */
  @Override public Piece pieceAt(int square) { return null; }
  @Override public boolean isFullView() { return d.full; }

  // State query accessors (Mahjong-specific; not part of GameState interface).
  public int phase() { return d.phase; }
  /**
   * The dealer rotates with the round, e.g. round 5 gives seat 1.
   */
  public int dealer() { return d.round % 4; }
  public int round() { return d.round; }
  public int honba() { return d.honba; }
  public int deposits() { return d.deposits; }
  public int wallRemaining() { return d.liveCount; }
  public int score(Player p) { return d.scores[p.ordinal()]; }
  public int winnerSeat() { return d.winner; }
  public int lastTile() { return d.pending; }
  public int lastDiscarder() { return d.source; }
  /**
   * Returns -1 when the seat to move is hidden in this view.
   */
  public int drawnTile() { return visible(d.turn) ? d.drawn : -1; }
  public boolean riichi(Player p) { return d.riichi[p.ordinal()] > 0; }
  public int handSize(Player p) { return d.hands.get(p.ordinal()).size(); }
  public boolean handVisible(Player p) { return visible(p.ordinal()); }
  /**
   * A seat is shown in a full state, when its bit is in the viewer mask, when it won, or when it
   * declared tenpai at a draw.
   */
  private boolean visible(int p) { return d.full || (d.viewerMask & (1 << p)) != 0 || p == d.winner || d.declarations[p] == 1; }

  public List<Integer> hand(Player p) { return visible(p.ordinal()) ? List.copyOf(d.hands.get(p.ordinal())) : List.of(); }
  public List<Integer> river(Player p) { return List.copyOf(d.rivers.get(p.ordinal())); }
  public List<RiichiHand.Meld> melds(Player p) { return List.copyOf(d.melds.get(p.ordinal())); }
  /**
   * The first indicator plus one per quad: with two quads this reads dead slots 4, 6 and 8.
   */
  public List<Integer> indicators() {
    List<Integer> out = new ArrayList<>();
    for (int i = 0; i <= d.kans; i++) out.add(d.dead[4 + 2 * i]);
    return List.copyOf(out);
  }
  public List<String> resultYaku() { return List.copyOf(d.resultYaku); }
  public int resultHan() { return d.resultFan; }
  public int resultFu() { return d.resultFu; }
  public int payment(Player p) { return d.payments[p.ordinal()]; }

  @Override public String phaseKey() {
    return switch (d.phase) {
      case CLAIM -> "claim";
      case RESULT, FINISHED -> "result";
      case DECLARE -> "tenpai";
      default -> "discard";
    };
  }

  @Override public List<Info> info() {
    List<Info> out = new ArrayList<>();
    for (int i = 0; i < 4; i++) out.add(new Info("score." + (i + 1), d.scores[i]));
    return List.copyOf(out);
  }

  /**
   * Once FINISHED, every seat tied for the top score is a winner.
   */
  @Override public GameStatus status() {
    if (d.phase != FINISHED) return GameStatus.IN_PROGRESS;
    int best = Arrays.stream(d.scores).max().orElseThrow();
    Set<Player> winners = EnumSet.noneOf(Player.class);
    for (int i = 0; i < 4; i++) if (d.scores[i] == best) winners.add(Player.of(i));
    return GameStatus.winFor(winners);
  }

  /**
   * Builds the scoring context for seat p winning on its own draw (tsumo) or on pending.
   */
  private RiichiHand.Context context(int p, boolean tsumo) {
    List<Integer> ura = new ArrayList<>();
    // Ura indicators sit in the odd dead slots paired with each revealed indicator and count only
    // for a seat in riichi.
    if (d.riichi[p] > 0) for (int i = 0; i <= d.kans; i++) ura.add(d.dead[5 + 2 * i]);
    // Drops -1 entries, which private views store in hidden dead slots.
    ura.removeIf(t -> t < 0);
    return new RiichiHand.Context(
        27 + (p - dealer() + 4) % 4,
        27 + d.round / 4,
        tsumo,
        d.riichi[p],
        d.ippatsu[p],
        d.liveCount == 0,
        tsumo && d.replacement,
        !tsumo && d.addedKan,
        tsumo && p == dealer() && d.drawCounts[p] == 1 && d.discarded.get(p).isEmpty() && !d.interrupted,
        tsumo && p != dealer() && d.drawCounts[p] == 1 && !d.interrupted,
        !tsumo && d.drawCounts[p] == 0 && !d.interrupted,
        indicators(),
        ura);
  }

  /**
   * Empty when the seat's tiles are hidden or there is no tile to win on; for ron the pending tile
   * is added to a copy of the hand.
   */
  private Optional<RiichiHand.Score> winning(int p, boolean tsumo) {
    if (!visible(p)) return Optional.empty();
    List<Integer> hand = new ArrayList<>(d.hands.get(p));
    int tile = tsumo ? d.drawn : d.pending;
    if (tile < 0) return Optional.empty();
    if (!tsumo) hand.add(tile);
    return RiichiHand.score(hand, d.melds.get(p), tile, context(p, tsumo));
  }

  private Set<Integer> waits(int p) {
    return RiichiHand.waits(d.hands.get(p), d.melds.get(p));
  }

  /**
   * Furiten holds after passing on a winning tile (temporary, or permanent under riichi) or when
   * any current wait is among the seat's own past discards.
   */
  private boolean furiten(int p) {
    return d.temporary[p]
        || d.permanent[p]
        || waits(p).stream().anyMatch(d.discarded.get(p)::contains);
  }

  private static Move action(String choice) {
    return new Move(List.of(), choice);
  }

  /**
   * Moves for the seat in d.turn only; claim windows visit the other seats one at a time, so each
   * gets its own list.
   */
  @Override public List<Move> legalMoves() {
    if (legal != null) return legal;
    if (d.phase == FINISHED) return legal = List.of();
    if (d.phase == RESULT) return legal = List.of(action("next_hand"));
    // A view that hides the seat to move offers no moves.
    if (!visible(d.turn)) return legal = List.of();
    List<Move> out = new ArrayList<>();
    List<Integer> hand = d.hands.get(d.turn);
    List<RiichiHand.Meld> melds = d.melds.get(d.turn);
    if (d.phase == DECLARE) {
      // A riichi seat is given only the tenpai answer.
      if (d.riichi[d.turn] == 0) out.add(action("noten"));
      if (!waits(d.turn).isEmpty()) out.add(action("tenpai"));
      return legal = List.copyOf(out);
    }
    if (d.phase == CLAIM) {
      out.add(Move.PASS);
      if (!furiten(d.turn) && winning(d.turn, false).isPresent()) out.add(RON);
      // No pon, kan or chi against an added quad, while in riichi, or once the live wall is empty.
      if (!d.addedKan && d.riichi[d.turn] == 0 && d.liveCount > 0) {
        int count = Collections.frequency(hand, d.pending);
        if (count >= 2) out.add(Move.place(d.pending, "pon"));
        if (count >= 3 && d.kans < 4) out.add(Move.place(d.pending, "kan"));
        // Chi only from the seat right after the discarder, and only on suited tiles (ids below
        // 27).
        if (d.turn == (d.source + 1) % 4 && d.pending < 27) {
          // Candidate run starts stay inside the tile's suit: pending 4 gives starts 2..4, pending
          // 0 only 0, pending 8 only 6.
          for (int start = Math.max(d.pending / 9 * 9, d.pending - 2);
              start <= Math.min(d.pending, d.pending / 9 * 9 + 6);
              start++) {
            List<Integer> needed = new ArrayList<>(List.of(start, start + 1, start + 2));
            // The claimed tile fills one slot; the other two must come out of the hand.
            needed.remove(Integer.valueOf(d.pending));
            List<Integer> copy = new ArrayList<>(hand);
            boolean fits = true;
            for (int t : needed) fits &= copy.remove(Integer.valueOf(t));
            // A chi is offered only if some tile would still be discardable after the chiForbidden
            // tiles are excluded.
            if (fits && !afterChiDiscards(copy, start, d.pending).isEmpty()) {
              out.add(Move.place(start, "chi"));
            }
          }
        }
      }
    } else {
      if (winning(d.turn, true).isPresent()) out.add(TSUMO);
      for (int t : new TreeSet<>(hand)) {
        // Under riichi only the drawn tile may be thrown, and after a call drawn is -1, so no tile
        // is skipped.
        if (d.riichi[d.turn] > 0 && t != d.drawn) continue;
        if (!d.forbidden.get(d.turn).contains(t)) out.add(Move.place(t, "discard"));
        // Riichi is offered for a tile only with no open melds and when the hand still has waits
        // after that tile is removed.
        if (d.riichi[d.turn] == 0 && melds.stream().allMatch(RiichiHand.Meld::closed)) {
          List<Integer> test = new ArrayList<>(hand);
          test.remove(Integer.valueOf(t));
          if (!RiichiHand.waits(test, melds).isEmpty()) out.add(Move.place(t, "riichi"));
        }
      }
      // drawn is -1 after a pon or chi, so quads are offered only right after a draw, with fewer
      // than four quads and a live tile left to move into the dead wall.
      if (d.drawn >= 0 && d.kans < 4 && d.liveCount > 0) {
        for (int t : new TreeSet<>(hand)) {
          if (Collections.frequency(hand, t) == 4) {
            List<Integer> original = new ArrayList<>(hand);
            original.remove(Integer.valueOf(d.drawn));
            // Parsed as riichi == 0 || (t == drawn && riichiQuadAllowed): under riichi only the
            // drawn tile can form a closed quad, and RiichiHand must allow it.
            if (d.riichi[d.turn] == 0
                || t == d.drawn
                && RiichiHand.riichiQuadAllowed(original, melds, t))
              out.add(Move.place(t, "closed_kan"));
          }
          // An added quad needs an existing pon (kind 1) of the same tile, and t already comes
          // from the hand.
          if (d.riichi[d.turn] == 0
              && melds.stream().anyMatch(m -> m.kind() == 1 && m.tile() == t))
            out.add(Move.place(t, "added_kan"));
        }
      }
    }
    return legal = List.copyOf(out);
  }

  /**
   * The claimed tile plus, when it sits at one end of the run, the tile just past the other end:
   * start 2 claimed 2 forbids 2 and 5, unless the run reaches the suit's edge.
   */
  private static Set<Integer> chiForbidden(int start, int claimed) {
    Set<Integer> forbidden = new HashSet<>();
    forbidden.add(claimed);
    if (claimed == start && start % 9 < 6) forbidden.add(start + 3);
    if (claimed == start + 2 && start % 9 > 0) forbidden.add(start - 1);
    return forbidden;
  }

  private static List<Integer> afterChiDiscards(List<Integer> hand, int start, int claimed) {
    Set<Integer> forbidden = chiForbidden(start, claimed);
    return hand.stream().filter(t -> !forbidden.contains(t)).toList();
  }

  /**
   * Rejects private views and illegal moves, then changes only the copy n while reading from d.
   */
  @Override public MahjongState apply(Move move) {
    if (!d.full) throw new IllegalStateException("A private view cannot apply moves");
    if (!isLegal(move)) throw new IllegalArgumentException("Illegal Riichi action: " + move);
    Data n = copy();
    int p = d.turn;
    String choice = move.promotion();
    // After a result the only move is next_hand, which redeals.
    if (d.phase == RESULT) {
      deal(n);
      return new MahjongState(n);
    }
    if (d.phase == DECLARE) {
      n.declarations[p] = "tenpai".equals(choice) ? 1 : 0;
      // Declarations go round from the dealer; the answer from the seat before the dealer is the
      // fourth and triggers settlement.
      if (p == (dealer() + 3) % 4) settleDraw(n);
      else n.turn = (p + 1) % 4;
      return new MahjongState(n);
    }
    if (d.phase == CLAIM) {
      // Passing, or making a call other than ron, on a tile that completes the hand sets temporary
      // furiten, and under riichi also permanent furiten.
      List<Integer> test = new ArrayList<>(d.hands.get(p));
      test.add(d.pending);
      if (!"ron".equals(choice) && RiichiHand.complete(test, d.melds.get(p))) {
        n.temporary[p] = true;
        if (d.riichi[p] > 0) n.permanent[p] = true;
      }
      n.claims[p] = move.isPass() ? "pass" : choice + ":" + move.to();
      n.claimIndex++;
      // After the third answer resolveClaims decides; before that the turn moves to the next seat.
      if (n.claimIndex < 3) n.turn = (p + 1) % 4;
      else resolveClaims(n);
      return new MahjongState(n);
    }
    if ("tsumo".equals(choice)) {
      settleWin(n, p, true);
      return new MahjongState(n);
    }
    // A closed quad takes all four copies from the hand, records them as kind 3 and draws a
    // replacement.
    if ("closed_kan".equals(choice)) {
      remove(n.hands.get(p), move.to(), 4);
      n.melds.get(p).add(new RiichiHand.Meld(move.to(), 3, -1));
      quadDraw(n, p);
    } else if ("added_kan".equals(choice)) {
      // An added quad first opens a claim window on the added tile so others may ron it;
      // resolveClaims completes the quad only if nobody does.
      beginClaims(n, p, move.to(), true);
      clearIppatsu(n);
      n.interrupted = true;
    } else {
      boolean declare = "riichi".equals(choice);
      if (declare) {
        // Level 2 when the seat has not yet discarded and no call or quad has happened this hand,
        // otherwise 1.
        n.riichi[p] = n.discarded.get(p).isEmpty() && !n.interrupted ? 2 : 1;
        n.ippatsu[p] = true;
        // The 1000-point deposit leaves the score at once, which keeps validate()'s point total at
        // 120000.
        n.scores[p] -= 1000;
        n.deposits++;
        n.pendingRiichi = p;
      } else n.ippatsu[p] = false;
      remove(n.hands.get(p), move.to(), 1);
      n.rivers.get(p).add(move.to());
      n.discarded.get(p).add(move.to());
      // Discarding clears any post-call discard limits.
      n.forbidden.get(p).clear();
      beginClaims(n, p, move.to(), false);
    }
    return new MahjongState(n);
  }

  /**
   * Throws if the list holds fewer than count copies of the tile.
   */
  private static void remove(List<Integer> list, int tile, int count) {
    for (int i = 0; i < count; i++) if (!list.remove(Integer.valueOf(tile)))
      throw new IllegalStateException("Missing tile");
  }

  private static void clearIppatsu(Data n) {
    Arrays.fill(n.ippatsu, false);
  }

  /**
   * Opens a claim window on tile from source, starting with the next seat; drawn becomes -1 and
   * earlier answers are cleared.
   */
  private static void beginClaims(Data n, int source, int tile, boolean kan) {
    n.phase = CLAIM;
    n.source = source;
    n.pending = tile;
    n.addedKan = kan;
    n.claimIndex = 0;
    n.drawn = -1;
    n.claims = new String[]{"", "", "", ""};
    n.turn = (source + 1) % 4;
  }

  /**
   * Priority follows the code order: the first ron in seat order after the discarder, then the
   * pending added quad, then pon or kan, then chi, then an exhaustive draw, else the next seat
   * draws.
   */
  private static void resolveClaims(Data n) {
    for (int offset = 1; offset <= 3; offset++) {
      int p = (n.source + offset) % 4;
      if (n.claims[p].startsWith("ron:")) {
        // A riichi discard taken by ron refunds the deposit and cancels that riichi before
        // scoring.
        if (n.pendingRiichi >= 0) {
          n.scores[n.pendingRiichi] += 1000;
          n.deposits--;
          n.riichi[n.pendingRiichi] = 0;
          n.pendingRiichi = -1;
        }
        settleWin(n, p, false);
        return;
      }
    }
    n.pendingRiichi = -1;
    // With no ron on an added quad, the tile leaves the hand, the matching pon becomes an open
    // quad (kind 2) with the same source, and a replacement is drawn.
    if (n.addedKan) {
      int p = n.source;
      remove(n.hands.get(p), n.pending, 1);
      List<RiichiHand.Meld> groups = n.melds.get(p);
      for (int i = 0; i < groups.size(); i++) {
        if (groups.get(i).kind() == 1 && groups.get(i).tile() == n.pending) {
          groups.set(
              i,
              new RiichiHand.Meld(
                  n.pending, 2, groups.get(i).source()));
          break;
        }
      }
      quadDraw(n, p);
      return;
    }
    // Pon or kan beats chi regardless of seat order; only the seat after the discarder can have a
    // chi answer.
    int chosen = -1;
    for (int offset = 1; offset <= 3; offset++) {
      int p = (n.source + offset) % 4;
      if (n.claims[p].startsWith("pon:") || n.claims[p].startsWith("kan:")) {
        chosen = p;
        break;
      }
    }
    int next = (n.source + 1) % 4;
    if (chosen < 0 && n.claims[next].startsWith("chi:")) chosen = next;
    if (chosen >= 0) {
      String[] claim = n.claims[chosen].split(":");
      int tile = Integer.parseInt(claim[1]);
      clearIppatsu(n);
      n.interrupted = true;
      n.turn = chosen;
      n.temporary[chosen] = false;
      // The called tile leaves the discarder's river but stays in discarded for furiten.
      Lists.removeLast(n.rivers.get(n.source));
      int kind = claim[0].equals("chi")
          ? 0
          : claim[0].equals("pon") ? 1 : 2;
      // Builds the meld's tiles, takes out one copy of the claimed tile and removes the rest from
      // the caller's hand.
      List<Integer> group = new ArrayList<>(new RiichiHand.Meld(tile, kind, n.source).tiles());
      group.remove(Integer.valueOf(n.pending));
      for (int t : group) remove(n.hands.get(chosen), t, 1);
      n.melds.get(chosen).add(new RiichiHand.Meld(tile, kind, n.source));
      recordLiability(n, chosen, kind, tile);
      if (kind == 2) {
        quadDraw(n, chosen);
      } else {
        n.phase = TURN;
        n.drawn = -1;
        n.replacement = false;
        // After a pon the same tile is forbidden; after a chi chiForbidden decides, e.g. chi 3-4-5
        // on the 3 also forbids the 6.
        n.forbidden.get(chosen).addAll(kind == 0
            ? chiForbidden(tile, n.pending)
            : Set.of(n.pending));
      }
      return;
    }
    // Empty live wall with no call: tenpai declarations start from the dealer.
    if (n.liveCount == 0) {
      n.phase = DECLARE;
      n.turn = n.round % 4;
      n.declarations = new int[]{-1, -1, -1, -1};
      return;
    }
    draw(n, next);
  }

  /**
   * Runs after the new meld is added, so the count includes it: the call that makes the third
   * triplet or quad of tiles 31 and up, the fourth of tiles 27 to 30, or the fourth quad marks
   * source as liable.
   */
  private static void recordLiability(Data n, int p, int kind, int tile) {
    List<RiichiHand.Meld> melds = n.melds.get(p);
    if (kind != 0
        && tile >= 31
        && melds.stream().filter(m -> !m.sequence() && m.tile() >= 31).count() == 3) {
      n.liability[p][0] = n.source;
    }
    if (kind != 0
        && tile >= 27
        && tile < 31
        && melds.stream().filter(m -> !m.sequence() && m.tile() >= 27 && m.tile() < 31).count()
            == 4) {
      n.liability[p][1] = n.source;
    }
    if (kind == 2
        && melds.stream().filter(RiichiHand.Meld::quad).count() == 4) {
      n.liability[p][2] = n.source;
    }
  }

  /**
   * Takes the front of the live wall; a fresh draw ends temporary furiten and the replacement and
   * added-quad flags.
   */
  private static void draw(Data n, int p) {
    n.turn = p;
    n.phase = TURN;
    n.drawn = Lists.removeFirst(n.live);
    n.liveCount = n.live.size();
    n.hands.get(p).add(n.drawn);
    Collections.sort(n.hands.get(p));
    n.drawCounts[p]++;
    n.temporary[p] = false;
    n.replacement = false;
    n.addedKan = false;
  }

  /**
   * Takes the replacement from dead[kans] and refills that slot with the last live tile, so the
   * dead wall stays at 14 and the live wall shrinks by one.
   */
  private static void quadDraw(Data n, int p) {
    clearIppatsu(n);
    n.interrupted = true;
    n.phase = TURN;
    n.turn = p;
    n.drawn = n.dead[n.kans];
    n.dead[n.kans] = Lists.removeLast(n.live);
    n.kans++;
    n.liveCount = n.live.size();
    n.hands.get(p).add(n.drawn);
    Collections.sort(n.hands.get(p));
    n.drawCounts[p]++;
    n.temporary[p] = false;
    n.replacement = true;
    n.addedKan = false;
  }

  /**
   * Scores the win, applies liability, ordinary, honba and deposit payments, then moves the round
   * on.
   */
  private static void settleWin(Data n, int p, boolean tsumo) {
    // Building a state runs validate() on n; winning() then reads n directly because the state
    // wraps the same Data.
    MahjongState state = new MahjongState(n);
    RiichiHand.Score score = state.winning(p, tsumo).orElseThrow();
    n.winner = p;
    n.resultFan = score.han();
    n.resultFu = score.fu();
    n.resultBase = score.basePoints();
    n.resultYakuman = score.yakuman();
    n.resultYaku = new ArrayList<>(score.yaku());
    n.payments = new int[4];
    int dealer = n.round % 4;
    int liableUnits = 0;
    int soleLiability = -1;
    String[] liableNames = {"big_dragons", "big_winds", "four_quads"};
    for (int i = 0; i < 3; i++) {
      if (score.has(liableNames[i]) && n.liability[p][i] >= 0) {
        int liable = n.liability[p][i];
        // A liable yakuman is 8000 base worth 48000 for a dealer and 32000 otherwise; on ron the
        // liable seat and the discarder each pay half.
        int value = 8000 * (p == dealer ? 6 : 4);
        liableUnits++;
        soleLiability = liable;
        if (tsumo) pay(n, liable, p, value);
        else {
          pay(n, liable, p, value / 2);
          pay(n, n.source, p, value / 2);
        }
      }
    }
    // Liable units are removed from the base so ordinary payments cover only the rest of the hand.
    int ordinaryBase = score.basePoints() - 8000 * liableUnits;
    if (tsumo) {
      // On tsumo the dealer, or everyone when the dealer wins, pays double: base 2000 for a
      // non-dealer gives 2000, 2000 and 4000.
      for (int i = 0; i < 4; i++) if (i != p) pay(
          n, i, p, RiichiHand.roundHundred(ordinaryBase * (p != dealer && i != dealer ? 1 : 2)));
      // With exactly one liable yakuman the liable seat pays all of the honba on tsumo; otherwise
      // each loser pays 100 per honba.
      if (score.yakuman() == 1 && liableUnits == 1) pay(n, soleLiability, p, n.honba * 300);
      else for (int i = 0; i < 4; i++) if (i != p) pay(n, i, p, n.honba * 100);
    } else {
      // Ron: the discarder pays base times 4, or 6 for a dealer, rounded up by
      // RiichiHand.roundHundred, plus 300 per honba.
      pay(n, n.source, p, RiichiHand.roundHundred(ordinaryBase * (p == dealer ? 6 : 4)) + n.honba * 300);
    }
    // The winner collects every riichi deposit on the table.
    n.scores[p] += n.deposits * 1000;
    n.payments[p] += n.deposits * 1000;
    n.deposits = 0;
    if (tsumo) n.source = -1;
    // A dealer win keeps the round and adds a honba; any other win resets honba and passes the
    // deal.
    if (p == dealer) n.honba++;
    else {
      n.honba = 0;
      n.round++;
    }
    // Round 8 ends the game, matching validate()'s rule that FINISHED goes with round 8.
    n.phase = n.round >= 8 ? FINISHED : RESULT;
    n.turn = p;
  }

  /**
   * Zero-sum, so the point total validate() checks stays unchanged.
   */
  private static void pay(Data n, int from, int to, int amount) {
    n.scores[from] -= amount;
    n.scores[to] += amount;
    n.payments[from] -= amount;
    n.payments[to] += amount;
  }

  /**
   * Noten payments total 3000 when some but not all seats are tenpai: one tenpai gets 3000 from
   * 1000 each, three tenpai get 1000 each from the single noten seat.
   */
  private static void settleDraw(Data n) {
    int count = Arrays.stream(n.declarations).sum();
    n.payments = new int[4];
    n.winner = -1;
    if (count > 0 && count < 4) {
      for (int p = 0; p < 4; p++) {
        int delta = n.declarations[p] == 1 ? 3000 / count : -3000 / (4 - count);
        n.scores[p] += delta;
        n.payments[p] = delta;
      }
    }
    int dealer = n.round % 4;
    n.honba++;
    // The deal passes only when the dealer declared noten; honba rises in either case.
    if (n.declarations[dealer] == 0) n.round++;
    n.phase = n.round >= 8 ? FINISHED : RESULT;
    n.turn = dealer;
  }

  /**
   * Builds a view that cannot apply moves: hidden hands become -1, the live wall and seed are
   * cleared, and unrevealed dead slots become -1.
   */
  @Override public GameState viewFor(Set<Player> viewers) {
    int mask = 0;
    for (Player p : viewers) mask |= 1 << p.ordinal();
    // A view of a view can only narrow the set of seats shown.
    if (!d.full) mask &= d.viewerMask;
    Data n = copy();
    n.full = false;
    n.seed = 0;
    n.viewerMask = mask;
    n.live = new ArrayList<>();
    for (int p = 0; p < 4; p++) {
      boolean show = (mask & (1 << p)) != 0 || p == n.winner || n.declarations[p] == 1;
      if (!show) {
        Collections.fill(n.hands.get(p), -1);
        n.forbidden.get(p).clear();
        n.temporary[p] = false;
        n.permanent[p] = false;
      }
      // Claim answers are blanked for every seat, shown or not.
      n.claims[p] = "";
    }
    if ((mask & (1 << n.turn)) == 0) n.drawn = -1;
    for (int i = 0; i < 14; i++) {
      // Indicator slots 4, 6, ... up to the quad count stay shown; ura slots stay shown only once
      // a riichi seat has won.
      boolean indicator = i >= 4 && i % 2 == 0 && (i - 4) / 2 <= n.kans;
      boolean ura = n.winner >= 0 && n.riichi[n.winner] > 0 && i >= 5 && i % 2 == 1 && (i - 5) / 2 <= n.kans;
      if (!indicator && !ura) n.dead[i] = -1;
    }
    return new MahjongState(n);
  }

  /**
   * The prefix and Base64 of the write() layout; parse accepts exactly this form.
   */
  @Override public String encode() {
    return "RJ1:" + Base64.getEncoder().encodeToString(write(d));
  }

  @Override
  public boolean equals(Object other) {
    // Equality and hashing compare whole encodings, so seed, view fields and result details all
    // count.
    return other instanceof MahjongState state && encode().equals(state.encode());
  }

  @Override
  public int hashCode() {
    return encode().hashCode();
  }

  /**
   * Caps the input length and turns any decoding or validation failure into
   * IllegalArgumentException.
   */
  public static MahjongState parse(String encoded) {
    if (encoded == null || !encoded.startsWith("RJ1:") || encoded.length() > 24000)
      throw new IllegalArgumentException("Invalid Riichi save");
    try {
      return new MahjongState(read(Base64.getDecoder().decode(encoded.substring(4))));
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Invalid Riichi save", e);
    }
  }

  /**
   * Range checks on every field; a full state must match liveCount with its live wall, while a
   * view must have seed 0 and no live tiles.
   */
  private void validate() {
    if (d.phase < 0
        || d.phase > FINISHED
        || d.turn < 0
        || d.turn > 3
        || d.round < 0
        || d.round > 8
        || d.kans < 0
        || d.kans > 4
        || d.deposits < 0
        || d.honba < 0
        || d.viewerMask < 0
        || d.viewerMask > 15
        || d.liveCount < 0
        || d.liveCount > 69
        || d.winner < -1
        || d.winner > 3
        || d.source < -1
        || d.source > 3
        || d.pending < -1
        || d.pending > 33
        || d.drawn < -1
        || d.drawn > 33
        || d.pendingRiichi < -1
        || d.pendingRiichi > 3
        || d.claimIndex < 0
        || d.claimIndex > 3
        || d.dead.length != 14
        || d.scores.length != 4
        || d.riichi.length != 4
        || d.drawCounts.length != 4
        || d.declarations.length != 4
        || d.payments.length != 4
        || d.ippatsu.length != 4
        || d.temporary.length != 4
        || d.permanent.length != 4
        || (d.full ? d.live.size() != d.liveCount : d.seed != 0 || !d.live.isEmpty())
        || ((d.phase == FINISHED) != (d.round == 8))) {
      throw new IllegalArgumentException("Invalid Riichi state");
    }
    // Scores plus 1000 per deposit always total 120000, four times the 30000 start.
    if (Arrays.stream(d.scores).asLongStream().sum() + 1000L * d.deposits != 120000L) {
      throw new IllegalArgumentException("Riichi points not conserved");
    }
    for (int p = 0; p < 4; p++) {
      if (d.riichi[p] < 0
          || d.riichi[p] > 2
          || d.declarations[p] < -1
          || d.declarations[p] > 1
          || d.drawCounts[p] < 0
          || d.hands.get(p).size() > 14
          || d.melds.get(p).size() > 4
          || d.rivers.get(p).size() > 136
          || d.discarded.get(p).size() > 136) {
        throw new IllegalArgumentException("Invalid Riichi player");
      }
      // Private views may hold -1 for hidden tiles; full states may not.
      for (int t : d.hands.get(p))
        if (t < (d.full ? 0 : -1) || t >= 34)
          throw new IllegalArgumentException("Invalid hand tile");
      for (int t : d.rivers.get(p))
        if (t < 0 || t >= 34) throw new IllegalArgumentException("Invalid river tile");
    }
    // In a full state every tile id must occur exactly four times across wall, dead wall, hands,
    // rivers and melds.
    if (d.full) {
      int[] counts = new int[34];
      for (int t : d.live) countTile(counts, t);
      for (int t : d.dead) countTile(counts, t);
      for (int p = 0; p < 4; p++) {
        for (int t : d.hands.get(p)) countTile(counts, t);
        for (int t : d.rivers.get(p)) countTile(counts, t);
        for (RiichiHand.Meld m : d.melds.get(p))
          for (int t : m.tiles()) countTile(counts, t);
      }
      if (Arrays.stream(counts).anyMatch(n -> n != 4))
        throw new IllegalArgumentException("Riichi tile conservation failed");
    }
  }

  private static void countTile(int[] c, int t) {
    if (t < 0 || t >= 34) throw new IllegalArgumentException("Invalid tile");
    c[t]++;
  }

  /**
   * Field order here must match read() exactly; both copy() and encode() depend on it.
   */
  private static byte[] write(Data n) {
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream o = new DataOutputStream(bytes);
      o.writeLong(n.seed);
      for (int v : new int[]{n.phase, n.turn, n.round, n.deal, n.honba, n.deposits, n.kans, n.drawn,
          n.source, n.pending, n.claimIndex, n.pendingRiichi, n.winner, n.resultFan, n.resultFu,
          n.resultBase, n.resultYakuman, n.liveCount, n.viewerMask}) o.writeInt(v);
      for (boolean v : new boolean[]{n.full, n.addedKan, n.replacement, n.interrupted}) o.writeBoolean(v);
      for (int[] a : new int[][]{n.scores, n.riichi, n.drawCounts, n.declarations, n.payments, n.dead}) ints(o, a);
      for (boolean[] a : new boolean[][]{n.ippatsu, n.temporary, n.permanent}) for (boolean v : a) o.writeBoolean(v);
      ints(o, n.live.stream().mapToInt(Integer::intValue).toArray());
      for (List<List<Integer>> lists : List.of(n.hands, n.rivers, n.discarded, n.forbidden)) for (List<Integer> a : lists) ints(o, a.stream().mapToInt(Integer::intValue).toArray());
      for (List<RiichiHand.Meld> groups : n.melds) {
        o.writeInt(groups.size());
        for (RiichiHand.Meld m : groups) {
          o.writeInt(m.tile());
          o.writeInt(m.kind());
          o.writeInt(m.source());
        }
      }
      for (int[] a : n.liability) for (int v : a) o.writeInt(v);
      for (String s : n.claims) o.writeUTF(s);
      o.writeInt(n.resultYaku.size());
      for (String s : n.resultYaku) o.writeUTF(s);
      return bytes.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  private static void ints(DataOutputStream o, int[] a) throws IOException {
    o.writeInt(a.length);
    for (int v : a) o.writeInt(v);
  }

  /**
   * Rejects a negative or too-large length before allocating the array.
   */
  private static int[] ints(DataInputStream i, int max) throws IOException {
    int count = i.readInt();
    if (count < 0 || count > max) throw new IOException("Invalid array length");
    int[] a = new int[count];
    for (int j = 0; j < count; j++) a[j] = i.readInt();
    return a;
  }

  private static Data read(byte[] bytes) {
    try {
      DataInputStream i = new DataInputStream(new ByteArrayInputStream(bytes));
      Data n = new Data();
      n.seed = i.readLong();
      n.phase = i.readInt();
      n.turn = i.readInt();
      n.round = i.readInt();
      n.deal = i.readInt();
      n.honba = i.readInt();
      n.deposits = i.readInt();
      n.kans = i.readInt();
      n.drawn = i.readInt();
      n.source = i.readInt();
      n.pending = i.readInt();
      n.claimIndex = i.readInt();
      n.pendingRiichi = i.readInt();
      n.winner = i.readInt();
      n.resultFan = i.readInt();
      n.resultFu = i.readInt();
      n.resultBase = i.readInt();
      n.resultYakuman = i.readInt();
      n.liveCount = i.readInt();
      n.viewerMask = i.readInt();
      n.full = i.readBoolean();
      n.addedKan = i.readBoolean();
      n.replacement = i.readBoolean();
      n.interrupted = i.readBoolean();
      n.scores = ints(i, 4);
      n.riichi = ints(i, 4);
      n.drawCounts = ints(i, 4);
      n.declarations = ints(i, 4);
      n.payments = ints(i, 4);
      n.dead = ints(i, 14);
      // These arrays keep their default length of 4 and are filled in place without a length
      // prefix, as write() writes them.
      for (boolean[] a : new boolean[][]{n.ippatsu, n.temporary, n.permanent}) for (int j = 0; j < 4; j++) a[j] = i.readBoolean();
      n.live = new ArrayList<>(Arrays.stream(ints(i, 69)).boxed().toList());
      // Lists are read in the order write() used: hands, rivers, discarded, forbidden, four seats
      // each.
      for (List<List<Integer>> lists : List.of(n.hands, n.rivers, n.discarded, n.forbidden)) for (int p = 0; p < 4; p++) lists.set(p, new ArrayList<>(Arrays.stream(ints(i, 136)).boxed().toList()));
      for (int p = 0; p < 4; p++) {
        int count = i.readInt();
        if (count < 0 || count > 4) throw new IOException("Invalid meld count");
        for (int j = 0; j < count; j++) n.melds.get(p).add(new RiichiHand.Meld(i.readInt(), i.readInt(), i.readInt()));
      }
      for (int[] a : n.liability) for (int j = 0; j < 3; j++) {
        a[j] = i.readInt();
        if (a[j] < -1 || a[j] > 3) throw new IOException("Invalid liable player");
      }
      for (int p = 0; p < 4; p++) {
        n.claims[p] = i.readUTF();
        if (n.claims[p].length() > 16) throw new IOException("Invalid claim");
      }
      int count = i.readInt();
      if (count < 0 || count > 40) throw new IOException("Invalid scoring list");
      for (int j = 0; j < count; j++) {
        String y = i.readUTF();
        if (y.length() > 40) throw new IOException("Invalid yaku");
        n.resultYaku.add(y);
      }
      // Extra bytes after the last field make the input invalid.
      if (i.available() != 0) throw new IOException("Trailing Riichi data");
      return n;
    } catch (IOException e) {
      throw new IllegalArgumentException("Invalid Riichi encoding", e);
    }
  }
}
