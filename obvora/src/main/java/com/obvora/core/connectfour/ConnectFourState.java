/*
 * Holds an immutable Connect Four position as a flat array of cells plus the side to move. Legal
 * moves and the result are worked out from that array on first request and then cached. apply
 * checks a move against the legal ones, copies the array, drops the disc and passes the turn.
 * status looks for a run of four from every occupied cell. encode and decode turn the position
 * into a 42-character cell string plus a player code and back, and equals and hashCode compare
 * those strings.
 */
package com.obvora.core.connectfour;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Connect Four: drop discs into seven columns, six rows.
 *
 * <p>A move places a disc on the lowest empty square of a column, given as
 * that square's index. The first player to line up four of their discs
 * horizontally, vertically, or diagonally wins; a full board with no line is a
 * draw. Square {@code s} is column {@code s % 7}, row {@code s / 7}.
 */
public final class ConnectFourState implements GameState {

    public static final String DISC = "disc";

    static final int WIDTH = 7;
    static final int HEIGHT = 6;
    /**
     * 7 × 6 = 42 squares.
     */
    private static final int CELLS = WIDTH * HEIGHT;

    /** Runs are checked in these directions only; the reverse would double-count. */
    private static final int[][] DIRECTIONS = {{1, 0}, {0, 1}, {1, 1}, {1, -1}};

    /**
     * Zero is an empty cell, 'o' a disc of player one and 'x' a disc of player two. Discs fill
     * rank 0 first.
     */
    private final char[] board;
    private final Player toMove;

    /**
     * Lazy caches that hold for the object's lifetime, because board and toMove never change after
     * construction.
     */
    private List<Move> legalMoves;
    private GameStatus status;

    private ConnectFourState(char[] board, Player toMove) {
        this.board = board;
        this.toMove = toMove;
    }

    /** The empty board, with player one to move. */
    public static ConnectFourState initial() {
        return new ConnectFourState(new char[CELLS], Player.ONE);
    }

    /**
     * Example: file 3, rank 2 gives 2 × 7 + 3 = 17.
     */
    static int square(int file, int rank) {
        return rank * WIDTH + file;
    }

    /**
     * Any character other than 'o' maps to player two, so only call this for occupied cells.
     */
    private static Player ownerOf(char c) {
        return c == 'o' ? Player.ONE : Player.TWO;
    }

    private static char charOf(Player player) {
        return player == Player.ONE ? 'o' : 'x';
    }

    @Override
    public GameRules rules() {
        return ConnectFourRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char c = board[square];
        return c == 0 ? null : new Piece(DISC, ownerOf(c));
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> out = new ArrayList<>(WIDTH);
            // A finished game offers no moves, even when empty squares remain after a win.
            if (!status().isOver()) {
                for (int file = 0; file < WIDTH; file++) {
                    // The scan climbs the column and stops at the first empty rank, so each column
                    // gives one move at most and a full column gives none. Example: column 2
                    // holding two discs yields square 2 × 7 + 2 = 16.
                    for (int rank = 0; rank < HEIGHT; rank++) {
                        if (board[square(file, rank)] == 0) {
                            out.add(Move.place(square(file, rank)));
                            break;
                        }
                    }
                }
            }
            // The immutable copy keeps callers from changing the cached list.
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    @Override
    public ConnectFourState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        // Cloning leaves this state and any earlier states untouched.
        char[] next = board.clone();
        next[move.to()] = charOf(toMove);
        return new ConnectFourState(next, toMove.other());
    }

    @Override
    public GameStatus status() {
        if (status == null) {
            // A win is checked before a full board, so a last disc that completes four counts as a
            // win, not a draw.
            Player winner = winner();
            if (winner != null) {
                status = GameStatus.winFor(winner);
            } else {
                status = isFull() ? GameStatus.DRAW : GameStatus.IN_PROGRESS;
            }
        }
        return status;
    }

    private Player winner() {
        // Returns the owner of the first run found, scanning rank by rank from 0. A decoded board
        // with runs for both sides reports whichever it meets first.
        for (int rank = 0; rank < HEIGHT; rank++) {
            for (int file = 0; file < WIDTH; file++) {
                char c = board[square(file, rank)];
                if (c == 0) {
                    continue;
                }
                // Each occupied cell is tried as the start of a run in four forward directions
                // only. Every line is still found, from one of its ends.
                for (int[] dir : DIRECTIONS) {
                    if (runOfFour(file, rank, dir[0], dir[1], c)) {
                        return ownerOf(c);
                    }
                }
            }
        }
        return null;
    }

    private boolean runOfFour(int file, int rank, int df, int dr, char c) {
        // Checks the three cells after (file, rank) in steps of (df, dr). Bounds are tested before
        // indexing, so a run that would leave the board fails. Example: from (0,0) with (1,1) it
        // reads (1,1), (2,2) and (3,3).
        for (int i = 1; i < 4; i++) {
            int f = file + i * df;
            int r = rank + i * dr;
            if (f < 0 || f >= WIDTH || r < 0 || r >= HEIGHT || board[square(f, r)] != c) {
                return false;
            }
        }
        return true;
    }

    private boolean isFull() {
        for (char c : board) {
            if (c == 0) {
                return false;
            }
        }
        return true;
    }

    /** {@code 42 cells} then the player to move. */
    @Override
    public String encode() {
        // Room for 42 cells, a space and the one-character player code.
        StringBuilder out = new StringBuilder(CELLS + 2);
        for (char c : board) {
            out.append(c == 0 ? '.' : c);
        }
        return out.append(' ').append(toMove.code()).toString();
    }

    public static ConnectFourState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        // Needs exactly two whitespace-separated fields: 42 cell characters and a one-character
        // player code.
        if (fields.length != 2 || fields[0].length() != CELLS || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a Connect Four position: " + encoded);
        }
        char[] board = new char[CELLS];
        for (int i = 0; i < CELLS; i++) {
            char c = fields[0].charAt(i);
            if (c == '.') {
                continue;
            }
            // Only '.', 'o' and 'x' are accepted. '.' leaves the cell at zero.
            if (c != 'o' && c != 'x') {
                throw new IllegalArgumentException("Not a Connect Four position: " + encoded);
            }
            board[i] = c;
        }
        return new ConnectFourState(board, Player.fromCode(fields[1].charAt(0)));
    }

    @Override
    public boolean equals(Object other) {
        // Two states are equal when their cells and side to move match. The caches play no part.
        return other instanceof ConnectFourState that && encode().equals(that.encode());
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
