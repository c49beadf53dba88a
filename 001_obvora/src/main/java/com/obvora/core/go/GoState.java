package com.obvora.core.go;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/** The board plus the small amount of history Go needs: passes, captures and the previous board. */
public final class GoState implements GameState {

    public static final String STONE = "stone";
    /** White's komi of 7.5 points, doubled to stay in integers. */
    static final int KOMI_TIMES_TWO = 15;

    private final GoRules rules;
    /** {@code 'b'}, {@code 'w'}, or {@code '\0'} for empty, indexed y * size + x. */
    private final char[] board;
    private final Player toMove;
    private final int passes;
    /** Stones each side has taken off the board, as captured BY that side. */
    private final int capturedByOne;
    private final int capturedByTwo;
    /** The board before the last move, used to stop an immediate ko recapture. */
    private final String previousBoard;

    /**
     * Built lazily on the first call and then reused. This is the only field that changes after
     * construction.
     */
    private List<Move> legalMoves;

    private GoState(
            GoRules rules,
            char[] board,
            Player toMove,
            int passes,
            int capturedByOne,
            int capturedByTwo,
            String previousBoard) {
        this.rules = rules;
        // A pass hands this same array to the next state, so no board array may be changed after
        // construction.
        this.board = board;
        this.toMove = toMove;
        this.passes = passes;
        this.capturedByOne = capturedByOne;
        this.capturedByTwo = capturedByTwo;
        this.previousBoard = previousBoard;
    }

    public static GoState initial(GoRules rules) {
        return new GoState(rules, new char[rules.squareCount()], Player.ONE, 0, 0, 0, null);
    }

    private static char charOf(Player player) {
        return player == Player.ONE ? 'b' : 'w';
    }

    private static Player ownerOf(char c) {
        return c == 'b' ? Player.ONE : Player.TWO;
    }

    @Override public GameRules rules() {
        return rules;
    }

    @Override public Player toMove() {
        return toMove;
    }

    @Override public Piece pieceAt(int square) {
        char c = board[square];
        return c == '\0' ? null : new Piece(STONE, ownerOf(c));
    }

    public int passes() {
        return passes;
    }

    public int captured(Player player) {
        return player == Player.ONE ? capturedByOne : capturedByTwo;
    }

    @Override public java.util.List<Info> info() {
        return java.util.List.of(
                new Info("captures.one", capturedByOne), new Info("captures.two", capturedByTwo));
    }

    /**
     * Orthogonal neighbours only, so edges and corners get fewer. On 9x9, square 0 gives 1 and 9,
     * and square 40 gives 39, 41, 31 and 49.
     */
    private int[] neighbours(int square) {
        int size = rules.size();
        int x = square % size;
        int y = square / size;
        int[] out = new int[4];
        int n = 0;
        if (x > 0) {
            out[n++] = square - 1;
        }
        if (x < size - 1) {
            out[n++] = square + 1;
        }
        if (y > 0) {
            out[n++] = square - size;
        }
        if (y < size - 1) {
            out[n++] = square + size;
        }
        int[] trimmed = new int[n];
        System.arraycopy(out, 0, trimmed, 0, n);
        return trimmed;
    }

    /** The group containing {@code start}, and whether it touches an empty point - its liberties. */
    private List<Integer> group(char[] b, int start, boolean[] liberty) {
        char colour = b[start];
        boolean[] seen = new boolean[b.length];
        List<Integer> stones = new ArrayList<>();
        List<Integer> stack = new ArrayList<>();
        stack.add(start);
        seen[start] = true;
        // liberty is a one-slot out-parameter, reset here so an earlier call's answer never
        // carries over.
        liberty[0] = false;
        while (!stack.isEmpty()) {
            int square = stack.remove(stack.size() - 1);
            stones.add(square);
            for (int next : neighbours(square)) {
                // Empty points are neither marked nor followed. Only same-coloured stones extend
                // the group.
                if (b[next] == '\0') {
                    liberty[0] = true;
                } else if (b[next] == colour && !seen[next]) {
                    seen[next] = true;
                    stack.add(next);
                }
            }
        }
        return stones;
    }

    /** Plays a stone on a copy, capturing whatever it kills. Null if the move is illegal. */
    private char[] simulate(int square, Player player, int[] captured) {
        char[] next = board.clone();
        next[square] = charOf(player);
        char theirs = charOf(player.other());
        boolean[] liberty = new boolean[1];
        captured[0] = 0;

        // Opponent groups are removed before the mover's own liberties are checked, so a stone
        // with no liberties is still legal when it captures.
        for (int adjacent : neighbours(square)) {
            // A removed group's points are already empty, so a group touching the new stone on
            // several sides is counted only once.
            if (next[adjacent] != theirs) {
                continue;
            }
            List<Integer> stones = group(next, adjacent, liberty);
            if (!liberty[0]) {
                for (int stone : stones) {
                    next[stone] = '\0';
                }
                captured[0] += stones.size();
            }
        }

        // Only the mover's group is checked here. A null result means self-capture.
        group(next, square, liberty);
        return liberty[0] ? next : null;
    }

    private static String boardString(char[] b) {
        StringBuilder out = new StringBuilder(b.length);
        for (char c : b) {
            out.append(c == '\0' ? '.' : c);
        }
        return out.toString();
    }

    @Override public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> out = new ArrayList<>();
            // After two passes the list is empty, with no pass either.
            if (passes < 2) {
                int[] captured = new int[1];
                for (int square = 0; square < board.length; square++) {
                    if (board[square] != '\0') {
                        continue;
                    }
                    char[] next = simulate(square, toMove, captured);
                    if (next == null) {
                        continue;
                    }
                    // Simple ko: don't recreate the position just stepped out of.
                    if (captured[0] > 0 && previousBoard != null && boardString(next).equals(previousBoard)) {
                        continue;
                    }
                    out.add(Move.place(square));
                }
                out.add(Move.PASS);
            }
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    @Override public GoState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        // This is recorded even for a pass. The board then equals the current one, which no
        // placement can recreate, so a pass lifts any ko.
        String previous = boardString(board);

        if (move.isPass()) {
            return new GoState(
                    rules, board, toMove.other(), passes + 1, capturedByOne, capturedByTwo, previous);
        }

        int[] captured = new int[1];
        char[] next = simulate(move.to(), toMove, captured);
        int one = capturedByOne + (toMove == Player.ONE ? captured[0] : 0);
        int two = capturedByTwo + (toMove == Player.TWO ? captured[0] : 0);
        // Passes drop back to 0 on any placement, so only consecutive passes end the game.
        return new GoState(rules, next, toMove.other(), 0, one, two, previous);
    }

    @Override public GameStatus status() {
        if (passes < 2) {
            return GameStatus.IN_PROGRESS;
        }
        // Doubling keeps the 7.5 komi whole. Example: Black 184 and White 177 give 368 against 354
        // + 15 = 369, a White win.
        int black = 2 * area(Player.ONE);
        int white = 2 * area(Player.TWO) + KOMI_TIMES_TWO;
        if (black == white) {
            return GameStatus.DRAW;
        }
        return black > white ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    /** {@code player}'s stones plus every empty region it alone borders. No dead-stone judgement. */
    public int area(Player player) {
        char mine = charOf(player);
        int total = 0;
        boolean[] seen = new boolean[board.length];

        for (int square = 0; square < board.length; square++) {
            if (board[square] == mine) {
                total++;
                continue;
            }
            // seen marks only empty points, so each empty region is flooded once, starting from
            // its lowest-indexed point.
            if (board[square] != '\0' || seen[square]) {
                continue;
            }

            List<Integer> region = new ArrayList<>();
            boolean touchesMine = false;
            boolean touchesTheirs = false;
            List<Integer> stack = new ArrayList<>();
            stack.add(square);
            seen[square] = true;

            while (!stack.isEmpty()) {
                int point = stack.remove(stack.size() - 1);
                region.add(point);
                for (int next : neighbours(point)) {
                    if (board[next] == '\0') {
                        if (!seen[next]) {
                            seen[next] = true;
                            stack.add(next);
                        }
                    } else if (board[next] == mine) {
                        touchesMine = true;
                    } else {
                        touchesTheirs = true;
                    }
                }
            }

            // A region bordering neither colour, such as a completely empty board, counts for
            // nobody.
            if (touchesMine && !touchesTheirs) {
                total += region.size();
            }
        }
        return total;
    }

    /**
     * Six space-separated fields: the board with '.' for empty, side to move, passes, the two
     * capture counts, then the previous board or "-".
     */
    @Override public String encode() {
        return boardString(board)
                + ' '
                + toMove.code()
                + ' '
                + passes
                + ' '
                + capturedByOne
                + ' '
                + capturedByTwo
                + ' '
                + (previousBoard == null ? "-" : previousBoard);
    }

    public static GoState decode(GoRules rules, String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        int cells = rules.squareCount();
        if (fields.length != 6 || fields[0].length() != cells || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a " + rules.id() + " position: " + encoded);
        }

        char[] board = parseBoard(fields[0], cells, encoded);
        // The previous board is checked for length and characters but kept as text, in the same
        // form boardString produces.
        String previous = fields[5].equals("-") ? null : fields[5];
        if (previous != null) {
            parseBoard(previous, cells, encoded);
        }

        return new GoState(
                rules,
                board,
                Player.fromCode(fields[1].charAt(0)),
                Integer.parseInt(fields[2]),
                Integer.parseInt(fields[3]),
                Integer.parseInt(fields[4]),
                previous);
    }

    private static char[] parseBoard(String text, int cells, String encoded) {
        if (text.length() != cells) {
            throw new IllegalArgumentException("Not a Go position: " + encoded);
        }
        char[] board = new char[cells];
        for (int i = 0; i < cells; i++) {
            char c = text.charAt(i);
            if (c == '.') {
                continue;
            }
            if (c != 'b' && c != 'w') {
                throw new IllegalArgumentException("Not a Go position: " + encoded);
            }
            board[i] = c;
        }
        return board;
    }

    @Override public boolean equals(Object other) {
        // Compares the full encoding, so previous board, passes and capture counts matter as well
        // as the stones. Rules are compared by reference.
        return other instanceof GoState that && rules == that.rules && encode().equals(that.encode());
    }

    @Override public int hashCode() {
        return encode().hashCode();
    }

    @Override public String toString() {
        return encode();
    }
}
