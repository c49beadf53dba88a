package com.obvora.core.farkle;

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
 * dice is empty between turns, when only ROLL is legal, or holds six faces; activeMask marks the
 * dice that may still be kept. finalStarter is -1 until someone banks to TARGET; finalMask then
 * holds the players still owed a last turn.
 */
public final class FarkleState implements GameState {
    public static final int DICE = 6, TARGET = 10000, ENTRY = 500;

    private final int players;
    private final Player toMove;
    private final int[] scores, dice;
    private final int activeMask, turnScore;
    private final long seed;
    private final int rolls, finalStarter, finalMask;
    private final boolean full;
    /**
     * This is a lazily filled cache, kept out of encode, equals and hashCode.
     */
    private List<Move> legalMoves;

    private FarkleState(int players, Player toMove, int[] scores, int[] dice, int activeMask,
                        int turnScore, long seed, int rolls, int finalStarter, int finalMask, boolean full) {
        if (players < 2 || players > 4 || toMove.ordinal() >= players || scores.length != players
            || (dice.length != 0 && dice.length != DICE) || activeMask < 0 || activeMask > 63
            || (dice.length == 0 && activeMask != 0) || turnScore < 0 || rolls < 0
            || finalStarter < -1 || finalStarter >= players
            || finalMask < 0 || finalMask >= (1 << players) || (finalStarter < 0 && finalMask != 0)
            || (!full && seed != 0L)
            || Arrays.stream(scores).anyMatch(n -> n < 0) || Arrays.stream(dice).anyMatch(n -> n < 1 || n > 6))
            throw new IllegalArgumentException("Invalid Farkle state");
        this.players = players;
        this.toMove = toMove;
        this.scores = scores.clone();
        this.dice = dice.clone();
        this.activeMask = activeMask;
        this.turnScore = turnScore;
        this.seed = seed;
        this.rolls = rolls;
        this.finalStarter = finalStarter;
        this.finalMask = finalMask;
        this.full = full;
    }

    public static FarkleState start(Rng rng, int players) {
        if (players < 2 || players > 4) throw new IllegalArgumentException("Farkle needs 2 to 4 players");
        // Two 30-bit draws form a 60-bit seed: the first fills bits 30..59 and the second is XORed
        // into bits 0..29, so the seed is never negative.
        long seed = (((long) rng.nextInt(1 << 30)) << 30) ^ rng.nextInt(1 << 30);
        return new FarkleState(players, Player.ONE, new int[players], new int[0], 0, 0, seed,
            0, -1, 0, true);
    }

    @Override public int players() { return players; }
    public int score(Player p) { return scores[p.ordinal()]; }
    public int[] scores() { return scores.clone(); }
    public int[] dice() { return dice.clone(); }
    public int activeDiceMask() { return activeMask; }
    public int turnScore() { return turnScore; }
    public boolean isRolling() { return dice.length > 0; }
    public int finalStarter() { return finalStarter; }
    public int finalMask() { return finalMask; }

    @Override public FarkleRules rules() { return FarkleRules.INSTANCE; }
    @Override public Player toMove() { return toMove; }
    /**
     * Between turns there are no dice, so every slot is empty.
     */
    @Override public Piece pieceAt(int square) {
        return square < 0 || square >= dice.length ? null : new Piece("die_" + dice[square], toMove);
    }
    @Override public int countAt(int square) { return square < 0 || square >= dice.length ? 0 : 1; }
    @Override public List<Info> info() {
        List<Info> out = new ArrayList<>();
        // Keys are 1-based: score.1 holds the first player's score.
        for (int i = 0; i < players; i++) out.add(new Info("score." + (i + 1), scores[i]));
        out.add(new Info("turn", turnScore));
        return List.copyOf(out);
    }

    @Override public List<Move> legalMoves() {
        if (legalMoves != null) return legalMoves;
        if (status().isOver()) return legalMoves = List.of();
        if (dice.length == 0) return legalMoves = List.of(Move.ROLL);
        List<Integer> scoring = scoringMasks();
        // No scoring subset is a farkle. PASS is then the only move, and it forfeits the turn
        // total.
        if (scoring.isEmpty()) return legalMoves = List.of(Move.PASS);
        List<Move> out = new ArrayList<>(scoring.size() * 2);
        for (int mask : scoring) {
            out.add(Move.place(mask, "roll"));
            // Banking needs ENTRY points already banked or reached this turn. Example: 0 banked
            // and 300 this turn, keeping one 5 gives 350, so only "roll" is offered.
            if (scores[toMove.ordinal()] >= ENTRY || turnScore + scoreDice(dice, mask) >= ENTRY)
                out.add(Move.place(mask, "bank"));
        }
        return legalMoves = List.copyOf(out);
    }

    @Override public Optional<Move> findMove(int from, int to, String promotion) {
        return legalMoves().stream().filter(m -> m.from() == from && m.to() == to
            && Objects.equals(m.promotion(), promotion)).findFirst();
    }

    @Override public FarkleState apply(Move move) {
        if (!full) throw new IllegalStateException("A Farkle view cannot apply moves");
        if (!isLegal(move)) throw new IllegalArgumentException("Illegal Farkle move " + move);
        // ROLL starts a turn with all six dice active and a zero turn total.
        if (move.isRoll()) return roll(new int[DICE], (1 << DICE) - 1, 0);
        if (move.isPass()) return endTurn(0);

        int mask = move.to();
        int gained = scoreDice(dice, mask);
        int nextTurn = turnScore + gained;
        // Dice not kept stay active; kept dice keep their faces but leave the mask.
        int remaining = activeMask & ~mask;
        if ("bank".equals(move.promotion())) {
            int[] ns = scores.clone();
            ns[toMove.ordinal()] += nextTurn;
            return afterBank(ns, nextTurn);
        }
        // When every active die is kept, all six are rolled again and the turn total carries over.
        if (remaining == 0) return roll(new int[DICE], (1 << DICE) - 1, nextTurn);
        return rollKeeping(nextTurn, remaining);
    }

    /**
     * The stored rolls + 1 gives each roll its own index. rolls never resets between turns, so
     * later turns do not repeat earlier dice.
     */
    private FarkleState rollKeeping(int turn, int mask) {
        int[] next = dice.clone();
        for (int i = 0; i < DICE; i++) if ((mask & (1 << i)) != 0) next[i] = rollValue(rolls + 1, i);
        return new FarkleState(players, toMove, scores, next, mask, turn, seed, rolls + 1,
            finalStarter, finalMask, true);
    }

    private FarkleState roll(int[] blank, int mask, int turn) {
        int[] next = new int[DICE];
        for (int i = 0; i < DICE; i++) next[i] = rollValue(rolls + 1, i);
        return new FarkleState(players, toMove, scores, next, mask, turn, seed, rolls + 1,
            finalStarter, finalMask, true);
    }

    private int rollValue(int n, int slot) {
        // A die depends only on seed, roll number and slot, so replaying a full save gives the
        // same dice. n * DICE + slot + 1 is distinct for each pair since slot < 6; roll 1, slot 0
        // gives 7. The multiply and xor-shift steps spread it over 64 bits.
        long mixed = seed + 0x9E3779B97F4A7C15L * (n * DICE + slot + 1L);
        mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
        mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
        return new SeededRng(mixed ^ (mixed >>> 31)).nextInt(DICE) + 1;
    }

    private FarkleState afterBank(int[] ns, int earnedThisTurn) {
        int current = toMove.ordinal();
        // Banking below ENTRY leaves the score unchanged.
        if (scores[current] < ENTRY && scores[current] + earnedThisTurn < ENTRY) ns[current] = scores[current];
        int starter = finalStarter, mask = finalMask;
        // The first score at TARGET or above starts the final round, with the banker as starter
        // and every other player owed one turn. With 3 players and starter 1, mask = 0b111 &
        // ~0b010 = 0b101. After that, each bank uses up the banker's turn.
        if (starter < 0) {
            for (int i = 0; i < players; i++) if (ns[i] >= TARGET) {
                starter = current;
                mask = (1 << players) - 1 & ~(1 << starter);
                break;
            }
        } else mask &= ~(1 << current);
        Player next = nextEligible(toMove.next(players), mask, starter);
        return new FarkleState(players, next, ns, new int[0], 0, 0, seed, rolls, starter, mask, true);
    }

    private FarkleState endTurn(int ignored) {
        // A pass during the final round also uses up the passer's last turn.
        int mask = finalStarter < 0 ? finalMask : finalMask & ~(1 << toMove.ordinal());
        Player next = nextEligible(toMove.next(players), mask, finalStarter);
        return new FarkleState(players, next, scores, new int[0], 0, 0, seed, rolls, finalStarter,
            mask, true);
    }

    /**
     * Outside the final round this is plain rotation. Inside it, the first player from start whose
     * bit is set is returned; an empty mask returns start, and status reports the game over.
     */
    private Player nextEligible(Player start, int mask, int starter) {
        if (starter < 0) return start;
        for (int i = 0; i < players; i++) {
            Player p = Player.values()[(start.ordinal() + i) % players];
            if ((mask & (1 << p.ordinal())) != 0) return p;
        }
        return start;
    }

    private List<Integer> scoringMasks() {
        List<Integer> out = new ArrayList<>();
        // Each non-empty subset of active dice, at most 63, is kept only if it scores and dropping
        // any one die changes the score. With 1,1,1,2 selected, dropping the 2 still gives 300, so
        // that subset is left out.
        for (int mask = 1; mask < (1 << DICE); mask++) {
            if ((mask & ~activeMask) != 0) continue;
            int score = scoreDice(dice, mask);
            if (score == 0) continue;
            boolean everyDieContributes = true;
            for (int bit = 0; bit < DICE; bit++) if ((mask & (1 << bit)) != 0
                && scoreDice(dice, mask & ~(1 << bit)) == score) everyDieContributes = false;
            if (everyDieContributes) out.add(mask);
        }
        return out;
    }

    /**
     * Only dice whose bits are set are scored, and a selected face outside 1..6 throws. Six-dice
     * combinations come first: a straight 1500, three pairs 1500, two triples 2500, four of a kind
     * plus a pair 1500. Otherwise three 1s score 300, three of face v score v * 100, and four,
     * five or six of a kind score 1000, 2000 or 3000. Each leftover 1 adds 100 and each 5 adds 50,
     * so 1,1,1,5,5,2 scores 300 + 100 = 400.
     */
    public static int scoreDice(int[] values, int mask) {
        int[] c = new int[7];
        int n = 0;
        for (int i = 0; i < values.length; i++) if ((mask & (1 << i)) != 0) {
            if (values[i] < 1 || values[i] > 6) throw new IllegalArgumentException();
            c[values[i]]++;
            n++;
        }
        if (n == 0) return 0;
        boolean straight = n == 6;
        for (int v = 1; v <= 6; v++) if (c[v] != 1) straight = false;
        if (straight) return 1500;
        int pairs = 0, triples = 0;
        for (int v = 1; v <= 6; v++) {
            if (c[v] == 2) pairs++;
            if (c[v] == 3) triples++;
        }
        if (pairs == 3) return 1500;
        if (triples == 2) return 2500;
        boolean fourPair = false;
        for (int v = 1; v <= 6; v++) if (c[v] == 4) for (int w = 1; w <= 6; w++)
            if (w != v && c[w] == 2) fourPair = true;
        if (fourPair) return 1500;
        int score = 0;
        for (int v = 1; v <= 6; v++) if (c[v] >= 3) {
            score += c[v] == 3 ? (v == 1 ? 300 : v * 100)
                : c[v] == 4 ? 1000 : c[v] == 5 ? 2000 : 3000;
            // Zeroing the count keeps those 1s and 5s out of the single-die points below.
            c[v] = 0;
        }
        score += c[1] * 100 + c[5] * 50;
        return score;
    }

    /**
     * The game runs until a final round has started and every owed turn is used. Then the top
     * score wins, and a shared top score is a draw.
     */
    @Override public GameStatus status() {
        if (finalStarter < 0) return GameStatus.IN_PROGRESS;
        if (finalMask != 0) return GameStatus.IN_PROGRESS;
        int best = -1, winner = -1;
        boolean tie = false;
        for (int i = 0; i < players; i++) {
            if (scores[i] > best) {
                best = scores[i];
                winner = i;
                tie = false;
            } else if (scores[i] == best) tie = true;
        }
        return tie ? GameStatus.DRAW : GameStatus.winFor(Player.of(winner));
    }

    /**
     * There are twelve fields: version, player count, turn code, scores, dice, active mask, turn
     * total, seed, roll count, final starter, final mask, and F for full or V for a view. An empty
     * list is written as "-".
     */
    @Override public String encode() {
        return "F1 " + players + ' ' + toMove.code() + ' ' + numbers(scores) + ' ' + numbers(dice)
            + ' ' + activeMask + ' ' + turnScore + ' ' + seed + ' ' + rolls + ' '
            + finalStarter + ' ' + finalMask + ' ' + (full ? 'F' : 'V');
    }

    public static FarkleState decode(String e) {
        // Extra whitespace is tolerated. Any parse or constructor failure is rethrown as
        // IllegalArgumentException naming the input.
        String[] f = e.trim().split("\\s+");
        if (f.length != 12) throw new IllegalArgumentException("Not a Farkle position: " + e);
        try {
            if (!f[0].equals("F1")) throw new IllegalArgumentException("Unsupported Farkle save version");
            int pl = Integer.parseInt(f[1]);
            Player t = Player.fromCode(f[2].charAt(0));
            int[] sc = read(f[3], pl), di = read(f[4], DICE);
            int am = Integer.parseInt(f[5]), turn = Integer.parseInt(f[6]);
            long seed = Long.parseLong(f[7]);
            int th = Integer.parseInt(f[8]), starter = Integer.parseInt(f[9]), fm = Integer.parseInt(f[10]);
            boolean full = switch (f[11]) { case "F" -> true; case "V" -> false;
                default -> throw new IllegalArgumentException(); };
            if (pl < 2 || pl > 4 || t.ordinal() >= pl || am < 0 || am > 63) return fail();
            return new FarkleState(pl, t, sc, di, am, turn, seed, th, starter, fm, full);
        } catch (RuntimeException x) {
            throw new IllegalArgumentException("Not a Farkle position: " + e, x);
        }
    }

    private static FarkleState fail() { throw new IllegalArgumentException(); }
    /**
     * Only the element count is capped; the constructor checks exact lengths and ranges.
     */
    private static int[] read(String s, int max) {
        if (s.equals("-")) return new int[0];
        String[] a = s.split(",");
        if (a.length > max) throw new IllegalArgumentException();
        int[] r = new int[a.length];
        for (int i = 0; i < a.length; i++) r[i] = Integer.parseInt(a[i]);
        return r;
    }
    private static String numbers(int[] a) {
        if (a.length == 0) return "-";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < a.length; i++) {
            if (i > 0) b.append(',');
            b.append(a[i]);
        }
        return b.toString();
    }

    /**
     * The argument is not used, so every player gets the same view. With full false, apply refuses
     * and the constructor requires a zero seed.
     */
    @Override public FarkleState viewFor(Set<Player> ignored) {
        // Views drop the seed so that future rolls cannot be predicted.
        return new FarkleState(players, toMove, scores, dice, activeMask, turnScore,
            0L, rolls, finalStarter, finalMask, false);
    }

    @Override public boolean isFullView() { return full; }

    /**
     * Encodings are compared, so seed, roll count and the full flag all count; a view never equals
     * its full state.
     */
    @Override public boolean equals(Object o) { return o instanceof FarkleState s && encode().equals(s.encode()); }
    @Override public int hashCode() { return encode().hashCode(); }
}
