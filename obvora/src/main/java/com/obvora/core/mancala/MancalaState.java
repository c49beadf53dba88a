package com.obvora.core.mancala;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A Mancala position: the two rows of pits and the two stores, who is to move, and whether that
 * seat is moving again. Immutable; every legal move returns a fresh state.
 *
 * <h2>Board layout</h2>
 *
 * <pre>
 *   square:   0    1..6        7           8           9..14       15
 *             -    one's pits  one's store two's store two's pits  -
 * </pre>
 *
 * Squares 0 and 15 are unused and never hold anything. A pit faces the pit eight squares from it,
 * in the other row.
 *
 * <h2>Encoding</h2>
 *
 * <pre>
 *   {@code <turn> <again: A or -> <one's six pits> <store-one> <two's six pits> <store-two>}
 * </pre>
 *
 * Each side's pits are written comma-separated, in ascending square order.
 */
public final class MancalaState implements GameState {

    /** Board width in squares. */
    public static final int WIDTH = 8;

    /** Two rows, one per side. */
    public static final int HEIGHT = 2;

    /** {@code WIDTH × HEIGHT}. */
    public static final int SQUARES = WIDTH * HEIGHT;

    /** Pits a side calls its own. */
    public static final int PITS = WIDTH - 2;

    /** Seeds to a pit at the start. */
    public static final int SEEDS = 4;

    /** Piece name for a stone. */
    public static final String STONE = "stone";

    /** The first pit of each seat, and each seat's store. */
    public static final int ONE_FIRST_PIT = 1;

    /**
     * Row 0 ends in player one's store at column 7, and row 1 starts with player two's store at
     * column 0, so the stores sit at opposite ends.
     */
    public static final int ONE_STORE = WIDTH - 1;
    public static final int TWO_STORE = WIDTH;
    public static final int TWO_FIRST_PIT = WIDTH + 1;

    /** The two squares with no part in the game. */
    public static final int SPARE_ONE = 0;

    public static final int SPARE_TWO = SQUARES - 1;

    /**
     * The sowing order: player one's pits, its store, player two's pits from 14 down to 9, and
     * player two's store, then round again.
     */
    private static final int[] RING = {1, 2, 3, 4, 5, 6, 7, 14, 13, 12, 11, 10, 9, 8};

    /** Each square's position in {@link #RING}, or {@code -1} for a square not on it. */
    private static final int[] RING_INDEX = new int[SQUARES];

    static {
        // Squares 0 and 15 keep -1. apply only looks up the mover's own pits, and all of them are
        // on the ring.
        for (int square = 0; square < SQUARES; square++) {
            RING_INDEX[square] = -1;
        }
        for (int index = 0; index < RING.length; index++) {
            // After this, RING[RING_INDEX[s]] == s for every square on the ring; for example,
            // RING_INDEX[14] is 7.
            RING_INDEX[RING[index]] = index;
        }
    }

    private final Player toMove;
    private final boolean again;

    /** Seeds on every square, stores included. */
    private final int[] stones;

    private List<Move> legalMoves; // lazily computed

    private MancalaState(Player toMove, boolean again, int[] stones) {
        this.toMove = toMove;
        this.again = again;
        // The state keeps its own copy, so a caller's array can change later without touching this
        // position.
        this.stones = stones.clone();
    }

    /** The standard opening: four seeds in each of the twelve pits, both stores empty. */
    public static MancalaState start() {
        int[] stones = new int[SQUARES];
        for (int pit = 0; pit < PITS; pit++) {
            stones[ONE_FIRST_PIT + pit] = SEEDS;
            stones[TWO_FIRST_PIT + pit] = SEEDS;
        }
        return new MancalaState(Player.ONE, false, stones);
    }

    /** The store a seat sows its seeds into, and captures to. */
    public static int storeOf(Player seat) {
        return seat == Player.ONE ? ONE_STORE : TWO_STORE;
    }

    /** The first of a seat's six pits. */
    public static int firstPitOf(Player seat) {
        return seat == Player.ONE ? ONE_FIRST_PIT : TWO_FIRST_PIT;
    }

    /** Whether a square is one of a seat's pits. */
    public static boolean isPitOf(Player seat, int square) {
        int first = firstPitOf(seat);
        return square >= first && square < first + PITS;
    }

    /**
     * Whose side a square is on: player one for its pits and store, player two for its pits and
     * store, {@code null} for the two unused squares.
     */
    public static Player ownerOf(int square) {
        if (square == SPARE_ONE || square == SPARE_TWO) {
            return null;
        }
        // Squares 1 to 7 are player one's side and 8 to 14 player two's; each store counts as its
        // owner's square.
        return square <= ONE_STORE ? Player.ONE : Player.TWO;
    }

    /** The pit facing a pit across the board, or {@code -1} for a square that is not a pit. */
    public static int facing(int square) {
        if (isPitOf(Player.ONE, square)) {
            // Same column, other row: pit 1 faces 9 and pit 6 faces 14. On the ring, 1 and 9 both
            // sit next to store 8, and 6 and 14 next to store 7.
            return square + WIDTH;
        }
        if (isPitOf(Player.TWO, square)) {
            return square - WIDTH;
        }
        return -1;
    }

    @Override
    public GameRules rules() {
        return MancalaRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        Player owner = ownerOf(square);
        // A store shows as a stone of its owner; a square with no seeds shows no piece.
        return owner != null && stones[square] != 0 ? new Piece(STONE, owner) : null;
    }

    @Override
    public int countAt(int square) {
        return stones[square];
    }

    /** Seeds in a seat's store. */
    public int store(Player seat) {
        return stones[storeOf(seat)];
    }

    /** Whether the seat to move is moving again because its last seed fell into its own store. */
    public boolean isAgain() {
        return again;
    }

    /** Whether a seat has no seeds in its pits, and so no move to make. */
    public boolean isEmptyHanded(Player seat) {
        int first = firstPitOf(seat);
        for (int pit = 0; pit < PITS; pit++) {
            if (stones[first + pit] > 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public List<Info> info() {
        return List.of(
                new Info("store.1", store(Player.ONE)),
                new Info("store.2", store(Player.TWO)));
    }

    @Override
    public String phaseKey() {
        // Only a repeat turn has a phase of its own; null stands for an ordinary turn.
        return again ? "again" : null;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> out = new ArrayList<>(PITS);
            // A finished game has no moves, whatever the pits hold.
            if (!status().isOver()) {
                int first = firstPitOf(toMove);
                // A pit holding nothing sows nothing, so it is not a move.
                for (int pit = 0; pit < PITS; pit++) {
                    if (stones[first + pit] > 0) {
                        out.add(Move.place(first + pit));
                    }
                }
            }
            // Cached once as an immutable list, since the position never changes.
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    @Override
    public MancalaState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        // A placement move names the pit to sow from in to().
        int from = move.to();
        int[] next = stones.clone();
        int hand = next[from];
        next[from] = 0;

        // Only the opponent's store is passed over; the mover's own store takes a seed like any
        // pit.
        int skip = storeOf(toMove.other());
        int at = RING_INDEX[from];
        int last = from;
        while (hand > 0) {
            // Wraps round the fourteen-square ring. Player one sowing four seeds from pit 6 drops
            // them into 7, 14, 13 and 12, so last is 12.
            at = (at + 1) % RING.length;
            int square = RING[at];
            if (square == skip) {
                continue; // passed in the hand, not deposited there
            }
            next[square]++;
            hand--;
            last = square;
        }

        // The two things the last seed can do, and they are exclusive.
        boolean anotherTurn = last == storeOf(toMove);
        // Thirteen seeds go all the way round, skipping the opponent's store, and the last one
        // lands back in the emptied starting pit, so next[last] is 1 and a capture applies there
        // too. Example: player one's last seed falls into empty pit 3 while pit 11 holds 5; the
        // store gains 6 and both pits are emptied.
        if (!anotherTurn
                && isPitOf(toMove, last)
                && next[last] == 1 // it was empty before the last seed fell
                && next[facing(last)] > 0) {
            next[storeOf(toMove)] += next[last] + next[facing(last)];
            next[last] = 0;
            next[facing(last)] = 0;
        }

        // After a store landing the same seat moves again with the again flag set; otherwise the
        // turn passes and the flag clears.
        MancalaState after =
                new MancalaState(anotherTurn ? toMove : toMove.other(), anotherTurn, next);
        // Sweeping last means a capture that empties either side ends the game in that same move.
        return after.swept();
    }

    /**
     * The end of the game: once either side is empty-handed, every remaining seed is swept into its
     * owner's store. A no-op mid-game.
     */
    private MancalaState swept() {
        // Either side being empty is enough. Both sides are then emptied, so status sees the game
        // as over.
        if (!isEmptyHanded(Player.ONE) && !isEmptyHanded(Player.TWO)) {
            return this;
        }
        int[] next = stones.clone();
        for (Player seat : new Player[] {Player.ONE, Player.TWO}) {
            int first = firstPitOf(seat);
            for (int pit = 0; pit < PITS; pit++) {
                next[storeOf(seat)] += next[first + pit];
                next[first + pit] = 0;
            }
        }
        // The seat to move is kept and the again flag cleared; with no seeds left in any pit there
        // is no move to make.
        return new MancalaState(toMove, false, next);
    }

    @Override
    public GameStatus status() {
        // Over only with both sides empty. swept empties both once either is, so after any move
        // the two tests agree.
        if (!(isEmptyHanded(Player.ONE) && isEmptyHanded(Player.TWO))) {
            return GameStatus.IN_PROGRESS;
        }
        // Level stores are a draw; there is no tiebreak.
        int one = store(Player.ONE);
        int two = store(Player.TWO);
        return one == two ? GameStatus.DRAW : one > two ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    /** {@code <count>,<count>,…} for one side's six pits, in ascending square order. */
    private static String counts(int[] stones, int first) {
        // 18 is only a starting capacity; longer counts still append.
        StringBuilder out = new StringBuilder(18);
        for (int pit = 0; pit < PITS; pit++) {
            if (pit > 0) {
                out.append(',');
            }
            out.append(stones[first + pit]);
        }
        return out.toString();
    }

    @Override
    public String encode() {
        return toMove.code()
                + " "
                + (again ? 'A' : '-')
                + " "
                + counts(stones, ONE_FIRST_PIT)
                + " "
                + store(Player.ONE)
                + " "
                + counts(stones, TWO_FIRST_PIT)
                + " "
                + store(Player.TWO);
    }

    /** Decodes an {@link #encode()} string; throws {@link IllegalArgumentException} on anything else. */
    public static MancalaState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        try {
            if (f.length != 6) {
                throw new IllegalArgumentException("Not a Mancala position: " + encoded);
            }
            // Only the first character of the turn field is read.
            Player toMove = Player.fromCode(f[0].charAt(0));
            // Any seat other than the two players is refused here.
            if (toMove != Player.ONE && toMove != Player.TWO) {
                throw new IllegalArgumentException("Mancala is a game for two: " + encoded);
            }
            boolean again =
                    switch (f[1]) {
                        case "A" -> true;
                        case "-" -> false;
                        default -> throw new IllegalArgumentException("Not a Mancala turn mark: " + f[1]);
                    };
            int[] stones = new int[SQUARES];
            readPits(f[2], stones, ONE_FIRST_PIT);
            readPits(f[4], stones, TWO_FIRST_PIT);
            // A store may hold any non-negative count.
            stones[ONE_STORE] = readCount(f[3]);
            stones[TWO_STORE] = readCount(f[5]);
            return new MancalaState(toMove, again, stones);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            // Surface as IllegalArgumentException with the whole position, not a bare parse error.
            throw new IllegalArgumentException("Not a Mancala position: " + encoded, e);
        }
    }

    /** Reads six counts into a side's pits, in ascending square order. */
    private static void readPits(String text, int[] stones, int first) {
        String[] parts = text.split(",");
        if (parts.length != PITS) {
            throw new IllegalArgumentException("A side has six pits, not " + parts.length);
        }
        for (int pit = 0; pit < PITS; pit++) {
            stones[first + pit] = readCount(parts[pit]);
        }
    }

    /** Reads one count, refusing a negative one — {@code parseInt} alone would accept {@code -1}. */
    private static int readCount(String text) {
        int count = Integer.parseInt(text.trim());
        if (count < 0) {
            throw new IllegalArgumentException("A pit cannot hold " + count + " stones");
        }
        return count;
    }

    @Override
    public boolean equals(Object other) {
        // Equality goes by the encoding, so the turn and the again flag count, but the cached move
        // list does not.
        return other instanceof MancalaState that && encode().equals(that.encode());
    }

    @Override
    public int hashCode() {
        // Hashes the same string that equals compares, which keeps the two consistent.
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}
