/*
 * Holds one immutable Carrom position and advances it by simulating a single strike. A shot is
 * quantized to integer milli-degrees and milli-power and travels as a "shot:b:a:p" action code,
 * which legalMoves, isLegal, findMove and apply turn back into a Shot through parseShot before
 * calling submitShot. submitShot runs a fixed-step physics loop on cloned arrays, then applies the
 * queen, foul and due rules and the board scoring, and returns either the next position or a fresh
 * board. Every constructor path ends in validateBoard, so each instance keeps nine coins per suit
 * (on the board plus pocketed) and consistent queen flags. encode and decode give a text form that
 * equals and hashCode compare.
 */
package com.obvora.core.carrom;

import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/** Immutable Carrom position. */
public final class CarromState implements GameState {
    /**
     * COINS_PER_SIDE is the per-suit total that validateBoard checks on-board plus pocketed coins
     * against. MAX_POWER caps powerMilli, so power never exceeds 1.0. MAX_SETTLE_TICKS bounds both
     * the simulation loop and the separation passes after it.
     */
    public static final int COINS_PER_SIDE = 9, MAX_POWER = 1_000, MAX_SETTLE_TICKS = 4_000;
    /**
     * Coordinates are centred on the board, so the playable square spans plus or minus BOARD_EDGE.
     * inPocket places each pocket as a POCKET_RADIUS circle around a corner of that square.
     */
    public static final double BOARD_EDGE = .94, POCKET_RADIUS = .14, COIN_RADIUS = .043,
            STRIKER_RADIUS = .055;

    /**
     * validateBoard limits toMove to the first two seats (ordinal at most 1).
     */
    private final Player toMove;
    /**
     * Parallel arrays with one entry per disc on the board, index i pairing kind and position.
     * Order matters: pieceAt reads index 0, and returned coins are appended at the end.
     */
    private final String[] kinds;
    private final double[] xs, ys;
    /**
     * All three are indexed by Player ordinal. pocketed counts a seat's own-suit coins taken off
     * during this board and can drop when coins are returned. dues counts penalty coins owed that
     * could not be returned yet.
     */
    private final int[] score, pocketed, dues;
    /**
     * Per seat, whether it has pocketed a coin of its suit this board. submitShot sets an entry
     * when the seat pockets one and never clears it within a board.
     */
    private final boolean[] qualified;
    /**
     * whitePlayer is the seat holding the white suit. queenOwner is the seat answerable for a
     * pending or covered queen, and is null while the queen rests on the board.
     */
    private final Player whitePlayer, queenOwner;
    /**
     * At least one of the three flags must be set, and a resting queen may have no owner;
     * validateBoard enforces both.
     */
    private final boolean queenOnBoard, queenPending, queenCovered;
    private final ShotEvent lastEvent;
    /**
     * Frames recorded during the shot that produced this position. The list is empty for start
     * positions and for decoded states.
     */
    private final List<ReplayFrame> replay;
    /**
     * Count of completed boards, which validateBoard bounds to 0..10000.
     */
    private final int boards;

    /**
     * baseline 0 is the Player.ONE side (striker at y = -0.78) and baseline 1 the Player.TWO side
     * (y = +0.78). angleMilli is thousandths of a degree in [0, 360000) and powerMilli is
     * thousandths in [1, 1000]. The seed is carried into encode and decode.
     */
    public record Shot(int baseline, int angleMilli, int powerMilli, long seed) {
        public Shot {
            if (baseline < 0 || baseline > 1) throw new IllegalArgumentException(
                    "baseline must be 0 or 1");
            if (angleMilli < 0 || angleMilli >= 360_000) throw new IllegalArgumentException(
                    "angle out of bounds");
            if (powerMilli < 1 || powerMilli > MAX_POWER) throw new IllegalArgumentException(
                    "power out of bounds");
        }

        /**
         * Always uses baseline 0, the Player.ONE side.
         */
        public Shot(double angle, double power, long seed) {
            this(0, quantizeAngle(angle), quantizePower(power), seed);
        }

        public Shot(int baseline, double angle, double power, long seed) {
            this(baseline, quantizeAngle(angle), quantizePower(power), seed);
        }

        /**
         * Example: angleMilli 90000 gives 90.0 degrees, which is pi/2 radians.
         */
        public double angleRadians() {
            return Math.toRadians(angleMilli / 1_000.);
        }

        public double power() {
            return powerMilli / 1_000.;
        }

        /**
         * parseShot reverses this format, but the seed is not included and comes back as 0.
         * Example: baseline 1, 90 degrees, half power gives "shot:1:90000:500".
         */
        public String code() {
            return "shot:%d:%d:%d".formatted(baseline, angleMilli, powerMilli);
        }

        /**
         * Rounds radians to the nearest milli-degree, with halves rounding up through floor(v +
         * 0.5), then wraps into [0, 360000). Example: -pi/2 gives -90000; the remainder stays
         * -90000, and adding 360000 gives 270000.
         */
        public static int quantizeAngle(double angle) {
            if (!Double.isFinite(angle)) throw new IllegalArgumentException(
                    "angle must be finite");
            int q = (int) Math.floor(Math.toDegrees(angle) * 1_000.0 + 0.5);
            q %= 360_000;
            if (q < 0) q += 360_000;
            return q;
        }

        /**
         * Rounds (0, 1] to thousandths. A power below 0.0005 rounds to 0, which the compact
         * constructor then rejects as below 1. Example: 0.4996 becomes floor(500.1) = 500.
         */
        public static int quantizePower(double power) {
            if (!Double.isFinite(power) || power <= 0.0 || power > 1.0) {
                throw new IllegalArgumentException("power must be in (0,1]");
            }
            return (int) Math.floor(power * 1_000.0 + 0.5);
        }
    }

    /**
     * validateBoard accepts only "white", "black" and "queen" as kind.
     */
    public record Disc(String kind, double x, double y) {
    }

    /**
     * A snapshot taken every eighth tick. discIds are the discs' indexes in the pre-shot arrays,
     * so one disc can be followed across frames even after others drop out.
     */
    public record ReplayFrame(int tick, List<Disc> discs, List<Integer> discIds, double strikerX,
            double strikerY) {
        public ReplayFrame {
            // The copies make a frame immutable, and List.copyOf also throws on a null list or
            // null element.
            discs = List.copyOf(discs);
            discIds = List.copyOf(discIds);
            if (discs.size() != discIds.size()) throw new IllegalArgumentException(
                    "replay disc IDs must match discs");
        }

        /**
         * Numbers the discs 0..n-1 in list order.
         */
        public ReplayFrame(int tick, List<Disc> discs, double strikerX, double strikerY) {
            this(tick, discs, sequentialIds(discs.size()), strikerX, strikerY);
        }

        private static List<Integer> sequentialIds(int size) {
            List<Integer> ids = new ArrayList<>(size);
            for (int i = 0; i < size; i++) ids.add(i);
            return ids;
        }
    }

    /**
     * ownPocketed and opponentPocketed are the shooter-relative counts from this shot, taken
     * before any coin is returned. queenCovered and foul describe the state after the shot, and
     * boardFinished marks a shot that ended the board.
     */
    public record ShotEvent(Shot shot, int ownPocketed, int opponentPocketed, boolean strikerPocketed,
            boolean queenPocketed, boolean foul, boolean queenCovered, boolean boardFinished) {
    }

    /**
     * Every array is cloned and the replay is copied, so callers cannot change the instance
     * afterwards. validateBoard runs last, so no instance exists that fails its checks.
     */
    private CarromState(Player turn, String[] kinds, double[] xs, double[] ys, int[] score,
            int boards, int[] pocketed, Player whitePlayer, Player queenOwner, int[] dues,
            boolean[] qualified, boolean queenOnBoard, boolean queenPending,
            boolean queenCovered, ShotEvent lastEvent, List<ReplayFrame> replay) {
        this.toMove = turn;
        this.kinds = kinds.clone();
        this.xs = xs.clone();
        this.ys = ys.clone();
        this.score = score.clone();
        this.boards = boards;
        this.pocketed = pocketed.clone();
        this.whitePlayer = whitePlayer;
        this.queenOwner = queenOwner;
        this.dues = dues.clone();
        this.qualified = qualified.clone();
        this.queenOnBoard = queenOnBoard;
        this.queenPending = queenPending;
        this.queenCovered = queenCovered;
        this.lastEvent = lastEvent;
        this.replay = List.copyOf(replay);
        validateBoard();
    }

    /**
     * Lays out the queen at the centre with 18 coins in two hexagonal rings around it, given as
     * axial (q, r) coordinates.
     */
    public static CarromState start() {
        List<Disc> discs = new ArrayList<>();
        discs.add(new Disc("queen", 0, 0));
        // The first six entries make up ring 1 and the next twelve make up ring 2.
        int[][] rings = { { 1, 0 }, { 0, 1 }, { -1, 1 }, { -1, 0 }, { 0, -1 }, { 1, -1 }, { 2, 0 },
                { 1, 1 }, { 0, 2 }, { -1, 2 }, { -2, 2 }, { -2, 1 }, { -2, 0 }, { -1, -1 },
                { 0, -2 }, { 1, -2 }, { 2, -2 }, { 2, -1 } };
        for (int i = 0; i < rings.length; i++) {
            int q = rings[i][0], r = rings[i][1];
            // Hex distance is max(|q|, |r|, |q + r|). Example: {2, -1} gives max(2, 1, 1) = 2.
            int ring = Math.max(Math.max(Math.abs(q), Math.abs(r)), Math.abs(q + r));
            // Position within its own ring: ring-1 entries sit at i 0..5, and ring-2 entries at i
            // 6..17 become 0..11. Colours alternate by parity, giving 3 + 6 white and 3 + 6 black,
            // nine of each.
            int ringIndex = ring == 1 ? i : i - 6;
            String kind = (ringIndex & 1) == 0 ? "white" : "black";
            // Converts axial to Cartesian with spacing 0.086 = 2 * COIN_RADIUS, so neighbours just
            // touch. Example: (1, 0) maps to (0.086, 0) and (0, 1) to (0.043, 0.0745), both 0.086
            // from the queen.
            discs.add(new Disc(kind, .086 * (q + r / 2.0), .086 * (Math.sqrt(3.0) / 2.0) * r));
        }
        // Player.ONE moves first and holds white, the queen rests and no event or replay exists
        // yet.
        return fromDiscs(Player.ONE, discs, new int[] { 0, 0 }, 0, new int[] { 0, 0 }, Player.ONE,
                true, false, false, null, List.of());
    }

    /** Builds a verified position with Player.ONE holding the white suit. */
    public static CarromState fromDiscs(Player turn, List<Disc> discs, int[] score, int boards,
            int[] pocketed, boolean queenOnBoard, boolean queenPending, boolean queenCovered,
            ShotEvent event, List<ReplayFrame> replay) {
        // Delegates with Player.ONE as the white seat.
        return fromDiscs(turn, discs, score, boards, pocketed, Player.ONE, queenOnBoard,
                queenPending, queenCovered, event, replay);
    }

    /** Builds a verified position with no dues and the given white seat. */
    public static CarromState fromDiscs(Player turn, List<Disc> discs, int[] score, int boards,
            int[] pocketed, Player whitePlayer, boolean queenOnBoard, boolean queenPending,
            boolean queenCovered, ShotEvent event, List<ReplayFrame> replay) {
        // A pending or covered queen is assigned to the side to move.
        if (score.length != 2 || pocketed.length != 2) throw new IllegalArgumentException(
                "two scores required");
        // The ordinal check rejects any seat beyond the first two.
        if (whitePlayer == null || whitePlayer.ordinal() > 1) throw new IllegalArgumentException(
                "white seat required");
        String[] k = new String[discs.size()];
        double[] x = new double[discs.size()], y = new double[discs.size()];
        for (int i = 0; i < discs.size(); i++) {
            Disc d = discs.get(i);
            k[i] = d.kind();
            x[i] = d.x();
            y[i] = d.y();
        }
        Player inferredQueenOwner = queenPending || queenCovered ? turn : null;
        // Dues start at zero and qualification is inferred as "has pocketed at least one coin".
        return new CarromState(turn, k, x, y, score, boards, pocketed, whitePlayer,
                inferredQueenOwner, new int[] { 0, 0 }, new boolean[] { pocketed[0] > 0, pocketed[1] > 0 },
                queenOnBoard, queenPending, queenCovered, event, replay);
    }

    /**
     * Takes an explicit queen owner and dues, and fixes Player.ONE as the white seat.
     */
    public static CarromState fromDiscs(Player turn, List<Disc> discs, int[] score, int boards,
            int[] pocketed, Player queenOwner, int[] dues, boolean queenOnBoard,
            boolean queenPending, boolean queenCovered, ShotEvent event, List<ReplayFrame> replay) {
        return fromDiscs(turn, discs, score, boards, pocketed, Player.ONE, queenOwner, dues,
                queenOnBoard, queenPending, queenCovered, event, replay);
    }

    public static CarromState fromDiscs(Player turn, List<Disc> discs, int[] score, int boards,
            int[] pocketed, Player whitePlayer, Player queenOwner, int[] dues, boolean queenOnBoard,
            boolean queenPending, boolean queenCovered, ShotEvent event,
            List<ReplayFrame> replay) {
        // Rejects a resting queen with an owner before the arrays are built; validateBoard would
        // also refuse it.
        if (queenOwner != null && queenOnBoard) {
            throw new IllegalArgumentException("a resting queen has no owner");
        }
        if (dues.length != 2 || whitePlayer == null || whitePlayer.ordinal() > 1) {
            throw new IllegalArgumentException("two dues and white seat required");
        }
        String[] k = new String[discs.size()];
        double[] x = new double[discs.size()], y = new double[discs.size()];
        for (int i = 0; i < discs.size(); i++) {
            Disc d = discs.get(i);
            k[i] = d.kind();
            x[i] = d.x();
            y[i] = d.y();
        }
        // qualified is inferred from pocketed counts here as well, since no qualification input is
        // accepted.
        return new CarromState(turn, k, x, y, score, boards, pocketed, whitePlayer, queenOwner, dues,
                new boolean[] { pocketed[0] > 0, pocketed[1] > 0 },
                queenOnBoard, queenPending, queenCovered, event, replay);
    }

    /**
     * Runs three groups of checks in order: seats and array shapes, score bounds, then disc
     * contents and queen flags.
     */
    private void validateBoard() {
        if (toMove == null || toMove.ordinal() > 1 || whitePlayer == null
                || whitePlayer.ordinal() > 1 || kinds.length != xs.length
                || xs.length != ys.length) {
            throw new IllegalArgumentException("bad Carrom state");
        }
        if (score.length != 2 || pocketed.length != 2 || dues.length != 2 || qualified.length != 2
                || boards < 0 || boards > 10_000 || score[0] < 0 || score[1] < 0
                || pocketed[0] < 0 || pocketed[1] < 0 || dues[0] < 0 || dues[1] < 0) {
            throw new IllegalArgumentException("bad Carrom score");
        }
        // Each suit counter starts from the coins already pocketed by the seat holding that suit,
        // so the disc loop completes the total. Example: white's seat pocketed 3 and 6 white discs
        // remain, giving 9.
        int queen = 0, white = pocketed[whitePlayer.ordinal()],
                black = pocketed[whitePlayer.other().ordinal()];
        for (int i = 0; i < kinds.length; i++) {
            if (!List.of("white", "black", "queen").contains(kinds[i]) || !Double.isFinite(xs[i])
                    || !Double.isFinite(ys[i])) {
                throw new IllegalArgumentException("bad disc");
            }
            // Only the square is checked, and the pocket circles lie partly inside it.
            if (Math.abs(xs[i]) > BOARD_EDGE || Math.abs(ys[i]) > BOARD_EDGE) {
                throw new IllegalArgumentException("disc off board");
            }
            if (kinds[i].equals("queen")) queen++;
            else if (kinds[i].equals("white")) white++;
            else black++;
            // Pairwise check over all earlier discs. The 1e-9 tolerance lets discs that the
            // separation passes pushed to exactly 2 * COIN_RADIUS apart pass.
            for (int j = 0; j < i; j++) {
                double minimum = kinds[i].equals("queen") || kinds[j].equals("queen")
                        ? 2 * COIN_RADIUS : 2 * COIN_RADIUS;
                if (Math.hypot(xs[i] - xs[j], ys[i] - ys[j]) < minimum - 1.e-9) {
                    throw new IllegalArgumentException("overlapping discs");
                }
            }
        }
        // Each suit must total exactly nine. The queen may be missing from the disc list, as it is
        // when pending or covered.
        if (queen > 1 || white > COINS_PER_SIDE || black > COINS_PER_SIDE
                || white != COINS_PER_SIDE || black != COINS_PER_SIDE) {
            throw new IllegalArgumentException("coin count is not conserved");
        }
        // The queen must be in at least one of the three states.
        if (!queenOnBoard && !queenPending && !queenCovered) {
            throw new IllegalArgumentException("queen is unaccounted for");
        }
        if (queenOnBoard && queenOwner != null) {
            throw new IllegalArgumentException("resting queen cannot have an owner");
        }
        if ((queenPending || queenCovered) && queenOwner == null) {
            throw new IllegalArgumentException("pending/covered queen needs an owner");
        }
    }

    public int score(Player p) {
        return score[p.ordinal()];
    }

    public int boardsPlayed() {
        return boards;
    }

    /**
     * Can go down within a board when fouls or dues send coins back.
     */
    public int pocketed(Player p) {
        return pocketed[p.ordinal()];
    }

    public int due(Player p) {
        return dues[p.ordinal()];
    }

    /** The physical seat currently assigned the white suit. */
    public Player whitePlayer() {
        return whitePlayer;
    }

    /** The current physical suit controlled by {@code p}. */
    public String colorOf(Player p) {
        // Any seat other than whitePlayer plays black.
        return p == whitePlayer ? "white" : "black";
    }

    /** Whether {@code p} plays the suit of {@code kind}. */
    public boolean ownsKind(Player p, String kind) {
        // Returns true when kind is "white" and p holds white, or when kind is anything else and p
        // does not. So "queen" counts as the black seat's suit here.
        return "white".equals(kind) == (p == whitePlayer);
    }

    /** Side responsible for the active queen state; null when the queen is resting. */
    public Player queenOwner() {
        return queenOwner;
    }

    public boolean queenOnBoard() {
        return queenOnBoard;
    }

    public boolean queenPending() {
        return queenPending;
    }

    public boolean queenCovered() {
        return queenCovered;
    }

    /**
     * Rebuilt on each call from the parallel arrays, as an unmodifiable list.
     */
    public List<Disc> discs() {
        List<Disc> out = new ArrayList<>();
        for (int i = 0; i < kinds.length; i++) out.add(new Disc(kinds[i], xs[i], ys[i]));
        return List.copyOf(out);
    }

    public ShotEvent lastShot() {
        return lastEvent;
    }

    /**
     * Null when the position carries no event, as after start.
     */
    public Shot lastShotParameters() {
        return lastEvent == null ? null : lastEvent.shot();
    }

    public List<ReplayFrame> replayFrames() {
        return replay;
    }

    /** Quantized shot action code for the side to move. */
    public String shotAction(double angle, double power) {
        // Uses seed 0 and the side-to-move baseline, matching what parseShot and isLegal expect.
        // It throws for non-finite or out-of-range inputs.
        return new Shot(toMove == Player.TWO ? 1 : 0, Shot.quantizeAngle(angle),
                Shot.quantizePower(power), 0).code();
    }

    /** Four fixed candidate shots for the given side. */
    public static List<Shot> canonicalShots(Player p) {
        // Angles 0, 90, 180 and 270 degrees at powers 0.3, 0.5, 0.7 and 0.5. legalMoves offers
        // only these, while isLegal accepts any quantized shot from the right baseline.
        return List.of(new Shot(p == Player.TWO ? 1 : 0, 0, 300, 0),
                new Shot(p == Player.TWO ? 1 : 0, 90_000, 500, 0),
                new Shot(p == Player.TWO ? 1 : 0, 180_000, 700, 0),
                new Shot(p == Player.TWO ? 1 : 0, 270_000, 500, 0));
    }

    @Override
    public CarromRules rules() {
        return CarromRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public int players() {
        return 2;
    }

    @Override
    public Piece pieceAt(int square) {
        // Exposes only square 0, which is the first disc. The queen is attributed to Player.ONE
        // and coins to the seat whose suit they are.
        if (square != 0 || kinds.length == 0) return null;
        String k = kinds[0];
        return new Piece(k, ("queen".equals(k) || ownsKind(Player.ONE, k)) ? Player.ONE : Player.TWO);
    }

    @Override
    public List<Move> legalMoves() {
        // No moves once status reports a result.
        if (status().isOver()) return List.of();
        // A shot has no board path; its code travels in the promotion string.
        return canonicalShots(toMove).stream().map(s -> new Move(List.of(), s.code())).toList();
    }

    @Override
    public boolean isLegal(Move move) {
        // A move is legal when its path is empty, its code parses, its baseline matches the side
        // to move and the match is not over.
        Shot shot = move == null ? null : parseShot(move.promotion());
        return move != null && move.path().isEmpty() && shot != null
                && shot.baseline() == (toMove == Player.TWO ? 1 : 0) && !status().isOver();
    }

    @Override
    public Optional<Move> findMove(int from, int to, String promotion) {
        // Shots are looked up only with from and to both -1.
        if (from != -1 || to != -1) return Optional.empty();
        Shot shot = parseShot(promotion);
        return shot != null && shot.baseline() == (toMove == Player.TWO ? 1 : 0) && !status().isOver()
                ? Optional.of(new Move(List.of(), shot.code())) : Optional.empty();
    }

    /**
     * Needs exactly four colon-separated fields. Parse or range failures from Integer.parseInt or
     * the Shot constructor become null. Example: "shot:0:45000:800" gives Shot(0, 45000, 800, 0).
     */
    private static Shot parseShot(String p) {
        if (p == null || !p.startsWith("shot:")) return null;
        String[] f = p.split(":");
        if (f.length != 4) return null;
        try {
            return new Shot(Integer.parseInt(f[1]), Integer.parseInt(f[2]),
                    Integer.parseInt(f[3]), 0);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public CarromState apply(Move move) {
        // isLegal has already parsed the code successfully, so parsing it again here returns a
        // non-null shot.
        if (!isLegal(move)) throw new IllegalArgumentException("invalid Carrom shot: " + move);
        return submitShot(parseShot(move.promotion()));
    }

    /** Simulates one strike and resolves its outcome. */
    public CarromState submitShot(Shot shot) {
        // Repeats the turn checks so that direct callers that skip apply are held to the same
        // rules.
        if (shot == null || shot.baseline() != (toMove == Player.TWO ? 1 : 0) || status().isOver()) {
            throw new IllegalArgumentException("shot is not valid for this turn");
        }
        // Works on clones. Coin velocities start at zero, so only the striker moves at first.
        String[] nk = kinds.clone();
        double[] nx = xs.clone(), ny = ys.clone(), vx = new double[nk.length],
                vy = new double[nk.length];
        // The striker starts at x = 0 on the shooter's baseline with speed 3 * power. Example: 90
        // degrees at full power from baseline 0 gives sv = (0, 3), so sy rises by 0.03 each tick.
        double sx = 0, sy = shot.baseline() == 0 ? -.78 : .78;
        double[] sv = { Math.cos(shot.angleRadians()) * shot.power() * 3.0,
                Math.sin(shot.angleRadians()) * shot.power() * 3.0 };
        List<ReplayFrame> frames = new ArrayList<>();
        List<Integer> pocketedIndexes = new ArrayList<>();
        boolean strikerPocketed = false;
        // Each tick moves the discs, clamps them at the cushions, resolves coin and striker
        // contacts, detects pockets, records a frame, damps velocities and tests for rest, in that
        // order.
        for (int tick = 0; tick < MAX_SETTLE_TICKS; tick++) {
            if (!strikerPocketed) {
                sx += sv[0] * .01;
                sy += sv[1] * .01;
            }
            // Pocketed discs stop moving for the rest of the shot.
            for (int i = 0; i < nk.length; i++) if (!pocketedIndexes.contains(i)) {
                nx[i] += vx[i] * .01;
                ny[i] += vy[i] * .01;
            }
            bounceAndFriction(nk, nx, ny, vx, vy, pocketedIndexes);
            // The striker bounces like a coin: it is clamped to the edge and its velocity
            // component is reversed at 0.82.
            if (!strikerPocketed && Math.abs(sx) > BOARD_EDGE) {
                sx = Math.copySign(BOARD_EDGE, sx);
                sv[0] *= -.82;
            }
            if (!strikerPocketed && Math.abs(sy) > BOARD_EDGE) {
                sy = Math.copySign(BOARD_EDGE, sy);
                sv[1] *= -.82;
            }
            // Pairs are resolved in index order, and later pairs see the positions that earlier
            // pairs pushed, so results are deterministic but depend on the order.
            for (int i = 0; i < nk.length; i++) if (!pocketedIndexes.contains(i)) {
                for (int j = i + 1; j < nk.length; j++) if (!pocketedIndexes.contains(j)) {
                    collide(nx, ny, vx, vy, i, j, 2 * COIN_RADIUS);
                }
            }
            // Contacts with the striker change only velocities. Neither the striker nor the coin
            // is moved apart.
            if (!strikerPocketed) for (int i = 0; i < nk.length; i++) if (!pocketedIndexes.contains(i)) {
                collideStriker(nx, ny, vx, vy, i, sx, sy, sv);
            }
            // A pocketed index stays in the list for the rest of the shot, and every later pass
            // skips it.
            for (int i = 0; i < nk.length; i++) if (!pocketedIndexes.contains(i) && inPocket(nx[i], ny[i])) {
                pocketedIndexes.add(i);
            }
            // A pocketed striker stops and takes no further part in contacts. Its last position is
            // still written into frames.
            if (!strikerPocketed && inPocket(sx, sy)) {
                strikerPocketed = true;
                sv[0] = sv[1] = 0;
            }
            // With a cap of 256 frames and one every eight ticks, at most ticks 0 through 2040
            // appear in the replay.
            if (tick % 8 == 0 && frames.size() < 256) {
                frames.add(frame(tick, nk, nx, ny, sx, sy, pocketedIndexes));
            }
            // Damping of 1.5% per tick. Example: from speed 3.0, falling below 0.003 takes about
            // ln(1000) / 0.0151, roughly 457 ticks.
            sv[0] *= .985;
            sv[1] *= .985;
            for (int i = 0; i < nk.length; i++) {
                vx[i] *= .985;
                vy[i] *= .985;
            }
            // The rest test also counts pocketed coins, whose velocities are still damped each
            // tick.
            boolean moving = Math.hypot(sv[0], sv[1]) > .003;
            for (int i = 0; i < nk.length; i++) moving |= Math.hypot(vx[i], vy[i]) > .003;
            if (!moving) break;
        }
        // Separate discs the last collision pass left overlapping or pressed past a cushion.
        for (int pass = 0; pass < MAX_SETTLE_TICKS && overlapping(nx, ny, pocketedIndexes); pass++) {
            // Stops once overlapping finds nothing or after MAX_SETTLE_TICKS passes. validateBoard
            // rejects any overlap still left when the result is built.
            for (int i = 0; i < nk.length; i++) if (!pocketedIndexes.contains(i)) {
                for (int j = i + 1; j < nk.length; j++) if (!pocketedIndexes.contains(j)) {
                    collide(nx, ny, vx, vy, i, j, 2 * COIN_RADIUS);
                }
            }
            bounceAndFriction(nk, nx, ny, vx, vy, pocketedIndexes);
        }
        // Survivors are compacted into outK, outX and outY in their original order. Pocketed coins
        // are counted as own or opponent relative to the shooter, and the queen is tracked
        // separately.
        int own = 0, opp = 0;
        boolean queenPocketed = false;
        String[] outK = new String[nk.length - pocketedIndexes.size()];
        double[] outX = new double[outK.length], outY = new double[outK.length];
        int oi = 0;
        for (int i = 0; i < nk.length; i++) if (!pocketedIndexes.contains(i)) {
            outK[oi] = nk[i];
            outX[oi] = nx[i];
            outY[oi++] = ny[i];
        } else if (nk[i].equals("queen")) {
            queenPocketed = true;
        } else if (ownsKind(toMove, nk[i])) {
            own++;
        } else {
            opp++;
        }
        // The board end is judged on coins pocketed before any foul returns.
        int rawOwnPocketed = pocketed[toMove.ordinal()] + own;
        int rawOpponentPocketed = pocketed[toMove.other().ordinal()] + opp;
        // Example: the shooter had 7 and pocketed 2, so rawOwnPocketed is 9 and rawOwnLast holds
        // even if a foul later returns coins.
        boolean rawOwnLast = rawOwnPocketed >= COINS_PER_SIDE;
        boolean rawOpponentLast = rawOpponentPocketed >= COINS_PER_SIDE;
        boolean[] nq = qualified.clone();
        if (own > 0) nq[toMove.ordinal()] = true;
        if (opp > 0) nq[toMove.other().ordinal()] = true;
        // np adds this shot's pockets, and the foul handling below takes returned coins back out.
        int[] np = pocketed.clone();
        np[toMove.ordinal()] += own;
        np[toMove.other().ordinal()] += opp;
        int[] nd = dues.clone();
        // Working copies of the queen flags. foul starts out as "striker was pocketed".
        boolean foul = strikerPocketed, covered = queenCovered, onBoard = queenOnBoard,
                pending = queenPending;
        boolean pendingStrikerHandled = false;
        boolean queenRejected = false;
        Player nextQueenOwner = queenOwner;
        // These four values capture the pre-shot state that later branches need after np, nd and
        // the flags have changed.
        boolean priorCoveredByShooter = queenCovered && queenOwner == toMove;
        boolean priorPendingQueen = queenPending;
        boolean hadOwnBefore = qualified[toMove.ordinal()] || pocketed[toMove.ordinal()] > 0;
        boolean hadDueBefore = dues[toMove.ordinal()] > 0;
        // Cases in order: the shooter owes dues, the striker fell too, own coins fell in the same
        // shot, the shooter was already qualified, or none of these.
        if (queenPocketed) {
            onBoard = false;
            nextQueenOwner = toMove;
            // Owing a due forbids taking the queen, so it is respotted as a foul. queenRejected
            // lets the ordinary striker-foul block still apply.
            if (hadDueBefore) {
                onBoard = true;
                pending = covered = false;
                nextQueenOwner = null;
                queenRejected = true;
                foul = true;
                // queenSpot sees outX and outY, which already exclude the discs pocketed in this
                // shot.
                double[] spot = queenSpot(outX, outY);
                outK = append(outK, "queen");
                outX = append(outX, spot[0]);
                outY = append(outY, spot[1]);
            }
            // If the striker falls too, the queen is respotted. A shooter without any coin of
            // their suit forfeits it as a foul; otherwise their coins from this shot go back plus
            // one penalty coin, or a due when none is left.
            else if (strikerPocketed) {
                // Without any coin of the shooter's suit before or during the shot, the queen is
                // refused. Here np for the shooter is 0, so the foul block below adds a due.
                if (!hadOwnBefore && own == 0) {
                    onBoard = true;
                    pending = covered = false;
                    nextQueenOwner = null;
                    queenRejected = true;
                    foul = true;
                    double[] spot = queenSpot(outX, outY);
                    outK = append(outK, "queen");
                    outX = append(outX, spot[0]);
                    outY = append(outY, spot[1]);
                } else {
                    // queenRejected stays false, so the ordinary foul block is skipped and the
                    // whole penalty is charged here.
                    onBoard = true;
                    pending = covered = false;
                    nextQueenOwner = null;
                    double[] spot = queenSpot(outX, outY);
                    outK = append(outK, "queen");
                    outX = append(outX, spot[0]);
                    outY = append(outY, spot[1]);
                    // Example: own = 2 with 3 pocketed earlier, so np = 5. The two coins go back
                    // (np = 3), then one penalty coin (np = 2). With nothing left, a due is added
                    // instead.
                    if (own > 0) {
                        for (int i = 0; i < own; i++) {
                            np[toMove.ordinal()]--;
                            spot = returnSpot(outX, outY);
                            outK = append(outK, colorOf(toMove));
                            outX = append(outX, spot[0]);
                            outY = append(outY, spot[1]);
                        }
                    }
                    if (np[toMove.ordinal()] > 0) {
                        np[toMove.ordinal()]--;
                        spot = returnSpot(outX, outY);
                        outK = append(outK, colorOf(toMove));
                        outX = append(outX, spot[0]);
                        outY = append(outY, spot[1]);
                    } else nd[toMove.ordinal()]++;
                }
            } else if (own > 0) {
                // Example: 0 pocketed before and 1 own now leaves the queen pending. Either 2 own
                // now, or any own coin with some pocketed before, covers it at once.
                if (pocketed[toMove.ordinal()] == 0 && own == 1) {
                    pending = true;
                    covered = false;
                } else {
                    covered = true;
                    pending = false;
                }
            } else if (hadOwnBefore) {
                pending = true;
            } else {
                // This foul sends the queen back and costs the turn but charges no coin, because
                // the striker-foul block needs the striker pocketed.
                onBoard = true;
                pending = covered = false;
                nextQueenOwner = null;
                foul = true;
                double[] spot = queenSpot(outX, outY);
                outK = append(outK, "queen");
                outX = append(outX, spot[0]);
                outY = append(outY, spot[1]);
            }
        } else if (pending) {
            // A clean own pocket covers a pending queen; a striker foul with own coins returns
            // them, adds a due and keeps the queen pending; anything else respots the queen.
            if (own > 0 && strikerPocketed) {
                // Every own coin from this shot goes back, but only one due is added however many
                // returned.
                for (int i = 0; i < own; i++) {
                    np[toMove.ordinal()]--;
                    double[] spot = returnSpot(outX, outY);
                    outK = append(outK, colorOf(toMove));
                    outX = append(outX, spot[0]);
                    outY = append(outY, spot[1]);
                }
                nd[toMove.ordinal()]++;
                // Clearing foul and setting pendingStrikerHandled skips the ordinary foul block.
                // The shooter keeps the turn through the striker clause of next.
                foul = false;
                pending = true;
                onBoard = false;
                pendingStrikerHandled = true;
            } else if (own > 0 && !strikerPocketed) {
                // The covering shooter becomes the queen's owner.
                covered = true;
                pending = false;
                nextQueenOwner = toMove;
            } else {
                // No own coin fell, so the pending queen is lost back to the board and the turn
                // ends as a foul.
                onBoard = true;
                pending = false;
                nextQueenOwner = null;
                foul = true;
                double[] spot = queenSpot(outX, outY);
                outK = append(outK, "queen");
                outX = append(outX, spot[0]);
                outY = append(outY, spot[1]);
            }
        }
        // Ordinary striker foul: own coins from this shot go back with a due, otherwise one
        // earlier coin goes back, otherwise a due is added.
        if (strikerPocketed && (!queenPocketed || queenRejected) && !pendingStrikerHandled) {
            if (own > 0) {
                for (int i = 0; i < own; i++) {
                    np[toMove.ordinal()]--;
                    double[] spot = returnSpot(outX, outY);
                    outK = append(outK, colorOf(toMove));
                    outX = append(outX, spot[0]);
                    outY = append(outY, spot[1]);
                }
                nd[toMove.ordinal()]++;
            } else if (np[toMove.ordinal()] > 0) {
                np[toMove.ordinal()]--;
                double[] spot = returnSpot(outX, outY);
                outK = append(outK, colorOf(toMove));
                outX = append(outX, spot[0]);
                outY = append(outY, spot[1]);
            } else nd[toMove.ordinal()]++;
        }
        // Each seat settles as many dues as it has pocketed coins, every one becoming a returned
        // coin. Example: nd = 2 and np = 1 leaves nd = 1, np = 0 and one coin back on the board.
        for (int seat = 0; seat < 2; seat++) {
            int pay = Math.min(nd[seat], np[seat]);
            nd[seat] -= pay;
            np[seat] -= pay;
            for (int i = 0; i < pay; i++) {
                double[] spot = returnSpot(outX, outY);
                outK = append(outK, colorOf(Player.of(seat)));
                outX = append(outX, spot[0]);
                outY = append(outY, spot[1]);
            }
        }
        boolean finished = false;
        int[] ns = score.clone();
        int nb = boards;
        // A striker foul that also pocketed own coins while a queen was in play does not end the
        // board on the shooter's own last coin.
        boolean strikerOwnContinuation = strikerPocketed && own > 0
                && (queenCovered || priorPendingQueen || pendingStrikerHandled || queenPocketed);
        // Example: the shooter pockets their ninth coin while fouling with the queen pending, so
        // the board continues unless the opponent's suit is also cleared.
        boolean ownTerminal = rawOwnLast
                && (!strikerOwnContinuation || rawOpponentLast);
        // The board ends when either suit is fully pocketed, counted before any coin was returned.
        if (ownTerminal || rawOpponentLast) {
            finished = true;
            // True only if the queen ended up covered by the shooter in a shot without a striker
            // foul.
            boolean coveredByShooter = covered && nextQueenOwner == toMove && !strikerPocketed;
            Player winner;
            int points;
            // Both suits cleared in one shot: a foul after having covered the queen gives the
            // opponent 1 point. Otherwise the coverer, or else the opponent, gets 3, or 1 once
            // already at 22 or more.
            if (rawOwnLast && rawOpponentLast) {
                if (strikerPocketed && priorCoveredByShooter) {
                    winner = toMove.other();
                    points = 1;
                } else {
                    winner = coveredByShooter ? toMove : toMove.other();
                    points = ns[winner.ordinal()] >= 22 ? 1 : 3;
                }
            } else if (rawOpponentLast) {
                winner = toMove.other();
                points = Math.max(0, COINS_PER_SIDE - rawOwnPocketed);
                if ((onBoard || pending) && ns[winner.ordinal()] < 22) {
                    points = Math.min(12, points + 3);
                }
            } else if (covered && !strikerPocketed) {
                winner = toMove;
                points = Math.max(0, COINS_PER_SIDE - rawOpponentPocketed);
                if (coveredByShooter && ns[winner.ordinal()] < 22) {
                    points = Math.min(12, points + 3);
                }
            } else {
                // The shooter cleared their own suit without a valid cover, so the opponent takes
                // 3 points, or 1 once at 22 or more.
                winner = toMove.other();
                points = ns[winner.ordinal()] >= 22 ? 1 : 3;
            }
            ns[winner.ordinal()] += Math.max(0, points);
            nb++;
            // While the match is undecided a fresh board starts, alternating the opening side.
            if (ns[winner.ordinal()] < 25 && (nb < 8 || ns[0] == ns[1])) {
                // An even board count opens with Player.ONE and an odd one with Player.TWO, and
                // the opener takes white. withEvent keeps the finishing shot and its frames on the
                // new board.
                return CarromState.startBoard(Player.of(nb % 2 == 0 ? 0 : 1), ns, nb).withEvent(new ShotEvent(
                        shot, own, opp, strikerPocketed, queenPocketed, foul, covered, true),
                        frames);
            }
        }
        ShotEvent event = new ShotEvent(shot, own, opp, strikerPocketed, queenPocketed, foul, covered, finished);
        // The shooter continues after a clean pocket, or after a striker foul that still pocketed
        // the queen or own coins unless the queen was rejected.
        Player next = (!foul && (own > 0 || queenPocketed || (pending && own > 0)))
                || (strikerPocketed && !queenRejected && (queenPocketed || own > 0)) ? toMove : toMove.next(2);
        // The white seat carries over unchanged within a board; only startBoard assigns a new one.
        return new CarromState(next, outK, outX, outY, ns, nb, np, whitePlayer, nextQueenOwner, nd, nq, onBoard,
                pending, covered, event, frames);
    }

    /**
     * Copies this state with a new event and frames, leaving every other field unchanged.
     */
    private CarromState withEvent(ShotEvent e, List<ReplayFrame> frames) {
        return new CarromState(toMove, kinds, xs, ys, score, boards, pocketed, whitePlayer, queenOwner, dues,
                qualified, queenOnBoard, queenPending, queenCovered, e, frames);
    }

    /**
     * Takes the layout from start. The opener p moves and holds white, pocketed, dues and
     * qualification reset, and only the score and board count carry over.
     */
    private static CarromState startBoard(Player p, int[] score, int boards) {
        CarromState s = start();
        return new CarromState(p, s.kinds, s.xs, s.ys, score, boards, new int[] { 0, 0 }, p, null,
                new int[] { 0, 0 }, new boolean[] { false, false },
                true, false, false, null, List.of());
    }

    /**
     * Allocates a new array on each call, so returned coins always end up after the survivors.
     */
    private static String[] append(String[] a, String v) {
        String[] b = Arrays.copyOf(a, a.length + 1);
        b[a.length] = v;
        return b;
    }

    private static double[] append(double[] a, double v) {
        double[] b = Arrays.copyOf(a, a.length + 1);
        b[a.length] = v;
        return b;
    }

    private static double[] returnSpot(double[] x, double[] y) {
        // Search square rings outward from the center on a fixed lattice so the chosen point
        // stays deterministic.
        for (int ring = 0; ring <= 20; ring++) {
            for (int gx = -ring; gx <= ring; gx++) for (int gy = -ring; gy <= ring; gy++) {
                if (Math.max(Math.abs(gx), Math.abs(gy)) != ring) continue;
                double cx = gx * .045, cy = gy * .045;
                if (Math.abs(cx) > .86 || Math.abs(cy) > .86
                        || Math.hypot(cx, cy) < .11 || inPocket(cx, cy)) {
                    continue;
                }
                boolean free = true;
                for (int i = 0; i < x.length; i++) {
                    // The threshold sits just under 2 * COIN_RADIUS, so a spot that exactly
                    // touches a disc counts as free, in line with validateBoard's tolerance.
                    if (Math.hypot(cx - x[i], cy - y[i]) < .085999999) {
                        free = false;
                        break;
                    }
                }
                if (free) return new double[] { cx, cy };
            }
        }
        // Reached only when no lattice point within plus or minus 0.86 is free.
        throw new IllegalStateException("no free deterministic return spot");
    }

    /**
     * Tries the centre, then points 0.12 and 0.22 along each axis, then falls back to the lattice
     * search.
     */
    private static double[] queenSpot(double[] x, double[] y) {
        double[][] preferred = { { 0, 0 }, { .12, 0 }, { -.12, 0 }, { 0, .12 }, { 0, -.12 },
                { .22, 0 }, { -.22, 0 }, { 0, .22 }, { 0, -.22 } };
        for (double[] c : preferred) {
            boolean free = true;
            for (int i = 0; i < x.length; i++) {
                if (Math.hypot(c[0] - x[i], c[1] - y[i]) < .085999999) {
                    free = false;
                    break;
                }
            }
            if (free) return c;
        }
        return returnSpot(x, y);
    }

    /**
     * ids keep each surviving disc's pre-shot index, skipping pocketed ones.
     */
    private static ReplayFrame frame(int t, String[] k, double[] x, double[] y, double sx, double sy,
            List<Integer> p) {
        List<Disc> d = new ArrayList<>();
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < k.length; i++) {
            if (!p.contains(i)) {
                d.add(new Disc(k[i], x[i], y[i]));
                ids.add(i);
            }
        }
        return new ReplayFrame(t, d, ids, sx, sy);
    }

    /**
     * A point counts as pocketed when it lies within POCKET_RADIUS of any corner (plus or minus
     * 0.94, plus or minus 0.94), boundary included.
     */
    private static boolean inPocket(double x, double y) {
        // Pockets sit at the four board corners.
        return Stream.of(-1, 1).anyMatch(sx -> Stream.of(-1, 1)
                .anyMatch(sy -> Math.hypot(x - sx * BOARD_EDGE, y - sy * BOARD_EDGE)
                        <= POCKET_RADIUS));
    }

    /**
     * Handles only cushion contact for unpocketed discs: it clamps each one into the square and
     * reverses the crossing velocity component at 0.82.
     */
    private static void bounceAndFriction(String[] k, double[] x, double[] y, double[] vx, double[] vy,
            List<Integer> pocketed) {
        for (int i = 0; i < k.length; i++) if (!pocketed.contains(i)) {
            if (Math.abs(x[i]) > BOARD_EDGE) {
                x[i] = Math.copySign(BOARD_EDGE, x[i]);
                vx[i] *= -.82;
            }
            if (Math.abs(y[i]) > BOARD_EDGE) {
                y[i] = Math.copySign(BOARD_EDGE, y[i]);
                vy[i] *= -.82;
            }
        }
    }

    /**
     * Returns true for any unpocketed disc outside the square or any unpocketed pair closer than 2
     * * COIN_RADIUS less 1e-9.
     */
    private static boolean overlapping(double[] x, double[] y, List<Integer> p) {
        for (int i = 0; i < x.length; i++) if (!p.contains(i)) {
            if (Math.abs(x[i]) > BOARD_EDGE || Math.abs(y[i]) > BOARD_EDGE) return true;
            for (int j = i + 1; j < x.length; j++) if (!p.contains(j)
                    && Math.hypot(x[i] - x[j], y[i] - y[j]) < 2 * COIN_RADIUS - 1.e-9) return true;
        }
        return false;
    }

    /**
     * Equal-mass contact. Each disc moves half the overlap apart along the centre line, and the
     * normal velocity components are swapped only while the discs approach (rel < 0). Coincident
     * centres (d = 0) are left alone.
     */
    private static void collide(double[] x, double[] y, double[] vx, double[] vy, int i, int j,
            double min) {
        double dx = x[j] - x[i], dy = y[j] - y[i], d = Math.hypot(dx, dy);
        if (d <= 0 || d >= min) return;
        double nx = dx / d, ny = dy / d, push = (min - d) / 2;
        x[i] -= nx * push;
        y[i] -= ny * push;
        x[j] += nx * push;
        y[j] += ny * push;
        double rel = (vx[j] - vx[i]) * nx + (vy[j] - vy[i]) * ny;
        if (rel < 0) {
            vx[i] += rel * nx;
            vy[i] += rel * ny;
            vx[j] -= rel * nx;
            vy[j] -= rel * ny;
        }
    }

    /**
     * Transfers the full approaching normal velocity from the striker to the coin without
     * separating their positions. Coincident centres are skipped.
     */
    private static void collideStriker(double[] x, double[] y, double[] vx, double[] vy, int i,
            double sx, double sy, double[] sv) {
        double dx = x[i] - sx, dy = y[i] - sy, d = Math.hypot(dx, dy),
                min = STRIKER_RADIUS + COIN_RADIUS;
        if (d <= 0 || d >= min) return;
        double nx = dx / d, ny = dy / d, rel = (vx[i] - sv[0]) * nx + (vy[i] - sv[1]) * ny;
        if (rel < 0) {
            vx[i] -= rel * nx;
            vy[i] -= rel * ny;
            sv[0] += rel * nx;
            sv[1] += rel * ny;
        }
    }

    @Override
    public GameStatus status() {
        // The match ends when a seat reaches 25, or after 8 boards if the scores differ. A first
        // seat at 25 or more on equal scores reports DRAW.
        if (score[0] >= 25) return score[0] == score[1] ? GameStatus.DRAW : GameStatus.ONE_WINS;
        if (score[1] >= 25) return GameStatus.TWO_WINS;
        if (boards >= 8 && score[0] != score[1]) {
            return score[0] > score[1] ? GameStatus.ONE_WINS : GameStatus.TWO_WINS;
        }
        return GameStatus.IN_PROGRESS;
    }

    @Override
    public String encode() {
        // Fields in order: tag, mover, scores, boards, queen flags, pocketed, dues, queen owner
        // ('0' for none), white seat, qualified bits, discs, last shot.
        StringBuilder b = new StringBuilder("CARROM1 ").append(toMove.code()).append(' ')
                .append(score[0]).append(',').append(score[1]).append(' ').append(boards).append(' ')
                .append(queenOnBoard ? '1' : '0').append(queenPending ? '1' : '0')
                .append(queenCovered ? '1' : '0').append(' ').append(pocketed[0]).append(',')
                .append(pocketed[1]).append(' ').append(dues[0]).append(',').append(dues[1]).append(' ')
                .append(queenOwner == null ? '0' : queenOwner.code()).append(' ')
                .append(whitePlayer.code()).append(' ')
                .append(qualified[0] ? '1' : '0').append(qualified[1] ? '1' : '0').append(' ');
        // "-" stands for an empty disc list, so the field count stays fixed.
        if (kinds.length == 0) b.append('-');
        else for (int i = 0; i < kinds.length; i++) {
            if (i > 0) b.append(';');
            b.append(kinds[i]).append(',').append(Double.toString(xs[i])).append(',')
                    .append(Double.toString(ys[i]));
        }
        // Only the shot parameters are written. Event counts and replay frames are not, so equals
        // ignores them.
        b.append(' ').append(lastEvent == null ? "-" : lastEvent.shot().baseline() + ":"
                + lastEvent.shot().angleMilli() + ":" + lastEvent.shot().powerMilli()
                + ":" + lastEvent.shot().seed());
        return b.toString();
    }

    public static CarromState decode(String e) {
        try {
            // The limit of 12 keeps the last field whole. Counts of 12 match encode's output, and
            // 11, 10 and 8 are accepted as shorter layouts with defaults.
            String[] f = e.trim().split("\\s+", 12);
            if ((f.length != 8 && f.length != 10 && f.length != 11 && f.length != 12)
                    || !f[0].equals("CARROM1")) {
                throw new IllegalArgumentException();
            }
            Player p = Player.fromCode(f[1].charAt(0));
            int[] sc = pair(f[2]);
            int bo = Integer.parseInt(f[3]);
            String flags = f[4];
            if (flags.length() != 3) throw new IllegalArgumentException();
            int[] po = f.length >= 10 ? pair(f[5]) : new int[] { 0, 0 };
            int[] du = f.length >= 10 ? pair(f[6]) : new int[] { 0, 0 };
            Player qo = f.length >= 10 && !f[7].equals("0") ? Player.fromCode(f[7].charAt(0)) : null;
            // Only the twelve-field layout carries the white seat; shorter layouts assume
            // Player.ONE plays white.
            Player wp = f.length == 12 ? Player.fromCode(f[8].charAt(0)) : Player.ONE;
            boolean[] qual = f.length == 12 ? new boolean[] { f[9].charAt(0) == '1', f[9].charAt(1) == '1' }
                    : f.length == 11 ? new boolean[] { f[8].charAt(0) == '1', f[8].charAt(1) == '1' }
                    : new boolean[] { po[0] > 0, po[1] > 0 };
            // Index of the disc field for each accepted layout.
            int pieces = f.length == 12 ? 10 : f.length == 11 ? 9 : f.length == 10 ? 8 : 6;
            List<Disc> d = new ArrayList<>();
            if (!f[pieces].equals("-")) for (String s : f[pieces].split(";")) {
                String[] x = s.split(",");
                // Each disc is written as "kind,x,y".
                d.add(new Disc(x[0], Double.parseDouble(x[1]), Double.parseDouble(x[2])));
            }
            ShotEvent ev = null;
            String wireEvent = f[f.length - 1];
            if (!wireEvent.equals("-")) {
                String[] x = wireEvent.split(":");
                if (x.length != 4) throw new IllegalArgumentException();
                ev = new ShotEvent(new Shot(Integer.parseInt(x[0]), Integer.parseInt(x[1]),
                        Integer.parseInt(x[2]), Long.parseLong(x[3])),
                        0, 0, false, false, false, flags.charAt(2) == '1', false);
            }
            String[] k = new String[d.size()];
            double[] xx = new double[d.size()], yy = new double[d.size()];
            for (int i = 0; i < d.size(); i++) {
                k[i] = d.get(i).kind();
                xx[i] = d.get(i).x();
                yy[i] = d.get(i).y();
            }
            // The constructor's validateBoard rejects inconsistent input, and every
            // RuntimeException is wrapped with the offending text.
            return new CarromState(p, k, xx, yy, sc, bo, po, wp, qo, du, qual,
                    flags.charAt(0) == '1', flags.charAt(1) == '1', flags.charAt(2) == '1',
                    ev, List.of());
        } catch (RuntimeException x) {
            throw new IllegalArgumentException("Not Carrom: " + e, x);
        }
    }

    /**
     * Parses "a,b" into two ints and throws unless there are exactly two parts.
     */
    private static int[] pair(String s) {
        String[] x = s.split(",");
        if (x.length != 2) throw new IllegalArgumentException();
        return new int[] { Integer.parseInt(x[0]), Integer.parseInt(x[1]) };
    }

    @Override
    public boolean equals(Object o) {
        // Two states are equal when their encodings match, so differences in replay or event
        // counts are ignored.
        return o instanceof CarromState s && encode().equals(s.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }
}
