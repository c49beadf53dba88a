package com.obvora.core.ludo;

import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A Ludo position for 2 to 4 players.
 *
 * <p>Each colour has four tokens that walk the 52-square main ring from their
 * colour's own entry square, then turn into their home column and must reach
 * home exactly. A token leaves base only on a 6. Landing on a square held by a
 * single opposing token sends that token back to base; two or more tokens of
 * one colour on a square form a block that opponents may neither land on nor
 * pass. A 6 keeps the turn. The die is derived from the seed and the throw
 * count, so rolls are deterministic and survive a round-trip through
 * {@link #encode()}; views drop the seed and cannot apply moves.
 */
public final class LudoState implements GameState {

    /** Board grid size. */
    public static final int WIDTH = 15;
    public static final int HEIGHT = 15;
    /** Tokens per colour (piece slot codes run 0-15). */
    public static final int TOKENS = 4;
    /** Main-ring length. */
    public static final int TRACK = 52;
    /** Progress value of a token that has reached home. */
    public static final int HOME = 56;

    /** The piece kind Ludo uses: a coloured token. */
    public static final String TOKEN = "token";

    /** Ring offset of each colour's entry square. */
    private static final int[] START = {0, 13, 26, 39};

    private final int players;
    private final Player toMove;
    /** 16 token positions: -1 = base, 0-51 on track, 52-55 home column, 56 home. */
    private final int[] progress;
    /** Last rolled die 1-6, or 0 if the mover has not yet rolled this turn. */
    private final int die;
    /**
     * Fixed for the game; each roll mixes it with the throw count, so a decoded state rolls the
     * same dice as the original.
     */
    private final long seed;
    /**
     * Rolls taken so far. A roll mixes in count + 1 and then stores it, so no two rolls use the
     * same input.
     */
    private final int throwCount;
    private final boolean full;

    /**
     * Lazily filled cache; it stays valid because every field is final and the array is never
     * written after construction.
     */
    private List<Move> legalMoves;

    private LudoState(int players, Player toMove, int[] progress, int die, long seed, int throwCount, boolean full) {
        this.players = players;
        this.toMove = toMove;
        // Copied so the caller's array (such as the one built in apply) cannot change this state
        // later.
        this.progress = progress.clone();
        this.die = die;
        this.seed = seed;
        this.throwCount = throwCount;
        this.full = full;
    }

    /** The opening position for the given number of players at the table. */
    public static LudoState start(Rng rng, int players) {
        if (players < 2 || players > 4) {
            throw new IllegalArgumentException("Ludo needs 2 to 4 players");
        }
        // Two 30-bit draws give a 60-bit seed: the first fills bits 30-59, the second is XORed
        // into bits 0-29.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
        int[] pieces = new int[16];
        Arrays.fill(pieces, -1);
        return new LudoState(players, Player.ONE, pieces, 0, seed, 0, true);
    }

    @Override
    public int players() {
        return players;
    }

    /** The mover's last rolled die (1-6), or 0 before they have rolled. */
    public int die() {
        return die;
    }

    public boolean isRolled() {
        return die > 0;
    }

    /** Token {@code token} of a colour: -1 base, 0-51 ring, 52-55 home column, 56 home. */
    public int tokenProgress(Player player, int token) {
        return progress[index(player, token)];
    }

    /** The ring square a token sits on, or -1 if not on the main ring. */
    public int trackSquare(Player player, int token) {
        int p = tokenProgress(player, token);
        // Progress counts from the colour's entry square. Colour ordinal 1 (entry 13) at progress
        // 45 sits on (13 + 45) % 52 = 6.
        return p >= 0 && p < TRACK ? (START[player.ordinal()] + p) % TRACK : -1;
    }

    /** How far a token is past the end of the ring, or -1. */
    public int homeProgress(Player player, int token) {
        return tokenProgress(player, token) >= TRACK ? tokenProgress(player, token) - TRACK : -1;
    }

    @Override
    public LudoRules rules() {
        return LudoRules.INSTANCE;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        for (Player p : Player.values()) {
            for (int token = 0; token < TOKENS; token++) {
                // Returns the first match in Player order and sees only ring squares, never the
                // home column.
                if (p.ordinal() < players && trackSquare(p, token) == square) {
                    return new Piece(TOKEN, p);
                }
            }
        }
        return null;
    }

    @Override
    public int countAt(int square) {
        int count = 0;
        for (Player p : Player.values()) {
            for (int token = 0; token < TOKENS; token++) {
                if (p.ordinal() < players && trackSquare(p, token) == square) {
                    count++;
                }
            }
        }
        return count;
    }

    @Override
    public List<Info> info() {
        return List.of(new Info("die", die));
    }

    @Override
    public String phaseKey() {
        return die == 0 ? "roll" : "move";
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves != null) {
            return legalMoves;
        }
        if (status().isOver()) {
            return legalMoves = List.of();
        }
        if (die == 0) {
            return legalMoves = List.of(Move.ROLL);
        }
        List<Move> out = new ArrayList<>();
        for (int token = 0; token < TOKENS; token++) {
            int from = progress[index(toMove, token)];
            int target;
            if (from < 0) {
                target = die == 6 ? 0 : -2; // base: a 6 brings on to the entry square
            } else {
                target = from + die;
            }
            // A target above 56 is dropped, so home needs an exact roll.
            if (target < 0 || target > HOME) {
                continue; // stuck in base or past home
            }
            if (!canLand(toMove, from, target)) {
                continue;
            }
            // The move's from is the slot code, not a square; to is the new progress value.
            out.add(Move.of(tokenIndex(toMove, token), target));
        }
        // A rolled mover with no legal move passes.
        return legalMoves = out.isEmpty() ? List.of(Move.PASS) : List.copyOf(out);
    }

    @Override
    public Optional<Move> findMove(int from, int to, String promotion) {
        return legalMoves().stream()
                .filter(m -> m.from() == from && m.to() == to && Objects.equals(m.promotion(), promotion))
                .findFirst();
    }

    @Override
    public LudoState apply(Move move) {
        if (!full) {
            throw new IllegalStateException("A Ludo view cannot apply moves");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal Ludo move " + move + " in " + encode());
        }
        if (move.isRoll()) {
            return thrown();
        }
        if (move.isPass()) {
            return nextTurn();
        }

        // Recovers the token from the slot code: slot 9 for ordinal 2 gives 9 - 8 = token 1.
        int token = move.from() - toMove.ordinal() * TOKENS;
        int target = move.to();
        int[] next = progress.clone();
        next[index(toMove, token)] = target;
        // Captures happen only on the ring. Entering on progress 0 counts, so a 6 out of base can
        // capture.
        if (target >= 0 && target < TRACK) {
            int square = (START[toMove.ordinal()] + target) % TRACK;
            for (Player opponent : Player.values()) {
                // Only a lone opposing token is sent back; canLand already rejected squares
                // holding two or more.
                if (opponent != toMove && opponent.ordinal() < players && countAt(square, opponent) == 1) {
                    for (int i = 0; i < TOKENS; i++) {
                        if (trackSquare(opponent, i) == square) {
                            next[index(opponent, i)] = -1; // back to base
                        }
                    }
                }
            }
        }
        // A 6 keeps the turn; otherwise it passes on.
        boolean extraTurn = die == 6;
        // Die resets to 0 so the next mover, or the same one after a 6, must roll first.
        return new LudoState(players, extraTurn ? toMove : toMove.next(players), next, 0, seed, throwCount, true);
    }

    private LudoState nextTurn() {
        // A pass after rolling a 6 still keeps the turn.
        return new LudoState(players, die == 6 ? toMove : toMove.next(players), progress, 0, seed, throwCount, true);
    }

    private LudoState thrown() {
        // Depends only on seed and throw count, so any state with the same pair rolls the same
        // die.
        long mixed = seed + 0x9E3779B97F4A7C15L * (throwCount + 1L);
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        // nextInt(6) gives 0-5; adding 1 yields the 1-6 die.
        int die = new SeededRng(mixed ^ (mixed >>> 31)).nextInt(6) + 1;
        return new LudoState(players, toMove, progress, die, seed, throwCount + 1, true);
    }

    /** Whether a token may move from {@code from} to {@code target}: not past home, not onto or across an opposing block. */
    private boolean canLand(Player player, int from, int target) {
        if (target > HOME) {
            return false;
        }
        if (target < TRACK) {
            int square = (START[player.ordinal()] + target) % TRACK;
            for (Player opponent : Player.values()) {
                if (opponent != player && opponent.ordinal() < players && countAt(square, opponent) >= 2) {
                    return false;
                }
            }
        }
        if (from < 0 || from >= TRACK) {
            return true; // from base or the home column there are no ring squares to pass
        }
        // Checks each ring square after from, up to target, and stops at the ring's end. From 50
        // with a 4, only progress 51 is checked; 52-54 are home column.
        for (int step = 1; step <= target - from && from + step < TRACK; step++) {
            int at = (START[player.ordinal()] + from + step) % TRACK;
            for (Player opponent : Player.values()) {
                if (opponent != player && opponent.ordinal() < players && countAt(at, opponent) >= 2) {
                    return false;
                }
            }
        }
        return true;
    }

    private int countAt(int square, Player owner) {
        int n = 0;
        for (int t = 0; t < TOKENS; t++) {
            if (trackSquare(owner, t) == square) {
                n++;
            }
        }
        return n;
    }

    /**
     * Same formula as tokenIndex; this one addresses the progress array, tokenIndex builds move
     * codes.
     */
    private static int index(Player p, int token) {
        return p.ordinal() * TOKENS + token;
    }

    /** A token's slot code (0-15) for a colour. */
    private static int tokenIndex(Player p, int token) {
        return p.ordinal() * TOKENS + token;
    }

    @Override
    public GameStatus status() {
        // Colours are checked in Player order and unseated colours are skipped, since their slots
        // stay -1.
        for (Player p : Player.values()) {
            if (p.ordinal() >= players) {
                continue;
            }
            boolean all = true;
            for (int t = 0; t < TOKENS; t++) {
                if (progress[index(p, t)] != HOME) {
                    all = false;
                }
            }
            if (all) {
                return GameStatus.winFor(p);
            }
        }
        return GameStatus.IN_PROGRESS;
    }

    @Override
    public String encode() {
        // Eight space-separated fields, the count decode requires: version, players, mover, die,
        // 16 comma-joined progresses, seed, throw count, F or V.
        return "L1 " + players + " " + toMove.code() + " " + die + " " + numbers(progress) + " " + seed + " "
                + throwCount + " " + (full ? 'F' : 'V');
    }

    public static LudoState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        if (f.length != 8) {
            throw new IllegalArgumentException("Not a Ludo position: " + encoded);
        }
        try {
            if (!f[0].equals("L1")) {
                throw new IllegalArgumentException("Unsupported Ludo save version");
            }
            int players = Integer.parseInt(f[1]);
            if (players < 2 || players > 4) {
                throw new IllegalArgumentException();
            }
            Player turn = Player.fromCode(f[2].charAt(0));
            if (turn.ordinal() >= players) {
                throw new IllegalArgumentException();
            }
            int die = Integer.parseInt(f[3]);
            if (die < 0 || die > 6) {
                throw new IllegalArgumentException();
            }
            int[] pos = readNumbers(f[4], 16);
            long seed = Long.parseLong(f[5]);
            int throwCount = Integer.parseInt(f[6]);
            boolean full = switch (f[7]) {
                case "F" -> true;
                case "V" -> false;
                default -> throw new IllegalArgumentException();
            };
            for (int p : pos) {
                if (p < -1 || p > HOME) {
                    throw new IllegalArgumentException();
                }
            }
            return new LudoState(players, turn, pos, die, seed, throwCount, full);
        } catch (RuntimeException e) {
            // A message-bearing IllegalArgumentException (the version check, or a
            // NumberFormatException) passes through. Bare range-check failures and other runtime
            // errors are rewrapped with the whole input.
            if (e instanceof IllegalArgumentException && e.getMessage() != null) {
                throw e;
            }
            throw new IllegalArgumentException("Not a Ludo position: " + encoded, e);
        }
    }

    private static String numbers(int[] a) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) {
                b.append(',');
            }
            b.append(a[i]);
        }
        return b.toString();
    }

    private static int[] readNumbers(String s, int count) {
        String[] p = s.split(",");
        if (p.length != count) {
            throw new IllegalArgumentException();
        }
        int[] a = new int[count];
        for (int i = 0; i < count; i++) {
            a[i] = Integer.parseInt(p[i]);
        }
        return a;
    }

    @Override
    public LudoState viewFor(Set<Player> ignored) {
        // The argument is unused, so every viewer gets the same view. It has seed 0 and is not
        // full, so apply refuses it.
        return new LudoState(players, toMove, progress, die, 0L, throwCount, false);
    }

    @Override
    public boolean isFullView() {
        return full;
    }

    @Override
    public boolean equals(Object o) {
        // Compared by encoding, so seed and the full flag count and a view never equals its full
        // state. The move cache does not count.
        return o instanceof LudoState s && encode().equals(s.encode());
    }

    @Override
    public int hashCode() {
        return encode().hashCode();
    }
}
