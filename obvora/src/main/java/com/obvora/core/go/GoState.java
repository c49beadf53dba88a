package com.obvora.core.go;

import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Immutable Go position, parameterised by board size (9/13/19). Board cells
 * are {@code .}, {@code b} or {@code w}; placement square is
 * {@code x + y*width}. Ko is checked against the board before the last
 * move or pass, and only in {@link #legalMoves()}.
 */
public final class GoState implements GameState {
    /**
     * This is the piece kind reported for every occupied point. Colour is carried by the Piece
     * owner, not by the kind.
     */
    public static final String STONE = "stone";

    private final GoRules rules;
    /**
     * Inside the array '\0' marks an empty point, and '.' appears only in the text form. The array
     * is never written after construction, and a pass reuses it unchanged.
     */
    private final char[] board;
    private final Player toMove;
    private final int passes;
    /** Opponent stones each player has captured over the whole game. */
    private final int capturedByOne;
    private final int capturedByTwo;
    /** Board code right before the most recent move or pass, or null at
     *  the start. A capturing move may not recreate it (simple ko). */
    private final String previousBoard;
    /** Komi in half-point units: 7.5 komi is stored as 15 so the half
     *  survives in integer score comparison. */
    private final int komiTimesTwo;
    private final GameOptions options;
    /**
     * This list is filled on the first call to legalMoves() and reused after that. It takes no
     * part in equals or hashCode.
     */
    private List<Move> legalMoves;

    private GoState(GoRules rules, char[] board, Player toMove, int passes,
                    int capturedByOne, int capturedByTwo,
                    String previousBoard, GameOptions options) {
        this.rules = rules;
        this.board = board;
        this.toMove = toMove;
        this.passes = passes;
        this.capturedByOne = capturedByOne;
        this.capturedByTwo = capturedByTwo;
        this.previousBoard = previousBoard;
        // Options are narrowed to Go's own before komi is read. Keys meant for other games
        // therefore do not affect encode() or equality.
        this.options = options.restrictTo(GoRules.OPTIONS);
        // Doubling before rounding keeps the half point. For example, "6.5" becomes 13.
        this.komiTimesTwo = (int) Math.round(
                2 * Double.parseDouble(this.options.valueOf("komi", GoRules.OPTIONS)));
    }

    public static GoState initial(GoRules rules) {
        return initial(rules, GameOptions.DEFAULTS);
    }

    public static GoState initial(GoRules rules, GameOptions options) {
        // A new array is all '\0', so the board starts empty. Black (Player.ONE) moves first, with
        // no ko reference.
        return new GoState(rules, new char[rules.squareCount()], Player.ONE,
                0, 0, 0, null, options);
    }

    private static char charOf(Player player) {
        return player == Player.ONE ? 'b' : 'w';
    }

    private static Player ownerOf(char c) {
        // Any character other than 'b' maps to Player.TWO. Callers only pass 'b' or 'w'.
        return c == 'b' ? Player.ONE : Player.TWO;
    }

    @Override
    public GameRules rules() {
        return rules;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char c = board[square];
        return c == '\0' ? null : new Piece(STONE, ownerOf(c));
    }

    @Override
    public GameOptions options() {
        return options;
    }

    /** Komi in half-point units (7.5 -> 15). */
    public int komiTimesTwo() {
        return komiTimesTwo;
    }

    public int passes() {
        return passes;
    }

    /** Opponent stones {@code player} has captured this game. */
    public int captured(Player player) {
        return player == Player.ONE ? capturedByOne : capturedByTwo;
    }

    /** Capture totals of both players as keyed info. */
    @Override
    public List<Info> info() {
        return List.of(
                new Info("captures.one", capturedByOne),
                new Info("captures.two", capturedByTwo));
    }

    private int[] neighbours(int square) {
        int n = rules.size();
        // For example, on a 9 board, square 10 gives x=1, y=1.
        int x = square % n, y = square / n;
        int[] out = new int[4];
        int count = 0;
        if (x > 0) out[count++] = square - 1;
        if (x < n - 1) out[count++] = square + 1;
        if (y > 0) out[count++] = square - n;
        if (y < n - 1) out[count++] = square + n;
        // The result has 2 entries at a corner, 3 on an edge and 4 in the interior.
        int[] trimmed = new int[count];
        System.arraycopy(out, 0, trimmed, 0, count);
        return trimmed;
    }

    /**
     * Flood-fills the string containing {@code start}. Sets {@code liberty[0]}
     * when any stone of it touches an empty point.
     */
    private List<Integer> group(char[] squares, int start, boolean[] liberty) {
        char colour = squares[start];
        boolean[] seen = new boolean[squares.length];
        List<Integer> stones = new ArrayList<>();
        List<Integer> stack = new ArrayList<>();
        stack.add(start);
        seen[start] = true;
        // The flag is reset here so one array can be reused across calls, as simulate does.
        liberty[0] = false;
        while (!stack.isEmpty()) {
            int square = stack.remove(stack.size() - 1);
            stones.add(square);
            for (int next : neighbours(square)) {
                if (squares[next] == '\0') {
                    liberty[0] = true;
                } else if (squares[next] == colour && !seen[next]) {
                    seen[next] = true;
                    stack.add(next);
                }
            }
        }
        return stones;
    }

    /**
     * Play {@code square} for {@code player} on a copy of the board,
     * removing captured strings. Returns the resulting board, or null when
     * the move is suicide. {@code captured[0]} receives the capture count.
     */
    private char[] simulate(int square, Player player, int[] captured) {
        char[] next = board.clone();
        // The stone is placed before captures are checked, so it takes away the liberty the
        // adjacent strings are being tested for.
        next[square] = charOf(player);
        char theirs = charOf(player.other());
        boolean[] liberty = new boolean[1];
        captured[0] = 0;
        for (int adjacent : neighbours(square)) {
            // A captured string is cleared at once. Later neighbours of the same string then read
            // as empty, so its stones are not counted twice.
            if (next[adjacent] == theirs) {
                List<Integer> stones = group(next, adjacent, liberty);
                if (!liberty[0]) {
                    for (int stone : stones) next[stone] = '\0';
                    captured[0] += stones.size();
                }
            }
        }
        // The own string is tested only after captures. A move with no liberty of its own is
        // therefore still legal when it captures.
        group(next, square, liberty);
        return liberty[0] ? next : null;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> out = new ArrayList<>();
            // Two passes in a row end the game: no move at all may follow.
            if (passes < 2) {
                int[] captured = new int[1];
                for (int square = 0; square < board.length; square++) {
                    if (board[square] != '\0') continue;
                    char[] next = simulate(square, toMove, captured);
                    if (next == null) continue;
                    // Ko: a capture may not bring back the previous board.
                    if (captured[0] > 0 && previousBoard != null
                            && boardToCode(next).equals(previousBoard)) continue;
                    out.add(Move.place(square));
                }
                // Passing is always legal until the game has ended.
                out.add(Move.PASS);
            }
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    @Override
    public GoState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        // The current board becomes the ko reference of the next state, and this applies after a
        // pass as well.
        String previous = boardToCode(board);
        if (move.isPass()) {
            return new GoState(rules, board, toMove.other(), passes + 1,
                    capturedByOne, capturedByTwo, previous, options);
        }
        int[] captured = new int[1];
        char[] next = simulate(move.to(), toMove, captured);
        int one = capturedByOne + (toMove == Player.ONE ? captured[0] : 0);
        int two = capturedByTwo + (toMove == Player.TWO ? captured[0] : 0);
        // Any placement resets the pass count, so only consecutive passes end the game.
        return new GoState(rules, next, toMove.other(), 0,
                one, two, previous, options);
    }

    @Override
    public GameStatus status() {
        if (passes < 2) return GameStatus.IN_PROGRESS;
        // Area scoring, doubled to stay integral (komi is half-point).
        int black = 2 * area(Player.ONE);
        int white = 2 * area(Player.TWO) + komiTimesTwo;
        if (black == white) return GameStatus.DRAW;          // only when komi is whole
        return black > white ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
    }

    /**
     * {@code player}'s area at the end of the game: their stones plus the
     * empty regions that touch only their stones. A region touching both
     * colours is dame and counts for neither.
     */
    public int area(Player player) {
        // Area is computed from the board as it stands, so it can also be read mid-game.
        char mine = charOf(player);
        int total = 0;
        boolean[] seen = new boolean[board.length];
        for (int square = 0; square < board.length; square++) {
            if (board[square] == mine) {
                total++;
            } else if (board[square] == '\0' && !seen[square]) {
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
                            if (!seen[next]) { seen[next] = true; stack.add(next); }
                        } else if (board[next] == mine) {
                            touchesMine = true;
                        } else {
                            touchesTheirs = true;
                        }
                    }
                }
                // A region touching no stones at all, such as a fully empty board, counts for
                // neither player.
                if (touchesMine && !touchesTheirs) total += region.size();
            }
        }
        return total;
    }

    /** {@code .}/{@code b}/{@code w} for every point, row-major. */
    private static String boardToCode(char[] board) {
        StringBuilder out = new StringBuilder(board.length);
        for (char c : board) out.append(c == '\0' ? '.' : c);
        return out.toString();
    }

    @Override
    public String encode() {
        // The field order must match what decode reads.
        return boardToCode(board) + " " + toMove.code() + " " + passes + " "
                + capturedByOne + " " + capturedByTwo + " "
                + (previousBoard == null ? "-" : previousBoard)
                + (options.isDefault() ? "" : " " + options.encode());
    }

    public static GoState decode(GoRules rules, String encoded) {
        // Surrounding whitespace is trimmed, and any run of whitespace separates fields.
        String[] fields = encoded.trim().split("\\s+");
        int cells = rules.squareCount();
        // A 7th field is the options blob, present only for non-default komi.
        if ((fields.length != 6 && fields.length != 7)
                || fields[0].length() != cells || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a " + rules.id() + " position: " + encoded);
        }
        char[] board = parseBoard(fields[0], cells, encoded);
        // A "-" means no ko reference, as at the start of the game.
        String previous = fields[5].equals("-") ? null : fields[5];
        if (previous != null) {
            // Validate only; the ko reference is kept as text.
            parseBoard(previous, cells, encoded);
        }
        GameOptions options = GameOptions.DEFAULTS;
        if (fields.length == 7) {
            options = GameOptions.parse(fields[6], GoRules.OPTIONS);
            // Spelled-out default options are rejected, so each position has exactly one encoding.
            // This keeps equals and hashCode, which both use encode(), consistent.
            if (options.isDefault()) {
                throw new IllegalArgumentException(
                        "Not a " + rules.id() + " position: " + encoded);
            }
        }
        // Integer.parseInt throws NumberFormatException on non-numeric counts. Negative counts are
        // not rejected here.
        return new GoState(rules, board,
                Player.fromCode(fields[1].charAt(0)),
                Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                Integer.parseInt(fields[4]), previous, options);
    }

    private static char[] parseBoard(String text, int cells, String encoded) {
        if (text.length() != cells) {
            throw new IllegalArgumentException("Not a Go position: " + encoded);
        }
        char[] board = new char[cells];
        for (int i = 0; i < cells; i++) {
            char c = text.charAt(i);
            // A '.' is left as '\0', the in-memory empty marker.
            if (c == '.') continue;
            if (c != 'b' && c != 'w') {
                throw new IllegalArgumentException("Not a Go position: " + encoded);
            }
            board[i] = c;
        }
        return board;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof GoState that
                && rules == that.rules && encode().equals(that.encode());
    }

    @Override
    public int hashCode() {
        // This is computed from the same encoding as equals.
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return encode();
    }
}
