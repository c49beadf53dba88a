/*
 * An immutable game state on a 9 by 9 grid, where cells with even column and row are dots, cells
 * with odd column and row are boxes, and mixed cells are edges. Applying a move checks it against
 * the legal list, marks the edge with the mover, claims every newly enclosed box, and gives the
 * mover another turn if any box was claimed. Both apply and decode build their result through the
 * constructor, which checks that every box's owner agrees with its four edges.
 */
package com.obvora.core.dotsboxes;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DotsBoxesState implements GameState {
    private final byte[] cells; // dots stay 0; edges and boxes hold 0 when open, else owner ordinal + 1
    private final Player turn;

    DotsBoxesState(byte[] cells, Player turn) {
        // Only the first two players fit the owner codes 1 and 2 stored in cells.
        if (cells.length != 81 || turn.ordinal() > 1) throw new IllegalArgumentException("Invalid dots board");
        // Copying the array keeps later writes by the caller from changing this state.
        this.cells = cells.clone();
        this.turn = turn;
        for (int s = 0; s < 81; s++) {
            int x = s % 9, y = s / 9;
            if (cells[s] < 0 || cells[s] > 2 || (((x & 1) == 0 && (y & 1) == 0) && cells[s] != 0))
                throw new IllegalArgumentException("Invalid dot or owner");
            // A box must be owned exactly when all four of its edges are drawn.
            if (((x & 1) == 1 && (y & 1) == 1) && ((cells[s] != 0) != closed(s)))
                throw new IllegalArgumentException("Box ownership disagrees with edges");
        }
    }

    private boolean closed(int box) {
        // This is only called for odd-odd squares, so the four neighbours stay in range; for box
        // 10 they are 9, 11, 1 and 19.
        return cells[box - 1] != 0 && cells[box + 1] != 0 && cells[box - 9] != 0 && cells[box + 9] != 0;
    }
    public int score(Player side) {
        int n = 0;
        for (int y = 1; y < 9; y += 2) for (int x = 1; x < 9; x += 2) if (cells[y * 9 + x] == side.ordinal() + 1) n++;
        return n;
    }
    @Override public GameRules rules() { return DotsBoxesRules.INSTANCE; }
    @Override public Player toMove() { return turn; }
    @Override public Piece pieceAt(int s) {
        if (s < 0 || s >= 81 || cells[s] == 0) return null;
        // An odd column with an even row is a horizontal edge, such as square 1; an even column
        // with an odd row is vertical, such as square 9.
        String type = (s % 9) % 2 == 1 && (s / 9) % 2 == 1 ? "box"
            : (s % 9) % 2 == 1 ? "edge_h" : "edge_v";
        return new Piece(type, Player.of(cells[s] - 1));
    }
    @Override public GameStatus status() {
        int a = score(Player.ONE), b = score(Player.TWO);
        // The 16 boxes decide the end: at 9 to 7 player one wins, and at 8 to 8 the game is a
        // draw.
        return a + b < 16 ? GameStatus.IN_PROGRESS : a == b ? GameStatus.DRAW
            : GameStatus.winFor(a > b ? Player.ONE : Player.TWO);
    }
    @Override public List<Info> info() {
        return List.of(new Info("one_boxes", score(Player.ONE)), new Info("two_boxes", score(Player.TWO)));
    }
    @Override public List<Move> legalMoves() {
        if (status().isOver()) return List.of();
        List<Move> moves = new ArrayList<>();
        for (int s = 0; s < 81; s++) if (rules().isPlayable(s) && cells[s] == 0) moves.add(Move.place(s));
        return List.copyOf(moves);
    }
    @Override public GameState apply(Move move) {
        // Occupied edges, dots, boxes and moves after the game ends all fail this check.
        if (!legalMoves().contains(move)) throw new IllegalArgumentException("Illegal edge");
        byte[] next = cells.clone();
        next[move.to()] = (byte) (turn.ordinal() + 1);
        boolean scored = false;
        // Every still-open box is scanned, so one edge that closes two boxes claims both.
        for (int y = 1; y < 9; y += 2) for (int x = 1; x < 9; x += 2) {
            int b = y * 9 + x;
            if (next[b] == 0 && next[b - 1] != 0 && next[b + 1] != 0 && next[b - 9] != 0 && next[b + 9] != 0) {
                next[b] = (byte) (turn.ordinal() + 1);
                scored = true;
            }
        }
        // The turn passes only when no box was claimed.
        return new DotsBoxesState(next, scored ? turn : turn.other());
    }
    @Override public String encode() {
        StringBuilder s = new StringBuilder("DB1 ").append(turn.code()).append(' ');
        for (byte b : cells) s.append((char) ('0' + b));
        return s.toString();
    }
    static DotsBoxesState decode(String text) {
        // The limit of -1 keeps trailing empty fields, so stray spaces change the field count and
        // fail the check.
        String[] f = text.split(" ", -1);
        if (f.length != 3 || !f[0].equals("DB1") || f[1].length() != 1 || f[2].length() != 81)
            throw new IllegalArgumentException("Invalid dots save");
        byte[] b = new byte[81];
        // Digits 3 to 9 give owner values that the constructor rejects.
        for (int i = 0; i < 81; i++) b[i] = (byte) (f[2].charAt(i) - '0');
        return new DotsBoxesState(b, Player.fromCode(f[1].charAt(0)));
    }
    @Override public boolean equals(Object o) {
        return o instanceof DotsBoxesState s && turn == s.turn && Arrays.equals(cells, s.cells);
    }
    @Override public int hashCode() { return 31 * Arrays.hashCode(cells) + turn.hashCode(); }
}
