package com.obvora.core.checkers;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkers on the dark squares of an 8x8 board — the squares with
 * (file + rank) even, so square 0 is dark.
 *
 * <p>A man steps one square diagonally forward and captures by jumping an
 * adjacent enemy forward; a king does the same in all four diagonals.
 * Capturing is compulsory, and a capturing piece keeps jumping while it can;
 * every route through a chain is a separate legal move.
 */
public final class CheckersState implements GameState {

    /**
     * The kind names given to Piece by pieceAt().
     */
    public static final String MAN = "man";
    public static final String KING = "king";

    /** Plies without a capture or a crowning after which the game is drawn. */
    static final int QUIET_PLY_LIMIT = 80;

    /** The four diagonal directions, as file and rank steps. */
    private static final int[][] DIAGONALS = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};

    /**
     * The board, indexed {@code rank * 8 + file} with rank 0 player one's end.
     * {@code m} and {@code k} are player one's man and king, {@code M} and
     * {@code K} player two's, so a square's owner is readable from the char
     * alone; {@code 0} is an empty square. Never null.
     */
    private final char[] board;

    private final Player toMove;

    /** Plies since the last capture or crowning; the game is drawn at {@link #QUIET_PLY_LIMIT}. */
    private final int quietPlies;

    /**
     * Built on the first call to legalMoves() and kept; the board is never changed after
     * construction, so it stays valid. With no locking, two threads may each build it.
     */
    private List<Move> legalMoves;

    /**
     * Keeps the array it is given without copying; every caller passes a fresh or cloned one.
     */
    private CheckersState(char[] board, Player toMove, int quietPlies) {
        this.board = board;
        this.toMove = toMove;
        this.quietPlies = quietPlies;
    }

    /** The opening position: men on the dark squares of each side's nearest three ranks. */
    public static CheckersState initial() {
        // Zero chars are empty squares, so the new board starts empty.
        char[] board = new char[64];
        for (int square = 0; square < 64; square++) {
            if (!isDark(square)) {
                continue;
            }
            int rank = rank(square);
            // Ranks 0-2 for player one and 5-7 for player two, four dark squares each: twelve men
            // a side. Ranks 3 and 4 start empty.
            if (rank < 3) {
                board[square] = 'm';
            } else if (rank > 4) {
                board[square] = 'M';
            }
        }
        return new CheckersState(board, Player.ONE, 0);
    }

    static int square(int file, int rank) {
        return rank * 8 + file;
    }

    static int file(int square) {
        // Same as square % 8 and square / 8 for 0-63. Square 19: file 3, rank 2.
        return square & 7;
    }

    static int rank(int square) {
        return square >> 3;
    }

    static boolean onBoard(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8;
    }

    /** Dark when the file and the rank share a parity. */
    static boolean isDark(int square) {
        // Square 9 is file 1, rank 1, sum 2, so dark; square 1 is light.
        return (file(square) + rank(square)) % 2 == 0;
    }

    private static Player ownerOf(char piece) {
        // Any char that is not lowercase reads as player two, including 0, so callers rule out
        // empty squares first.
        return Character.isLowerCase(piece) ? Player.ONE : Player.TWO;
    }

    private static boolean isKing(char piece) {
        return Character.toUpperCase(piece) == 'K';
    }

    private boolean isOwn(char piece) {
        // The 0 check keeps an empty square from reading as player two's.
        return piece != 0 && ownerOf(piece) == toMove;
    }

    private boolean isEnemy(char piece) {
        return piece != 0 && ownerOf(piece) != toMove;
    }

    /** One rank's step toward the player's crowning row. */
    private static int forward(Player player) {
        // Player one moves up toward rank 7, player two down toward rank 0.
        return player == Player.ONE ? 1 : -1;
    }

    private static int crowningRank(Player player) {
        return player == Player.ONE ? 7 : 0;
    }

    @Override
    public GameRules rules() {
        return CheckersRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char piece = board[square];
        return piece == 0 ? null : new Piece(isKing(piece) ? KING : MAN, ownerOf(piece));
    }

    /** The plies since anything was taken or crowned; the game is drawn at {@link #QUIET_PLY_LIMIT}. */
    public int quietPlies() {
        return quietPlies;
    }

    /**
     * All capture chains if there are any — capturing is compulsory — and
     * single steps otherwise. A chain that crowns a man ends there. Empty once
     * the quiet-ply limit is reached.
     */
    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            // At the limit no move is generated, and status() reports the draw before it would
            // score the empty list as a loss.
            if (quietPlies >= QUIET_PLY_LIMIT) {
                legalMoves = List.of();
            } else {
                List<Move> captures = new ArrayList<>();
                for (int from = 0; from < 64; from++) {
                    if (isOwn(board[from])) {
                        // Each piece starts with a path holding only its own square and nothing
                        // taken.
                        captureSequences(from, board[from], new ArrayList<>(List.of(from)),
                                new boolean[64], captures);
                    }
                }
                // Any capture anywhere rules out every plain step. The cached list is immutable.
                legalMoves = List.copyOf(captures.isEmpty() ? simpleMoves() : captures);
            }
        }
        return legalMoves;
    }

    @Override
    public CheckersState apply(Move move) {
        // applyUnchecked() tells jumps from steps by rank distance alone, so it relies on a legal
        // path.
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        return applyUnchecked(move);
    }

    @Override
    public GameStatus status() {
        // Tested first, so a drawn position is never reported as a win.
        if (quietPlies >= QUIET_PLY_LIMIT) {
            return GameStatus.DRAW;
        }
        // A side with no legal move loses.
        return legalMoves().isEmpty() ? GameStatus.winFor(toMove.other()) : GameStatus.IN_PROGRESS;
    }

    private List<Move> simpleMoves() {
        List<Move> out = new ArrayList<>();
        for (int from = 0; from < 64; from++) {
            char piece = board[from];
            if (!isOwn(piece)) {
                continue;
            }
            for (int[] dir : moveDirections(piece)) {
                int targetFile = file(from) + dir[0];
                int targetRank = rank(from) + dir[1];
                if (onBoard(targetFile, targetRank) && board[square(targetFile, targetRank)] == 0) {
                    out.add(Move.of(from, square(targetFile, targetRank)));
                }
            }
        }
        return out;
    }

    private int[][] moveDirections(char piece) {
        if (isKing(piece)) {
            return DIAGONALS;
        }
        int dy = forward(ownerOf(piece));
        // A man has only its two forward diagonals.
        return new int[][]{{1, dy}, {-1, dy}};
    }

    /**
     * Every way the piece at the end of {@code path} can keep capturing: an
     * adjacent enemy not yet taken in this chain, with an empty square right
     * behind it. Each finished chain is added to {@code out}.
     */
    private void captureSequences(int at, char piece, List<Integer> path, boolean[] taken, List<Move> out) {
        // Whether any jump from here was found; if none, the chain ends at this square.
        boolean extended = false;
        for (int[] dir : moveDirections(piece)) {
            // The enemy one square away, the landing square two away.
            int overFile = file(at) + dir[0];
            int overRank = rank(at) + dir[1];
            int landFile = file(at) + 2 * dir[0];
            int landRank = rank(at) + 2 * dir[1];
            // Only the landing square needs the board check: the jumped square lies between it and
            // the piece.
            if (!onBoard(landFile, landRank)) {
                continue;
            }
            int over = square(overFile, overRank);
            int land = square(landFile, landRank);
            // The square the chain started on counts as empty: the piece left it.
            boolean landEmpty = board[land] == 0 || land == path.get(0);
            // taken stops a chain from jumping the same enemy twice. Jumped pieces stay on the
            // board during the search, so they still block a landing.
            if (!isEnemy(board[over]) || taken[over] || !landEmpty) {
                continue;
            }
            extended = true;
            // Marked and extended here, then undone below, so the next direction searches from the
            // same state.
            taken[over] = true;
            path.add(land);
            // A man that reaches the crowning rank is crowned and the chain ends.
            if (!isKing(piece) && rank(land) == crowningRank(toMove)) {
                out.add(new Move(path, null));
            } else {
                captureSequences(land, piece, path, taken, out);
            }
            path.remove(path.size() - 1);
            taken[over] = false;
        }
        // The size test leaves out a piece that never jumped.
        if (!extended && path.size() > 1) {
            out.add(new Move(path, null));
        }
    }

    private CheckersState applyUnchecked(Move move) {
        // A copy, so this position stays unchanged.
        char[] next = board.clone();
        List<Integer> path = move.path();
        int from = move.from();
        int to = move.to();
        char piece = next[from];
        boolean captured = false;
        // Emptied before the piece is placed on to, so a chain ending on its start square keeps
        // the piece.
        next[from] = 0;

        for (int i = 1; i < path.size(); i++) {
            int prevSquare = path.get(i - 1);
            int nextSquare = path.get(i);
            // A two-rank step is a jump; the square jumped over is emptied.
            if (Math.abs(rank(nextSquare) - rank(prevSquare)) == 2) {
                next[(prevSquare + nextSquare) / 2] = 0;
                captured = true;
            }
        }

        // A man reaching the last row is crowned.
        boolean crowned = false;
        // Tests only the final square; a chain that crowns has already ended there.
        if (!isKing(piece) && rank(to) == crowningRank(toMove)) {
            piece = toMove == Player.ONE ? 'k' : 'K';
            crowned = true;
        }
        next[to] = piece;

        // A capture or a crowning resets the count; any other ply adds one.
        int nextQuiet = captured || crowned ? 0 : quietPlies + 1;
        return new CheckersState(next, toMove.other(), nextQuiet);
    }

    /**
     * {@code [64 board chars] [player code] [quietPlies]}: {@code .} for an
     * empty square, {@code m} and {@code k} for player one's man and king,
     * {@code M} and {@code K} for player two's, in square index order. The
     * decoder accepts exactly this.
     */
    @Override
    public String encode() {
        // 64 board chars, two spaces, the player code and the count.
        StringBuilder out = new StringBuilder(72);
        for (char piece : board) {
            out.append(piece == 0 ? '.' : piece);
        }
        return out.append(' ').append(toMove.code()).append(' ').append(quietPlies).toString();
    }

    /** Reads {@link #encode()} back; throws {@link IllegalArgumentException} on malformed input. */
    public static CheckersState decode(String encoded) {
        // Surrounding whitespace is dropped, and any run of whitespace separates fields.
        String[] fields = encoded.trim().split("\\s+");
        if (fields.length != 3 || fields[0].length() != 64 || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a checkers position: " + encoded);
        }
        char[] board = new char[64];
        for (int i = 0; i < 64; i++) {
            char ch = fields[0].charAt(i);
            if (ch == '.') {
                continue;
            }
            // Only the four piece letters, and only on dark squares.
            if ("mkMK".indexOf(ch) < 0 || !isDark(i)) {
                throw new IllegalArgumentException("Not a checkers position: " + encoded);
            }
            board[i] = ch;
        }
        // parseInt throws NumberFormatException, an IllegalArgumentException, on a non-number. The
        // count has no range check: 80 or more decodes as a drawn position.
        return new CheckersState(board, Player.fromCode(fields[1].charAt(0)), Integer.parseInt(fields[2]));
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashing go by the encoding, so the cached move list plays no part.
        return other instanceof CheckersState that && encode().equals(that.encode());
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
