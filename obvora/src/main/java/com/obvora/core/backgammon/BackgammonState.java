package com.obvora.core.backgammon;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The full state of a Backgammon match: standard backgammon rules
 * with the doubling cube left out.
 *
 * <p>Player one moves from point 24 down towards point 1 and bears off from
 * points 1 to 6; player two moves the other way and bears off from points
 * 19 to 24. A lone checker is a <em>blot</em>; an enemy checker landing on
 * it sends it to the bar, and it must re-enter before any other move.</p>
 *
 * <p>Moves are single dice uses, applied one at a time. Once a roll is
 * thrown it holds until every die has been spent, and then play passes on
 * its own. A doubles throw plays four dice.</p>
 *
 * <p>The state carries a {@code seed} drawn at the start of the match and a
 * throw counter; every throw is generated deterministically from the two.
 * Views carry no seed, so they cannot foresee the dice.</p>
 *
 * <p>Squares 0 to 13 form the first row: points 12 to 7, player one's bar,
 * points 6 to 1, player one's tray. Squares 14 to 27 form the second row:
 * points 13 to 18, player two's bar, points 19 to 24, player two's tray.</p>
 */
public final class BackgammonState implements GameState {

    public static final int WIDTH = 14;
    public static final int HEIGHT = 2;
    public static final int SQUARES = WIDTH * HEIGHT; // 28
    public static final int POINTS = 24;
    public static final int CHECKERS = 15;

    /** The one piece kind there is. */
    public static final String CHECKER = "checker";

    /** The bar and bear-off tray squares of each seat. */
    public static final int ONE_BAR = 6;
    /**
     * These squares must agree with squareOf and pointOf: each bar sits mid-row and each tray at
     * the row's end.
     */
    public static final int ONE_OFF = 13;
    public static final int TWO_BAR = 20;
    public static final int TWO_OFF = 27;

    private final Player toMove;
    /**
     * The throw of this turn; empty when there is no roll to play, either
     * because none has been thrown yet or because play has passed on.
     */
    private final int[] roll;
    /**
     * The dice still to be played; four for a doubles throw.
     */
    private final int[] dice;
    // Checkers per point 1..24, positive for player one, negative for player two; index 0 unused.
    private final int[] points;
    // Checkers waiting on the bar, per seat.
    private final int[] bar;
    // Checkers borne off, per seat.
    private final int[] off;
    // Seed every throw is derived from; zero in views.
    private final long seed;
    // Throws made so far.
    private final int throws_;
    // Whether this is the server's full state rather than a view.
    private final boolean full;
    /**
     * Built on first request and then kept. No other field changes after construction, so the list
     * stays valid.
     */
    private List<Move> legalMoves;

    /**
     * Every array is cloned, so callers may keep changing the arrays they pass in.
     */
    private BackgammonState(Player toMove, int[] roll, int[] dice, int[] points, int[] bar, int[] off, long seed, int throws_, boolean full) {
        this.toMove = toMove;
        this.roll = roll.clone();
        this.dice = dice.clone();
        this.points = points.clone();
        this.bar = bar.clone();
        this.off = off.clone();
        this.seed = seed;
        this.throws_ = throws_;
        this.full = full;
    }

    /**
     * The standard opening: player one holds points 6, 8, 13 and 24
     * (5, 3, 5, 2) and player two the mirror at 19, 17, 12 and 1. Player one
     * to roll.
     */
    public static BackgammonState start(Rng rng) {
        // The low draw is below 2^30, so the XOR acts as an add. The seed is a*2^30 + b, in
        // 0..2^60-1.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
        // Index 0 is left unused, so a point's number is its index.
        int[] points = new int[POINTS + 1];
        points[1] = -2;
        points[6] = 5;
        points[8] = 3;
        points[12] = -5;
        points[13] = 5;
        points[17] = -3;
        points[19] = -5;
        points[24] = 2;
        // Player one always throws first; there is no opening roll-off.
        return new BackgammonState(Player.ONE, new int[0], new int[0], points, new int[ 2], new int[2], seed, 0, true);
    }

    /**
     * The square a point 1..24 is drawn on.
     */
    public static int squareOf(int point) {
        // Callers pass 1..24. For example, point 1 → square 12, point 12 → 0, point 13 → 14, point
        // 24 → 26. pointOf undoes this mapping.
        if (point >= 1 && point <= 6) return 13-point; // first row, right of the bar
        if (point <= 12) return 12 - point; // first row, left of the bar
        if (point <= 18) return point + 1; // second row, left of the bar
        return point + 2; // second row, right of the bar
    }

    /** The point drawn on a square, or -1 for a bar or tray square. */
    public static int pointOf(int square) {
        // Squares 6, 13, 20 and 27, and anything outside 0..27, fall through to -1.
        if (square >= 0 && square <= 5) return 12 - square;
        if (square >= 7 && square <= 12) return 13 - square;
        if (square >= 14 && square <= 19)  return square - 1;
        if (square >= 21 && square <= 26) return square - 2;
        return -1;
    }

    public static int barOf(Player seat) {
        return seat == Player.ONE ? ONE_BAR : TWO_BAR;
    }

    public static int trayOf(Player seat) {
        return seat == Player.ONE ? ONE_OFF : TWO_OFF;
    }

    /**
     * The seat whose bar or tray the square is, or null for a point square.
     */
    public static Player sideOf(int square) {
        if (square == ONE_BAR || square == ONE_OFF) return Player.ONE;
        if (square == TWO_BAR || square == TWO_OFF) return Player.TWO;
       return null;
    }

    /* +1 for player one, -1 for player two */
    private static int sign(Player seat) {
        return seat == Player.ONE ? 1 : -1;
    }

    /**
     * How many of the seat's checkers stand on a point.
     */
    private static int count(int[] points, int point, Player seat){
        // The sign makes the seat's own checkers positive, so a point the enemy holds counts as
        // zero.
        int on = points[point] * sign(seat);
        return on > 0 ? on : 0;
    }

    /**
     * Whether the opponent holds the point with two or more checkers.
     */
    private static boolean shut(int[] points, int point, Player seat) {
        // For player one, -2 on a point is shut, while -1 is a blot that can be hit.
        return points[point] * sign(seat) <= -2;
    }

    /** Whether the seat has nothing on the bar and every board checker in its home board. */
    private static boolean allHome(int[] points, int[] bar, Player seat) {
        if (bar[seat.ordinal()] > 0) return false;
        // Home is 1..6 for player one and 19..24 for player two, so every other point must be
        // empty of the seat's checkers.
        int from = seat == Player.ONE ? 7 : 1;
        int to = seat == Player.ONE ? 24 : 18;
        for  (int point = from; point <= to; point++)
            if (count(points, point, seat) > 0) return false;
        return true;
    }

    /**
     * The seat's point furthest from home that holds one of its checkers, or -1.
     */
    private static int furthest(int[] points, Player seat) {
        // Scanning starts from the far end, so the first checker found is the furthest. Only that
        // checker may bear off with a die larger than it needs.
        if (seat == Player.ONE) {
            for  (int point = POINTS; point >= 1; point--)
                if (count(points, point, seat) > 0) return point;
        } else {
            for (int point = 1; point <= POINTS; point++)
                if (count(points, point, seat) > 0) return point;
        }
        return -1;
    }

    /**
     * The pips a checker on the point needs to bear off.
     */
    private static int pipsHome(int point, Player seat) {
        // Player two on point 19 needs 6 pips; player one on the same point needs 19.
        return seat == Player.ONE ? point : 25 - point;
    }

    @Override
    public GameRules rules() {
        return BackgammonRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        Player side = sideOf(square);
        if (side != null) {
            // a bar or tray square
            int held = square == barOf(side) ? bar[side.ordinal()] : off[side.ordinal()];
            // A tray square shows its owner's checker once any have been borne off.
            return held > 0 ? new Piece(CHECKER, side ) : null;
        }
        int point = pointOf(square);
        if (point < 0 || points[point] == 0) return null;
        return new Piece(CHECKER, points[point] > 0 ? Player.ONE : Player.TWO);
    }

    @Override
    public int countAt(int square) {
        Player side = sideOf(square);
        if (side != null )
            return  square == barOf(side) ? bar[side.ordinal()] : off[side.ordinal()];
        int point = pointOf(square);
        return point < 0 ? 0 : Math.abs(points[point]);
    }

    /** The throw of this turn, or empty when none is in hand. */
    public int[] roll() {
        return roll.clone();
    }

    /** The dice still to be played. */
    public int[] dice() {
        return dice.clone();
    }

    /** Whether a throw is in hand to spend. */
    public boolean isRolled() {
        return roll.length > 0;
    }

    public int onBar(Player seat) {
        return bar[seat.ordinal()];
    }

    public int borneOff(Player seat) {
        return off[seat.ordinal()];
    }

    /** The total pips the seat's checkers still have to travel. */
    public int pipCount(Player seat) {
        // At the start position player one has 2×24 + 5×13 + 3×8 + 5×6 = 167 pips.
        int total = bar[seat.ordinal()] * 25; // a checker on the bar is 25 pips from home
        for (int point = 1; point <=POINTS; point++)
            total += count(points, point, seat) * pipsHome(point, seat);
        return total;
    }

    @Override
    public boolean isFullView() {
        return full;
    }

    /**
     * Both sides' borne-off and pip counts.
     */
    @Override
    public List<Info> info() {
        return List.of(
                new Info("off.1", off[0]),
                new Info("off.2", off[1]),
                new Info("pips.1", pipCount(Player.ONE)),
                new Info("pips.2", pipCount(Player.TWO))
        );
    }

    @Override
    public String phaseKey() {
        if (!isRolled())
            return "to_roll";
        // Null means a throw is in hand and nothing waits on the bar.
        return bar[toMove.ordinal()] > 0 ? "on_the_bar" : null;
    }

    // PLAYS

    /** One die's use: from square, to square, and the die spent. */
    private record Play(int from, int to, int die) { }

    /** Every single play of one die; a seat with checkers on the bar may only enter. */
    private static List<Play> playsWith(int[] points, int[] bar,
                                        Player seat, int die) {
        List<Play> out = new ArrayList<>();
        // Player one runs towards point 1, so its step is negative.
        int step = seat == Player.ONE ? -die : die;
        if (bar[seat.ordinal()] > 0) {
            // With a 3, player one enters on point 22 and player two enters on point 3.
            int entry = seat == Player.ONE ? POINTS + 1 - die : die;
            if (!shut(points, entry, seat))
                out.add(new Play(barOf(seat), squareOf(entry), die));
            // Only one entry is listed even with several checkers on the bar. Each further checker
            // enters with a later die.
            return out;
        }
        boolean home = allHome(points, bar, seat);
        // Only read when home is true.
        int back = home ? furthest(points, seat) : -1;
        for (int point = 1; point <= POINTS; point++) {
            if (count(points, point, seat) == 0) continue;
            int dest = point + step;
            if  (dest >= 1 && dest <= POINTS) {
                if (!shut(points, dest, seat))
                    out.add(new Play(squareOf(point), squareOf(dest), die));
                continue;
            } // BEARING OFF
            if (!home) continue;
            int needed = pipsHome(point, seat);
            // Take player one, all home, on points 4 and 2. A 6 bears off from 4 only. A 3 cannot
            // bear off from 2, because 4 is further back.
            if (die == needed || (die > needed && point == back))
                out.add(new Play(squareOf(point), trayOf(seat), die));
        }
        return out;
    }

    /** Applies a play to the arrays in place, sending a hit blot to the bar. */
    private static void make(int[] points, int[] bar, int[] off,
                                             Player seat, Play play) {

         int mine = sign(seat);
         int from = pointOf(play.from());
         // Only a bar square has no point, since nothing ever moves out of a tray.
         if (from < 0) bar[seat.ordinal()]--;
         else points[from] -= mine;
         int to = pointOf(play.to());
         if (to < 0) { off[seat.ordinal()]++; return; }
        // Exactly one enemy checker is a blot. Shut points never get here, because playsWith
        // leaves them out.
        if (points[to] * mine == -1) {
            points[to] = 0;
            bar[seat.other().ordinal()]++;
        }
        points[to] += mine;
    }

    /** The most of the unspent dice that can be played in sequence from this position. */
    private static int mostUsable(int[] points, int[] bar, int[] off,
                                  Player seat, int[] dice, boolean[] spent) {
         int left = 0;
         // The unspent dice bound the answer, which lets the search stop early below.
         for (boolean used : spent)
          if (!used) left ++;
         if (left == 0) return 0;
        int best = 0;
        // equal dice give the same plays, so each value is tried once
        Set<Integer> seen = new LinkedHashSet<>();
        for (int i = 0; i < dice.length; i++) {
            // Skips spent dice and any value already tried at this level.
            if (spent[i]||!seen.add(dice[i])) continue;
            for (Play play : playsWith(points, bar, seat, dice[i])) {
                int[] nextPoints = points.clone();
                int[] nextBar = bar.clone();
                int[] nextOff = off.clone();
                make(nextPoints, nextBar, nextOff, seat, play);
                // Marked and then unmarked, so the caller's spent array comes back unchanged.
                spent[i] = true;
                best = Math.max(best, 1
                                      + mostUsable(nextPoints, nextBar, nextOff, seat, dice, spent));
                spent[i] = false;
                // No order can beat playing every die left.
                if (best == left) return best; // every die can be played; no need to search further
            }
        }
        return best;
    }

    /** The dice with one instance of the given die removed. */
    private static int[] without(int[] dice, int die) {
        // The die must be among the dice, or the copy overruns its array.
        int[] out = new int[dice.length - 1];
        int at = 0;
        boolean dropped = false;
        for (int value : dice ) {
            if (!dropped && value == die) {  dropped = true;  }
            else out[at ++] = value;
        }
        return out;
    }


    /** Every play in this position with any of the remaining dice. */
    private List<Play> allPlays() {
        List<Play> out = new ArrayList<>();
        Set<Integer> seen = new LinkedHashSet<>();
        for (int die : dice)
            if (seen.add(die))
                out.addAll(playsWith(points, bar, toMove, die));
        return out;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null)
            legalMoves = List.copyOf(buildMoves());
        return legalMoves;
    }

    private List<Move> buildMoves() {
        if (status().isOver( )) return List.of();
        if (!isRolled()) return List.of(Move.ROLL);
        // The most dice that any order of play can use from here.
        int best = mostUsable(points, bar, off, toMove, dice, new boolean[dice.length]);
        // Nothing can be played, so the only move hands the turn over with the throw unused.
        if (best == 0) return List.of(Move.PASS);

        // keep only the plays that still let the most dice be played
        List<Play> keep = new ArrayList<>();
        // A play is kept only if the dice left after it can still reach best - 1 plays.
        for (Play play : allPlays()) {
            int[] nextPoints = points.clone();
            int[] nextBar = bar.clone();
            int[] nextOff = off.clone();
            make(nextPoints, nextBar, nextOff, toMove, play);
            int[] rest = without(dice, play.die());
            if (mostUsable(nextPoints, nextBar, nextOff, toMove, rest,
                           new boolean[rest.length]) == best - 1)
                keep.add(play);
        }
        // when only one of two different dice can be played, the higher must be if it can
        if (best == 1 && dice.length == 2 && dice[0] != dice[1]) {
                int higher = Math.max(dice[0], dice[1]);
                List<Play> larger = keep.stream().filter(play -> play.die() == higher).toList();
                // If the higher die cannot be played at all, the lower one stays legal.
                if  (!larger.isEmpty()) keep = new ArrayList<>(larger);
        }
        List<Move> out = new ArrayList<>();
        // Two dice give the same from and to only when bearing off. Such a move is listed once,
        // and dieFor decides which die it spends.
        for (Play play : keep ) {
            Move move = Move.of(play.from(), play.to());
            if (!out.contains(move)) out.add(move);
        }
        return out;
    }

    /** The die a move spends: an exact bear-off die if there is one, otherwise the lowest that fits. */
    private int dieFor(Move move) {
        int chosen = Integer.MAX_VALUE;
        for (Play play : allPlays())
            if (play.from() == move.from() && play.to() == move.to()) {
                chosen = Math.min(chosen, play.die());
                int point = pointOf(play.from());
                // Say player one's furthest checker is on point 4 with dice 6 and 4. Bearing it
                // off spends the 4 and leaves the 6.
                if (point > 0 && pointOf(play.to()) < 0
                    && play.die() == pipsHome(point, toMove))
                    return play.die();
            }
        return chosen;
    }

    @Override
    public BackgammonState apply(Move move) {
        // A view holds seed zero, so any throws it made would not be the match's.
        if (!full)
            throw new IllegalStateException(
                    "A view cannot apply moves; only the server's full state can");
        if (!isLegal(move))
            throw new IllegalArgumentException(
                    "Illegal move " + move + " in " + encode());
        if (move.isRoll())
            return thrown();
        if (move.isPass())
            return new BackgammonState(toMove.other(), new int[0], new int[0],
                    points, bar, off, seed, throws_, true);
        int[] nextPoints = points.clone();
        int[] nextBar = bar.clone();
        int[] nextOff = off.clone();
        int die = dieFor(move);
        make(nextPoints, nextBar, nextOff, toMove,
             new Play(move.from(), move.to(), die));
        int[] rest = without(dice, die);
        if (rest.length == 0) // the last die is spent, so the turn passes
            return new BackgammonState(toMove.other(), new int[0], new int[0],
                    nextPoints, nextBar, nextOff, seed, throws_, true);
        // The throw stays in hand while dice remain, so views and phaseKey still show it.
        return new BackgammonState(toMove, roll, rest, nextPoints, nextBar,
                nextOff, seed, throws_, true);
    }

    private BackgammonState thrown() {
        // mix the seed with the throw count, so each throw is reproducible yet independent
        long mixed = seed + 0x9E3779B97F4A7C15L * (throws_ + 1L);
        // The result depends only on seed and throws_, so decoding a state and throwing again
        // gives the same dice. The first throw of a match mixes in 1.
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        Rng rng = new SeededRng(mixed ^ (mixed >>> 31));
        int first = rng.nextInt(6) + 1;
        int second = rng.nextInt(6) + 1;
        // Doubles are played four times, though the roll still records two dice.
        int[] thrownDice = first == second
                ? new int[]{first, first, first, first }
                : new int[]{first, second };
        // The throw count advances only here, never on a pass or a play.
        return new BackgammonState(toMove, new int[]{ first, second},
            thrownDice, points, bar, off, seed, throws_ + 1, true);
    }

    @Override
    public GameStatus status() {
        // All fifteen checkers borne off ends the game.
        if (off[0] >= CHECKERS) return GameStatus.ONE_WINS;
        if (off[1] >= CHECKERS) return GameStatus.TWO_WINS;
        return GameStatus.IN_PROGRESS;
    }

    /** The board and dice are public; the seed is withheld so future throws stay unknown. */
    @Override
    public BackgammonState viewFor(Set<Player> viewers) {
        // The same view is built for any viewers; only the seed and the full mark differ.
        return new BackgammonState(toMove, roll, dice, points, bar, off,
                0L, throws_, false);
    }

    private static String numbers(int[] values) {
        // The dash keeps an empty list as one field, so decode still finds nine.
        if (values.length == 0) return "-";
        StringBuilder out = new StringBuilder(values.length * 3);
        for (int value : values) {
            if (!out.isEmpty()) out.append(',');
            out.append(value);
        }
        return out.toString();
    }

    private static int[] readNumbers(String text, int least, int most) {
        // A dash is accepted whatever the lower bound, so the roll and dice may be empty.
        if (text.equals("-")) return new int[0];
        String[] parts = text.split(",");
        if (parts.length < least|| parts.length > most)
            throw new IllegalArgumentException("Wrong number of values: " + text);
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++)
            out[i] = Integer.parseInt(parts[i].trim());
        return out;
    }

    @Override
    public String encode() {
        int[] board = new int[POINTS];
        System.arraycopy(points, 1, board, 0, POINTS);
        // Nine space-separated fields: seat, roll, dice, points 1..24 signed by owner, bars,
        // trays, seed, throw count, F or V.
        return toMove.code() + " " + numbers(roll) + " " + numbers(dice) + " "
                + numbers(board) + " " + bar[0] + "," + bar[1] + " "
                + off[0] + "," + off[1] + " " + seed + " " + throws_
                + (full ? " F" : " V");
    }

    /**
     * Reads a position written by {@link #encode()}.
     */
    public static BackgammonState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        try {
            if (f.length != 9)
                throw new IllegalArgumentException(
                        "Not a Backgammon position: " + encoded);
            // Only the first character of the field is read.
            Player toMove = Player.fromCode(f[0].charAt(0));

            // fromCode may name a seat other than these two, so it is checked here.
            if (toMove != Player.ONE && toMove != Player.TWO)
                throw new IllegalArgumentException(
                        "Backgammon is a game for two: " + encoded);
            int[] roll = readNumbers(f[1], 2, 2);
            int[] dice = readNumbers(f[2], 1, 4);
            int[] board = readNumbers(f[3], POINTS, POINTS);
            int[] bar = readNumbers(f[4], 2, 2);
            int[] off = readNumbers(f[5], 2, 2);
            long seed = Long.parseLong(f[6]);
            int throws_ = Integer.parseInt(f[7]);
            boolean full = switch (f[8]) {
                case "F" -> true;
                case "V" -> false;
                default -> throw new IllegalArgumentException(
                        "Not a Backgammon view mark: " + f[8]);
            };
            // Each die must be 1..6; the roll itself is not range-checked.
            for (int die : dice)
                if (die < 1 || die > 6)
                    throw new IllegalArgumentException("Not a die: " + die);
            // there can be no dice to play without a throw in hand
            if (roll.length == 0 && dice.length > 0)
                throw new IllegalArgumentException( "Dice to play with nothing thrown: " + encoded);
            int[] points = new int[POINTS + 1];
            System.arraycopy(board, 0, points, 1, POINTS);
            for (int seat = 0; seat < 2; seat++)
                if (bar[seat] < 0 || off[seat] < 0)
                    throw new IllegalArgumentException("A negative pile of checkers: " + encoded);
            return new BackgammonState(toMove, roll, dice, points, bar, off,
                    seed, throws_, full);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Not a Backgammon position: " + encoded, e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // The encoding includes seed, throw count and view mark, so a view never equals the full
        // state it came from.
        return other instanceof BackgammonState that && encode().equals(that.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }

    /** The dice left to play, as a list. */
    public List<Integer> remaining() {
        // An unmodifiable copy; changing it does not touch the dice.
        return Arrays.stream(dice).boxed().toList();
    }

}
