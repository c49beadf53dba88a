package com.obvora.core.morris;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * A Nine Men's Morris position: the men on the board, the men each seat still has in hand, whose
 * move it is, whether that move is the removal a mill earned, and how many slides have passed since
 * a man was last placed or taken. <b>Immutable</b>; every legal move returns a fresh state.
 *
 * <h2>Encoding</h2>
 *
 * <pre>
 *   {@code <49-char board, '.' / 'o' / 'x'> <turn> <one-in-hand> <two-in-hand> <removing: 0/1> <quiet plies>}
 * </pre>
 *
 * The board is read row by row; {@code 'o'} is a man of player one, {@code 'x'} of player two.
 */
public final class MorrisState implements GameState {

    /** Piece name for a man of either side. */
    public static final String MAN = "man";

    /** Men each side starts with in hand. */
    static final int MEN = 9;

    /** Quiet plies at which the game is drawn. */
    static final int QUIET_PLY_LIMIT = 100;

    private static final int CELLS = MorrisRules.SIZE * MorrisRules.SIZE;

    /** Who is on each square: {@code 'o'}, {@code 'x'}, or {@code 0} for nobody. */
    private final char[] board;

    private final Player toMove;

    /** Men not yet placed. */
    private final int handOne, handTwo;

    private final boolean removing;
    private final int quietPlies;

    private List<Move> legalMoves; // lazily computed

    private MorrisState(
            char[] board, Player toMove, int handOne, int handTwo, boolean removing, int quietPlies) {
        // The array is held, not copied. Every caller passes a fresh one, and nothing writes to it
        // afterwards.
        this.board = board;
        this.toMove = toMove;
        this.handOne = handOne;
        this.handTwo = handTwo;
        this.removing = removing;
        this.quietPlies = quietPlies;
    }

    /** The opening: an empty board, nine men in each hand, player one to move. */
    public static MorrisState initial() {
        return new MorrisState(new char[CELLS], Player.ONE, MEN, MEN, false, 0);
    }

    private static char charOf(Player player) {
        return player == Player.ONE ? 'o' : 'x';
    }

    private static Player ownerOf(char c) {
        // Any non-empty cell other than 'o' counts as player two's; pieceAt filters out empty
        // cells first.
        return c == 'o' ? Player.ONE : Player.TWO;
    }

    @Override
    public GameRules rules() {
        return MorrisRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        char c = board[square];
        return c == 0 ? null : new Piece(MAN, ownerOf(c));
    }

    /** The men a side has not yet put down. */
    public int inHand(Player player) {
        return player == Player.ONE ? handOne : handTwo;
    }

    /** The men a side has on the board. */
    public int onBoard(Player player) {
        char mine = charOf(player);
        int count = 0;
        for (char c : board) if (c == mine) count++;
        return count;
    }

    /** Whether the move is the removal a mill earned, rather than a move on. */
    public boolean isRemoving() {
        return removing;
    }

    @Override
    public List<Info> info() {
        return List.of(new Info("in_hand.one", handOne), new Info("in_hand.two", handTwo));
    }

    @Override
    public String phaseKey() {
        if (removing) return "removing";
        if (inHand(toMove) > 0) return "placing";
        // Placing takes precedence over flying while men remain in hand; flying starts only at
        // exactly three men on the board.
        return onBoard(toMove) == 3 ? "flying" : "moving";
    }

    /** Whether the man on a square stands in a complete line of its own colour. */
    private boolean inMill(char[] b, int square) {
        char c = b[square];
        for (int[] line : MorrisRules.LINES) {
            if ((line[0] == square || line[1] == square || line[2] == square)
                    && b[line[0]] == c
                    && b[line[1]] == c
                    && b[line[2]] == c) {
                return true;
            }
        }
        return false;
    }

    /** Whether the game is over by count: a side below three men, or the quiet-ply limit reached. */
    private boolean endedByCount() {
        // Men in hand count too, so a side with two on the board and one in hand plays on.
        return onBoard(Player.ONE) + handOne < 3
                || onBoard(Player.TWO) + handTwo < 3
                || quietPlies >= QUIET_PLY_LIMIT;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> out = new ArrayList<>();
            // A game ended by count offers no moves; status reports its result.
            if (!endedByCount()) {
                if (removing) {
                    removals(out);
                } else if (inHand(toMove) > 0) {
                    for (int point : MorrisRules.POINTS) {
                        // While placing, any empty point is a move.
                        if (board[point] == 0) out.add(Move.place(point));
                    }
                } else {
                    // A side down to three men may fly to any empty point.
                    boolean flying = onBoard(toMove) == 3;
                    char mine = charOf(toMove);
                    for (int from : MorrisRules.POINTS) {
                        if (board[from] != mine) continue;
                        // With three men left, every empty point is a target, not only the
                        // neighbouring points.
                        for (int to : flying ? MorrisRules.POINTS : MorrisRules.ADJACENT.get(from)) {
                            if (board[to] == 0) out.add(Move.of(from, to));
                        }
                    }
                }
            }
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    /**
     * The men a mill may take: those of the other seat that stand in no mill, or, when every one of
     * them does, any of them.
     */
    private void removals(List<Move> out) {
        char theirs = charOf(toMove.other());
        List<Move> outsideMills = new ArrayList<>();
        List<Move> all = new ArrayList<>();
        for (int point : MorrisRules.POINTS) {
            if (board[point] != theirs) continue;
            // A removal is given as a placement naming the man to take.
            all.add(Move.place(point));
            if (!inMill(board, point)) outsideMills.add(Move.place(point));
        }
        // Men inside mills are taken only when none of the other side's men stands outside one.
        out.addAll(outsideMills.isEmpty() ? all : outsideMills);
    }

    @Override
    public MorrisState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        char[] next = board.clone();

        if (removing) {
            // move.to() is the square of the man taken.
            next[move.to()] = 0;
            // A man taken restarts the quiet count.
            return new MorrisState(next, toMove.other(), handOne, handTwo, false, 0);
        }

        int one = handOne, two = handTwo;
        int quiet;
        if (move.isSingle()) {
            // A single-square move is a placement from hand; anything else is a slide or a fly.
            next[move.to()] = charOf(toMove);
            if (toMove == Player.ONE) one--;
            else two--;
            quiet = 0;
        } else {
            next[move.to()] = next[move.from()];
            next[move.from()] = 0;
            // Only slides and flies count toward the hundred-ply draw.
            quiet = quietPlies + 1;
        }

        // Only the man that has just arrived can form a new mill; a mill already standing
        // elsewhere earns nothing.
        boolean mill = inMill(next, move.to());
        // A mill with none of the opponent's men on the board earns no removal, and the turn
        // passes. Otherwise the removing position would have no moves, and status would count that
        // as a loss.
        boolean canRemove = mill && countOn(next, toMove.other()) > 0;
        if (canRemove) {
            // The turn does not pass: the same seat now removes a man.
            return new MorrisState(next, toMove, one, two, true, 0);
        }
        return new MorrisState(next, toMove.other(), one, two, false, quiet);
    }

    private static int countOn(char[] b, Player player) {
        char mine = charOf(player);
        int count = 0;
        for (char c : b) if (c == mine) count++;
        return count;
    }

    @Override
    public GameStatus status() {
        // The draw is tested first, so reaching the quiet limit draws even if a side also has
        // fewer than three men.
        if (quietPlies >= QUIET_PLY_LIMIT) return GameStatus.DRAW;
        if (onBoard(Player.ONE) + handOne < 3) return GameStatus.TWO_WINS;
        if (onBoard(Player.TWO) + handTwo < 3) return GameStatus.ONE_WINS;
        // A side with no legal move loses.
        if (legalMoves().isEmpty()) return GameStatus.winFor(toMove.other());
        return GameStatus.IN_PROGRESS;
    }

    @Override
    public String encode() {
        // 49 cells plus room for the five trailing fields; this is only a capacity hint.
        StringBuilder out = new StringBuilder(49 + 16);
        for (char c : board) out.append(c == 0 ? '.' : c);
        return out.append(' ')
                .append(toMove.code())
                .append(' ')
                .append(handOne)
                .append(' ')
                .append(handTwo)
                .append(' ')
                .append(removing ? 1 : 0)
                .append(' ')
                .append(quietPlies)
                .toString();
    }

    /** Decodes an {@link #encode()} string; throws {@link IllegalArgumentException} on anything else. */
    public static MorrisState decode(String encoded) {
        String[] fields = encoded.trim().split("\\s+");
        // The board must be exactly 49 characters and the turn a single character.
        if (fields.length != 6 || fields[0].length() != CELLS || fields[1].length() != 1) {
            throw new IllegalArgumentException("Not a Morris position: " + encoded);
        }
        char[] board = new char[CELLS];
        for (int i = 0; i < CELLS; i++) {
            char c = fields[0].charAt(i);
            if (c == '.') continue;
            // Men may stand only on the twenty-four points, and '.' is the only other character
            // allowed.
            if (c != 'o' && c != 'x' || !MorrisRules.INSTANCE.isPlayable(i)) {
                throw new IllegalArgumentException("Not a Morris position: " + encoded);
            }
            board[i] = c;
        }
        return new MorrisState(
                board,
                Player.fromCode(fields[1].charAt(0)),
                Integer.parseInt(fields[2]),
                Integer.parseInt(fields[3]),
                fields[4].equals("1"),
                Integer.parseInt(fields[5]));
    }

    @Override
    public boolean equals(Object other) {
        // Equality follows the encoding, so the cached move list plays no part.
        return other instanceof MorrisState that && encode().equals(that.encode());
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
