/*
 * Models a two-player Sea Battle game as an immutable state with a setup phase, where each side
 * places its five ships in order, followed by a firing phase of alternating shots. Ship positions
 * live in per-player parallel arrays, while shots and hits are per-shooter BigInteger bitmasks
 * indexed by cell. The constructor validates every invariant, so each state built by start, apply,
 * decode or viewFor is checked. legalMoves drives both phases and apply enforces them. viewFor
 * strips the opponents' fleets into a non-full state that can be shown but not advanced. encode
 * and decode round-trip all of this through an eight-field text.
 */
package com.obvora.core.seabattle;

import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Sea Battle is a hidden-information battleship game.
 * Fleets are secret from the opposing player, so a view keeps only the viewer's own ship
 * positions; opponent ships are revealed one cell at a time through hit and miss.
 *
 * <p>The board is 10x10 and the fleet lengths are 5, 4, 3, 3, 2.
 * Cells are square indices in row-major order. Orientation is {@code 0} horizontal and {@code 1}
 * vertical, while a ship start names its left end or top end respectively.
 */
public final class SeaBattleState implements GameState {

    /**
     * The FLEET lengths add up to 5 + 4 + 3 + 3 + 2 = 17 ship cells per side, which is the hit
     * count status waits for.
     */
    public static final int SIZE = 10;
    public static final int CELLS = SIZE * SIZE;
    public static final int SHIPS = 5;
    /** Fleet lengths, in placement order. */
    public static final int[] FLEET = {5, 4, 3, 3, 2};

    private final Player toMove;
    /** Per-player ship data as parallel arrays. Start is -1 until that ship is placed. */
    private final int[][] starts;
    private final int[][] orientations;
    private final int[] placed;
    /**
     * Bit n stands for cell n. A shooter's hits must be a subset of its own shots, and the
     * constructor enforces this.
     */
    private final BigInteger[] shots;
    private final BigInteger[] hits;
    /**
     * True for a real game state. False for a viewFor result, where unseen fleets read as -1 and
     * apply is refused.
     */
    private final boolean full;
    private List<Move> legalMoves;

    private SeaBattleState(Player toMove, int[][] starts, int[][] orientations, int[] placed,
                           BigInteger[] shots, BigInteger[] hits, boolean full) {
        this.toMove = toMove;
        // Fields are assigned before validation because the overlap check calls fleetCells, which
        // reads this.starts and this.orientations.
        this.starts = copy(starts);
        this.orientations = copy(orientations);
        this.placed = placed.clone();
        this.shots = shots.clone();
        this.hits = hits.clone();
        this.full = full;
        // Each array must hold exactly one entry per player, indexed by ordinal, and toMove must
        // be ONE or TWO.
        if (toMove.ordinal() > 1 || starts.length != 2 || orientations.length != 2 || placed.length != 2
                || shots.length != 2 || hits.length != 2) {
            throw new IllegalArgumentException("Invalid Sea Battle dimensions");
        }
        for (int p = 0; p < 2; p++) {
            if (starts[p].length != SHIPS || orientations[p].length != SHIPS || placed[p] < 0
                    || placed[p] > SHIPS || shots[p].signum() < 0 || shots[p].bitLength() > CELLS
                    || hits[p].signum() < 0 || hits[p].andNot(shots[p]).signum() != 0) {
                throw new IllegalArgumentException("Invalid fleet or shot mask");
            }
            BigInteger occupied = BigInteger.ZERO;
            for (int ship = 0; ship < SHIPS; ship++) {
                int start = starts[p][ship];
                int orientation = orientations[p][ship];
                if (start < 0) {
                    // An unplaced ship must be -1:-1. In a full state every ship below placed[p]
                    // must be present, whereas a view may hide them.
                    if (start != -1 || orientation != -1 || full && ship < placed[p]) {
                        throw new IllegalArgumentException("Missing ship");
                    }
                    continue;
                }
                // A placed ship's index must be below placed[p], so ships are filled in FLEET
                // order. Its start must be on the board and its orientation 0 or 1.
                if (ship >= placed[p] || start >= CELLS || orientation < 0 || orientation > 1) {
                    throw new IllegalArgumentException("Invalid ship position");
                }
                // along is the column for a horizontal ship and the row for a vertical one. Start
                // 7 horizontal with length 3 gives 7 + 3 = 10 and fits on cells 7, 8 and 9. Length
                // 4 gives 11 and is rejected.
                int along = orientation == 0 ? start % SIZE : start / SIZE;
                if (along + FLEET[ship] > SIZE) {
                    throw new IllegalArgumentException("Invalid ship position");
                }
                // Each cell is marked in a per-player bitmask, so any cell shared by two ships of
                // one fleet fails.
                for (int cell : fleetCells(Player.of(p), ship)) {
                    if (occupied.testBit(cell)) {
                        throw new IllegalArgumentException("Overlapping ships");
                    }
                    occupied = occupied.setBit(cell);
                }
            }
        }
    }

    /** New game: empty boards and player one placing first. */
    public static SeaBattleState start() {
        int[][] starts = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        int[][] orientations = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        return new SeaBattleState(Player.ONE, starts, orientations, new int[]{0, 0},
                new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO},
                new BigInteger[]{BigInteger.ZERO, BigInteger.ZERO}, true);
    }

    /** Whether a player has finished placing all five ships. */
    public boolean setupComplete(Player player) {
        return placed[player.ordinal()] == SHIPS;
    }

    /** Number of ships a player has placed so far. */
    public int placedShips(Player player) {
        return placed[player.ordinal()];
    }

    /** Length of the ship currently being placed, or 0 once setup is complete. */
    public int nextShipLength() {
        return isSetup() ? FLEET[placed[toMove.ordinal()]] : 0;
    }

    /** Ship start square, or -1 when unset. */
    public int shipStart(Player player, int ship) {
        return starts[player.ordinal()][ship];
    }

    /** Ship orientation: 0 along a row, 1 down a column, and -1 when unset. */
    public int shipOrientation(Player player, int ship) {
        return orientations[player.ordinal()][ship];
    }

    public BigInteger shotMask(Player shooter) {
        return shots[shooter.ordinal()];
    }

    public BigInteger hitMask(Player shooter) {
        return hits[shooter.ordinal()];
    }

    public boolean isSetup() {
        // Setup lasts until both players have placed all five ships. Shooting only begins
        // afterwards.
        return placed[0] < SHIPS || placed[1] < SHIPS;
    }

    /** Whether the shooter's shot at a cell found a ship. */
    public boolean isHit(Player shooter, int cell) {
        return hits[shooter.ordinal()].testBit(cell);
    }

    /** Whether the shooter has shot at a cell. */
    public boolean wasShot(Player shooter, int cell) {
        return shots[shooter.ordinal()].testBit(cell);
    }

    /** Cells occupied by one of a player's ships, or empty if it is not placed. */
    public int[] fleetCells(Player player, int ship) {
        if (ship < 0 || ship >= SHIPS || starts[player.ordinal()][ship] < 0) {
            return new int[0];
        }
        int[] cells = new int[FLEET[ship]];
        int start = starts[player.ordinal()][ship];
        int o = orientations[player.ordinal()][ship];
        for (int i = 0; i < cells.length; i++) {
            // Horizontal ships step by 1 and vertical ones by SIZE. The length-2 ship placed
            // vertically at 23 covers 23 and 33.
            cells[i] = start + (o == 0 ? i : i * SIZE);
        }
        return cells;
    }

    @Override public SeaBattleRules rules() { return SeaBattleRules.INSTANCE; }
    @Override public Player toMove() { return toMove; }

    @Override
    public Piece pieceAt(int square) {
        if (square < 0 || square >= CELLS) {
            return null;
        }
        // Shots from both sides are merged, and a hit outranks a miss. Unshot cells return null,
        // so ship positions never appear here.
        if (hits[0].or(hits[1]).testBit(square)) {
            return new Piece("hit", toMove);
        }
        if (shots[0].or(shots[1]).testBit(square)) {
            return new Piece("miss", toMove);
        }
        return null;
    }

    @Override
    public List<Info> info() {
        return List.of(new Info("shots.1", shots[0].bitCount()), new Info("shots.2", shots[1].bitCount()));
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves != null) {
            return legalMoves;
        }
        // Once a fleet is sunk no moves are offered. During setup status never reports an end.
        if (status().isOver()) {
            return legalMoves = List.of();
        }
        if (isSetup()) {
            List<Move> out = new ArrayList<>();
            // Setup offers the mover's next ship at every cell and orientation that fits. The
            // orientation travels as the move's promotion text, 'h' or 'v'.
            int len = FLEET[placed[toMove.ordinal()]];
            for (int cell = 0; cell < CELLS; cell++) {
                for (int o = 0; o < 2; o++) {
                    if (validPlacement(toMove, cell, o, len)) {
                        out.add(Move.place(cell, o == 0 ? "h" : "v"));
                    }
                }
            }
            return legalMoves = List.copyOf(out);
        }
        List<Move> out = new ArrayList<>();
        BigInteger mask = shots[toMove.ordinal()];
        // In the firing phase, every cell the mover has not yet shot at is a target.
        for (int cell = 0; cell < CELLS; cell++) {
            if (!mask.testBit(cell)) {
                out.add(Move.place(cell));
            }
        }
        return legalMoves = List.copyOf(out);
    }

    @Override
    public Optional<Move> findMove(int from, int to, String promotion) {
        // Matching on promotion as well as squares keeps the 'h' and 'v' placements at one cell
        // apart.
        return legalMoves().stream()
                .filter(m -> m.from() == from && m.to() == to && Objects.equals(m.promotion(), promotion))
                .findFirst();
    }

    @Override
    public SeaBattleState apply(Move move) {
        // Only full states advance, since a view may lack the opponent's fleet needed to decide
        // hits.
        if (!full) {
            throw new IllegalStateException("A Sea Battle view cannot apply moves");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal Sea Battle move " + move);
        }
        if (isSetup()) {
            int p = toMove.ordinal();
            int ship = placed[p];
            int cell = move.to();
            // Any promotion other than "v" places the ship horizontally.
            int o = "v".equals(move.promotion()) ? 1 : 0;
            int[][] ns = copy(starts);
            int[][] no = copy(orientations);
            int[] np = placed.clone();
            ns[p][ship] = cell;
            no[p][ship] = o;
            np[p]++;
            // ONE places all five ships, then TWO places its five, then ONE fires first. After
            // ONE's fifth ship, placed is {5, 0} and the turn passes to TWO. At {5, 5} it returns
            // to ONE.
            Player next = np[0] == SHIPS && np[1] < SHIPS ? Player.TWO : np[1] == SHIPS ? Player.ONE : toMove;
            return new SeaBattleState(next, ns, no, np, shots, hits, true);
        }
        int cell = move.to();
        int p = toMove.ordinal();
        // The shot is recorded even on a miss. The hit bit is set only when the opponent's fleet
        // covers the cell, and the turn always alternates in this phase.
        BigInteger mask = shots[p].setBit(cell);
        BigInteger hm = hits[p];
        if (shipAt(toMove.other(), cell) >= 0) {
            hm = hm.setBit(cell);
        }
        BigInteger[] sm = shots.clone();
        BigInteger[] hh = hits.clone();
        sm[p] = mask;
        hh[p] = hm;
        return new SeaBattleState(toMove.other(), starts, orientations, placed, sm, hh, true);
    }

    /** The index of the ship sitting on a cell belonging to some player's fleet, or -1. */
    private int shipAt(Player owner, int cell) {
        for (int s = 0; s < SHIPS; s++) {
            for (int c : fleetCells(owner, s)) {
                if (c == cell) {
                    return s;
                }
            }
        }
        return -1;
    }

    private boolean validPlacement(Player p, int cell, int o, int len) {
        int row = cell / SIZE;
        int col = cell % SIZE;
        // end is the last column or row touched, which also stops a horizontal ship from wrapping
        // onto the next row. Row 6 vertical with length 5 ends at 10, so it is off the board.
        int end = o == 0 ? col + len - 1 : row + len - 1;
        if (end >= SIZE) {
            return false;
        }
        // Ships may not overlap an already placed ship.
        for (int s = 0; s < placed[p.ordinal()]; s++) {
            for (int c : fleetCells(p, s)) {
                for (int i = 0; i < len; i++) {
                    if (cell + (o == 0 ? i : i * SIZE) == c) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    public GameStatus status() {
        // A player wins once they have hit every ship cell: 5 + 4 + 3 + 3 + 2 hits.
        for (Player p : new Player[]{Player.ONE, Player.TWO}) {
            // Fleet cells never overlap, so 17 distinct hit cells mean every ship cell was hit.
            // ONE is checked before TWO.
            if (!isSetup() && hits[p.ordinal()].bitCount() >= 17) {
                return GameStatus.winFor(p);
            }
        }
        return GameStatus.IN_PROGRESS;
    }

    @Override
    public String encode() {
        // The fields are separated by spaces: the tag SB1, the mover code, each fleet as
        // start:orientation pairs, the placed counts, shot and hit masks as decimal integers, then
        // F or V. start() encodes two fleets of -1:-1 entries, then 0,0 three times, then F.
        return "SB1 " + toMove.code() + " " + fleet(starts[0], orientations[0]) + " " + fleet(starts[1], orientations[1])
                + " " + placed[0] + "," + placed[1] + " " + shots[0] + "," + shots[1] + " " + hits[0] + "," + hits[1]
                + " " + (full ? 'F' : 'V');
    }

    private static String fleet(int[] s, int[] o) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < SHIPS; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(s[i]).append(':').append(o[i]);
        }
        return b.toString();
    }

    public static SeaBattleState decode(String e) {
        String[] f = e.trim().split("\\s+");
        // Exactly eight fields are required. Any runtime failure inside, from number parsing to
        // constructor validation, is rethrown as one IllegalArgumentException naming the input.
        if (f.length != 8) {
            throw new IllegalArgumentException("Not a Sea Battle position: " + e);
        }
        try {
            if (!f[0].equals("SB1")) {
                throw new IllegalArgumentException("Unsupported Sea Battle save version");
            }
            Player t = Player.fromCode(f[1].charAt(0));
            int[][] s = new int[2][SHIPS];
            int[][] o = new int[2][SHIPS];
            int[] placedBySide = new int[2];
            readFleet(f[2], s[0], o[0], placedBySide, 0);
            readFleet(f[3], s[1], o[1], placedBySide, 1);
            // The placed counts come from this field, limited to 0 through 5. The constructor then
            // checks them against the fleets.
            int[] p = pairInt(f[4]);
            BigInteger[] sm = pair(f[5]);
            BigInteger[] h = pair(f[6]);
            boolean full = switch (f[7]) {
                case "F" -> true;
                case "V" -> false;
                default -> throw new IllegalArgumentException();
            };
            return new SeaBattleState(t, s, o, p, sm, h, full);
        } catch (RuntimeException x) {
            throw new IllegalArgumentException("Not a Sea Battle position: " + e, x);
        }
    }

    private static void readFleet(String text, int[] s, int[] o, int[] p, int side) {
        String[] a = text.split(",");
        if (a.length != SHIPS) {
            throw new IllegalArgumentException();
        }
        for (int i = 0; i < SHIPS; i++) {
            String[] q = a[i].split(":");
            s[i] = Integer.parseInt(q[0]);
            o[i] = Integer.parseInt(q[1]);
            if (s[i] >= 0) {
                p[side]++;
            }
            if (s[i] >= 0 && (o[i] < 0 || o[i] > 1)) {
                throw new IllegalArgumentException();
            }
        }
    }

    private static BigInteger[] pair(String s) {
        String[] a = s.split(",");
        if (a.length != 2) {
            throw new IllegalArgumentException();
        }
        return new BigInteger[]{new BigInteger(a[0]), new BigInteger(a[1])};
    }

    private static int[] pairInt(String s) {
        String[] a = s.split(",");
        if (a.length != 2) {
            throw new IllegalArgumentException();
        }
        int[] r = {Integer.parseInt(a[0]), Integer.parseInt(a[1])};
        for (int v : r) {
            if (v < 0 || v > SHIPS) {
                throw new IllegalArgumentException();
            }
        }
        return r;
    }

    /**
     * Each row is cloned, so a state never shares a mutable fleet row with its caller.
     */
    private static int[][] copy(int[][] a) {
        int[][] b = new int[a.length][];
        for (int i = 0; i < a.length; i++) {
            b[i] = a[i].clone();
        }
        return b;
    }

    @Override
    public SeaBattleState viewFor(Set<Player> viewers) {
        // Fleet positions are hidden from opponents; shots and hits stay public.
        int[][] visible = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        int[][] visibleOrientations = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
        // Each viewer in the set sees its own fleet. Ordinals above TWO are ignored, and an empty
        // set hides both fleets.
        for (Player viewer : viewers) {
            if (viewer.ordinal() < 2) {
                visible[viewer.ordinal()] = starts[viewer.ordinal()].clone();
                visibleOrientations[viewer.ordinal()] = orientations[viewer.ordinal()].clone();
            }
        }
        // Placed counts, shots and hits pass through unchanged. With full set to false, the
        // constructor accepts the hidden -1 ships below placed.
        return new SeaBattleState(toMove, visible, visibleOrientations, placed, shots, hits, false);
    }

    @Override
    public boolean isFullView() {
        return full;
    }

    @Override public boolean equals(Object o) {
        // Equality follows the encoded text, which includes the F or V flag, so a view never
        // equals a full state.
        return o instanceof SeaBattleState s && encode().equals(s.encode());
    }

    @Override public int hashCode() {
        return encode().hashCode();
    }
}
