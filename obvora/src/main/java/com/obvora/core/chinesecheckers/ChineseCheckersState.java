package com.obvora.core.chinesecheckers;

import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.util.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable star-board position and rules engine for Chinese Checkers.
 *
 * <p>A legal action is either a single step, one contiguous hop chain, or a
 * pass.
 */
public final class ChineseCheckersState implements GameState {

  /** Marble piece kind. */
  public static final String MARBLE = "marble";

  /** Marbles supplied to every player. */
  public static final int MARBLES_PER_PLAYER = 10;

  /**
   * This is 61 hexagon holes plus six camps of ten. The static initializer fails class loading if
   * the generated count differs.
   */
  public static final int BOARD_SIZE = 121;

  /** The six hexagonal directions, in rotational order. */
  public static final List<Position> DIRECTIONS = List.of(
      new Position(1, 0), new Position(1, -1), new Position(0, -1),
      new Position(-1, 0), new Position(-1, 1), new Position(0, 1));

  /** Stable board coordinates, indexed by square id. */
  public static final List<Position> POSITIONS;

  /**
   * This is the inverse of POSITIONS. A null lookup means the point is off the board, and the move
   * generator uses that as its edge test.
   */
  private static final Map<Position, Integer> INDEX;
  /**
   * Camp d lies beyond DIRECTIONS.get(d), so camps d and (d + 3) % 6 face each other.
   */
  private static final List<Set<Position>> CAMPS;

  /** Number of active players, from two through four. */
  private final int players;

  /** Current side to move. */
  private final Player toMove;

  /** Occupancy of the fixed 121 holes. */
  private final Player[] board;

  /** Consecutive passes since {@link #board} last changed. */
  private final int passes;

  /**
   * Filled on the first call to legalMoves. The other fields are final and the board array is
   * never written after construction, so recomputing gives an equal list.
   */
  private List<Move> legalMoves;

  static {
    // These are the axial points with hex distance max(|q|, |r|, |q + r|) of at most four. There
    // are 61 of them, and they take ids 0 through 60 in q-major order.
    List<Position> positions = new ArrayList<>();
    for (int q = -4; q <= 4; q++) {
      for (int r = -4; r <= 4; r++) {
        if (Math.max(Math.max(Math.abs(q), Math.abs(r)), Math.abs(q + r)) <= 4) {
          positions.add(new Position(q, r));
        }
      }
    }
    // The central hexagon first, then the six camps around the star.
    for (int direction = 0; direction < 6; direction++) {
      Position outward = DIRECTIONS.get(direction);
      Position across = DIRECTIONS.get((direction + 5) % 6);
      for (int rank = 0; rank < 4; rank++) {
        for (int file = 0; file < 4 - rank; file++) {
          // Each rank has 4 - rank files, so a camp holds 4 + 3 + 2 + 1 = 10 holes. For direction
          // 0, outward is (1, 0) and across is (0, 1): rank 0 runs from (5, -4) to (5, -1), and
          // rank 3 is the tip (8, -4).
          positions.add(outward.scale(5 + rank).add(across.scale(file - 4)));
        }
      }
    }
    Map<Position, Integer> indexes = new HashMap<>();
    for (int i = 0; i < positions.size(); i++) {
      // A duplicate would make two ids share one point and break INDEX as an inverse.
      if (indexes.put(positions.get(i), i) != null) {
        throw new AssertionError("duplicate board point");
      }
    }
    if (positions.size() != BOARD_SIZE) {
      throw new AssertionError("star board has " + positions.size() + " holes");
    }
    POSITIONS = Collections.unmodifiableList(positions);
    INDEX = Collections.unmodifiableMap(indexes);
    // This uses the same formula and order as the loop above, so camp d holds exactly ids 61 + 10d
    // through 70 + 10d. The two loops must change together.
    List<Set<Position>> camps = new ArrayList<>();
    for (int direction = 0; direction < 6; direction++) {
      Position outward = DIRECTIONS.get(direction);
      Position across = DIRECTIONS.get((direction + 5) % 6);
      Set<Position> camp = new HashSet<>();
      for (int rank = 0; rank < 4; rank++) {
        for (int file = 0; file < 4 - rank; file++) {
          camp.add(outward.scale(5 + rank).add(across.scale(file - 4)));
        }
      }
      camps.add(Collections.unmodifiableSet(camp));
    }
    CAMPS = Collections.unmodifiableList(camps);
  }

  /**
   * Creates a position with no passes recorded.
   *
   * @param players active-player count
   * @param toMove side to move
   * @param board occupancy by square id
   */
  private ChineseCheckersState(int players, Player toMove, Player[] board) {
    // Used by apply after a step or hop, so any board change resets the pass count to zero.
    this(players, toMove, board, 0);
  }

  /**
   * Creates an immutable position.
   *
   * @param players active-player count, from two through four
   * @param toMove side to move
   * @param board exactly 121 occupancies
   * @param passes consecutive passes; the game is drawn at {@code players}
   */
  private ChineseCheckersState(int players, Player toMove, Player[] board, int passes) {
    if (players < 2 || players > 4) {
      throw new IllegalArgumentException("Chinese Checkers supports 2-4 players");
    }
    // The side to move must be an active seat; with two players only ONE and TWO are accepted.
    if (toMove == null || toMove.ordinal() >= players) {
      throw new IllegalArgumentException("invalid side to move");
    }
    if (board.length != BOARD_SIZE) {
      throw new IllegalArgumentException("bad board size");
    }
    this.players = players;
    this.toMove = toMove;
    // Copied so that a caller changing its array cannot change this state. A pass in apply hands
    // over this state's own board array.
    this.board = board.clone();
    // A pass count equal to players is allowed; status reports that state as a draw.
    if (passes < 0 || passes > players) {
      throw new IllegalArgumentException("invalid pass count");
    }
    this.passes = passes;
  }

  /**
   * Builds the opening for {@code players} seats.
   *
   * @param players active-player count, from two through four
   * @return the starting position
   */
  public static ChineseCheckersState start(int players) {
    // Each active seat gets its ten marbles in its home camp, and the other camps stay empty.
    Player[] board = new Player[BOARD_SIZE];
    for (int seat = 0; seat < players; seat++) {
      for (Position position : CAMPS.get(campFor(Player.of(seat), players))) {
        board[index(position)] = Player.of(seat);
      }
    }
    // ONE always moves first.
    return new ChineseCheckersState(players, Player.ONE, board);
  }

  /**
   * Creates the two-player opening.
   *
   * @return the starting position
   */
  public static ChineseCheckersState initial() {
    return start(2);
  }

  /**
   * Builds a position from marble placements.
   *
   * @param players active-player count
   * @param toMove side to move
   * @param marbles occupied board points
   * @return the position
   */
  public static ChineseCheckersState of(int players, Player toMove,
      Map<Position, Player> marbles) {
    Player[] board = new Player[BOARD_SIZE];
    for (Map.Entry<Position, Player> marble : marbles.entrySet()) {
      Integer index = INDEX.get(marble.getKey());
      // Rejects off-board points, null owners and seats that are not active in a game of this
      // size.
      if (index == null || marble.getValue() == null || marble.getValue().ordinal() >= players) {
        throw new IllegalArgumentException("invalid marble");
      }
      if (board[index] != null) {
        throw new IllegalArgumentException("overlapping marbles");
      }
      board[index] = marble.getValue();
    }
    return new ChineseCheckersState(players, toMove, board);
  }

  /** Returns the board coordinates, indexed by square id. */
  public static List<Position> boardPositionGeometry() {
    return POSITIONS;
  }

  /** Returns a position's stable ordinal id. */
  public static int positionId(Position position) {
    return index(position);
  }

  /** Returns the coordinates for a stable ordinal id. */
  public static Position position(int square) {
    return POSITIONS.get(square);
  }

  /** Returns a seat's home camp in the two-player position. */
  public static Set<Position> home(Player player) {
    // In two-player geometry ONE starts in camp 0 and TWO in camp 3.
    return CAMPS.get(campFor(player, 2));
  }

  /** Returns a seat's destination camp in the two-player position. */
  public static Set<Position> goal(Player player) {
    // The goal is always the camp opposite the home camp.
    return CAMPS.get((campFor(player, 2) + 3) % 6);
  }

  /** Returns a seat's home camp in {@code players}-player geometry. */
  public static Set<Position> home(Player player, int players) {
    return CAMPS.get(campFor(player, players));
  }

  /** Returns a seat's destination camp in {@code players}-player geometry. */
  public static Set<Position> goal(Player player, int players) {
    return CAMPS.get((campFor(player, players) + 3) % 6);
  }

  /** Returns this position's home camp. */
  public Set<Position> homeCamp(Player player) {
    return home(player, players);
  }

  /** Returns this position's destination camp. */
  public Set<Position> goalCamp(Player player) {
    return goal(player, players);
  }

  /** Returns the number of active seats. */
  public int playerCount() {
    return players;
  }

  /** Returns a seat's marble count on the board. */
  public int marbles(Player player) {
    // Passing null counts the empty holes.
    int count = 0;
    for (Player owner : board) {
      if (owner == player) {
        count++;
      }
    }
    return count;
  }

  /** Returns the marble owner at a coordinate, or {@code null}. */
  public Player ownerAt(Position point) {
    // An off-board point yields null, the same as an empty hole.
    Integer index = INDEX.get(point);
    return index == null ? null : board[index];
  }

  /** Tests membership in a camp with a stable id. */
  public boolean inCamp(Position point, int camp) {
    return CAMPS.get(camp).contains(point);
  }

  /**
   * Returns the home camp id for a seat.
   *
   * @param player the seat
   * @return a camp id, from zero through five
   */
  private static int campFor(Player player, int players) {
    // Three players take alternate camps 0, 2 and 4, so every goal (3, 5 and 1) starts empty. FOUR
    // is never an active seat in this case.
    if (players == 3) {
      return switch (Objects.requireNonNull(player)) {
        case ONE -> 0;
        case TWO -> 2;
        case THREE -> 4;
        case FOUR -> 0;
      };
    }
    if (players == 4) {
      // Four players form opposed pairs. ONE and THREE swap camps 0 and 3, TWO and FOUR swap camps
      // 1 and 4, and camps 2 and 5 stay empty.
      return switch (Objects.requireNonNull(player)) {
        case ONE -> 0;
        case TWO -> 1;
        case THREE -> 3;
        case FOUR -> 4;
      };
    }
    // This is the two-player layout, also returned for any count other than three or four. THREE
    // and FOUR mirror ONE and TWO.
    return switch (Objects.requireNonNull(player)) {
      case ONE -> 0;
      case TWO -> 3;
      case THREE -> 0;
      case FOUR -> 3;
    };
  }

  /** Returns the stable id for a coordinate, rejecting points off the board. */
  private static int index(Position point) {
    Integer index = INDEX.get(point);
    if (index == null) {
      throw new IllegalArgumentException("not a board position: " + point);
    }
    return index;
  }

  /** {@inheritDoc} */
  @Override
  public ChineseCheckersRules rules() {
    return ChineseCheckersRules.INSTANCE;
  }

  /** {@inheritDoc} */
  @Override
  public Player toMove() {
    return toMove;
  }

  /** Returns the number of active players. */
  @Override
  public int players() {
    return players;
  }

  /** Returns the marble at a square, or {@code null}. */
  @Override
  public Piece pieceAt(int square) {
    // Out-of-range ids return null instead of throwing.
    return square < 0 || square >= BOARD_SIZE || board[square] == null
        ? null
        : new Piece(MARBLE, board[square]);
  }

  /**
   * Returns single steps and hop chains for the current side.
   *
   * <p>A hop chain never lands on the same hole twice. A marble in its
   * destination camp may only move within that camp.
   *
   * @return this state's move list, which may contain only
   *     {@link Move#PASS}
   */
  @Override
  public List<Move> legalMoves() {
    if (legalMoves != null) {
      return legalMoves;
    }
    // A finished game yields an empty list, not a pass.
    if (status().isOver()) {
      legalMoves = List.of();
      return legalMoves;
    }
    List<Move> out = new ArrayList<>();
    for (int from = 0; from < BOARD_SIZE; from++) {
      if (board[from] != toMove) {
        continue;
      }
      Position start = POSITIONS.get(from);
      for (Position direction : DIRECTIONS) {
        Position to = start.add(direction);
        Integer target = INDEX.get(to);
        if (target != null && board[target] == null
            && canRest(toMove, to) && canLeave(toMove, start, to)) {
          out.add(new Move(List.of(from, target), null));
        }
      }
      // The origin is marked empty so the moving marble cannot hop over its own start. The visited
      // set keeps it from landing there.
      boolean[] occupied = new boolean[BOARD_SIZE];
      for (int i = 0; i < BOARD_SIZE; i++) {
        occupied[i] = board[i] != null;
      }
      occupied[from] = false;
      Set<Integer> visited = new HashSet<>();
      visited.add(from);
      collectHops(from, from, occupied, visited, new ArrayList<>(List.of(from)), out);
    }
    // When no step or hop is available, a pass is the only legal action. The stored list is
    // unmodifiable.
    legalMoves = out.isEmpty() ? List.of(Move.PASS) : List.copyOf(out);
    return legalMoves;
  }

  /**
   * Depth-first search over simple jump chains.
   *
   * @param current current marble square
   * @param occupied occupancy after the partial hop
   * @param visited landing holes already used, including the origin
   * @param path landing sequence, beginning at the origin
   */
  private void collectHops(int start, int current, boolean[] occupied,
      Set<Integer> visited, List<Integer> path, List<Move> out) {
    // Each level adds one landing to visited, so the search depth is bounded by the 121 holes. The
    // same end hole reached along different chains gives separate moves.
    Position point = POSITIONS.get(current);
    for (Position direction : DIRECTIONS) {
      Integer over = INDEX.get(point.add(direction));
      // A hop jumps one occupied neighbour and lands on the next hole in the same direction. Both
      // holes must be on the board.
      Integer landing = INDEX.get(point.add(direction.scale(2)));
      if (over == null || landing == null || !occupied[over]
          || occupied[landing] || visited.contains(landing)) {
        continue;
      }
      Position landingPoint = POSITIONS.get(landing);
      // This is checked at every landing. Once a chain enters its goal camp, every later landing
      // must stay inside it.
      if (!canLeave(toMove, point, landingPoint)) {
        continue;
      }
      boolean[] next = occupied.clone();
      next[current] = false;
      next[landing] = true;
      Set<Integer> nextVisited = new HashSet<>(visited);
      nextVisited.add(landing);
      List<Integer> nextPath = new ArrayList<>(path);
      nextPath.add(landing);
      // Only landings where the marble may rest become moves. The search continues through the
      // others, so a chain may cross a camp it may not stop in.
      if (canRest(toMove, landingPoint)) {
        out.add(new Move(nextPath, null));
      }
      collectHops(start, landing, next, nextVisited, nextPath, out);
    }
  }

  /** A marble in its destination camp may only move within that camp. */
  private boolean canLeave(Player player, Position from, Position to) {
    return !inGoal(player, from) || inGoal(player, to);
  }

  /** Tests whether a point is in the seat's destination camp. */
  private boolean inGoal(Player player, Position point) {
    return goal(player, players).contains(point);
  }

  /** A marble may only stop in its own home camp, the opposite camp, or outside the camps. */
  private boolean canRest(Player player, Position point) {
    // Any camp other than the seat's home and the camp opposite it is closed for stopping, whether
    // occupied or not.
    int ownCamp = campFor(player, players);
    for (int camp = 0; camp < CAMPS.size(); camp++) {
      if (CAMPS.get(camp).contains(point)) {
        return camp == ownCamp || camp == (ownCamp + 3) % 6;
      }
    }
    return true;
  }

  /**
   * Applies a step, hop chain, or pass.
   *
   * @param move the action to play
   * @return the successor state
   * @throws IllegalArgumentException if the action is not legal here
   */
  @Override
  public ChineseCheckersState apply(Move move) {
    if (!isLegal(move)) {
      throw new IllegalArgumentException("illegal Chinese Checkers move: " + move);
    }
    if (move.isPass()) {
      // A pass keeps the board and adds one to the run of consecutive passes.
      return new ChineseCheckersState(players, toMove.next(players), board, passes + 1);
    }
    List<Integer> path = move.path();
    Player[] next = board.clone();
    int from = Lists.first(path);
    int current = from;
    // The origin is cleared first, so only the final landing ends up holding the marble.
    next[from] = null;
    // A two-entry path is either a step at distance one or a single hop at distance two.
    if (path.size() == 2) {
      Position a = POSITIONS.get(from);
      Position b = POSITIONS.get(path.get(1));
      int dq = b.q - a.q;
      int dr = b.r - a.r;
      // This is hex distance. For example, from (0, 0) to (2, -2) it is max(2, 2, 0) = 2, a hop
      // with midpoint (1, -1).
      int distance = Math.max(Math.max(Math.abs(dq), Math.abs(dr)), Math.abs(dq + dr));
      if (distance == 1) {
        next[path.get(1)] = toMove;
      } else if (distance == 2) {
        int midpoint = index(new Position(a.q + dq / 2, a.r + dr / 2));
        if (next[midpoint] == null || next[path.get(1)] != null) {
          throw new IllegalArgumentException("hop is not over an occupied hole");
        }
        next[path.get(1)] = toMove;
      } else {
        throw new IllegalArgumentException("not a step or hop");
      }
    } else {
      for (int i = 1; i < path.size(); i++) {
        int destination = path.get(i);
        Position a = POSITIONS.get(current);
        Position b = POSITIONS.get(destination);
        int dq = b.q - a.q;
        int dr = b.r - a.r;
        if (Math.max(Math.max(Math.abs(dq), Math.abs(dr)), Math.abs(dq + dr)) != 2) {
          throw new IllegalArgumentException("not a hop");
        }
        Position midpoint = new Position(a.q + dq / 2, a.r + dr / 2);
        int midIndex = index(midpoint);
        if (next[midIndex] == null || next[destination] != null) {
          throw new IllegalArgumentException("hop is not over an occupied hole");
        }
        next[destination] = toMove;
        current = destination;
        if (i + 1 < path.size()) {
          // Intermediate landings are left empty again.
          next[current] = null;
        }
      }
    }
    // The three-argument constructor resets passes, so a run of passes only counts while nobody
    // moves.
    return new ChineseCheckersState(players, toMove.next(players), next);
  }

  /**
   * Reports a win when a seat's destination camp holds only its marbles, or
   * is full with at least one of them; a draw once every seat has passed in a
   * row.
   *
   * @return the current game status
   */
  @Override
  public GameStatus status() {
    // Seats are checked in order, so if two seats qualify at once, the lower seat is reported.
    for (int seat = 0; seat < players; seat++) {
      Player who = Player.of(seat);
      boolean allOwn = true;
      boolean full = true;
      int own = 0;
      for (Position point : goal(who, players)) {
        Player at = ownerAt(point);
        allOwn &= at == who;
        full &= at != null;
        if (at == who) {
          own++;
        }
      }
      // The full-camp rule stops opponents from blocking a win by parking in the goal. For
      // example, seven own marbles plus three others already win.
      if (allOwn || (full && own > 0)) {
        return GameStatus.winFor(who);
      }
    }
    // The pass count reaches players only when every active seat has passed in a row.
    return passes >= players ? GameStatus.DRAW : GameStatus.IN_PROGRESS;
  }

  /** Encodes as {@code CC1 players side board [passes]}. */
  @Override
  public String encode() {
    StringBuilder b = new StringBuilder("CC1 ").append(players).append(' ')
        .append(toMove.code()).append(' ');
    for (Player p : board) {
      b.append(p == null ? '.' : p.code());
    }
    // A zero pass count is left out, so each position has a single encoding: four fields without
    // passes, five with.
    if (passes > 0) {
      b.append(' ').append(passes);
    }
    return b.toString();
  }

  /**
   * Decodes an encoded position.
   *
   * @param encoded the persisted position
   * @return the decoded position
   * @throws IllegalArgumentException for malformed encodings
   */
  public static ChineseCheckersState decode(String encoded) {
    // A null argument fails here, before the try, and is not wrapped.
    String[] f = encoded.trim().split("\\s+");
    if ((f.length != 4 && f.length != 5) || !f[0].equals("CC1")) {
      throw new IllegalArgumentException("Not Chinese Checkers: " + encoded);
    }
    try {
      int players = Integer.parseInt(f[1]);
      Player turn = Player.fromCode(f[2].charAt(0));
      if (f[3].length() != BOARD_SIZE) {
        throw new IllegalArgumentException("bad board");
      }
      Player[] board = new Player[BOARD_SIZE];
      for (int i = 0; i < BOARD_SIZE; i++) {
        if (f[3].charAt(i) != '.') {
          board[i] = Player.fromCode(f[3].charAt(i));
        }
      }
      int passes = 0;
      if (f.length == 5) {
        // Rejects zero and leading zeros, which encode never writes, so every accepted string
        // matches exactly one encoding.
        if (!f[4].matches("[1-9][0-9]*")) {
          throw new IllegalArgumentException("bad pass count");
        }
        passes = Integer.parseInt(f[4]);
        if (passes > players) {
          throw new IllegalArgumentException("bad pass count");
        }
      }
      return new ChineseCheckersState(players, turn, board, passes);
    } catch (RuntimeException e) {
      throw new IllegalArgumentException("Not Chinese Checkers: " + encoded, e);
    }
  }

  /** Value equality by canonical encoding. */
  @Override
  public boolean equals(Object o) {
    // This compares players, side to move, board and passes. The cached move list plays no part.
    return o instanceof ChineseCheckersState s && encode().equals(s.encode());
  }

  /** Consistent with {@link #equals(Object)}. */
  @Override
  public int hashCode() {
    return encode().hashCode();
  }

  /**
   * Axial coordinate of a hole on the star board.
   *
   * @param q first axial coordinate
   * @param r second axial coordinate
   */
  public record Position(int q, int r) {

    /**
     * Component-wise sum, used to step along DIRECTIONS.
     */
    public Position add(Position that) {
      return new Position(q + that.q, r + that.r);
    }

    /**
     * scale(2) gives a hop's landing offset; scale(5 + rank) reaches the camp rows.
     */
    public Position scale(int that) {
      return new Position(q * that, r * that);
    }
  }
}
