/*
 * Holds an immutable Reversi position as a 64-cell char board plus the side to move. legalMoves
 * asks flips about every empty cell and falls back to a lone pass or an empty list. status reads
 * that list to decide whether the game is over. apply checks legality, copies the board, drops the
 * mover's disc and turns every bracketed run before handing over the turn. encode and decode
 * round-trip the position through text, and equality is defined on that text.
 */
package com.obvora.core.reversi;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Reversi position. Both colours are the same {@link #DISC} type, distinguished by owner.
 */
public final class ReversiState implements GameState {

    public static final String DISC = "disc";
    /**
     * SIZE is 8 and CELLS is 64, both taken from the rules. Each DIRECTIONS row is a (file step,
     * rank step) pair, covering four straight rays and four diagonal ones.
     */
    private static final int SIZE = ReversiRules.INSTANCE.width();
    private static final int CELLS = SIZE * ReversiRules.INSTANCE.height();
    private static final int[][] DIRECTIONS = {
            {1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    /** board[square] is 'b' (ONE), 'w' (TWO) or '\0' for empty. */
    private final char[] board;
    private final Player toMove;
    /**
     * Cached on the first legalMoves call. The board is never written after construction, so the
     * cached list stays valid for the life of the state.
     */
    private List<Move> legalMoves;

    private ReversiState(char[] board, Player toMove) {
        this.board = board;
        this.toMove = toMove;
    }

    public static ReversiState initial() {
        char[] board = new char[CELLS];
        // With square = rank * 8 + file, 'w' takes cells 27 and 36 and 'b' takes 35 and 28. ONE,
        // which plays 'b', moves first.
        board[square(3, 3)] = 'w';
        board[square(4, 4)] = 'w';
        board[square(3, 4)] = 'b';
        board[square(4, 3)] = 'b';
        return new ReversiState(board, Player.ONE);
    }

    static int square(int file, int rank) {
        return rank * SIZE + file;
    }

    private static char charOf(Player player) {
        return player == Player.ONE ? 'b' : 'w';
    }

    private static Player ownerOf(char c) {
        return c == 'b' ? Player.ONE : Player.TWO;
    }

    @Override public GameRules rules() { return ReversiRules.INSTANCE; }
    @Override public Player toMove() { return toMove; }

    @Override
    public Piece pieceAt(int square) {
        char c = board[square];
        return c == 0 ? null : new Piece(DISC, ownerOf(c));
    }

    /** Discs held by one side. */
    public int count(Player player) {
        char mine = charOf(player);
        int count = 0;
        for (char c : board) {
            if (c == mine) {
                count++;
            }
        }
        return count;
    }

    @Override
    public List<Info> info() {
        return List.of(new Info("discs.one", count(Player.ONE)), new Info("discs.two", count(Player.TWO)));
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            // There are three outcomes: the mover's placements if it has any, otherwise a lone
            // PASS when the opponent could still place, otherwise an empty list, which status
            // treats as game over.
            List<Move> mine = placements(toMove);
            if (!mine.isEmpty()) {
                legalMoves = List.copyOf(mine);
            } else if (!placements(toMove.other()).isEmpty()) {
                legalMoves = List.of(Move.PASS);
            } else {
                legalMoves = List.of();
            }
        }
        return legalMoves;
    }

    private List<Move> placements(Player player) {
        List<Move> out = new ArrayList<>();
        for (int square = 0; square < CELLS; square++) {
            if (board[square] == 0 && !flips(square, player).isEmpty()) {
                out.add(Move.place(square));
            }
        }
        return out;
    }

    /** Every disc a placement at square would turn, along each of the eight rays. */
    private List<Integer> flips(int square, Player player) {
        char mine = charOf(player);
        char theirs = charOf(player.other());
        int file = square % SIZE;
        int rank = square / SIZE;
        List<Integer> out = new ArrayList<>();
        for (int[] dir : DIRECTIONS) {
            List<Integer> run = new ArrayList<>();
            int f = file + dir[0];
            int r = rank + dir[1];
            // Walks outward while still on the board and on opponent discs. Example: 'b' placing
            // at 19 in the initial position steps +8 onto 'w' at 27, then reaches 'b' at 35,
            // giving run [27].
            while (f >= 0 && f < SIZE && r >= 0 && r < SIZE && board[square(f, r)] == theirs) {
                run.add(square(f, r));
                f += dir[0];
                r += dir[1];
            }
            // The run counts only if it is non-empty and capped by the mover's own disc. A ray
            // that leaves the board or stops on an empty cell flips nothing.
            if (!run.isEmpty() && f >= 0 && f < SIZE && r >= 0 && r < SIZE && board[square(f, r)] == mine) {
                out.addAll(run);
            }
        }
        return out;
    }

    @Override
    public ReversiState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        if (move.isPass()) {
            // A pass shares the same board array, which works because no method writes to a board
            // once its state is built.
            return new ReversiState(board, toMove.other());
        }
        // The clone keeps the previous state unchanged. flips reads the old board, where the
        // target cell is still empty.
        char[] next = board.clone();
        next[move.to()] = charOf(toMove);
        for (int flipped : flips(move.to(), toMove)) {
            next[flipped] = charOf(toMove);
        }
        return new ReversiState(next, toMove.other());
    }

    @Override
    public GameStatus status() {
        if (!legalMoves().isEmpty()) {
            return GameStatus.IN_PROGRESS;
        }
        int one = count(Player.ONE);
        int two = count(Player.TWO);
        if (one == two) {
            return GameStatus.DRAW;
        }
        return one > two ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(CELLS + 2);
        for (char c : board) {
            // Empty cells print as '.', so the text is 64 board characters, a space, then the
            // mover's code.
            out.append(c == 0 ? '.' : c);
        }
        return out.append(' ').append(toMove.code()).toString();
    }

    public static ReversiState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        // Requires exactly two whitespace-separated fields: a 64-character board and a
        // one-character player code.
        if (fields.length != 2 || fields[0].length() != CELLS || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a Reversi position: " + encoded);
        }
        char[] board = new char[CELLS];
        for (int i = 0; i < CELLS; i++) {
            char c = fields[0].charAt(i);
            if (c == '.') {
                continue;
            }
            if (c != 'b' && c != 'w') {
                throw new IllegalArgumentException("Not a Reversi position: " + encoded);
            }
            board[i] = c;
        }
        return new ReversiState(board, Player.fromCode(fields[1].charAt(0)));
    }

    @Override public boolean equals(Object other) {
        return other instanceof ReversiState that && encode().equals(that.encode());
    }

    @Override public int hashCode() {
        return encode().hashCode();
    }

    @Override public String toString() {
        return encode();
    }
}
