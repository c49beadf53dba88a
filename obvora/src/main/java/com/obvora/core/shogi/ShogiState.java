/*
 * Plays Shogi as immutable positions: a board of 81 characters, 14 hand counts, the side to move,
 * and a history of hashed position keys with a check flag and checking side for each entry. The
 * apply method accepts only moves that isLegal permits, builds the successor with applyRaw, then
 * appends the new key and check information. Moves are generated pseudo-legally and filtered by
 * trial application, including a bounded search for pawn drops that give mate. The status method
 * reads the histories for repetition, perpetual check and the move limit, and a stored impasse
 * declaration takes precedence over all of them. Encode and parse round-trip the whole state, and
 * equality compares encodings.
 */
package com.obvora.core.shogi;

import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.util.Lists;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Optional;

/**
 * Self-contained Shogi state and direct rule implementation.
 *
 * <p>Boards use a {@code 9x9} array indexed as {@code rank * 9 + file}. Player ONE is
 * uppercase and moves toward higher ranks. Captured pieces enter the captor's hand
 * unpromoted. A side whose king stands in its promotion zone may end the game with
 * {@code declare_impasse}: 31 or more points win, 24 or more draw.</p>
 */
public final class ShogiState implements GameState {

    public static final int SIZE = 9;
    public static final int SQUARES = SIZE * SIZE;
    /**
     * Drop moves store a negative origin equal to DROP_BASE minus the hand index, so a pawn drop
     * has origin -2 and a rook drop -8; any origin at or below -2 marks a drop.
     */
    public static final int DROP_BASE = -2;

    public static final String PAWN = "pawn";
    public static final String LANCE = "lance";
    public static final String KNIGHT = "knight";
    public static final String SILVER = "silver";
    public static final String GOLD = "gold";
    public static final String BISHOP = "bishop";
    public static final String ROOK = "rook";
    public static final String KING = "king";
    public static final String TOKIN = "tokin";
    public static final String PROMOTED_LANCE = "promoted_lance";
    public static final String PROMOTED_KNIGHT = "promoted_knight";
    public static final String PROMOTED_SILVER = "promoted_silver";
    public static final String HORSE = "horse";
    public static final String DRAGON = "dragon";

    /** Hand box names. Hand code for this kind is {@code -2 - HAND_KINDS.indexOf(kind)}. */
    private static final char[] HAND_KINDS = {'P', 'L', 'N', 'S', 'G', 'B', 'R'};
    private static final String[] PROMOTION_NAMES = {
        TOKIN, PROMOTED_LANCE, PROMOTED_KNIGHT, PROMOTED_SILVER, HORSE, DRAGON
    };

    private final char[] board;             // '.', uppercase ONE, lowercase TWO
    /**
     * Each side's seven counts sit at ordinal*7 plus the HAND_KINDS index; fromBoard and parse
     * accept only counts from 0 to 18.
     */
    private final int[] hands;              // [ONE hand counts PLNSGBR, TWO hand counts PLNSGBR]
    private final Player toMove;
    private final List<String> history;     // position key of every reached position, oldest first
    /**
     * Entries at the same index describe one position: index 0 is the starting position with false
     * and '-', and each later index records the move that reached it.
     */
    private final List<Boolean> checkingTransitions; // whether move n gave check
    private final List<Character> checkingSides;     // checking side or '-' for non-checking move
    /**
     * Filled lazily by legalMoves; a newly constructed state starts with it null.
     */
    private List<Move> legalMoves;
    /**
     * Set only by apply on DECLARE or by parse; when non-null it overrides every other status
     * test.
     */
    private GameStatus declaration;

    /**
     * Recognised by equality in apply; legalMoves offers it once the mover scores at least 24
     * declaration points.
     */
    public static final Move DECLARE = new Move(List.of(), "declare_impasse");

    /**
     * Clones both arrays and copies the lists, so later changes by the caller do not reach this
     * state.
     */
    private ShogiState(char[] board, int[] hands, Player toMove, List<String> history,
                       List<Boolean> checkingTransitions, List<Character> checkingSides) {
        this.board = board.clone();
        this.hands = hands.clone();
        this.toMove = toMove;
        this.history = List.copyOf(history);
        this.checkingTransitions = List.copyOf(checkingTransitions);
        this.checkingSides = List.copyOf(checkingSides);
    }

    /**
     * Row index is the rank, so rank 0 holds ONE's back row and ranks 6 to 8 form ONE's promotion
     * zone; both hands start empty.
     */
    public static ShogiState initial() {
        char[] b = new char[SQUARES];
        String[] rows = {
            "LNSGKGSNL", ".B.....R.", "PPPPPPPPP",
            ".........", ".........", ".........",
            "ppppppppp", ".r.....b.", "lnsgkgsnl"
        };
        for (int r = 0; r < SIZE; r++)
            for (int f = 0; f < SIZE; f++)
                b[square(f, r)] = rows[r].charAt(f);
        return fromParts(b, new int[14], Player.ONE);
    }

    /** Creates a position from 81 board cells and 14 base-36 hand counts. */
    public static ShogiState fromBoard(String board81, String handDigits, Player toMove) {
        if (board81 == null || board81.length() != SQUARES)
            throw new IllegalArgumentException("Need 81 board cells");
        if (handDigits == null || handDigits.length() != 14)
            throw new IllegalArgumentException("Need 14 hand counts");
        char[] b = board81.toCharArray();
        // Every cell must be '.' or one of the fourteen piece letters in either case; T, M, J, U,
        // H and D are the promoted kinds.
        for (char c : b)
            if (c != '.' && "PLNSGBRKTMJUHDplnsgbrktmjuhd".indexOf(c) < 0)
                throw new IllegalArgumentException("Bad shogi piece: " + c);
        int[] hs = new int[14];
        // Each hand digit is read in base 36 and must lie in 0..18, so 'a' stands for ten pieces.
        for (int i = 0; i < 14; i++)
            hs[i] = digit(handDigits.charAt(i));
        return fromParts(b, hs, toMove);
    }

    /**
     * A fresh position has a one-entry history: its own key, with no check and no checking side.
     */
    private static ShogiState fromParts(char[] b, int[] h, Player side) {
        String key = positionKey(b, h, side);
        return new ShogiState(b, h, side, List.of(key), List.of(false), List.of('-'));
    }

    /**
     * File is the column and rank the row, so square(4, 4) = 4*9 + 4 = 40.
     */
    public static int square(int file, int rank) {
        if (file < 0 || file >= SIZE || rank < 0 || rank >= SIZE)
            throw new IllegalArgumentException("off board");
        return rank * SIZE + file;
    }
    /**
     * Letter then digit: "a1" maps to 0 and "i9" to 8*9 + 8 = 80; other lengths throw, and
     * out-of-range letters or digits throw via square.
     */
    public static int parseSquare(String s) {
        if (s == null || s.length() != 2) throw new IllegalArgumentException("Bad shogi square: " + s);
        return square(s.charAt(0) - 'a', s.charAt(1) - '1');
    }
    public static String squareName(int sq) { return "" + (char) ('a' + file(sq)) + (char) ('1' + rank(sq)); }

    public static Move drop(String pieceType, int to) {
        return new Move(List.of(dropCode(pieceType), to), null);
    }
    /**
     * Promoted names map back to their base piece, so dropCode("horse") equals dropCode("bishop")
     * = -2 - 5 = -7.
     */
    public static int dropCode(String pieceType) {
        return DROP_BASE - handIndex(baseChar(pieceType));
    }
    public static boolean isDrop(Move move) {
        return move.path().size() == 2 && move.from() <= DROP_BASE;
    }
    public static String dropType(Move move) {
        if (!isDrop(move)) throw new IllegalArgumentException("Not a shogi drop: " + move);
        // Inverts dropCode: origin -8 gives index 6, the rook.
        return nameOf(HAND_KINDS[-move.from() - 2]);
    }

    @Override public ShogiRules rules() { return ShogiRules.INSTANCE; }
    @Override public Player toMove() { return toMove; }
    @Override public Piece pieceAt(int square) {
        checkSquare(square);
        char c = board[square];
        // Promoted letters keep their own names, so 'H' reports horse rather than bishop.
        return c == '.' ? null : new Piece(nameOf(kind(c)), ownerOf(c));
    }
    public int handCount(Player side, String type) {
        // Promoted names count as their base piece; a king or an unknown name throws from
        // baseChar.
        return hands[side.ordinal() * 7 + handIndex(baseChar(type))];
    }
    public boolean inCheck() { return isInCheck(toMove); }
    public boolean inCheck(Player side) { return isInCheck(side); }

    @Override public List<Move> legalMoves() {
        // No moves once a declaration was made, the current key has occurred four times, or the
        // move limit applies; status tests each of these before it looks at an empty list.
        if (declaration != null || repetitionCount() >= 4 || moveLimitDraw()) return List.of();
        if (legalMoves == null) {
            // Depth 2 lets the pawn-drop mate test search the defender's replies one level deep
            // without further recursion.
            List<Move> out = generateLegal(2);
            // Declaring is offered from 24 points, the draw threshold; apply then chooses between
            // draw and win.
            if (declarationPoints() >= 24) out.add(DECLARE);
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    /**
     * Matches origin, target and promotion name, and a null promotion matches only a non-promoting
     * move; a drop matches when from equals its negative hand code.
     */
    @Override public Optional<Move> findMove(int from, int to, String promotion) {
        for (Move m : legalMoves()) {
            if (m.from() == from && m.to() == to
                && (m.promotion() == null ? promotion == null : m.promotion().equals(promotion)))
                return Optional.of(m);
        }
        return Optional.empty();
    }

    @Override public ShogiState apply(Move move) {
        if (!isLegal(move)) throw new IllegalArgumentException("Illegal shogi move " + move);
        if (move.equals(DECLARE)) {
            // A declaration leaves board, hands, side and history unchanged and only records the
            // result: 31 or more points win for the declarer, anything lower is a draw.
            ShogiState s = new ShogiState(board, hands, toMove, history, checkingTransitions, checkingSides);
            s.declaration = declarationPoints() >= 31 ? GameStatus.winFor(toMove) : GameStatus.DRAW;
            return s;
        }
        ShogiState next = applyRaw(move);
        // Check is tested for the side now to move, so the flag records whether the move just made
        // gave check.
        boolean check = next.isInCheck(next.toMove);
        List<String> hs = new ArrayList<>(history); hs.add(next.positionKey());
        List<Boolean> cs = new ArrayList<>(checkingTransitions); cs.add(check);
        List<Character> checkers = new ArrayList<>(checkingSides);
        // The mover's code is stored as the checking side, or '-' when no check resulted;
        // perpetualChecker compares against these entries.
        checkers.add(check ? toMove.code() : '-');
        return new ShogiState(next.board, next.hands, next.toMove, hs, cs, checkers);
    }

    /**
     * Builds the successor with no legality filter and empty history lists, so the result serves
     * trial positions and apply's wrapping. It throws for a drop from an empty hand or onto an
     * occupied square, for a landing on one's own piece, and for a capture of a king.
     */
    private ShogiState applyRaw(Move move) {
        char[] b = board.clone();
        int[] h = hands.clone();
        if (isDrop(move)) {
            int idx = -move.from() - 2;
            if (idx < 0 || idx >= 7 || h[toMove.ordinal() * 7 + idx] <= 0 || b[move.to()] != '.')
                throw new IllegalArgumentException("Bad drop");
            h[toMove.ordinal() * 7 + idx]--;
            b[move.to()] = owned(HAND_KINDS[idx], toMove);
        } else {
            int from = move.from(), to = move.to();
            char moving = b[from];
            if ((moving == '.' || ownerOf(moving) != toMove || b[to] != '.') && b[to] != '.'
                && ownerOf(b[to]) == toMove)
                throw new IllegalArgumentException("Bad move");
            char captured = b[to];
            if (captured != '.' && Character.toUpperCase(captured) == 'K')
                throw new IllegalArgumentException("King capture");
            // Captured pieces enter the mover's hand demoted, so capturing a dragon adds a rook.
            if (captured != '.') h[toMove.ordinal() * 7 + handIndex(baseKind(kind(captured)))]++;
            b[from] = '.';
            // A promotion name replaces the kind; otherwise the piece keeps its current, possibly
            // already promoted, kind.
            char newKind = move.promotion() == null ? kind(moving) : promotionChar(move.promotion());
            b[to] = owned(newKind, toMove);
        }
        return new ShogiState(b, h, toMove.other(), List.of(), List.of(), List.of());
    }

    @Override public GameStatus status() {
        // Order matters: a declaration outranks repetition, repetition outranks the move limit,
        // and only then does a side with no legal move lose.
        if (declaration != null) return declaration;
        int repetitions = repetitionCount();
        if (repetitions >= 4) {
            Player checkingSide = perpetualChecker();
            // On the fourth occurrence, a side that gave check with every one of its moves in the
            // cycle loses; otherwise the game is drawn.
            return checkingSide == null ? GameStatus.DRAW : GameStatus.winFor(checkingSide.other());
        }
        if (moveLimitDraw()) return GameStatus.DRAW;
        return legalMoves().isEmpty() ? GameStatus.winFor(toMove.other()) : GameStatus.IN_PROGRESS;
    }

    public int repetitionCount() {
        // The history includes the current position itself, so a fresh state returns 1.
        String key = positionKey();
        int count = 0;
        for (String old : history) if (old.equals(key)) count++;
        return count;
    }

    public boolean impasseEligible() {
        int one = kingSquare(Player.ONE), two = kingSquare(Player.TWO);
        // Both kings must stand in their own promotion zones (ONE on ranks 6 to 8, TWO on ranks 0
        // to 2), neither side may be in check, and each side needs at least 24 material points
        // counting board and hand.
        return one >= 0 && two >= 0 && rank(one) >= 6 && rank(two) <= 2
            && !isInCheck(Player.ONE) && !isInCheck(Player.TWO)
            && materialPoints(Player.ONE) >= 24 && materialPoints(Player.TWO) >= 24;
    }

    public int declarationPoints() {
        // Returns -1 unless the mover's king is in its zone and not in check, and at least ten
        // other own pieces stand in that zone. Zone pieces score 5 for rook or bishop kinds
        // (promoted ones included via baseKind) and 1 otherwise, and hand bishops and rooks add 5
        // each. Example: ten zone pieces with one rook give 9 + 5 = 14, and two hand bishops bring
        // the total to 24.
        int king = kingSquare(toMove);
        if (king < 0 || !promotionZone(rank(king), toMove) || inCheck()) return -1;
        int pieces = 0, points = 0;
        for (int sq = 0; sq < SQUARES; sq++)
            if (board[sq] != '.' && ownerOf(board[sq]) == toMove && kind(board[sq]) != 'K'
                && promotionZone(rank(sq), toMove)) {
                pieces++;
                char k = baseKind(kind(board[sq]));
                points += k == 'R' || k == 'B' ? 5 : 1;
            }
        if (pieces < 10) return -1;
        for (int i = 0; i < 7; i++) points += hands[toMove.ordinal() * 7 + i] * (i >= 5 ? 5 : 1);
        return points;
    }

    /**
     * History starts with one entry, so a size above 500 means at least 500 moves were applied; a
     * side in check is exempt.
     */
    private boolean moveLimitDraw() { return history.size() > 500 && !inCheck(); }

    @Override public String encode() {
        // Layout: S9, the board, 14 base-36 hand digits, side code, history count n, n Base64url
        // keys, n check bits, n checker characters, then '-', 'D' or the declarer's code, which
        // equals toMove because declaring keeps the side.
        StringBuilder sb = new StringBuilder("S9;").append(new String(board)).append(';')
            .append(handString()).append(';').append(toMove.code()).append(';').append(history.size());
        for (String h : history)
            sb.append(';').append(Base64.getUrlEncoder().withoutPadding().encodeToString(
                h.getBytes(StandardCharsets.UTF_8)));
        sb.append(';').append(checkBits()).append(';').append(checkerBits()).append(';')
            .append(declaration == null ? "-" : declaration.isDraw() ? "D" : toMove.code());
        return sb.toString();
    }

    public static ShogiState parse(String encoded) {
        if (encoded == null || !encoded.startsWith("S9;"))
            throw new IllegalArgumentException("Bad shogi encoding");
        // The limit of -1 keeps trailing empty tokens so that the count stays exact.
        String[] t = encoded.split(";", -1);
        if (t.length < 8) throw new IllegalArgumentException("Incomplete shogi encoding");
        if (t[1].length() != SQUARES || t[2].length() != 14)
            throw new IllegalArgumentException("Bad shogi body");
        char[] b = t[1].toCharArray();
        int[] h = new int[14];
        for (int i = 0; i < 14; i++) h[i] = digit(t[2].charAt(i));
        Player side = Player.fromCode(t[3].charAt(0));
        // A non-numeric count throws NumberFormatException, which is itself an
        // IllegalArgumentException.
        int n = Integer.parseInt(t[4]);
        // Five fixed leading tokens, n keys, then checks, checkers and the declaration marker: n =
        // 1 needs exactly 9 tokens.
        if (n < 1 || t.length != 8 + n) throw new IllegalArgumentException("Bad shogi history length");
        List<String> hs = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            try {
                hs.add(new String(Base64.getUrlDecoder().decode(t[5 + i]), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ex) {
                throw new IllegalArgumentException("Bad shogi history", ex);
            }
        }
        String checks = t[5 + n], checkers = t[6 + n];
        if (checks.length() != n || checkers.length() != n)
            throw new IllegalArgumentException("Bad shogi checks");
        List<Boolean> cs = new ArrayList<>();
        List<Character> checkerList = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            if (checks.charAt(i) != '0' && checks.charAt(i) != '1')
                throw new IllegalArgumentException("Bad check bit");
            cs.add(checks.charAt(i) == '1');
            char c = checkers.charAt(i);
            if (c != '-' && c != '1' && c != '2')
                throw new IllegalArgumentException("Bad checker");
            checkerList.add(c);
        }
        ShogiState s = new ShogiState(b, h, side, hs, cs, checkerList);
        String decl = t[7 + n];
        // A stored declaration is re-derived from the board: it needs 24 points, and the marker
        // must match the win or draw result those points give.
        if (!decl.equals("-")) {
            if (s.declarationPoints() < 24) throw new IllegalArgumentException("Invalid declaration");
            GameStatus expected = s.declarationPoints() >= 31
                ? GameStatus.winFor(side) : GameStatus.DRAW;
            if (!decl.equals(expected.isDraw() ? "D" : String.valueOf(side.code())))
                throw new IllegalArgumentException("Invalid declaration result");
            s.declaration = expected;
        }
        // The last history key must equal the key recomputed from the decoded board, hands and
        // side.
        if (!Lists.last(hs).equals(s.positionKey()))
            throw new IllegalArgumentException("History does not end at board");
        if (side.ordinal() > 1 || s.kingSquare(Player.ONE) < 0 || s.kingSquare(Player.TWO) < 0)
            throw new IllegalArgumentException("Invalid Shogi seats or kings");
        for (char c : b) if (c != '.' && "PLNSGBRKTMJUHDplnsgbrktmjuhd".indexOf(c) < 0)
            throw new IllegalArgumentException("Bad piece");
        return s;
    }

    /**
     * Collects moves for every own piece and every drop that passes legalDrop, then keeps those
     * that applyRaw accepts, that leave the mover's king unattacked, and that are not a pawn drop
     * giving mate. Steps onto own pieces or kings are produced here and discarded when applyRaw
     * throws.
     */
    private List<Move> generateLegal(int pawnDropDepth) {
        List<Move> pseudo = new ArrayList<>();
        for (int from = 0; from < SQUARES; from++) {
            char piece = board[from];
            if (piece != '.' && ownerOf(piece) == toMove) addPieceMoves(from, piece, pseudo);
        }
        for (int i = 0; i < 7; i++) if (hands[toMove.ordinal() * 7 + i] > 0)
            for (int to = 0; to < SQUARES; to++)
                if (board[to] == '.' && legalDrop(i, to))
                    pseudo.add(new Move(List.of(DROP_BASE - i, to), null));
        List<Move> legal = new ArrayList<>();
        for (Move m : pseudo) {
            ShogiState trial;
            try { trial = applyRaw(m); } catch (IllegalArgumentException bad) { continue; }
            if (!trial.isInCheck(toMove) && !isPawnDropMate(m, trial, pawnDropDepth)) legal.add(m);
        }
        return legal;
    }

    private boolean isPawnDropMate(Move move, ShogiState afterDrop, int depth) {
        // A checking pawn drop counts as mate when the defender, searched at depth - 1, has no
        // legal reply; at depth 0 nothing counts, which ends the recursion.
        return depth > 0 && isDrop(move) && handKind(move.from()) == 'P' && afterDrop.isInCheck(afterDrop.toMove)
            && afterDrop.generateLegal(depth - 1).isEmpty();
    }

    private void addPieceMoves(int from, char piece, List<Move> out) {
        char k = kind(piece); int f = file(from), r = rank(from);
        // Forward is +1 for ONE and -1 for TWO, which flips every directional pattern for TWO.
        int forward = ownerOf(piece) == Player.ONE ? 1 : -1;
        switch (k) {
            case 'P' -> step(from, 0, forward, out);
            case 'L' -> slide(from, 0, forward, out);
            case 'N' -> { step(from, -1, 2 * forward, out); step(from, 1, 2 * forward, out); }
            case 'S' -> { step(from, -1, forward, out); step(from, 0, forward, out); step(from, 1, forward, out);
                step(from, -1, -forward, out); step(from, 1, -forward, out); }
            // Tokin and promoted lance, knight and silver move as gold: the three forward squares,
            // both sideways squares, and one square straight back.
            case 'G','T','M','J','U' -> { step(from, -1, forward, out); step(from, 0, forward, out);
                step(from, 1, forward, out); step(from, -1, 0, out); step(from, 1, 0, out); step(from, 0, -forward, out); }
            case 'K' -> { for (int df = -1; df <= 1; df++) for (int dr = -1; dr <= 1; dr++)
                if (df != 0 || dr != 0) step(from, df, dr, out); }
            // Horse and dragon add one-square steps in the directions their base piece does not
            // slide.
            case 'B','H' -> { slide(from,1,1,out); slide(from,1,-1,out); slide(from,-1,1,out); slide(from,-1,-1,out);
                if (k == 'H') { step(from,1,0,out); step(from,-1,0,out); step(from,0,1,out); step(from,0,-1,out); } }
            case 'R','D' -> { slide(from,1,0,out); slide(from,-1,0,out); slide(from,0,1,out); slide(from,0,-1,out);
                if (k == 'D') { step(from,1,1,out); step(from,1,-1,out); step(from,-1,1,out); step(from,-1,-1,out); } }
            default -> throw new IllegalStateException("Bad shogi piece " + piece);
        }
    }
    /**
     * Adds the target without checking what occupies it; applyRaw later rejects landings on own
     * pieces or on a king.
     */
    private void step(int from, int df, int dr, List<Move> out) {
        int f = file(from) + df, r = rank(from) + dr; if (!onBoard(f,r)) return; addMove(from, square(f,r), out);
    }
    /**
     * Walks to the board edge or the first occupied square, and adds that square only when it
     * holds an enemy piece other than a king.
     */
    private void slide(int from, int df, int dr, List<Move> out) {
        int f = file(from) + df, r = rank(from) + dr;
        while (onBoard(f,r)) {
            int to = square(f,r);
            if (board[to] != '.') { if (ownerOf(board[to]) != toMove && kind(board[to]) != 'K') addMove(from,to,out); return; }
            addMove(from,to,out); f += df; r += dr;
        }
    }
    private void addMove(int from, int to, List<Move> out) {
        // Promotion is allowed when either end lies in the mover's zone. Pawns and lances reaching
        // the last rank and knights reaching the last two ranks get only the promoting move;
        // otherwise both moves are added. Example for ONE: a pawn stepping from rank 7 to rank 8
        // yields only the tokin move.
        char piece=board[from]; boolean zone=promotionZone(rank(from),toMove)||promotionZone(rank(to),toMove);
        if (zone && promotable(kind(piece))) {
            boolean must=mandatoryPromotion(kind(piece), rank(to), toMove);
            if (!must) out.add(Move.of(from,to));
            out.add(Move.promote(from,to,promotionName(kind(piece))));
        } else out.add(Move.of(from,to));
    }
    /**
     * Rejects drops that leave a piece with no later move (pawns or lances on the far rank,
     * knights on the last two ranks) and a second unpromoted mover's pawn on one file; tokins are
     * not counted for the file rule.
     */
    private boolean legalDrop(int idx, int to) {
        char k = HAND_KINDS[idx]; int r = rank(to);
        if ((k == 'P' || k == 'L') && (toMove == Player.ONE ? r == 8 : r == 0)) return false;
        if (k == 'N' && (toMove == Player.ONE ? r >= 7 : r <= 1)) return false;
        if (k == 'P') { int f = file(to);
            for (int rr=0; rr<SIZE; rr++) if (board[square(f,rr)] == owned('P',toMove)) return false; }
        return true;
    }

    private boolean isInCheck(Player side) {
        // A missing king counts as not in check.
        int king = kingSquare(side); return king >= 0 && attackedBy(king, side.other());
    }
    private boolean attackedBy(int target, Player attacker) {
        for (int from=0; from<SQUARES; from++) {
            char piece=board[from];
            if (piece != '.' && ownerOf(piece) == attacker && attacks(from,target,piece)) return true;
        }
        return false;
    }
    private boolean attacks(int from, int to, char piece) {
        // Works from the relative offset alone, using clearBetween for sliding pieces. Example: a
        // ONE knight on e1 (square 4) against d3 (square 21) gives df = -1 and dr = 2 = 2*forward,
        // so it attacks.
        int df=file(to)-file(from), dr=rank(to)-rank(from), forward=ownerOf(piece)==Player.ONE?1:-1;
        char k=kind(piece);
        if (k=='P') return df == 0 && dr == forward;
        if (k=='L') return df == 0 && dr*forward > 0 && clearBetween(from,to);
        if (k=='N') return Math.abs(df)==1 && dr == 2*forward;
        if (k=='K') return Math.max(Math.abs(df),Math.abs(dr))==1;
        if (k=='S') return (Math.abs(df)==1&&(dr==forward||dr==-forward))||(df==0&&dr==forward);
        if (k=='G'||k=='T'||k=='M'||k=='J'||k=='U') return (Math.abs(df)<=1 && dr == forward)
            || (Math.abs(df)==1 && dr == 0) || (df==0 && dr==-forward);
        // Orthogonal requires exactly one of df and dr to be zero, so the piece's own square never
        // qualifies.
        boolean diagonal=Math.abs(df)==Math.abs(dr)&&df!=0, orthogonal=(df==0)!=(dr==0);
        if ((k=='B'||k=='H')&&diagonal&&clearBetween(from,to)) return true;
        if ((k=='R'||k=='D')&&orthogonal&&clearBetween(from,to)) return true;
        return k=='H'&&orthogonal&&Math.max(Math.abs(df),Math.abs(dr))==1
            || k=='D'&&diagonal&&Math.max(Math.abs(df),Math.abs(dr))==1;
    }
    private boolean clearBetween(int from,int to) {
        // Only the squares strictly between the two ends are checked, stepping by the sign of each
        // offset; callers pass squares on a common line.
        int sf=Integer.compare(file(to),file(from)), sr=Integer.compare(rank(to),rank(from));
        int f=file(from)+sf,r=rank(from)+sr;
        while (f != file(to) || r != rank(to)) { if (board[square(f,r)] != '.') return false; f+=sf; r+=sr; }
        return true;
    }

    private Player perpetualChecker() {
        // Finds the earliest of the last four occurrences of the current key, then inspects each
        // move in that span, reading the mover of move k from the side code at the end of key k-1.
        // A side is the perpetual checker if it moved at least once in the span and every one of
        // its moves recorded check with its own code. Example: equal keys at indices 0, 4, 8 and
        // 12 give first = 0 and inspect moves 1 to 12.
        if (history.size() < 4) return null;
        int i = history.size() - 1, first = -1, occurrences = 1;
        for (int j=i-1;j>=0;j--) if (history.get(j).equals(history.get(i)) && ++occurrences == 4) { first=j; break; }
        if (first < 0) return null;
        for (Player checker : new Player[] {Player.ONE, Player.TWO}) {
            boolean all=true, any=false;
            for (int k=first+1;k<=i;k++) {
                String before=history.get(k-1); char side=before.charAt(before.length()-1);
                if (side == checker.code()) { any=true; if (!checkingTransitions.get(k) || checkingSides.get(k)!=checker.code()) { all=false; break; } }
            }
            if (any && all) return checker;
        }
        return null;
    }

    private int materialPoints(Player side) {
        int p=0;
        // Rook, bishop, dragon and horse score 5 and other non-king pieces 1; in hand, indices 5
        // and 6 (bishop and rook) score 5.
        for (char c: board) if (c != '.' && ownerOf(c)==side && kind(c)!='K') {
            char k=kind(c); p += (k=='R'||k=='B'||k=='D'||k=='H') ? 5 : 1;
        }
        for (int i=0;i<7;i++) p += hands[side.ordinal()*7+i] * ((i==5||i==6)?5:1);
        return p;
    }
    private int kingSquare(Player side) {
        char k=owned('K',side);
        for (int i=0;i<SQUARES;i++) if (board[i]==k) return i;
        return -1;
    }
    private String positionKey() { return positionKey(board, hands, toMove); }
    /**
     * Hashes board cells and hand counts with SHA-256, keeps the first 16 bytes as unpadded
     * Base64url (22 characters), and appends the side code unhashed; perpetualChecker reads the
     * mover from that last character.
     */
    private static String positionKey(char[] b, int[] h, Player side) {
        StringBuilder sb=new StringBuilder(new String(b)).append('|');
        // Each count becomes one character counted up from '0', so counts of different sizes
        // cannot run together.
        for (int n:h) sb.append((char)('0'+n));
        try {
            byte[] digest=MessageDigest.getInstance("SHA-256").digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(Arrays.copyOf(digest,16))+side.code();
        } catch (NoSuchAlgorithmException e) { throw new IllegalStateException(e); }
    }
    private String handString() {
        // Writes one base-36 digit per count, the form digit() reads back in parse.
        StringBuilder sb=new StringBuilder(); for (int h:hands) sb.append(Character.forDigit(h,36)); return sb.toString();
    }
    private String checkBits() { StringBuilder sb=new StringBuilder(); for(boolean c:checkingTransitions) sb.append(c?'1':'0'); return sb.toString(); }
    private String checkerBits() { StringBuilder sb=new StringBuilder(); for(char c:checkingSides) sb.append(c); return sb.toString(); }
    private static int digit(char c) {
        int n=Character.digit(c,36); if (n<0 || n>18) throw new IllegalArgumentException("Bad hand count"); return n;
    }

    /**
     * Equality uses the full encoding, so identical boards reached through different histories are
     * unequal.
     */
    @Override public boolean equals(Object o) { return o instanceof ShogiState s && encode().equals(s.encode()); }
    @Override public int hashCode() { return encode().hashCode(); }
    private static int file(int sq){return sq%SIZE;} private static int rank(int sq){return sq/SIZE;}
    private static boolean onBoard(int f,int r){return f>=0&&f<SIZE&&r>=0&&r<SIZE;}
    private static void checkSquare(int sq){ if(sq<0||sq>=SQUARES) throw new IllegalArgumentException("Bad square"); }
    /**
     * ONE's zone is ranks 6 to 8 and TWO's is ranks 0 to 2.
     */
    private static boolean promotionZone(int r, Player p){return p==Player.ONE?r>=6:r<=2;}
    private static boolean promotable(char k){return k=='P'||k=='L'||k=='N'||k=='S'||k=='B'||k=='R';}
    private static boolean mandatoryPromotion(char k,int r,Player p){
        return ((k=='P'||k=='L')&&(p==Player.ONE?r==8:r==0))||(k=='N'&&(p==Player.ONE?r>=7:r<=1));
    }
    private static char ownerChar(Player p){return p==Player.ONE?'A':'a';}
    private static char owned(char k,Player p){return p==Player.ONE?Character.toUpperCase(k):Character.toLowerCase(k);}
    private static Player ownerOf(char c){return Character.isUpperCase(c)?Player.ONE:Player.TWO;}
    private static char kind(char c){return Character.toUpperCase(c);}
    /**
     * Promoted kinds map to their base kind; gold and king map to themselves.
     */
    private static char baseKind(char k){return switch(k){case 'T','P'->'P';case 'M','L'->'L';case 'J','N'->'N';case 'U','S'->'S';case 'H','B'->'B';case 'D','R'->'R';default->k;};}
    private static char handKind(int code){return HAND_KINDS[-code-2];}
    private static int handIndex(char c){for(int i=0;i<HAND_KINDS.length;i++)if(HAND_KINDS[i]==c)return i;throw new IllegalArgumentException("Not a hand piece: "+c);}
    private static char baseChar(String t){return switch(t){case PAWN,TOKIN->'P';case LANCE,PROMOTED_LANCE->'L';case KNIGHT,PROMOTED_KNIGHT->'N';case SILVER,PROMOTED_SILVER->'S';case GOLD->'G';case BISHOP,HORSE->'B';case ROOK,DRAGON->'R';default->throw new IllegalArgumentException("Not a shogi piece: "+t);};}
    private static String nameOf(char k){return switch(k){case 'P'->PAWN;case 'L'->LANCE;case 'N'->KNIGHT;case 'S'->SILVER;case 'G'->GOLD;case 'B'->BISHOP;case 'R'->ROOK;case 'K'->KING;case 'T'->TOKIN;case 'M'->PROMOTED_LANCE;case 'J'->PROMOTED_KNIGHT;case 'U'->PROMOTED_SILVER;case 'H'->HORSE;case 'D'->DRAGON;default->throw new IllegalArgumentException("Bad shogi kind: "+k);}; }
    /**
     * Only the base kinds P, L, N, S, B and R have a promoted name; any other kind throws.
     */
    private static String promotionName(char k){return nameOf(switch(k){case 'P'->'T';case 'L'->'M';case 'N'->'J';case 'S'->'U';case 'B'->'H';case 'R'->'D';default->throw new IllegalArgumentException("Cannot promote "+k);});}
    private static char promotionChar(String n){return switch(n){case TOKIN->'T';case PROMOTED_LANCE->'M';case PROMOTED_KNIGHT->'J';case PROMOTED_SILVER->'U';case HORSE->'H';case DRAGON->'D';default->throw new IllegalArgumentException("Bad shogi promotion "+n);};}
}
