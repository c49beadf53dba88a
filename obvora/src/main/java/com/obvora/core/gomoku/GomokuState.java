/*
 * An immutable Gomoku position holding a flat row-major byte board, where 0 is empty and 1 or 2 is
 * a stone, plus the side to move. The constructor checks the board and works out the result once,
 * so status is a plain read. legalMoves computes its list on first use and caches it. apply copies
 * the board, places one stone and passes the copy to the constructor, which checks the board again
 * and recomputes the result. encode and decode convert to and from the "G1" text form.
 */
package com.obvora.core.gomoku;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Immutable Gomoku position. */
public final class GomokuState implements GameState {

    public static final int SIZE = 15;
    private static final int COUNT = SIZE * SIZE;
    private final byte[] cells;
    private final Player turn;
    private final GameStatus outcome;
    private List<Move> legal;

    GomokuState(final byte[] cells, final Player turn) {
        // The ordinal test accepts only the first two players, since a stone can only hold 1 or 2.
        if (cells.length != COUNT || turn.ordinal() > 1) {
            throw new IllegalArgumentException("Invalid Gomoku board");
        }
        // Cloning keeps later changes to the caller's array from changing this position.
        this.cells = cells.clone();
        this.turn = turn;
        boolean full = true;
        GameStatus won = null;
        for (int i = 0; i < COUNT; i++) {
            if (cells[i] < 0 || cells[i] > 2) {
                throw new IllegalArgumentException("Invalid stone");
            }
            if (cells[i] == 0) {
                full = false;
                continue;
            }
            // The directions are right, down, down-right and up-right. Each stone counts only
            // forward from itself, so every run is found from its first stone, and runs going left
            // or up are never counted twice.
            for (final int[] d : new int[][]{{1, 0}, {0, 1}, {1, 1}, {1, -1}}) {
                int x = i % SIZE, y = i / SIZE, n = 0;
                // The bounds test stops a run at the board edge instead of wrapping to the next
                // row. The count includes stone i itself, so stones at x=2..6 on one row give n=5
                // when the scan starts at x=2.
                while (x >= 0 && x < SIZE && y >= 0 && y < SIZE && cells[y * SIZE + x] == cells[i]) {
                    n++;
                    x += d[0];
                    y += d[1];
                }
                // Any run of five or longer wins, so a run of six also counts.
                if (n >= 5) {
                    // A stone value of 1 maps to Player.of(0) and 2 to Player.of(1), matching
                    // apply, which stores the ordinal plus one.
                    final GameStatus candidate = GameStatus.winFor(Player.of(cells[i] - 1));
                    // Several winning runs by the same side are allowed. Runs for both sides make
                    // the board invalid.
                    if (won != null && !won.equals(candidate)) {
                        throw new IllegalArgumentException("Both sides cannot win");
                    }
                    won = candidate;
                }
            }
        }
        // A win takes priority over a full board, so a board filled by the winning move counts as
        // a win, not a draw.
        outcome = won != null ? won : full ? GameStatus.DRAW : GameStatus.IN_PROGRESS;
    }

    @Override
    public GameRules rules() {
        return GomokuRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return turn;
    }

    @Override
    public GameStatus status() {
        return outcome;
    }

    @Override
    public Piece pieceAt(final int square) {
        // Squares outside the board and empty cells both give null.
        return square < 0 || square >= COUNT || cells[square] == 0 ? null :
                new Piece("stone", Player.of(cells[square] - 1));
    }

    @Override
    public List<Move> legalMoves() {
        if (legal != null) {
            return legal;
        }
        // A finished game has no legal moves, so apply rejects every move after a win or a draw.
        if (outcome.isOver()) {
            legal = List.of();
            return legal;
        }
        final List<Move> moves = new ArrayList<>();
        for (int i = 0; i < COUNT; i++) {
            if (cells[i] == 0) {
                moves.add(Move.place(i));
            }
        }
        // The unmodifiable copy is stored, so repeat calls return the same list without another
        // scan.
        legal = List.copyOf(moves);
        return legal;
    }

    @Override
    public GameState apply(final Move move) {
        // Legality depends on Move equality with the Move.place entries, which only exist for
        // empty cells.
        if (!legalMoves().contains(move)) {
            throw new IllegalArgumentException("Illegal Gomoku placement");
        }
        final byte[] next = cells.clone();
        next[move.to()] = (byte) (turn.ordinal() + 1);
        return new GomokuState(next, turn.other());
    }

    @Override
    public String encode() {
        // The text is "G1", a space, the one-character turn code, a space, then one digit per cell
        // in index order.
        final StringBuilder sb = new StringBuilder("G1 ").append(turn.code()).append(' ');
        for (final byte b : cells) {
            sb.append((char) ('0' + b));
        }
        return sb.toString();
    }

    static GomokuState decode(final String text) {
        // A limit of -1 keeps trailing empty fields, so a trailing space makes the field count
        // wrong and the text is rejected.
        final String[] fields = text.split(" ", -1);
        if (fields.length != 3 || !fields[0].equals("G1") || fields[1].length() != 1 || fields[2].length() != COUNT) {
            throw new IllegalArgumentException("Invalid Gomoku save");
        }
        final byte[] board = new byte[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // Digits 0 to 2 return to their stone values, and the constructor then range-checks
            // each one.
            board[i] = (byte) (fields[2].charAt(i) - '0');
        }
        return new GomokuState(board, Player.fromCode(fields[1].charAt(0)));
    }

    @Override
    public boolean equals(final Object o) {
        // The result and the cached move list are left out because both follow from the cells.
        return o instanceof GomokuState that && turn == that.turn && Arrays.equals(cells, that.cells);
    }

    @Override
    public int hashCode() {
        // The hash uses the same two fields as equals.
        return 31 * Arrays.hashCode(cells) + turn.hashCode();
    }

}
