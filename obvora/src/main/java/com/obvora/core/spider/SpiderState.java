/*
 * Models a solo Spider Solitaire game as immutable positions. deal makes a phase-0 state holding
 * only a seed; the first applied move picks one, two or four suits and shuffles 104 cards into ten
 * columns and a 50-card stock. Each later apply copies the lists, moves a run or deals a row, then
 * strips finished king-to-ace runs. Full states (viewers null) hold every card and the seed, while
 * viewFor builds masked views with face-down cards as null and no stock or seed; views cannot
 * apply moves. encode and decode round-trip both kinds through a 17-field pipe-separated string,
 * and equality and hashing go through that string.
 */
package com.obvora.core.spider;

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
import java.util.StringJoiner;

/**
 * An immutable Spider Solitaire position on a 10x6 table.
 *
 * <p>The whole position is serializable: two decks, a seeded shuffle and every move reproduce it
 * exactly.
 */
public final class SpiderState implements GameState {

  /**
   * Leading field of every encoding; decode rejects a string whose first field differs.
   */
  private static final String VERSION = "SP1";

  /** The shuffle seed, kept so the full state serializes (also what viewFor() blanks out). */
  private final long seed;

  /**
   * 0 only before the setup move, then 1, 2 or 4; decode also uses it to rebuild suits from ids.
   */
  private final int suits;
  /**
   * 0 while awaiting the suit choice, 1 once cards are dealt.
   */
  private final int phase;
  /**
   * Number of 13-card runs removed; 8 means all 104 cards are gone.
   */
  private final int completedRuns;
  /**
   * Index 0 is the deepest card of a column and the last element is the exposed one that moves
   * take from.
   */
  private final List<List<SpiderCard>> tableau;
  /**
   * Per column, the index of the first face-up card, which is also the number of face-down cards
   * beneath it.
   */
  private final List<Integer> faceUpStart;
  /**
   * Null in views; cards are dealt from its end.
   */
  private final List<SpiderCard> stock;
  /**
   * Kept apart from the stock list so views still report how many cards remain.
   */
  private final int stockCount;
  /**
   * Null marks the full state; any set, even an empty one, marks a masked view.
   */
  private final Set<Player> viewers;
  /**
   * Lazily filled cache for legalMoves; it is not part of the encoding, so equality ignores it.
   */
  private List<Move> legal;

  private SpiderState(
      long seed,
      int suits,
      int phase,
      int completedRuns,
      List<List<SpiderCard>> tableau,
      List<Integer> faceUpStart,
      List<SpiderCard> stock,
      int stockCount,
      Set<Player> viewers) {
    // Zero is allowed for the undealt phase-0 state.
    if (suits != 0 && suits != 1 && suits != 2 && suits != 4) {
      throw new IllegalArgumentException("Spider uses 1, 2, or 4 suits");
    }
    // A non-null stock must match stockCount exactly; 50 is what is left after the 54-card initial
    // deal.
    if (phase < 0 || phase > 1 || completedRuns < 0 || completedRuns > 8
        || stockCount < 0 || stockCount > 50
        || stock != null && stock.size() != stockCount) {
      throw new IllegalArgumentException("Bad Spider phase");
    }
    if (tableau.size() != 10 || faceUpStart.size() != 10) {
      throw new IllegalArgumentException("Spider needs ten columns");
    }
    this.seed = seed;
    this.suits = suits;
    this.phase = phase;
    this.completedRuns = completedRuns;
    // Columns and markers are copied, so later edits to the caller's lists cannot change this
    // state.
    List<List<SpiderCard>> copy = new ArrayList<>();
    for (var col : tableau) {
      copy.add(Collections.unmodifiableList(new ArrayList<>(col)));
    }
    this.tableau = Collections.unmodifiableList(copy);
    this.faceUpStart = List.copyOf(faceUpStart);
    this.stock = stock == null ? null : List.copyOf(stock);
    this.stockCount = stockCount;
    this.viewers =
        viewers == null
            ? null
            : Collections.unmodifiableSet(
                viewers.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
    // A marker equal to the column size means every card in it is face down; an empty column
    // therefore needs marker 0.
    for (int i = 0; i < 10; i++) {
      if (faceUpStart.get(i) < 0 || faceUpStart.get(i) > tableau.get(i).size()) {
        throw new IllegalArgumentException("Bad Spider face-up marker");
      }
    }
    // Dealing always takes ten cards, so a played game's stock is 50, 40, 30, 20, 10 or 0.
    if (phase == 1 && stockCount % 10 != 0) {
      throw new IllegalArgumentException("Stock comes in ten-card deals");
    }
    if (viewers == null && stock == null) {
      throw new IllegalArgumentException("Full state needs its stock");
    }
    // In a view, slots below the marker must be null and the rest real cards; in a full state no
    // slot may be null.
    for (int col = 0; col < 10; col++) {
      for (int i = 0; i < tableau.get(col).size(); i++) {
        boolean hidden = viewers != null && i < faceUpStart.get(col);
        if (tableau.get(col).get(i) == null != hidden) {
          throw new IllegalArgumentException("Incorrect hidden Spider card");
        }
      }
    }
    // Card accounting is checked only for full, dealt states, since views lack the stock and phase
    // 0 holds no cards.
    validateCards(viewers == null && phase == 1, tableau, faceUpStart, stock, completedRuns);
  }

  /** A fresh game ready for the one setup move that chooses the suit count. */
  public static SpiderState deal(Rng rng) {
    if (rng == null) {
      throw new IllegalArgumentException("rng");
    }
    // Two draws, each below Integer.MAX_VALUE, are combined into one long: the first shifted 31
    // bits left and XORed with the second. This is the only use of rng; the deal is later replayed
    // from the seed.
    long seed = (long) rng.nextInt(Integer.MAX_VALUE) << 31 ^ rng.nextInt(Integer.MAX_VALUE);
    // Suit count 0 and phase 0 mark the undealt state whose only legal moves are the three suit
    // choices.
    return new SpiderState(seed, 0, 0, 0, emptyColumns(), zeros(), List.of(), 0, null);
  }

  private static List<List<SpiderCard>> emptyColumns() {
    var out = new ArrayList<List<SpiderCard>>();
    for (int i = 0; i < 10; i++) {
      out.add(List.of());
    }
    return out;
  }

  private static List<Integer> zeros() {
    return Arrays.asList(0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
  }

  /**
   * Ids 0 to 103 are mapped with the chosen suit count, so suits fold while ids stay distinct:
   * with two suits, id 70 gives base 18, rank 6 and suit index (18 / 13) % 2 = 1.
   */
  private SpiderState started(int selected) {
    List<SpiderCard> deck = new ArrayList<>();
    for (int id = 0; id < 104; id++) {
      deck.add(SpiderCard.of(id, selected));
    }
    deck = shuffle(deck, seed);
    var cols = new ArrayList<List<SpiderCard>>();
    var hidden = new ArrayList<Integer>();
    int at = 0;
    for (int c = 0; c < 10; c++) {
      // Columns 0 to 3 get six cards and 4 to 9 get five, 24 + 30 = 54, leaving 50 for the stock;
      // marker n - 1 leaves only the last card of each column face up.
      int n = c < 4 ? 6 : 5;
      cols.add(new ArrayList<>(deck.subList(at, at + n)));
      hidden.add(n - 1);
      at += n;
    }
    return new SpiderState(
        seed, selected, 1, 0, cols, hidden, new ArrayList<>(deck.subList(at, deck.size())),
        deck.size() - at, null);
  }

  private static List<SpiderCard> shuffle(List<SpiderCard> cards, long seed) {
    var out = new ArrayList<>(cards);
    // The seed is XORed with a fixed constant, so one seed always yields the same order; each
    // position i, from the end down, swaps with a random j in 0..i, a Fisher–Yates shuffle.
    var rng = new SeededRng(seed ^ 0x5deece66dL);
    for (int i = out.size() - 1; i > 0; i--) {
      int j = rng.nextInt(i + 1);
      var x = out.get(i);
      out.set(i, out.get(j));
      out.set(j, x);
    }
    return out;
  }

  @Override
  public GameRules rules() {
    return SpiderRules.INSTANCE;
  }

  @Override
  public Player toMove() {
    return Player.ONE;
  }

  @Override
  public int players() {
    return 1;
  }

  @Override
  public Piece pieceAt(int square) {
    return null;
  }

  @Override
  public boolean isFullView() {
    return viewers == null;
  }

  public Set<Player> viewers() {
    return viewers == null ? Set.of() : viewers;
  }

  public int suitCount() {
    return suits;
  }

  public int phase() {
    return phase;
  }

  public int completedRuns() {
    return completedRuns;
  }

  public List<List<SpiderCard>> tableau() {
    return tableau;
  }

  public List<SpiderCard> column(int index) {
    return tableau.get(index);
  }

  public int faceUpStart(int column) {
    return faceUpStart.get(column);
  }

  public int faceDownCount(int column) {
    return faceUpStart.get(column);
  }

  public int stockSize() {
    return stockCount;
  }

  public int stockCount() {
    return stockCount;
  }

  public List<SpiderCard> stock() {
    return stock == null ? List.of() : stock;
  }

  /**
   * Every legal move: the suit-count choice before the deal, then moving runs between columns,
   * or dealing a row when no column is empty.
   */
  @Override
  public List<Move> legalMoves() {
    // The state is immutable, so the list computed once stays valid.
    if (legal != null) {
      return legal;
    }
    if (phase == 0) {
      return legal = List.of(
          Move.place(1, "suits:1"), Move.place(2, "suits:2"), Move.place(4, "suits:4"));
    }
    // Won or lost positions offer nothing, not even a deal.
    if (status().isOver()) {
      return legal = List.of();
    }
    var out = new ArrayList<Move>();
    for (int from = 0; from < 10; from++) {
      var col = tableau.get(from);
      // Every start at or after the face-up marker is tried; the cards from start to the column
      // end must share a suit and fall by one rank, such as spade 9, 8, 7, to move as one unit.
      for (int start = faceUpStart.get(from); start < col.size(); start++) {
        if (!sameSuitDescending(col, start)) {
          continue;
        }
        // The path lists the moving card ids from start to end, then the destination column; apply
        // relies on this shape to count the cards.
        var path = new ArrayList<Integer>();
        for (int i = start; i < col.size(); i++) {
          path.add(col.get(i).id());
        }
        var moving = col.get(start);
        for (int to = 0; to < 10; to++) {
          // Only the lead card's rank matters at the destination, not its suit, and any run may go
          // to an empty column.
          if (to != from && canPlace(moving, tableau.get(to))) {
            var full = new ArrayList<>(path);
            full.add(to);
            out.add(new Move(full, "move"));
          }
        }
      }
    }
    // Dealing a row needs stock left and no empty column.
    if (stockCount > 0 && tableau.stream().noneMatch(List::isEmpty)) {
      out.add(Move.DRAW);
    }
    return legal = List.copyOf(out);
  }

  /**
   * A single card always passes; otherwise each next card must match the suit and be one rank
   * lower.
   */
  private static boolean sameSuitDescending(List<SpiderCard> c, int start) {
    for (int i = start + 1; i < c.size(); i++) {
      var a = c.get(i - 1);
      var b = c.get(i);
      if (a.suit() != b.suit() || b.rank() != a.rank() - 1) {
        return false;
      }
    }
    return true;
  }

  private static boolean canPlace(SpiderCard moving, List<SpiderCard> to) {
    return to.isEmpty() || Lists.last(to).rank() == moving.rank() + 1;
  }

  /** The resulting position, with any completed same-suit run removed. */
  @Override
  public SpiderState apply(Move move) {
    // Views lack the stock and hidden cards, so only a full state can advance.
    if (!isFullView()) {
      throw new IllegalStateException("A Spider view cannot apply a move");
    }
    if (!legalMoves().contains(move)) {
      throw new IllegalArgumentException("Illegal Spider move " + move);
    }
    if (phase == 0) {
      // The promotion text has the form suits:N; the part after the six-character prefix is the
      // suit count.
      return started(Integer.parseInt(move.promotion().substring(6)));
    }
    // Works on mutable copies so this state stays unchanged.
    var cols = new ArrayList<List<SpiderCard>>();
    for (var c : tableau) {
      cols.add(new ArrayList<>(c));
    }
    var hidden = new ArrayList<Integer>(faceUpStart);
    var nextStock = new ArrayList<>(stock);
    int runs = completedRuns;
    if (move.isDraw()) {
      if (cols.stream().anyMatch(List::isEmpty)) {
        throw new IllegalArgumentException("Cannot deal with empty column");
      }
      // One card comes off the end of the stock per column, in order 0 to 9.
      for (int c = 0; c < 10; c++) {
        cols.get(c).add(Lists.removeLast(nextStock));
      }
      // Keeps each newly dealt card face up: a marker equal to the old size drops to the new last
      // index, otherwise it stays, so size 5 with marker 4 keeps 4.
      for (int c = 0; c < 10; c++) {
        hidden.set(c, Math.min(hidden.get(c), cols.get(c).size() - 1));
      }
    } else {
      int destination = move.to();
      // Since the path is card ids plus the destination, count is the number of cards moved, which
      // are the last count cards of the source.
      int count = move.path().size() - 1;
      // The source column is found from the lead card's id, which is unique across both packs.
      int source = sourceOf(Lists.first(move.path()));
      if (source < 0) {
        throw new IllegalArgumentException("Unknown Spider card");
      }
      var moving =
          new ArrayList<>(
              cols.get(source).subList(cols.get(source).size() - count, cols.get(source).size()));
      cols.get(source).subList(cols.get(source).size() - count, cols.get(source).size()).clear();
      cols.get(destination).addAll(moving);
      // If only face-down cards remain, the marker equals the size, and lowering it by one turns
      // the new last card face up; an emptied source keeps marker 0.
      if (!cols.get(source).isEmpty() && hidden.get(source) == cols.get(source).size()) {
        hidden.set(source, hidden.get(source) - 1);
      }
    }
    for (int c = 0; c < 10; c++) {
      // At least 13 face-up cards are needed before a run can go; the loop repeats while more
      // remain.
      while (cols.get(c).size() - hidden.get(c) >= 13) {
        if (!completeRun(cols.get(c))) {
          break;
        }
        // completeRun checked only the last 13 cards, so exactly those are removed.
        cols.get(c).subList(cols.get(c).size() - 13, cols.get(c).size()).clear();
        runs++;
        if (!cols.get(c).isEmpty() && hidden.get(c) == cols.get(c).size()) {
          hidden.set(c, hidden.get(c) - 1);
        }
      }
    }
    // stockCount is taken from the remaining stock list, and the constructor rechecks card
    // conservation.
    return new SpiderState(
        seed, suits, phase, runs, cols, hidden, nextStock, nextStock.size(), null);
  }

  /**
   * Scans every column for the id; -1 when absent.
   */
  private int sourceOf(int id) {
    for (int c = 0; c < 10; c++) {
      for (var card : tableau.get(c)) {
        if (card.id() == id) {
          return c;
        }
      }
    }
    return -1;
  }

  /**
   * The last 13 cards must start with a king and step down one rank each to an ace, all in the
   * king's suit.
   */
  private static boolean completeRun(List<SpiderCard> c) {
    int n = c.size();
    var top = c.get(n - 13);
    if (top.rank() != 13 || top.suit() == null) {
      return false;
    }
    for (int i = n - 12; i < n; i++) {
      var prev = c.get(i - 1);
      var cur = c.get(i);
      if (cur.suit() != top.suit() || cur.rank() != prev.rank() - 1) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null promotion matches any move; the first hit in legalMoves order is returned.
   */
  @Override
  public Optional<Move> findMove(int from, int to, String promotion) {
    return legalMoves().stream()
        .filter(
            m ->
                m.from() == from
                    && m.to() == to
                    && (promotion == null || Objects.equals(m.promotion(), promotion)))
        .findFirst();
  }

  @Override
  public GameStatus status() {
    // Eight removed runs account for all 104 cards.
    if (completedRuns == 8) {
      return GameStatus.winFor(Player.ONE);
    }
    // A loss needs an empty stock and no placeable run; the scan is repeated here without building
    // moves, because legalMoves itself calls status.
    if (phase == 1 && stockCount == 0 && !hasTableauMove()) {
      return GameStatus.LOSS;
    }
    return GameStatus.IN_PROGRESS;
  }

  /**
   * Returns at the first placeable run, using the same start and destination rules as legalMoves.
   */
  private boolean hasTableauMove() {
    for (int from = 0; from < 10; from++) {
      var col = tableau.get(from);
      for (int start = faceUpStart.get(from); start < col.size(); start++) {
        if (!sameSuitDescending(col, start)) {
          continue;
        }
        for (int to = 0; to < 10; to++) {
          if (to != from && canPlace(col.get(start), tableau.get(to))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /** Hides face-down cards, the stock and the seed; a view can only narrow its viewers. */
  @Override
  public SpiderState viewFor(Set<Player> requested) {
    // A view is already masked, so its tableau is reused; requested players outside the current
    // viewers are dropped, so a view never widens.
    if (!isFullView()) {
      var narrowed = EnumSet.noneOf(Player.class);
      if (requested != null) {
        for (var player : requested) {
          if (viewers.contains(player)) {
            narrowed.add(player);
          }
        }
      }
      return new SpiderState(
          0L, suits, phase, completedRuns, tableau, faceUpStart, null, stockCount, narrowed);
    }
    // Cards below each marker become null while face-up cards stay.
    var masked = new ArrayList<List<SpiderCard>>();
    for (int c = 0; c < 10; c++) {
      var source = tableau.get(c);
      var column = new ArrayList<SpiderCard>();
      for (int i = 0; i < source.size(); i++) {
        column.add(i < faceUpStart.get(c) ? null : source.get(i));
      }
      masked.add(column);
    }
    // A null request yields an empty viewer set, which still marks a view rather than a full
    // state.
    return new SpiderState(
        0L, suits, phase, completedRuns, masked, faceUpStart, null, stockCount,
        requested == null ? Set.of() : requested);
  }

  @Override
  public String encode() {
    // Fields run version, suits, phase, runs, seed, stock, ten columns, view tag: 17 in all. Views
    // write seed 0 and only #count for the stock; a fresh deal encodes as SP1|0|0|0|seed|0:-, then
    // ten |0:-, then |F.
    var s =
        new StringBuilder(VERSION)
            .append('|')
            .append(suits)
            .append('|')
            .append(phase)
            .append('|')
            .append(completedRuns)
            .append('|')
            .append(isFullView() ? seed : 0L)
            .append('|')
            .append(isFullView() ? Integer.toString(stockCount) + ":" + ids(stock) : "#" + stockCount);
    for (int c = 0; c < 10; c++) {
      s.append('|').append(faceUpStart.get(c)).append(':').append(ids(tableau.get(c)));
    }
    return s.append('|').append(isFullView() ? "F" : "V" + viewerCodes()).toString();
  }

  /**
   * Null or empty lists encode as -, hidden cards as ?, others as ids joined by commas.
   */
  private static String ids(List<SpiderCard> c) {
    if (c == null || c.isEmpty()) {
      return "-";
    }
    var j = new StringJoiner(",");
    for (var card : c) {
      j.add(card == null ? "?" : Integer.toString(card.id()));
    }
    return j.toString();
  }

  /**
   * Codes follow enum order, so equal viewer sets encode the same.
   */
  private String viewerCodes() {
    var s = new StringBuilder();
    for (var p : Player.values()) {
      if (viewers.contains(p)) {
        s.append(p.code());
      }
    }
    return s.toString();
  }

  public static SpiderState decode(String encoded) {
    // The -1 limit keeps trailing empty fields, so a short string fails the 17-field count.
    var f = encoded.trim().split("\\|", -1);
    if (f.length != 17 || !VERSION.equals(f[0])) {
      throw new IllegalArgumentException("Not Spider SP1");
    }
    int suits = Integer.parseInt(f[1]);
    int phase = Integer.parseInt(f[2]);
    int runs = Integer.parseInt(f[3]);
    long seed = Long.parseLong(f[4]);
    List<SpiderCard> stock;
    int stockCount;
    Set<Player> viewers;
    if (!f[16].equals("F") && !f[16].startsWith("V")) {
      throw new IllegalArgumentException("Bad Spider view");
    }
    // # marks a view's stock carrying only a count; otherwise the field is count:ids as written
    // for full states.
    if (f[5].startsWith("#")) {
      stockCount = Integer.parseInt(f[5].substring(1));
      stock = null;
    } else {
      var q = f[5].split(":", 2);
      if (q.length != 2) {
        throw new IllegalArgumentException("Bad Spider stock");
      }
      // Cards are rebuilt from ids with the stored suit count; a phase-0 string holds only -
      // lists, so no card is built with zero suits.
      stock = parseCards(q[1], suits);
      stockCount = Integer.parseInt(q[0]);
    }
    var cols = new ArrayList<List<SpiderCard>>();
    var hidden = new ArrayList<Integer>();
    for (int c = 0; c < 10; c++) {
      var q = f[6 + c].split(":", 2);
      if (q.length != 2) {
        throw new IllegalArgumentException("Bad Spider column");
      }
      // Marker before the colon, card ids after.
      hidden.add(Integer.parseInt(q[0]));
      cols.add(parseCards(q[1], suits));
    }
    viewers = f[16].equals("F") ? null : parseViewers(f[16].substring(1));
    // A view's seed is forced to 0 whatever the string holds, and the constructor rechecks every
    // invariant.
    return new SpiderState(
        f[16].equals("F") ? seed : 0L, suits, phase, runs, cols, hidden, stock, stockCount, viewers);
  }

  private static List<SpiderCard> parseCards(String text, int suits) {
    if (text.equals("-")) {
      return List.of();
    }
    var out = new ArrayList<SpiderCard>();
    for (var x : text.split(",")) {
      out.add(x.equals("?") ? null : SpiderCard.of(Integer.parseInt(x), suits));
    }
    return out;
  }

  /**
   * Each character maps to one player; an empty string gives an empty set, which is still a view.
   */
  private static Set<Player> parseViewers(String text) {
    var out = EnumSet.noneOf(Player.class);
    for (char c : text.toCharArray()) {
      out.add(Player.fromCode(c));
    }
    return out;
  }

  private static void validateCards(
      boolean full,
      List<List<SpiderCard>> cols,
      List<Integer> hidden,
      List<SpiderCard> stock,
      int completedRuns) {
    if (!full) {
      return;
    }
    // Each of the 104 ids may appear at most once across columns and stock.
    boolean[] seen = new boolean[104];
    int count = 0;
    for (var col : cols) {
      for (var card : col) {
        if (card == null) {
          throw new IllegalArgumentException("Full Spider card is hidden");
        }
        if (seen[card.id()]) {
          throw new IllegalArgumentException("Duplicate Spider card");
        }
        seen[card.id()] = true;
        count++;
      }
    }
    if (stock != null) {
      for (var card : stock) {
        if (card == null) {
          throw new IllegalArgumentException("Full Spider stock is hidden");
        }
        if (seen[card.id()]) {
          throw new IllegalArgumentException("Duplicate Spider card");
        }
        seen[card.id()] = true;
        count++;
      }
    }
    // Cards present plus 13 per removed run must total 104, so 2 runs need 78 cards in columns and
    // stock.
    if (count + completedRuns * 13 != 104) {
      throw new IllegalArgumentException("Bad Spider card conservation");
    }
  }

  @Override
  public boolean equals(Object o) {
    // Comparing encodings makes seed, viewers, markers and every card id count, but not the cached
    // move list.
    return o instanceof SpiderState x && encode().equals(x.encode());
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
