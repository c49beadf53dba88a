/*
 * Holds one Farkle position and produces the next one: a turn is a roll, then repeatedly setting
 * aside a scoring subset of the active dice and either rerolling the rest or banking, or passing
 * when nothing scores. Dice faces are not drawn from a live generator but derived from a per-game
 * seed and a throw counter, so a position together with its seed fixes every future roll. The
 * first bank that reaches the target opens a final round in which each other seat gets one more
 * turn, tracked by finalStarter and finalMask. Positions round-trip through encode and decode, and
 * viewFor yields a seedless copy that cannot apply moves.
 */
package com.obvora.core.farkle;

import com.obvora.core.game.GameOptions;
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

/** Immutable current Farkle state. */
public final class FarkleState implements GameState {
    public static final int DICE = 6;
    public static final int ENTRY = 500;
    private final int players;
    private final Player toMove;
    private final int[] scores;
    /** Empty means the player to move has not rolled yet and must roll. */
    private final int[] dice;
    /**
     * Bit i set means die i is still in play and may be scored; dice outside the mask were set
     * aside earlier this turn but keep their faces.
     */
    private final int activeMask;
    private final int turnScore;
    private final long seed;
    /**
     * Count of throws so far in the game; each new throw uses throws_+1 as its key in rollValue,
     * so no two throws share a key.
     */
    private final int throws_;
    /**
     * Seat of the player who first banked to the target, or -1 before that; finalMask then holds
     * one bit per seat still owed a final turn.
     */
    private final int finalStarter;
    private final int finalMask;
    /**
     * False for a viewFor copy, which carries seed 0 and cannot apply moves.
     */
    private final boolean full;
    private final GameOptions options;
    private final int target;
    /**
     * Lazily filled by legalMoves; it is not part of encode, so it has no effect on equals or
     * hashCode.
     */
    private List<Move> legalMoves;

    private FarkleState(int players, Player toMove, int[] scores, int[] dice, int activeMask, int turnScore,
                        long seed, int throws_, int finalStarter, int finalMask, boolean full, GameOptions options) {
        // Enforces the shape the rest of the class relies on: dice are either absent or exactly
        // six, there are no active dice without a roll, finalMask uses only bits of real seats and
        // stays zero until a final round starts, and a view that is not full must have seed 0.
        if (players < 2 || players > 4 || toMove.ordinal() >= players || scores.length != players
                || (dice.length != 0 && dice.length != DICE) || activeMask < 0 || activeMask > 63
                || (dice.length == 0 && activeMask != 0) || turnScore < 0 || throws_ < 0
                || finalStarter < -1 || finalStarter >= players
                || finalMask < 0 || finalMask >= (1 << players)
                || (finalStarter < 0 && finalMask != 0) || (!full && seed != 0)
                || Arrays.stream(scores).anyMatch(n -> n < 0)
                || Arrays.stream(dice).anyMatch(n -> n < 1 || n > 6))
            throw new IllegalArgumentException("Invalid Farkle state");
        this.players = players;
        this.toMove = toMove;
        this.scores = scores.clone();
        this.dice = dice.clone();
        this.activeMask = activeMask;
        this.turnScore = turnScore;
        this.seed = seed;
        this.throws_ = throws_;
        this.finalStarter = finalStarter;
        this.finalMask = finalMask;
        this.full = full;
        this.options = options.restrictTo(FarkleRules.OPTIONS);
        this.target = Integer.parseInt(this.options.valueOf("target", FarkleRules.OPTIONS));
    }

    public static FarkleState start(Rng rng, int players) { return start(rng, players, GameOptions.DEFAULTS); }
    public static FarkleState start(Rng rng, int players, GameOptions options) {
        if (players < 2 || players > 4) throw new IllegalArgumentException("Farkle needs 2 to 4 players");
        // Two 30-bit draws are combined, the first shifted into bits 30 to 59 and the second XORed
        // into the low bits.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
        return new FarkleState(players, Player.ONE, new int[players], new int[0], 0, 0, seed, 0, -1, 0, true, options);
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
    @Override public GameOptions options() { return options; }
    public int target() { return target; }

    @Override public FarkleRules rules() { return FarkleRules.INSTANCE; }
    @Override public Player toMove() { return toMove; }
    /**
     * Each rolled die appears as a piece named die_ plus its face, owned by the player to move;
     * before a roll the dice array is empty, so every square is blank.
     */
    @Override public Piece pieceAt(int square) { return square < 0 || square >= dice.length ? null : new Piece("die_" + dice[square], toMove); }
    @Override public int countAt(int square) { return square < 0 || square >= dice.length ? 0 : 1; }

    @Override public List<GameState.Info> info() {
        List<GameState.Info> out = new ArrayList<>();
        for (int i = 0; i < players; i++) out.add(new GameState.Info("score." + (i + 1), scores[i]));
        out.add(new GameState.Info("turn", turnScore));
        return List.copyOf(out);
    }

    @Override public List<Move> legalMoves() {
        if (legalMoves != null) return legalMoves;
        if (status().isOver()) return legalMoves = List.of();
        // Without dice the only move is to roll; if no subset of the active dice scores, the roll
        // has farkled and the only move is PASS, which throws away the turn score.
        if (dice.length == 0) return legalMoves = List.of(Move.ROLL);
        List<Integer> scoring = scoringMasks();
        if (scoring.isEmpty()) return legalMoves = List.of(Move.PASS);
        List<Move> out = new ArrayList<>(scoring.size()*2);
        for (int mask : scoring) {
            out.add(Move.place(mask, "roll"));
            // Every scoring mask may be kept and rerolled, but banking is offered only once the
            // player's total has reached ENTRY or this turn would reach it; e.g. a player on 0
            // with 300 this turn who keeps 250 may bank, since 550 ≥ 500.
            if (scores[toMove.ordinal()] >= ENTRY || turnScore + scoreDice(dice, mask) >= ENTRY)
                out.add(Move.place(mask, "bank"));
        }
        return legalMoves = List.copyOf(out);
    }
    @Override public Optional<Move> findMove(int from, int to, String promotion) {
        return legalMoves().stream().filter(m -> m.from() == from && m.to() == to && Objects.equals(m.promotion(), promotion)).findFirst();
    }

    @Override public FarkleState apply(Move move) {
        if (!full) throw new IllegalStateException("A Farkle view cannot apply moves");
        if (!isLegal(move)) throw new IllegalArgumentException("Illegal Farkle move " + move);
        if (move.isRoll()) return roll(new int[DICE], 63, 0);
        if (move.isPass()) return endTurn(0);
        // The chosen mask travels in the move's to() and the roll-or-bank choice in its promotion,
        // as legalMoves builds them.
        int mask = move.to();
        int gained = scoreDice(dice, mask);
        int nextTurn = turnScore + gained;
        int remaining = activeMask & ~mask;
        if ("bank".equals(move.promotion())) {
            int[] ns = scores.clone(); ns[toMove.ordinal()] += nextTurn;
            return afterBank(ns, nextTurn);
        }
        // Hot dice: once every active die has scored, all six are rolled again and the turn total
        // is kept.
        if (remaining == 0) return roll(new int[DICE], 63, nextTurn); // Hot dice.
        return rollKeeping(nextTurn,remaining);
    }
    private FarkleState rollKeeping(int turn,int mask) {
        // Dice outside mask keep their old faces but drop out of activeMask, so they cannot be
        // scored again.
        int[] next = dice.clone();
        for (int i = 0; i < DICE; i++) if ((mask & (1 << i)) != 0) next[i] = rollValue(throws_+1,i);
        return new FarkleState(players,toMove,scores,next,mask,turn,seed,throws_+1,finalStarter,finalMask,true,options);
    }
    private FarkleState roll(int[] blank,int mask,int turn) {
        int[] next = new int[DICE];
        for (int i=0;i<DICE;i++) next[i]=rollValue(throws_+1,i);
        return new FarkleState(players,toMove,scores,next,mask,turn,seed,throws_+1,finalStarter,finalMask,true,options);
    }
    private int rollValue(int n,int slot) {
        // The key n*DICE+slot+1 is distinct for every throw and slot, e.g. throw 1 slot 0 gives 7
        // and throw 2 slot 0 gives 13, so each face depends only on the seed and its place in that
        // sequence.
        long s = mix(seed + 0x9E3779B97F4A7C15L*(n*DICE+slot+1L));
        return new SeededRng(s).nextInt(6)+1;
    }
    private static long mix(long z) { z=(z^(z>>>30))*0xBF58476D1CE4E5B9L; z=(z^(z>>>27))*0x94D049BB133111EBL; return z^(z>>>31); }

    private FarkleState afterBank(int[] ns, int earnedThisTurn) {
        int current = toMove.ordinal();
        // Entry rule guard: a player below ENTRY whose bank still falls short keeps the old score.
        if (scores[current] < ENTRY && scores[current] + earnedThisTurn < ENTRY) ns[current] = scores[current];
        int starter = finalStarter, mask = finalMask;
        // The first bank that leaves anyone at or above target starts the final round with every
        // other seat owed a turn; e.g. with three players, seat 1 reaching target gives mask 0b111
        // & ~0b010 = 0b101. Later banks clear the banker's bit.
        if (starter < 0) {
            for (int i = 0; i < players; i++) if (ns[i] >= target) { starter = current; mask = ((1 << players) - 1) & ~(1 << starter); break; }
        } else mask &= ~(1 << current);
        Player next = nextEligible(toMove.next(players), mask, starter);
        return new FarkleState(players, next, ns, new int[0], 0, 0, seed, throws_, starter, mask, true, options);
    }
    private FarkleState endTurn(int ignored) {
        // A pass during the final round also uses up that player's final turn.
        int mask = finalStarter < 0 ? finalMask : finalMask & ~(1 << toMove.ordinal());
        Player next = nextEligible(toMove.next(players), mask, finalStarter);
        return new FarkleState(players, next, scores, new int[0], 0, 0, seed, throws_, finalStarter, mask, true, options);
    }
    private Player nextEligible(Player start, int mask, int starter) {
        // Outside a final round play moves to the next seat; inside it, the first seat from start
        // whose bit is still set moves, and when none remain start is returned while status
        // already reports the game over.
        if (starter < 0) return start;
        for (int i=0; i<players; i++) {
            Player p = Player.values()[(start.ordinal()+i)%players];
            if ((mask & (1<<p.ordinal())) != 0) return p;
        }
        return start;
    }
    private List<Integer> scoringMasks() {
        List<Integer> out = new ArrayList<>();
        // Tries every nonempty subset of the active dice and keeps those that score and where
        // dropping any single die lowers the score, so no offered mask carries a non-scoring die;
        // e.g. keeping a 1 together with a 2 scores the same 100 as the 1 alone and is skipped.
        for (int mask=1; mask<64; mask++) if ((mask & ~activeMask)==0) {
            int score = scoreDice(dice,mask); if (score == 0) continue;
            boolean everyDieContributes = true;
            for (int bit=0; bit<6; bit++) if ((mask & (1<<bit)) != 0 && scoreDice(dice,mask & ~(1<<bit))==score) { everyDieContributes=false; break; }
            if (everyDieContributes) out.add(mask);
        }
        return out;
    }
    public static int scoreDice(int[] values,int mask) {
        // Counts the faces of the masked dice, then checks the six-die combinations first: a
        // straight 1500, three pairs 1500, two triples 2500, four of a kind with a pair 1500.
        int[] c=new int[7]; int n=0;
        for(int i=0;i<values.length;i++) if((mask&(1<<i))!=0){ if(values[i]<1||values[i]>6) throw new IllegalArgumentException(); c[values[i]]++; n++; }
        if(n==0) return 0;
        boolean straight=n==6; for(int v=1;v<=6;v++) if(c[v]!=1) straight=false; if(straight) return 1500;
        int pairs=0,triples=0; for(int v=1;v<=6;v++){ if(c[v]==2) pairs++; if(c[v]==3) triples++; }
        if(pairs==3) return 1500; if(triples==2) return 2500;
        boolean fourPair=false; for(int v=1;v<=6;v++) if(c[v]==4) for(int w=1;w<=6;w++) if(w!=v&&c[w]==2) fourPair=true; if(fourPair) return 1500;
        // Otherwise each face seen three or more times scores once (three ones 300, other triples
        // face*100, four 1000, five 2000, six 3000) and is then cleared, after which leftover ones
        // add 100 each and fives 50; e.g. 1,1,1,5 gives 300+50 = 350.
        int score=0; for(int v=1;v<=6;v++) if(c[v]>=3){ score += c[v]==3 ? (v==1?300:v*100) : c[v]==4?1000 : c[v]==5?2000:3000; c[v]=0; }
        score += c[1]*100+c[5]*50; return score;
    }
    @Override public GameStatus status() {
        if (finalStarter < 0) return GameStatus.IN_PROGRESS;
        if (finalMask != 0) return GameStatus.IN_PROGRESS;
        // Once the final round is over the highest score wins; a later seat equal to the running
        // best marks a tie, and a strictly higher one clears it.
        int best=-1,winner=-1; boolean tie=false; for(int i=0;i<players;i++) if(scores[i]>best){best=scores[i];winner=i;tie=false;} else if(scores[i]==best) tie=true;
        return tie ? GameStatus.DRAW : GameStatus.winFor(Player.of(winner));
    }
    @Override public String encode() {
        // Empty arrays are written as a dash, and the options field is added only when it is not
        // the default, giving 12 or 13 fields.
        return "F1 " + players + " " + toMove.code() + " " + numbers(scores) + " " + numbers(dice) + " " + activeMask
                + " " + turnScore + " " + seed + " " + throws_ + " " + finalStarter + " " + finalMask + " " + (full?'F':'V')
                + (options.isDefault()?"":" "+options.encode());
    }
    public static FarkleState decode(String e) {
        String[] f = e.trim().split("\\s+");
        if (f.length != 12 && f.length != 13) throw new IllegalArgumentException("Not a Farkle position: "+e);
        try {
            if (!f[0].equals("F1")) throw new IllegalArgumentException("Unsupported Farkle save version");
            int pl=Integer.parseInt(f[1]); Player t=Player.fromCode(f[2].charAt(0));
            int[]sc=read(f[3],pl), di=read(f[4],DICE);
            int am=Integer.parseInt(f[5]), turn=Integer.parseInt(f[6]); long seed=Long.parseLong(f[7]);
            int th=Integer.parseInt(f[8]), starter=Integer.parseInt(f[9]), fm=Integer.parseInt(f[10]); boolean full=switch(f[11]){case "F"->true; case "V"->false; default->throw new IllegalArgumentException();};
            GameOptions options = f.length == 13 ? GameOptions.parse(f[12], FarkleRules.OPTIONS) : GameOptions.DEFAULTS;
            // A 13th field holding default options is rejected, so each position has exactly one
            // encoding.
            if (f.length == 13 && options.isDefault()) return fail();
            if(pl<2||pl>4||t.ordinal()>=pl||am<0||am>63) return fail();
            return new FarkleState(pl,t,sc,di,am,turn,seed,th,starter,fm,full,options);
        } catch(RuntimeException x){ throw new IllegalArgumentException("Not a Farkle position: "+e,x); }
    }
    private static FarkleState fail(){throw new IllegalArgumentException();}
    /**
     * Rejects lists longer than max; shorter ones pass through here and are then checked by the
     * constructor.
     */
    private static int[] read(String s,int max){ if(s.equals("-")) return new int[0]; String[]a=s.split(","); if(a.length>max) throw new IllegalArgumentException(); int[]r=new int[a.length]; for(int i=0;i<a.length;i++) r[i]=Integer.parseInt(a[i]); return r;}
    private static String numbers(int[] a){ if(a.length==0) return "-"; StringBuilder b=new StringBuilder(); for(int i=0;i<a.length;i++){if(i>0) b.append(','); b.append(a[i]);} return b.toString();}
    /**
     * The view drops the seed and is marked not full, so future dice cannot be computed from it
     * and apply refuses it.
     */
    @Override public FarkleState viewFor(Set<Player> ignored) { return new FarkleState(players,toMove,scores,dice,activeMask,turnScore,0L,throws_,finalStarter,finalMask,false,options); }
    @Override public boolean isFullView(){return full;}
    /**
     * Equality compares encodings, so it covers every encoded field, including the seed, the
     * options and the full flag.
     */
    @Override public boolean equals(Object o){return o instanceof FarkleState s && encode().equals(s.encode());}
    @Override public int hashCode(){return encode().hashCode();}
}
