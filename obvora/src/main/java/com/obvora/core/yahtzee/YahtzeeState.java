/*
 * Holds a whole Yahtzee game as an immutable value: dice, held-dice mask, roll count, round
 * counter, per-player score rows, extra-Yahtzee bonus counts and a seed from which each roll's
 * generator is built. apply checks a move against legalMoves and returns a new full state, so
 * legalMoves and apply must agree on the move labels "hold:" and "score:". viewFor returns a copy
 * with the seed zeroed and a viewer set; a view can list moves for its viewers but cannot apply
 * them. encode and decode share a pipe-separated text form that also backs equals, hashCode and
 * toString.
 */
package com.obvora.core.yahtzee;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

/** Five dice and thirteen score categories per player in an immutable value. */
public final class YahtzeeState implements GameState {
    private static final String VERSION = "Y1";
    /**
     * round counts scoring turns across all players, from 0 up to 13*players; rolls is 0 to 3
     * within a turn; bit i of diceMask is set when die i is held.
     */
    private final int players; private final Player turn; private final long seed; private final int round, rolls, diceMask;
    /**
     * A die of 0 means not yet rolled, a score of -1 marks an open category, and bonuses counts
     * extra Yahtzees worth 100 each.
     */
    private final int[] dice; private final int[][] scores; private final int[] bonuses;
    /**
     * viewers is null for a full state; legal lazily caches legalMoves and is the only field
     * assigned after construction.
     */
    private final Set<Player> viewers; private List<Move> legal;
    /**
     * Validates every range, then copies the dice, score rows and bonuses with clone so the
     * caller's arrays cannot alter this state afterwards.
     */
    private YahtzeeState(int p, Player t, long seed, int round, int rolls, int mask, int[] d, int[][] scores,
                         int[] bonus, Set<Player> viewers) {
        if (p < 1 || p > 4) throw new IllegalArgumentException("Yahtzee needs 1-4 players");
        if (t == null || t.ordinal() >= p) throw new IllegalArgumentException("Bad Yahtzee turn");
        if (round < 0 || round > 52 || rolls < 0 || rolls > 3 || mask < 0 || mask > 31)
            throw new IllegalArgumentException("Bad Yahtzee phase");
        this.players = p; this.turn = t; this.seed = seed; this.round = round; this.rolls = rolls; this.diceMask = mask;
        if (d.length != 5) throw new IllegalArgumentException("Five dice required");
        this.dice = d.clone(); for (int v : this.dice) if (v < 0 || v > 6) throw new IllegalArgumentException("Bad die");
        this.scores = new int[p][YahtzeeCategory.values().length];
        if (scores.length != p) throw new IllegalArgumentException("Bad score rows");
        for (int i = 0; i < p; i++) { if (scores[i].length != 13) throw new IllegalArgumentException("Bad score row");
            this.scores[i] = scores[i].clone(); for (int v : this.scores[i]) if (v < -1 || v > 1000) throw new IllegalArgumentException("Bad score"); }
        if (bonus.length != p) throw new IllegalArgumentException("Bad bonus rows"); this.bonuses = bonus.clone();
        for (int v : this.bonuses) if (v < 0) throw new IllegalArgumentException("Bad Yahtzee bonus");
        // EnumSet.copyOf rejects an empty collection that is not an EnumSet, so an empty viewer
        // set is built with noneOf instead.
        this.viewers = viewers == null ? null : Collections.unmodifiableSet(viewers.isEmpty()
            ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
    }

    public static YahtzeeState deal(Rng rng, int players) {
        if (rng == null) throw new IllegalArgumentException("rng");
        if (players < 1 || players > 4) throw new IllegalArgumentException("Yahtzee needs 1-4 players");
        // Since << binds tighter than ^, the first draw is shifted left 31 bits and the second
        // fills the low 31 bits, giving a seed of up to 62 bits.
        long seed = (long) rng.nextInt(Integer.MAX_VALUE) << 31 ^ rng.nextInt(Integer.MAX_VALUE);
        return new YahtzeeState(players, Player.ONE, seed, 0, 0, 0, new int[5], emptyScores(players), new int[players], null);
    }
    public static YahtzeeState deal(Rng rng) { return deal(rng, 1); }
    private static int[][] emptyScores(int players) {
        int[][] out = new int[players][13]; for (int[] row : out) java.util.Arrays.fill(row, -1); return out; }

    @Override public GameRules rules() { return YahtzeeRules.INSTANCE; }
    @Override public int players() { return players; }
    @Override public Player toMove() { return turn; }
    @Override public Piece pieceAt(int square) { return null; }
    @Override public boolean isFullView() { return viewers == null; }
    public Set<Player> viewers() { return viewers == null ? Set.of() : viewers; }
    public int round() { return round; } public int rolls() { return rolls; } public int heldMask() { return diceMask; }
    public int die(int index) { if (index < 0 || index >= 5) throw new IndexOutOfBoundsException(); return dice[index]; }
    public java.util.List<Integer> dice() { return java.util.Arrays.stream(dice).boxed().toList(); }
    public int score(Player player, YahtzeeCategory category) { return scores[player.ordinal()][category.index()]; }
    public int total(Player player) { int n = 0; for (int v : scores[player.ordinal()]) if (v >= 0) n += v;
        // Adds 35 when the first six categories reach 63. For example, upper 63, lower 100 and one
        // bonus give 163 + 100 + 35 = 298.
        return n + bonuses[player.ordinal()] * 100 + (upperTotal(player) >= 63 ? 35 : 0); }
    public int upperTotal(Player player) { int n=0; for (int i=0;i<6;i++) if (scores[player.ordinal()][i] >= 0) n += scores[player.ordinal()][i]; return n; }
    public int yahtzeeBonus(Player player) { return bonuses[player.ordinal()] * 100; }
    public int scoreFor(YahtzeeCategory category) {
        // A joker applies when all five dice match and the mover's Yahtzee box is filled, even
        // with 0. Full house and both straights then score their fixed values, so five 4s score 25
        // as a full house.
        boolean joker = allEqual(dice) && scores[turn.ordinal()][YahtzeeCategory.YAHTZEE.index()] >= 0;
        return joker ? switch (category) { case FULL_HOUSE -> 25; case SMALL_STRAIGHT -> 30; case LARGE_STRAIGHT -> 40;
                                           default -> calculate(category, dice); } : calculate(category, dice); }

    @Override public java.util.List<Move> legalMoves() {
        // A finished game, or a view that does not include the player to move, has no moves.
        if (legal != null) return legal; if (status().isOver() || (!isFullView() && !viewers.contains(turn))) return legal = List.of();
        List<Move> out = new ArrayList<>();
        if (rolls < 3) out.add(Move.ROLL);
        // Every one of the 32 masks except the current one is offered, and only after a roll, so a
        // turn must roll before holding or scoring.
        if (rolls > 0) for (int i = 0; i < 32; i++) if (i != diceMask) out.add(Move.place(i, "hold:"+i));
        if (rolls > 0) for (YahtzeeCategory c : scoreChoices()) out.add(Move.place(c.index(), "score:"+c.name().toLowerCase(Locale.ROOT)));
        return legal = java.util.List.copyOf(out); }
    /**
     * Normally offers each open category. After a Yahtzee with the Yahtzee box filled, it offers
     * the open upper box matching the face; failing that, any open lower box; failing that, the
     * open upper boxes. For example, five 3s with the ordinal-2 upper box open offer only that
     * box.
     */
    private List<YahtzeeCategory> scoreChoices() {
        List<YahtzeeCategory> open = new ArrayList<>();
        for (YahtzeeCategory c : YahtzeeCategory.values()) if (scores[turn.ordinal()][c.index()] < 0) open.add(c);
        if (allEqual(dice) && scores[turn.ordinal()][YahtzeeCategory.YAHTZEE.index()] >= 0) {
            int face = dice[0]; List<YahtzeeCategory> matching = open.stream().filter(c -> c.upper() && c.ordinal()+1 == face).toList();
            if (!matching.isEmpty()) return matching;
            List<YahtzeeCategory> lower = open.stream().filter(c -> !c.upper() && c != YahtzeeCategory.YAHTZEE).toList();
            if (!lower.isEmpty()) return lower;
            return open.stream().filter(YahtzeeCategory::upper).toList();
        }
        return open; }

    @Override public YahtzeeState apply(Move move) {
        if (!isFullView()) throw new IllegalStateException("A Yahtzee view cannot apply a move");
        if (!legalMoves().contains(move)) throw new IllegalArgumentException("Illegal Yahtzee move " + move);
        // Works on copies so this state stays unchanged; each result passes null viewers and is
        // therefore a full state.
        int[] nd = dice.clone(); int nm = diceMask, nr = rolls, nt_round = round; Player nt = turn; int[][] ns = copyScores(); int[] nb = bonuses.clone();
        // round*4+rolls+1 differs for every roll of every round, because ROLL is only legal while
        // rolls is below 3, so each roll builds its own generator from the seed.
        if (move.isRoll()) { SeededRng rng = new SeededRng(seed ^ (0x9E3779B97F4A7C15L * (round * 4L+rolls+1)));
            // Only dice whose mask bit is clear are rerolled, each to 1 to 6.
            for (int i=0;i<5;i++) if ((nm & (1<<i)) == 0) nd[i] = 1 + rng.nextInt(6); nr++; }
        else if (move.promotion() != null && move.promotion().startsWith("hold:")) {
            nm = Integer.parseInt(move.promotion().substring(5)); if (nm < 0 || nm > 31) throw new IllegalArgumentException("Bad hold mask"); }
        else { YahtzeeCategory c = category(move.promotion()); int value = scoreFor(c); boolean yahtzee = allEqual(nd);
            if (yahtzee && c != YahtzeeCategory.YAHTZEE && ns[turn.ordinal()][YahtzeeCategory.YAHTZEE.index()] > 0) nb[turn.ordinal()]++;
            // Scoring ends the turn: round advances, and rolls, mask and dice go back to 0.
            ns[turn.ordinal()][c.index()] = value; nt_round++;
            // The game ends after 13 scorings per player, for example at round 26 with two
            // players, and the turn stays with the last scorer.
            if (nt_round == 13 * players) return new YahtzeeState(players, turn, seed, nt_round, 0, 0, new int[5], ns, nb, null);
            nt = Player.of((turn.ordinal()+1) % players); return new YahtzeeState(players, nt, seed, nt_round, 0, 0, new int[5], ns, nb, null); }
        return new YahtzeeState(players, nt, seed, nt_round, nr, nm, nd, ns, nb, null); }
    private int[][] copyScores() { int[][] n = new int[players][]; for (int p=0;p<players;p++) n[p]=scores[p].clone(); return n; }
    private static YahtzeeCategory category(String token) { if (token == null || !token.startsWith("score:")) throw new IllegalArgumentException("Bad score action");
        try { return YahtzeeCategory.valueOf(token.substring(6).toUpperCase(Locale.ROOT)); } catch (RuntimeException e) { throw new IllegalArgumentException("Bad score category", e); } }
    /**
     * Checking d[0] > 0 keeps five unrolled zeros from counting as a Yahtzee.
     */
    private static boolean allEqual(int[] d) { return d[0]>0 && Arrays.stream(d).allMatch(v -> v==d[0]); }
    /**
     * Any die outside 1 to 6 makes every category score 0. An upper category with ordinal k scores
     * the count of face k+1 times k+1, so ordinal 3 on 4,4,2,4,6 scores 12.
     */
    private static int calculate(YahtzeeCategory c, int[] d) { int[] count = new int[7]; int sum=0; for (int v:d){ if(v<1||v>6)return 0; count[v]++; sum+=v;}
        if (c.upper()) return count[c.ordinal()+1]*(c.ordinal()+1); return switch(c){
            case FULL_HOUSE -> Arrays.stream(count).anyMatch(v->v==3)&&Arrays.stream(count).anyMatch(v->v==2)?25:0;
            case SMALL_STRAIGHT -> straight(count,4)?30:0; case LARGE_STRAIGHT -> straight(count,5)?40:0;
            case THREE_OF_A_KIND -> max(count,3)?sum:0; case FOUR_OF_A_KIND -> max(count,4)?sum:0;
            case YAHTZEE -> allEqual(d)?50:0; case CHANCE -> sum; default -> 0;}; }
    /**
     * straight tracks the run of consecutive faces present from 1 to 6. For example, 1,2,3,4,6
     * reaches a run of 4, which makes a small straight but not a large one.
     */
    private static boolean max(int[] c,int n){return Arrays.stream(c).anyMatch(v->v>=n);} private static boolean straight(int[] c,int length){int run=0;for(int i=1;i<=6;i++){if(c[i]>0)run++;else run=0;if(run>=length)return true;}return false;}
    @Override public GameStatus status() {
        // Once round reaches 13*players, every player sharing the highest total is added to
        // winners, so a tie yields several winners.
        if (round < 13*players) return GameStatus.IN_PROGRESS; int max=Integer.MIN_VALUE; Set<Player> winners=EnumSet.noneOf(Player.class);
        for (int p=0;p<players;p++){int total=total(Player.of(p));
            if(total>max){max=total;winners.clear();winners.add(Player.of(p));} else if(total==max) winners.add(Player.of(p));} return GameStatus.winFor(winners); }
    @Override public YahtzeeState viewFor(Set<Player> requested) { Set<Player> narrowed=EnumSet.noneOf(Player.class);
        // Keeps requested players that are in range and, if this is already a view, among its
        // viewers, so a view can only narrow.
        for(Player p:requested) if(p.ordinal()<players && (isFullView()||viewers.contains(p))) narrowed.add(p);
        // The seed is replaced by 0, so the view carries nothing the roll generators are built
        // from; dice and scores are still copied whole.
        return new YahtzeeState(players, turn, 0L, round, rolls, diceMask, dice, scores, bonuses, narrowed); }
    @Override public java.util.List<Info> info() { List<Info> out=new ArrayList<>(); for(int p=0;p<players;p++) out.add(new Info("score_"+(p+1),total(Player.of(p)))); return java.util.List.copyOf(out); }
    @Override public boolean infoBesideCards() { return true; }
    /**
     * Writes the fields in this order: version, player count, turn code, seed (0 in a view),
     * round, rolls, mask, five dice, one row of 13 scores per player, the bonuses, then F or V
     * followed by viewer codes. That makes 10+players fields, which decode requires.
     */
    @Override public String encode() { StringBuilder s=new StringBuilder(VERSION).append('|').append(players).append('|').append(turn.code()).append('|')
        .append(isFullView()?seed:0L).append('|').append(round).append('|').append(rolls).append('|').append(diceMask).append('|');
        for(int i=0;i<5;i++){ if(i>0)s.append(','); s.append(dice[i]); }
        for(int p=0;p<players;p++){s.append('|'); for(int i=0;i<13;i++){if(i>0)s.append(','); s.append(scores[p][i]);}}
        s.append('|').append(csv(bonuses)).append('|').append(isFullView()?"F":"V"+viewerCodes()); return s.toString(); }
    private String viewerCodes(){StringBuilder s=new StringBuilder();for(Player p:Player.values())if(viewers.contains(p))s.append(p.code());return s.toString();}
    /**
     * The -1 split limit keeps trailing empty fields so the exact-count check sees them. A seed is
     * kept only with the F marker, and a bare V yields a view with no viewers.
     */
    public static YahtzeeState decode(String encoded) { String[] f=encoded.trim().split("\\|", -1); if(f.length < 11 || !VERSION.equals(f[0]))
        throw new IllegalArgumentException("Not Yahtzee Y1"); int players=parseInt(f[1],"players"); if(players<1||players>4||f.length!=10+players)
        throw new IllegalArgumentException("Bad Yahtzee fields"); Player turn=Player.fromCode(f[2].charAt(0)); long seed=Long.parseLong(f[3]);
        int round=parseInt(f[4],"round"), rolls=parseInt(f[5],"rolls"), mask=parseInt(f[6],"mask"); int[] dice=ints(f[7],5); int[][] scores=new int[players][13];
        for(int p=0;p<players;p++) scores[p]=ints(f[8+p],13); int[] bonuses=ints(f[8+players],players); String marker=f[9+players]; boolean full=marker.equals("F");
        if(!full && !marker.startsWith("V")) throw new IllegalArgumentException("Bad Yahtzee view marker"); Set<Player> v=full?null:parseViewers(marker.substring(1));
        return new YahtzeeState(players,turn,full?seed:0L,round,rolls,mask,dice,scores,bonuses,v); }
    private static int parseInt(String s,String what){try{return Integer.parseInt(s);}catch(RuntimeException e){throw new IllegalArgumentException("Bad "+what,e);}}
    private static int[] ints(String text,int n){String[] a=text.split(",",-1); if(a.length!=n)throw new IllegalArgumentException("Bad Yahtzee array");
        int[] out=new int[n]; for(int i=0;i<n;i++) out[i]=parseInt(a[i],"array"); return out; }
    private static String csv(int[] values){StringJoiner j=new StringJoiner(",");for(int v:values)j.add(Integer.toString(v));return j.toString();}
    private static Set<Player> parseViewers(String text){EnumSet<Player> out=EnumSet.noneOf(Player.class);for(char c:text.toCharArray())out.add(Player.fromCode(c));return out;}
    /**
     * Equality and hashing compare encoded text, so the cached legal list plays no part, while a
     * view and a full state always differ through the marker.
     */
    @Override public boolean equals(Object o){return o instanceof YahtzeeState x&&encode().equals(x.encode());}
    @Override public int hashCode(){return encode().hashCode();} @Override public String toString(){return encode();}
}
