/*
 * Models an immutable chess position and derives its legal moves, game result and draw rules.
 * Pseudo-legal moves are generated piece by piece. Each one is played on a cloned board through
 * applyUnchecked, and it is dropped when the mover's king is then attacked. The surviving list is
 * memoized in boardMoves and reused by legalMoves, status, repetitionKey and canClaimRepetition.
 * apply validates a move, builds the next state and carries forward the repetition keys of earlier
 * positions. encode and decode persist those keys as a Base64 trailer after the FEN.
 */
package com.obvora.core.chess;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;

import java.util.Optional;

/**
 * An immutable chess position. Moves are validated by generating pseudo-legal
 * moves and keeping those that do not leave the mover's king in check.
 *
 * <p>Squares are ints: {@code file + 8 * rank}, with rank 0 = white's back row.
 * The save format is the position's FEN, optionally followed by a repetition
 * trailer holding the earlier position keys and whether a draw was claimed.
 */
public final class ChessState implements GameState {

    /**
     * Parsed by initial(), so a fresh game starts with all four castling bits set (15), no
     * en-passant square (-1), clock 0 and move 1.
     */
    public static final String START_FEN =
            "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /**
     * Piece type names returned by typeOf and accepted by charOf; a promotion string that matches
     * none of these makes charOf throw.
     */
    public static final String QUEEN = "queen";
    public static final String ROOK = "rook";
    public static final String BISHOP = "bishop";
    public static final String KNIGHT = "knight";
    public static final String KING = "king";
    public static final String PAWN = "pawn";

    /**
     * Order in which addPawnMove emits promotions, so one pawn step onto the last rank yields four
     * moves.
     */
    private static final String[] PROMOTIONS = {QUEEN, ROOK, BISHOP, KNIGHT};

    /**
     * Single-bit castling flags combined with | and tested with &; "KQkq" in a FEN gives 1|2|4|8 =
     * 15.
     */
    static final int WHITE_KINGSIDE = 1;
    static final int WHITE_QUEENSIDE = 2;
    static final int BLACK_KINGSIDE = 4;
    static final int BLACK_QUEENSIDE = 8;

    /**
     * (file, rank) offsets. isAttacked also walks them outward from the target square, which works
     * because the set is symmetric.
     */
    private static final int[][] KNIGHT_DELTAS =
            {{1, 2}, {2, 1}, {-1, 2}, {-2, 1}, {1, -2}, {2, -1}, {-1, -2}, {-2, -1}};
    private static final int[][] KING_DELTAS =
            {{1, 0}, {-1, 0}, {0, 1}, {0, -1}, {1, 1}, {1, -1}, {-1, 1}, {-1, -1}};
    /**
     * A queen is handled by walking both this array and BISHOP_DIRS.
     */
    private static final int[][] ROOK_DIRS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    private static final int[][] BISHOP_DIRS = {{1, 1}, {1, -1}, {-1, 1}, {-1, -1}};

    private final char[] board; // 64 squares; '\0' empty, uppercase white, lowercase black
    private final Player toMove;
    private final int castling;   // bitmask of the four rights
    private final int epSquare;   // -1 when no en-passant capture is available
    /**
     * Plies since the last capture or pawn move; 100 or more is the automatic draw tested in
     * legalMoves and status.
     */
    private final int halfmoveClock;
    /**
     * Grows by one after each Player.TWO move in applyUnchecked.
     */
    private final int fullmoveNumber;

    /** Pseudo-move that claims a draw by repetition. */
    public static final Move CLAIM_DRAW = new Move(java.util.List.of(), "claim_draw");

    /**
     * Repetition keys of earlier positions since the last capture, pawn move or castling-right
     * change, oldest first. apply trims the list to 100 entries and decode rejects more.
     */
    private final java.util.List<String> priorPositions;
    /**
     * Set only by applying CLAIM_DRAW; it empties legalMoves and makes status DRAW.
     */
    private final boolean drawClaimed;
    // Per-instance memos.
    private java.util.List<Move> legalMoves;
    /**
     * Legal moves without CLAIM_DRAW, filled on first use by boardMoves().
     */
    private java.util.List<Move> boardMoves;
    private String repetitionKey;
    /**
     * A Boolean rather than a boolean, so null can mean not computed yet.
     */
    private Boolean claimAvailable;
    /**
     * Filled only when canClaimRepetition finds a move into a position already seen twice.
     */
    private Move intendedClaimMove;

    /**
     * Used by fromFen and applyUnchecked, whose states start with no history and no claim.
     */
    private ChessState(char[] board, Player toMove, int castling, int epSquare,
                       int halfmoveClock, int fullmoveNumber) {
        this(board, toMove, castling, epSquare, halfmoveClock, fullmoveNumber,
                java.util.List.of(), false);
    }

    /**
     * The history is copied, but the board array is kept as given. No method writes to a stored
     * board, and applyUnchecked clones it before changing squares.
     */
    private ChessState(char[] board, Player toMove, int castling, int epSquare,
                       int halfmoveClock, int fullmoveNumber,
                       java.util.List<String> priorPositions, boolean drawClaimed) {
        this.priorPositions = java.util.List.copyOf(priorPositions);
        this.drawClaimed = drawClaimed;
        this.board = board;
        this.toMove = toMove;
        this.castling = castling;
        this.epSquare = epSquare;
        this.halfmoveClock = halfmoveClock;
        this.fullmoveNumber = fullmoveNumber;
    }

    public static ChessState initial() {
        return fromFen(START_FEN);
    }

    // ---- geometry ------------------------------------------------------------------------

    static int square(int file, int rank) {
        // Example: square(4, 0) = 4 is e1 and square(4, 7) = 60 is e8.
        return rank * 8 + file;
    }

    static int file(int square) {
        // The low three bits hold the file; 60 & 7 = 4.
        return square & 7;
    }

    static int rank(int square) {
        // Dropping the three file bits leaves the rank; 60 >> 3 = 7.
        return square >> 3;
    }

    static boolean onBoard(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8;
    }

    /**
     * "e4" gives file 4 and rank 3, so square 28. Input that is not exactly two characters, or
     * falls outside a-h/1-8, throws.
     */
    public static int parseSquare(String algebraic) {
        if (algebraic.length() != 2) {
            throw new IllegalArgumentException("Not a square: " + algebraic);
        }
        int file = algebraic.charAt(0) - 'a';
        int rank = algebraic.charAt(1) - '1';
        if (!onBoard(file, rank)) {
            throw new IllegalArgumentException("Not a square: " + algebraic);
        }
        return square(file, rank);
    }

    public static String squareName(int square) {
        // Inverse of parseSquare: 28 gives "e4".
        return "" + (char) ('a' + file(square)) + (char) ('1' + rank(square));
    }

    // ---- piece helpers -------------------------------------------------------------------

    private static boolean isWhite(char piece) {
        // The empty marker '\0' is not uppercase and would read as Player.TWO, so isOwn and
        // isEnemy test for it first.
        return Character.isUpperCase(piece);
    }

    private static Player ownerOf(char piece) {
        return isWhite(piece) ? Player.ONE : Player.TWO;
    }

    /**
     * Folds colour away, so 'n' and 'N' both become 'N'.
     */
    private static char kind(char piece) {
        return Character.toUpperCase(piece);
    }

    /**
     * Relative to toMove, so in a state returned by applyUnchecked the same piece switches from
     * own to enemy.
     */
    private boolean isOwn(char piece) {
        return piece != '\0' && ownerOf(piece) == toMove;
    }

    private boolean isEnemy(char piece) {
        return piece != '\0' && ownerOf(piece) != toMove;
    }

    private static String typeOf(char piece) {
        return switch (kind(piece)) {
            case 'K' -> KING;
            case 'Q' -> QUEEN;
            case 'R' -> ROOK;
            case 'B' -> BISHOP;
            case 'N' -> KNIGHT;
            case 'P' -> PAWN;
            default -> throw new IllegalStateException("Not a chess piece: " + piece);
        };
    }

    /**
     * Lowercases for Player.TWO: ("queen", Player.TWO) gives 'q'.
     */
    private static char charOf(String type, Player owner) {
        char c = switch (type) {
            case KING -> 'K';
            case QUEEN -> 'Q';
            case ROOK -> 'R';
            case BISHOP -> 'B';
            case KNIGHT -> 'N';
            case PAWN -> 'P';
            default -> throw new IllegalArgumentException("Not a chess piece type: " + type);
        };
        return owner == Player.ONE ? c : Character.toLowerCase(c);
    }

    // ---- GameState contract --------------------------------------------------------------

    @Override
    public com.obvora.core.game.GameRules rules() {
        return ChessRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public com.obvora.core.game.Piece pieceAt(int square) {
        // square must be 0..63; the array access throws otherwise. An empty square gives null.
        char piece = board[square];
        return piece == '\0' ? null
                : new com.obvora.core.game.Piece(typeOf(piece), ownerOf(piece));
    }

    public int castlingRights() {
        return castling;
    }

    public int enPassantSquare() {
        return epSquare;
    }

    public int halfmoveClock() {
        return halfmoveClock;
    }

    public int fullmoveNumber() {
        return fullmoveNumber;
    }

    public boolean inCheck() {
        // A FEN can describe a board without this king; kingSquare then returns -1 and this
        // reports no check.
        int king = kingSquare(toMove);
        return king >= 0 && isAttacked(king, toMove.other());
    }

    @Override
    public java.util.List<Move> legalMoves() {
        // Computed once per instance. Any automatic draw or a made claim leaves no moves.
        // Otherwise the result is the board moves, plus CLAIM_DRAW when a claim is available.
        if (legalMoves == null) {
            if (drawClaimed || repetitionCount() >= 5 || halfmoveClock >= 100
                    || insufficientMaterial()) {
                legalMoves = java.util.List.of();
            } else {
                // Copied into a new list because boardMoves() is unmodifiable and CLAIM_DRAW may
                // be appended.
                java.util.ArrayList<Move> moves = new java.util.ArrayList<>(boardMoves());
                if (canClaimRepetition()) {
                    moves.add(CLAIM_DRAW);
                }
                legalMoves = java.util.List.copyOf(moves);
            }
        }
        return legalMoves;
    }

    /**
     * Plays each pseudo-legal move on a copy, then asks whether the opponent attacks the mover's
     * king there. Both calls name the player explicitly, so the side to move having flipped in the
     * copy does not matter. Attacks on the squares a castling king passes through are checked
     * earlier, in castlingMoves.
     */
    private java.util.List<Move> boardMoves() {
        if (boardMoves == null) {
            java.util.List<Move> out = new java.util.ArrayList<>();
            for (Move move : pseudoLegalMoves()) {
                ChessState next = applyUnchecked(move);
                int king = next.kingSquare(toMove);
                // With no king of the mover's colour on the board, every pseudo-legal move is
                // kept.
                if (king < 0 || !next.isAttacked(king, toMove.other())) {
                    out.add(move);
                }
            }
            // Memoized: legalMoves/canClaimRepetition/intendedClaimMove all ask.
            boardMoves = java.util.List.copyOf(out);
        }
        return boardMoves;
    }

    @Override
    public java.util.Optional<Move> findMove(int from, int to, String promotion) {
        // Both squares -1 together with the text "claim_draw" is how a caller asks for the draw
        // claim. A claim that is not available, or only one -1, gives empty.
        if (from == -1 || to == -1) {
            return (from == -1 && to == -1
                    && "claim_draw".equals(promotion) && canClaimRepetition())
                    ? java.util.Optional.of(CLAIM_DRAW)
                    : java.util.Optional.empty();
        }
        return GameState.super.findMove(from, to, promotion);
    }

    @Override
    public ChessState apply(Move move) {
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + toFen());
        }
        // A claim keeps the board, side, clocks and history and only sets drawClaimed, so the
        // result has no legal moves and status DRAW.
        if (move.equals(CLAIM_DRAW)) {
            return new ChessState(board, toMove, castling, epSquare, halfmoveClock,
                    fullmoveNumber, priorPositions, true);
        }
        ChessState next = applyUnchecked(move);
        // Left empty after an irreversible move. Example: a pawn push resets the clock to 0, so
        // the next state starts with no history.
        java.util.List<String> history = new java.util.ArrayList<>();
        // Captures, pawn moves and lost castling rights make older repetition keys unreachable.
        if (next.halfmoveClock != 0 && next.castling == castling) {
            history.addAll(priorPositions);
            // This position's key is added, not next's, because repetitionCount counts the
            // instance itself separately.
            history.add(repetitionKey());
            if (history.size() > 100) {
                history.remove(0); // the 50-move draw is upon us first
            }
        }
        return new ChessState(next.board, next.toMove, next.castling, next.epSquare,
                next.halfmoveClock, next.fullmoveNumber, history, false);
    }

    @Override
    public com.obvora.core.game.GameStatus status() {
        // Tested before the draw rules, so a checkmate delivered as the clock reaches 100 is still
        // a win. No moves and no check is stalemate.
        if (boardMoves().isEmpty()) {
            return inCheck()
                    ? com.obvora.core.game.GameStatus.winFor(toMove.other())
                    : com.obvora.core.game.GameStatus.DRAW;
        }
        // Automatic draws end the game as soon as they come about; a threefold
        // repetition only ends it once claimed.
        if (drawClaimed || repetitionCount() >= 5 || halfmoveClock >= 100
                || insufficientMaterial()) {
            return com.obvora.core.game.GameStatus.DRAW;
        }
        return com.obvora.core.game.GameStatus.IN_PROGRESS;
    }

    @Override
    public String encode() {
        // With nothing to persist the save is a plain FEN, which decode reads through fromFen.
        if (priorPositions.isEmpty() && !drawClaimed) {
            return toFen();
        }
        // Trailer layout: " |R1 ", the claim flag 0 or 1, a space, then the ';'-joined keys in
        // URL-safe Base64 without padding, or "-" when there are none.
        String history = String.join(";", priorPositions);
        return toFen() + " |R1 " + (drawClaimed ? "1" : "0") + " "
                + (history.isEmpty() ? "-" : java.util.Base64.getUrlEncoder()
                        .withoutPadding().encodeToString(
                                history.getBytes(java.nio.charset.StandardCharsets.US_ASCII)));
    }

    /**
     * Reverses encode. The length is capped, the FEN before the marker goes through fromFen, and
     * every history key must match the layout built by repetitionKey.
     */
    public static ChessState decode(String encoded) {
        // Bound the input size before decoding the embedded history.
        if (encoded.length() > 16_000) {
            throw new IllegalArgumentException("Chess save is too large");
        }
        // The marker is five characters long, hence marker + 5 below.
        int marker = encoded.indexOf(" |R1 ");
        if (marker < 0) {
            if (encoded.contains("|")) { // a trailer, but not this version's
                throw new IllegalArgumentException("Unknown chess save version");
            }
            return fromFen(encoded);
        }
        ChessState base = fromFen(encoded.substring(0, marker));
        // The -1 limit keeps trailing empty fields, so a stray trailing space gives three fields
        // and is rejected.
        String[] extra = encoded.substring(marker + 5).split(" ", -1);
        if (extra.length != 2 || (!extra[0].equals("0") && !extra[0].equals("1"))) {
            throw new IllegalArgumentException("Bad chess repetition trailer");
        }
        // An invalid Base64 body makes the decoder throw IllegalArgumentException.
        java.util.List<String> history = extra[1].equals("-")
                ? java.util.List.of()
                : java.util.List.of(new String(
                        java.util.Base64.getUrlDecoder().decode(extra[1]),
                        java.nio.charset.StandardCharsets.US_ASCII).split(";", -1));
        if (history.size() > 100) {
            throw new IllegalArgumentException("Too much chess history");
        }
        for (String key : history) {
            // Layout: 64 board characters, side code 1 or 2, one hex castling digit, ':' and then
            // '-' or a one- or two-digit square. The prefix is 67 characters long, hence
            // substring(67).
            if (!key.matches("[.KQRBNPkqrbnp]{64}[12][0-9a-f]:(-|[0-9]{1,2})")) {
                throw new IllegalArgumentException("Bad chess repetition key");
            }
            // Example: a key ending ":44" passes and one ending ":99" is rejected.
            if (!key.endsWith("-") && Integer.parseInt(key.substring(67)) > 63) {
                throw new IllegalArgumentException("Bad en passant key");
            }
        }
        return new ChessState(base.board, base.toMove, base.castling, base.epSquare,
                base.halfmoveClock, base.fullmoveNumber, history, extra[0].equals("1"));
    }

    /** This position's count, counting the current instance itself. */
    public int repetitionCount() {
        String key = repetitionKey();
        // Example: earlier keys A, B, A with current key A give 1 + 2 = 3.
        return 1 + (int) priorPositions.stream().filter(key::equals).count();
    }

    /** Position identity: pieces, colour to move, castling rights and the
     *  en-passant square when a capture there is available. */
    String repetitionKey() {
        if (repetitionKey == null) {
            // Example: in the starting position the castling part is Integer.toHexString(15) = "f"
            // and the en-passant part is "-".
            StringBuilder key = new StringBuilder(70);
            for (char piece : board) {
                key.append(piece == '\0' ? '.' : piece);
            }
            // The en-passant square only counts when a legal en-passant capture exists.
            boolean epLegal = epSquare >= 0 && boardMoves().stream().anyMatch(m ->
                    m.to() == epSquare && kind(board[m.from()]) == 'P'
                            && file(m.from()) != file(m.to()) && board[m.to()] == '\0');
            repetitionKey = key.append(toMove.code())
                    .append(Integer.toHexString(castling)).append(':')
                    .append(epLegal ? Integer.toString(epSquare) : "-").toString();
        }
        return repetitionKey;
    }

    /** Whether the side to move can claim a draw by repetition — the board offers
     *  the "claim_draw" move when this is true. After the fifth occurrence the
     *  draw is automatic and no claim is offered.
     *
     *  A claim is available when the current position has occurred three times,
     *  or when some move leads into a position that has already occurred twice. */
    public boolean canClaimRepetition() {
        if (claimAvailable != null) {
            return claimAvailable;
        }
        // Stored as false before any check, so each early return below leaves a false memo.
        claimAvailable = false;
        // A position can recur only after both sides have moved twice. With fewer than four
        // earlier keys no position has appeared twice, so these cases exit at once.
        if (drawClaimed || priorPositions.size() < 4 || halfmoveClock >= 100
                || insufficientMaterial() || boardMoves().isEmpty()) {
            return false;
        }
        int count = repetitionCount();
        // From five occurrences on the draw is automatic, so no claim is offered.
        if (count >= 5) {
            return false;
        }
        if (count >= 3) {
            return claimAvailable = true;
        }
        // Otherwise a claim needs a move into a position that has already occurred twice.
        java.util.HashMap<String, Integer> counts = new java.util.HashMap<>();
        for (String key : priorPositions) {
            counts.merge(key, 1, Integer::sum);
        }
        counts.merge(repetitionKey(), 1, Integer::sum);
        // Shortcut: if no position has been seen twice, no move can make a third occurrence.
        if (counts.values().stream().noneMatch(n -> n >= 2)) {
            return false;
        }
        for (Move move : boardMoves()) {
            ChessState next = applyUnchecked(move);
            // Only reversible moves are tried, because after an irreversible move apply discards
            // the history. The first match in generation order becomes intendedClaimMove.
            if (next.halfmoveClock != 0 && next.castling == castling
                    && counts.getOrDefault(next.repetitionKey(), 0) >= 2) {
                intendedClaimMove = move;
                return claimAvailable = true;
            }
        }
        return false;
    }

    /** The move that would repeat a position for the third time, when that is
     *  what makes the draw claim available. */
    public Optional<Move> intendedClaimMove() {
        // Called for its side effect of filling the claim memo and intendedClaimMove.
        canClaimRepetition();
        return Optional.ofNullable(intendedClaimMove);
    }

    // ---- move generation -----------------------------------------------------------------

    private java.util.List<Move> pseudoLegalMoves() {
        java.util.List<Move> out = new java.util.ArrayList<>(48);
        // Scans a1 to h8 by index, so moves come out grouped by origin square in index order.
        for (int from = 0; from < 64; from++) {
            char piece = board[from];
            if (!isOwn(piece)) {
                continue;
            }
            switch (kind(piece)) {
                case 'P' -> pawnMoves(from, out);
                case 'N' -> stepMoves(from, KNIGHT_DELTAS, out);
                case 'K' -> {
                    stepMoves(from, KING_DELTAS, out);
                    castlingMoves(from, out);
                }
                case 'B' -> slideMoves(from, BISHOP_DIRS, out);
                case 'R' -> slideMoves(from, ROOK_DIRS, out);
                case 'Q' -> {
                    slideMoves(from, ROOK_DIRS, out);
                    slideMoves(from, BISHOP_DIRS, out);
                }
                default -> throw new IllegalStateException("Not a chess piece: " + piece);
            }
        }
        return out;
    }

    private void pawnMoves(int from, java.util.List<Move> out) {
        boolean white = toMove == Player.ONE;
        int dir = white ? 1 : -1;
        int startRank = white ? 1 : 6;
        int promotionRank = white ? 7 : 0;
        int file = file(from);
        int rank = rank(from);

        int oneRank = rank + dir;
        if (onBoard(file, oneRank) && board[square(file, oneRank)] == '\0') {
            addPawnMove(from, square(file, oneRank), promotionRank, out);
            int twoRank = rank + 2 * dir;
            // Reached only when the first square is empty. From the start rank the two-step rank
            // is on the board.
            if (rank == startRank && board[square(file, twoRank)] == '\0') {
                out.add(Move.of(from, square(file, twoRank)));
            }
        }
        for (int df = -1; df <= 1; df += 2) {
            int captureFile = file + df;
            if (!onBoard(captureFile, oneRank)) {
                continue;
            }
            int to = square(captureFile, oneRank);
            // The en-passant square lies behind a pawn that has just stepped two squares, so it is
            // normally empty. applyUnchecked removes the passed pawn.
            if (isEnemy(board[to]) || to == epSquare) {
                addPawnMove(from, to, promotionRank, out);
            }
        }
    }

    private static void addPawnMove(int from, int to, int promotionRank, java.util.List<Move> out) {
        if (rank(to) == promotionRank) {
            for (String promotion : PROMOTIONS) {
                out.add(Move.promote(from, to, promotion));
            }
        } else {
            out.add(Move.of(from, to));
        }
    }

    /**
     * One step per delta onto an empty or enemy square. Knights and kings share this, because
     * neither is blocked on the way.
     */
    private void stepMoves(int from, int[][] deltas, java.util.List<Move> out) {
        int file = file(from);
        int rank = rank(from);
        for (int[] delta : deltas) {
            int f = file + delta[0];
            int r = rank + delta[1];
            if (onBoard(f, r) && !isOwn(board[square(f, r)])) {
                out.add(Move.of(from, square(f, r)));
            }
        }
    }

    /**
     * Walks each ray until the board edge, an own piece (excluded) or an enemy piece (included).
     */
    private void slideMoves(int from, int[][] dirs, java.util.List<Move> out) {
        int file = file(from);
        int rank = rank(from);
        for (int[] dir : dirs) {
            int f = file + dir[0];
            int r = rank + dir[1];
            while (onBoard(f, r)) {
                char target = board[square(f, r)];
                if (isOwn(target)) {
                    break;
                }
                out.add(Move.of(from, square(f, r)));
                if (target != '\0') {
                    break; // captured the enemy; the ray stops here
                }
                f += dir[0];
                r += dir[1];
            }
        }
    }

    /**
     * Castling needs the king on e1/e8 and not in check, the right bit, the rook in its corner,
     * the squares between empty, and the king's path unattacked. On the queenside the b-file
     * square only has to be empty.
     */
    private void castlingMoves(int from, java.util.List<Move> out) {
        boolean white = toMove == Player.ONE;
        int homeRank = white ? 0 : 7;
        if (from != square(4, homeRank)) {
            return; // not on the home square
        }
        Player enemy = toMove.other();
        if (isAttacked(from, enemy)) {
            return; // cannot castle out of check
        }
        int kingside = white ? WHITE_KINGSIDE : BLACK_KINGSIDE;
        int queenside = white ? WHITE_QUEENSIDE : BLACK_QUEENSIDE;
        char rook = white ? 'R' : 'r';

        if ((castling & kingside) != 0
                && board[square(7, homeRank)] == rook
                && board[square(5, homeRank)] == '\0'
                && board[square(6, homeRank)] == '\0'
                && !isAttacked(square(5, homeRank), enemy)
                && !isAttacked(square(6, homeRank), enemy)) {
            out.add(Move.of(from, square(6, homeRank)));
        }
        if ((castling & queenside) != 0
                && board[square(0, homeRank)] == rook
                && board[square(1, homeRank)] == '\0'
                && board[square(2, homeRank)] == '\0'
                && board[square(3, homeRank)] == '\0'
                && !isAttacked(square(3, homeRank), enemy)
                && !isAttacked(square(2, homeRank), enemy)) {
            out.add(Move.of(from, square(2, homeRank)));
        }
    }

    /**
     * Returns the lowest index holding this king, or -1 when there is none.
     */
    int kingSquare(Player player) {
        char king = player == Player.ONE ? 'K' : 'k';
        for (int i = 0; i < 64; i++) {
            if (board[i] == king) {
                return i;
            }
        }
        return -1;
    }

    /** Is the square attacked BY the given colour? */
    boolean isAttacked(int square, Player by) {
        int file = file(square);
        int rank = rank(square);
        boolean byWhite = by == Player.ONE;

        // A pawn of that colour stands one rank "behind" (from its point of view).
        int pawnRank = byWhite ? rank - 1 : rank + 1;
        char pawn = byWhite ? 'P' : 'p';
        for (int df = -1; df <= 1; df += 2) {
            if (onBoard(file + df, pawnRank) && board[square(file + df, pawnRank)] == pawn) {
                return true;
            }
        }
        char knight = byWhite ? 'N' : 'n';
        for (int[] delta : KNIGHT_DELTAS) {
            int f = file + delta[0];
            int r = rank + delta[1];
            if (onBoard(f, r) && board[square(f, r)] == knight) {
                return true;
            }
        }
        char king = byWhite ? 'K' : 'k';
        for (int[] delta : KING_DELTAS) {
            int f = file + delta[0];
            int r = rank + delta[1];
            if (onBoard(f, r) && board[square(f, r)] == king) {
                return true;
            }
        }
        char rook = byWhite ? 'R' : 'r';
        char bishop = byWhite ? 'B' : 'b';
        char queen = byWhite ? 'Q' : 'q';
        // Rooks and queens attack along ranks and files, bishops and queens along diagonals.
        return slidesInto(file, rank, ROOK_DIRS, rook, queen)
                || slidesInto(file, rank, BISHOP_DIRS, bishop, queen);
    }

    /**
     * On each ray only the first occupied square matters; any piece there blocks what lies beyond.
     */
    private boolean slidesInto(int file, int rank, int[][] dirs, char a, char b) {
        for (int[] dir : dirs) {
            int f = file + dir[0];
            int r = rank + dir[1];
            while (onBoard(f, r)) {
                char piece = board[square(f, r)];
                if (piece != '\0') {
                    if (piece == a || piece == b) {
                        return true;
                    }
                    break;
                }
                f += dir[0];
                r += dir[1];
            }
        }
        return false;
    }

    /**
     * Minors are counted for both colours together. K+N against K gives 1 and counts as a draw;
     * K+B against K+B gives 2 and does not.
     */
    private boolean insufficientMaterial() {
        // Only bare kings, or bare kings plus a single bishop or knight, count.
        int minors = 0;
        for (char piece : board) {
            switch (piece) {
                case '\0', 'K', 'k' -> {
                }
                case 'B', 'N', 'b', 'n' -> minors++;
                default -> {
                    return false;
                }
            }
        }
        return minors <= 1;
    }

    // ---- move application ----------------------------------------------------------------

    private ChessState applyUnchecked(Move move) {
        // Makes no legality checks. boardMoves uses it to test candidates and apply uses it to
        // play validated moves.
        char[] next = board.clone();
        int from = move.from();
        int to = move.to();
        char piece = next[from];
        char captured = next[to];
        boolean pawn = kind(piece) == 'P';
        boolean white = toMove == Player.ONE;

        int nextEp = -1;
        // Any pawn move or capture resets the clock. An en-passant capture lands on an empty
        // square, but it is a pawn move, so it resets too.
        int nextHalfmove = (!pawn && captured == '\0') ? halfmoveClock + 1 : 0;
        int nextCastling = castling;

        next[to] = piece;
        next[from] = '\0';

        if (pawn) {
            // En passant removes the pawn that stepped two squares last move.
            if (to == epSquare && file(from) != file(to) && captured == '\0') {
                next[white ? to - 8 : to + 8] = '\0';
                nextHalfmove = 0;
            }
            // Example: e2 (12) to e4 (28) differs by 16, so the en-passant square is (12 + 28) / 2
            // = 20, e3.
            if (Math.abs(to - from) == 16) {
                nextEp = (from + to) / 2;
            }
            if (move.promotion() != null) {
                next[to] = charOf(move.promotion(), toMove);
            }
        } else if (kind(piece) == 'K') {
            // Any king move gives up both of that side's rights.
            nextCastling &= white
                    ? ~(WHITE_KINGSIDE | WHITE_QUEENSIDE)
                    : ~(BLACK_KINGSIDE | BLACK_QUEENSIDE);
            // Example: e1 (4) to g1 (6) moves the rook from h1 (7) to f1 (5); e1 to c1 (2) moves
            // it from a1 (0) to d1 (3).
            if (to - from == 2) { // castled kingside
                next[to - 1] = next[to + 1];
                next[to + 1] = '\0';
            } else if (from - to == 2) { // castled queenside
                next[to + 1] = next[to - 2];
                next[to - 2] = '\0';
            }
        }

        // Moving from or to a rook's home corner kills that right.
        nextCastling = clearRookRights(nextCastling, from);
        // Clearing on the destination also covers a rook captured on its home corner.
        nextCastling = clearRookRights(nextCastling, to);

        int nextFullmove = white ? fullmoveNumber : fullmoveNumber + 1;
        return new ChessState(next, toMove.other(), nextCastling, nextEp, nextHalfmove, nextFullmove);
    }

    /**
     * The corners are a1 = 0, h1 = 7, a8 = 56 and h8 = 63.
     */
    private static int clearRookRights(int rights, int square) {
        return switch (square) {
            case 0 -> rights & ~WHITE_QUEENSIDE;
            case 7 -> rights & ~WHITE_KINGSIDE;
            case 56 -> rights & ~BLACK_QUEENSIDE;
            case 63 -> rights & ~BLACK_KINGSIDE;
            default -> rights;
        };
    }

    // ---- FEN -----------------------------------------------------------------------------

    public static ChessState fromFen(String fen) {
        // Between two and six whitespace-separated fields. Missing fields default to no castling,
        // no en-passant square, halfmove clock 0 and move 1.
        String[] fields = fen.trim().split("\\s+");
        if (fields.length < 2 || fields.length > 6) {
            throw new IllegalArgumentException("FEN needs at least a board and a side to move: " + fen);
        }
        char[] board = new char[64];
        String[] ranks = fields[0].split("/");
        if (ranks.length != 8) {
            throw new IllegalArgumentException("FEN board must have 8 ranks: " + fen);
        }
        for (int i = 0; i < 8; i++) {
            int rank = 7 - i;
            int file = 0;
            for (char c : ranks[i].toCharArray()) {
                if (Character.isDigit(c)) {
                    // A digit skips that many files. Too many squares in a rank show up as file !=
                    // 8 below, and file <= 7 keeps piece writes on the board.
                    file += c - '0';
                } else if ("KQRBNPkqrbnp".indexOf(c) >= 0 && file <= 7) {
                    board[square(file, rank)] = c;
                    file++;
                } else {
                    throw new IllegalArgumentException("Bad FEN rank '" + ranks[i] + "' in " + fen);
                }
            }
            if (file != 8) {
                throw new IllegalArgumentException("Bad FEN rank '" + ranks[i] + "' in " + fen);
            }
        }
        Player toMove = switch (fields[1]) {
            case "w" -> Player.ONE;
            case "b" -> Player.TWO;
            default -> throw new IllegalArgumentException("Bad side to move in " + fen);
        };
        int castling = 0;
        if (fields.length > 2 && !fields[2].equals("-")) {
            for (char c : fields[2].toCharArray()) {
                castling |= switch (c) {
                    case 'K' -> WHITE_KINGSIDE;
                    case 'Q' -> WHITE_QUEENSIDE;
                    case 'k' -> BLACK_KINGSIDE;
                    case 'q' -> BLACK_QUEENSIDE;
                    default -> throw new IllegalArgumentException("Bad castling field in " + fen);
                };
            }
        }
        int ep = (fields.length > 3 && !fields[3].equals("-")) ? parseSquare(fields[3]) : -1;
        // Non-numeric clocks throw NumberFormatException, which is an IllegalArgumentException.
        int halfmove = fields.length > 4 ? Integer.parseInt(fields[4]) : 0;
        int fullmove = fields.length > 5 ? Integer.parseInt(fields[5]) : 1;
        return new ChessState(board, toMove, castling, ep, halfmove, fullmove);
    }

    public String toFen() {
        StringBuilder fen = new StringBuilder(80);
        // Writes rank 8 first, turning runs of empty squares into digits; a fully empty rank
        // becomes "8".
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                char piece = board[square(file, rank)];
                if (piece == '\0') {
                    empty++;
                    continue;
                }
                if (empty > 0) {
                    fen.append(empty);
                    empty = 0;
                }
                fen.append(piece);
            }
            if (empty > 0) {
                fen.append(empty);
            }
            if (rank > 0) {
                fen.append('/');
            }
        }
        fen.append(' ').append(toMove == Player.ONE ? 'w' : 'b').append(' ');
        if (castling == 0) {
            fen.append('-');
        } else {
            if ((castling & WHITE_KINGSIDE) != 0) fen.append('K');
            if ((castling & WHITE_QUEENSIDE) != 0) fen.append('Q');
            if ((castling & BLACK_KINGSIDE) != 0) fen.append('k');
            if ((castling & BLACK_QUEENSIDE) != 0) fen.append('q');
        }
        fen.append(' ').append(epSquare < 0 ? "-" : squareName(epSquare));
        fen.append(' ').append(halfmoveClock).append(' ').append(fullmoveNumber);
        return fen.toString();
    }

    @Override
    public boolean equals(Object other) {
        // Compares through encode, so boards that look the same but have different histories or
        // claim flags are not equal. hashCode uses the same string to stay consistent.
        return other instanceof ChessState that && encode().equals(that.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }

    @Override
    public String toString() {
        return toFen();
    }
}
