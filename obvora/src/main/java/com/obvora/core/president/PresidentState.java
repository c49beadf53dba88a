/*
 * Holds an immutable state of the card game President for three or four seats, covering dealing,
 * the exchange between deals where top finishers take cards from bottom finishers, trick play, and
 * scoring over five deals. Each transition in apply copies the shared Data by serialising it with
 * write and parsing it back with read, changes only the copy, and wraps it in a new state whose
 * constructor runs validate. The phase decides what legalMoves offers: a next_deal move, return
 * moves drawn from the receiver's hand before the exchange, or plays of a single rank that beat
 * the trick. viewFor builds per-seat views that mask hidden hands, and encode and decode carry the
 * same byte layout as base64 text.
 */
package com.obvora.core.president;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.util.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class PresidentState implements CardGameState {
    /**
     * Phase codes stored in Data and in the encoding; validate accepts only 0 through OVER.
     */
    public static final int PLAY = 0, EXCHANGE = 1, RESULT = 2, OVER = 3;
    /**
     * Card id of the three of clubs: its holder leads the first deal and must include it in that
     * first play.
     */
    private static final int THREE_CLUBS = new Card(3, Suit.CLUBS).id();
    /**
     * legal caches legalMoves for this immutable state and is not encoded, so equals and hashCode
     * ignore it.
     */
    private final Data d; private List<Move> legal;
    private final static class Data {
        /**
         * giver and receiver are -1 outside an exchange; passes counts passes since the last play.
         */
        long seed; int players; int deal; int phase; int turn; int leader; int passes; int exchangeIndex; int giver = -1; int receiver = -1;
        /**
         * viewMask holds bit p for seat p and matters only when full is false; opening stays true
         * until the first play of deal 0. Hand entries are card ids, or -1 for a hidden card in a
         * view.
         */
        int viewMask = 0b1111; boolean full = true; boolean opening = true; int[] points; List<List<Integer>> hands = new ArrayList<>();
        /**
         * spent gathers every card played this deal, trick holds only the latest play, finished
         * lists seats in the order their hands emptied, and ranking keeps the last finished order
         * for the exchange.
         */
        List<Integer> spent = new ArrayList<>(); List<Integer> trick = new ArrayList<>(); List<Integer> finished = new ArrayList<>(); List<Integer> ranking = new ArrayList<>();
        /**
         * original is the receiver's hand before the exchange; given holds the cards taken from
         * the giver.
         */
        List<Integer> original = new ArrayList<>(); List<Integer> given = new ArrayList<>();
    }
    /**
     * Fresh deals, decoded saves, views and results of apply are all built here, so each passes
     * validate.
     */
    private PresidentState(Data d) { this.d = d; validate(); }
    public static PresidentState deal(Rng rng, int players) {
        if (players < 3 || players > 4) throw new IllegalArgumentException("President needs 3-4 players");
        // Builds a 60-bit seed from two 30-bit draws, placing the first above the second, so later
        // deals can be reshuffled from it.
        Data d = new Data(); d.players = players; d.points = new int[players]; d.seed = ((long) rng.nextInt(1 << 30) << 30) | rng.nextInt(1 << 30);
        freshDeal(d); return new PresidentState(d);
    }
    public static PresidentState deal(Rng rng) { return deal(rng, 4); }
    private static void freshDeal(Data d) {
        // The offset grows with the deal number, so each deal shuffles from its own derived seed.
        List<Card> deck = Deck.shuffled(new SeededRng(d.seed + 0x9E3779B97F4A7C15L * d.deal));
        d.hands = new ArrayList<>(); for (int p=0;p<d.players;p++) d.hands.add(new ArrayList<>());
        // Deals round-robin, with card i going to seat i % players: for the 52 cards that validate
        // requires, four seats get 13 each and three seats get 18, 17 and 17.
        for (int i=0;i<deck.size();i++) d.hands.get(i%d.players).add(deck.get(i).id());
        for (List<Integer> h : d.hands) Collections.sort(h);
        d.spent = new ArrayList<>(); d.trick = new ArrayList<>(); d.finished = new ArrayList<>(); d.passes = 0;
        d.given = new ArrayList<>(); d.original = new ArrayList<>(); d.giver = -1; d.receiver = -1; d.opening = d.deal == 0;
        // Only deal 0 opens with play, led by the holder of the three of clubs; later deals open
        // with an exchange built from ranking.
        if (d.opening) { for (int p=0;p<d.players;p++) if (d.hands.get(p).contains(THREE_CLUBS)) d.turn = p; d.leader = d.turn; d.phase = PLAY; }
        else { d.exchangeIndex = 0; beginExchange(d); }
    }
    /**
     * Orders ranks for play: id % 13 + 1 gives 1 to 13, then ace becomes 14 and two becomes 15, so
     * two beats ace and three is lowest. Example: id 14 gives rank 2 and power 15.
     */
    private static int power(int id) { int r = id % 13 + 1; return r == 1 ? 14 : r == 2 ? 15 : r; }
    private static void beginExchange(Data d) {
        // Pair 0 has the first finisher take two cards from the last; pair 1, used only with four
        // seats, has the second take one from the third. Example: with ranking [2,0,3,1], pair 0
        // gives seat 2 two cards from seat 1.
        int pair = d.exchangeIndex, count = pair == 0 ? 2 : 1; d.receiver = d.ranking.get(pair); d.giver = d.ranking.get(d.players - 1 - pair);
        d.original = new ArrayList<>(d.hands.get(d.receiver)); List<Integer> ordered = new ArrayList<>(d.hands.get(d.giver));
        // Sorts by power, then by id, then reverses, so the giver's strongest cards come first and
        // a tie goes to the higher id.
        ordered.sort(Comparator.comparingInt(PresidentState::power).thenComparingInt(Integer::intValue).reversed());
        // original is captured before the gift is added, so the cards sent back must come from the
        // receiver's earlier hand and cannot be the cards just received.
        d.given = new ArrayList<>(ordered.subList(0,count)); d.hands.get(d.giver).removeAll(d.given); d.hands.get(d.receiver).addAll(d.given);
        // The receiver moves next and chooses which cards to send back.
        Collections.sort(d.hands.get(d.receiver)); d.turn = d.receiver; d.phase = EXCHANGE;
    }
    @Override public GameRules rules() { return PresidentRules.INSTANCE; } @Override public int players() { return d.players; } @Override public Player toMove() { return Player.of(d.turn); }
    @Override public Piece pieceAt(int square) { return null; } @Override public boolean isFullView() { return d.full; }
    /**
     * A full state reports no viewers; a view lists the seats in its mask.
     */
    @Override public Set<Player> viewers() { EnumSet<Player> out = EnumSet.noneOf(Player.class); if (!d.full) for (int p=0;p<d.players;p++) if ((d.viewMask & 1 << p) != 0) out.add(Player.of(p)); return Collections.unmodifiableSet(out); }
    @Override public boolean handVisible(Player p) { return p.ordinal() < d.players && (d.full || (d.viewMask & 1 << p.ordinal()) != 0); }
    /**
     * A hidden hand comes back empty here, while handSize still gives its real count because views
     * keep -1 placeholders.
     */
    @Override public List<Card> hand(Player p) { return handVisible(p) ? d.hands.get(p.ordinal()).stream().map(Card::of).toList() : List.of(); }
    @Override public int handSize(Player p) { return p.ordinal() < d.players ? d.hands.get(p.ordinal()).size() : 0; }
    @Override public int drawPileSize() { return 0; } @Override public List<Card> discardPile() { return d.spent.stream().map(Card::of).toList(); }
    @Override public List<Card> trick() { return d.trick.stream().map(Card::of).toList(); } @Override public Player trickLeader() { return Player.of(d.leader); }
    public int dealNumber() { return d.deal; } public int phase() { return d.phase; } public int points(Player p) { return d.points[p.ordinal()]; }
    public List<Player> finishOrder() { return d.finished.stream().map(Player::of).toList(); }
    /**
     * trickRank gives the card rank from 1 to 13, with ace as 1, not the power; -1 means the table
     * is empty.
     */
    public int trickRank() { return d.trick.isEmpty() ? -1 : Lists.first(d.trick) % 13 + 1; } public int trickCount() { return d.trick.size(); }
    public Player exchangeGiver() { return d.giver < 0 ? null : Player.of(d.giver); } public Player exchangeReceiver() { return d.receiver < 0 ? null : Player.of(d.receiver); }
    public List<Card> exchangeOriginal() { return d.original.stream().map(Card::of).toList(); } public List<Card> exchangedCards() { return d.given.stream().map(Card::of).toList(); }
    public boolean infoBesideCards() { return true; } public String phaseKey() { return switch (d.phase) { case EXCHANGE -> "exchange"; case RESULT, OVER -> "result"; default -> "play"; }; }
    /**
     * Adds one score entry per seat, keyed score.1 upward.
     */
    public List<GameState.Info> info() { List<GameState.Info> out = new ArrayList<>(); for (int p=0;p<d.players;p++) out.add(new GameState.Info("score." + (p+1), d.points[p])); return List.copyOf(out); }
    @Override public GameStatus status() {
        if (d.phase != OVER) return GameStatus.IN_PROGRESS;
        // After the last deal, every seat tied on the top score is a winner.
        int max = Arrays.stream(d.points).max().orElseThrow(); Set<Player> w = EnumSet.noneOf(Player.class);
        for (int p=0;p<d.players;p++) if (d.points[p] == max) w.add(Player.of(p)); return GameStatus.winFor(w);
    }
    @Override public List<Move> legalMoves() {
        // RESULT offers only next_deal, with no cards; a seat whose hand this view cannot see gets
        // no moves.
        if (legal != null) return legal; if (d.phase == OVER) return legal = List.of(); if (d.phase == RESULT) return legal = List.of(new Move(List.of(),"next_deal")); if (!handVisible(toMove())) return legal = List.of();
        List<Move> out = new ArrayList<>();
        // Offers every combination of the required size from original, with kind "return:" plus
        // the giver's code, to which subsets appends the card ids.
        if (d.phase == EXCHANGE) subsets(d.original, d.exchangeIndex == 0 ? 2 : 1, 0, new ArrayList<>(), out, "return:" + Player.of(d.giver).code());
        else {
            // Groups the hand by power in ascending order so the cards of each rank can be
            // combined.
            Map<Integer,List<Integer>> ranks = new TreeMap<>(); for (int id : d.hands.get(d.turn)) ranks.computeIfAbsent(power(id), k -> new ArrayList<>()).add(id);
            // A rank group may be played when leading or when its power beats the first card of
            // the trick.
            for (var e : ranks.entrySet()) if (d.trick.isEmpty() || e.getKey() > power(Lists.first(d.trick))) {
                // A leader may play one to all cards of a rank; a follower must match the trick's
                // size. Example: on a pair of 7s, three 9s give three pair moves.
                int min = d.trick.isEmpty() ? 1 : d.trick.size(), max = d.trick.isEmpty() ? e.getValue().size() : min;
                for (int n=min;n<=max;n++) subsets(e.getValue(), n, 0, new ArrayList<>(), out, "play");
            }
            // On the first play of the first deal, only moves that contain the three of clubs
            // remain.
            if (d.opening) out.removeIf(m -> !m.path().contains(THREE_CLUBS));
            // Passing is offered only against a trick, so a leader has to play.
            if (!d.trick.isEmpty()) out.add(Move.PASS);
        }
        return legal = List.copyOf(out);
    }
    private static void subsets(List<Integer> cards, int count, int at, List<Integer> current, List<Move> out, String kind) {
        if (current.size() == count) { String ids = current.stream().map(String::valueOf).collect(Collectors.joining(",")); out.add(new Move(current, kind + ":" + ids)); return; }
        // Builds combinations in index order, stopping while enough cards remain to reach count.
        // With 3 cards and count 2 it yields indexes (0,1), (0,2), (1,2).
        for (int i=at;i<=cards.size()-(count-current.size());i++) { current.add(cards.get(i)); subsets(cards,count,i+1,current,out,kind); Lists.removeLast(current); }
    }
    @Override public Optional<Move> findMove(int from, int to, String promotion) { return legalMoves().stream().filter(m -> m.from()==from && m.to()==to && Objects.equals(m.promotion(),promotion)).findFirst(); }
    @Override public PresidentState apply(Move move) {
        // Only full states apply moves, since a view holds -1 in place of hidden cards.
        if (!d.full) throw new IllegalStateException("A President view cannot apply a move"); if (!isLegal(move)) throw new IllegalArgumentException("Illegal President move");
        // The round trip through bytes makes a deep copy, so this state is left unchanged.
        Data n = read(write(d)); if (d.phase == RESULT) { n.deal++; freshDeal(n); return new PresidentState(n); }
        // Moves the returned cards from the receiver back to the giver.
        if (d.phase == EXCHANGE) { n.hands.get(n.receiver).removeAll(move.path()); n.hands.get(n.giver).addAll(move.path()); Collections.sort(n.hands.get(n.giver));
            // With four seats the second pair's exchange follows; otherwise play begins, led by
            // the last seat in the previous ranking, and the exchange fields are reset.
            if (n.players == 4 && n.exchangeIndex == 0) { n.exchangeIndex = 1; beginExchange(n); } else { n.phase = PLAY; n.turn = Lists.last(n.ranking); n.leader = n.turn; n.giver = -1; n.receiver = -1; n.original.clear(); n.given.clear(); }
            return new PresidentState(n);
        }
        // needed counts the active seats other than the leader; if the leader is out, every active
        // seat must pass. Example: with four active seats and the leader holding cards, three
        // passes clear the trick.
        if (move.isPass()) { n.passes++; int active = (int) n.hands.stream().filter(h -> !h.isEmpty()).count(); int needed = active - (n.hands.get(n.leader).isEmpty()?0:1);
            // After a full round of passes the table clears and the leader starts a new trick; if
            // the leader is out, the next active seat after the leader starts it.
            if (n.passes >= needed) { n.trick.clear(); n.passes = 0; n.turn = n.hands.get(n.leader).isEmpty() ? next(n,n.leader) : n.leader; } else n.turn = next(n,n.turn);
            return new PresidentState(n);
        }
        // The trick is replaced by this play, not extended, so its size is the set size the next
        // player must match.
        n.hands.get(n.turn).removeAll(move.path()); n.spent.addAll(move.path()); n.trick = new ArrayList<>(move.path()); n.leader = n.turn; n.passes = 0; n.opening = false;
        // A seat that empties its hand joins finished and is skipped by next.
        if (n.hands.get(n.turn).isEmpty()) n.finished.add(n.turn);
        if (n.finished.size() == n.players - 1) {
            for (int p=0;p<n.players;p++) if (!n.finished.contains(p)) n.finished.add(p);
            // Appends the last seat still holding cards, then awards players-1 down to 0 points by
            // finish position, e.g. 3, 2, 1, 0 for four seats. Deal 4, the fifth, ends the game;
            // otherwise the first finisher moves next to play next_deal.
            for (int rank=0;rank<n.players;rank++) n.points[n.finished.get(rank)] += n.players-1-rank; n.ranking = new ArrayList<>(n.finished); n.phase = n.deal==4 ? OVER : RESULT; n.turn = Lists.first(n.finished);
        } else n.turn = next(n,n.turn);
        return new PresidentState(n);
    }
    /**
     * Scans seats in order from the one after seat, wrapping round to seat itself last, and
     * returns the first that still holds cards.
     */
    private static int next(Data d, int seat) { for (int step=1;step<=d.players;step++) { int p = (seat+step)%d.players; if (!d.hands.get(p).isEmpty()) return p; } throw new IllegalStateException("No active President player"); }
    public PresidentState viewFor(Set<Player> requested) {
        // A view of a view keeps only the seats both allow, so visibility can only narrow.
        int mask = 0; for (Player p : requested) if (p.ordinal() < d.players) mask |= 1 << p.ordinal(); if (!d.full) mask &= d.viewMask;
        // Zeroing the seed keeps the shuffle from being rerun to rebuild hidden hands; validate
        // requires it for views.
        Data n = read(write(d)); n.full = false; n.seed = 0; n.viewMask = mask;
        // Each hidden card becomes -1, so the hand keeps its size.
        for (int p=0;p<n.players;p++) if ((mask & 1 << p) == 0) Collections.fill(n.hands.get(p),-1);
        // The hand before the exchange is kept only when the receiver is visible, and the cards
        // passed are kept only when the giver or receiver is visible.
        if (n.receiver < 0 || (mask & 1 << n.receiver) == 0) n.original.clear();
        if ((n.receiver < 0 || (mask & 1 << n.receiver) == 0) && (n.giver < 0 || (mask & 1 << n.giver) == 0)) n.given.clear();
        return new PresidentState(n);
    }
    @Override public String encode() { return "PR2:" + Base64.getEncoder().encodeToString(write(d)); }
    /**
     * Rejects null, a missing prefix or text over 10,000 characters, and rethrows any base64,
     * layout or validation failure as IllegalArgumentException.
     */
    public static PresidentState decode(String text) { if (text == null || !text.startsWith("PR2:") || text.length() > 10_000) throw new IllegalArgumentException("Invalid President save"); try { return new PresidentState(read(Base64.getDecoder().decode(text.substring(4)))); } catch (RuntimeException error) { throw new IllegalArgumentException("Invalid President save", error); } }
    private void validate() {
        if (d.players < 3 || d.players > 4 || d.deal < 0 || d.deal > 4 || d.phase < 0 || d.phase > OVER || d.turn < 0 || d.turn >= d.players || d.leader < 0 || d.leader >= d.players
            || d.passes < 0 || d.passes > d.players || d.exchangeIndex < 0 || d.exchangeIndex > 1 || d.giver < -1 || d.giver >= d.players || d.receiver < -1 || d.receiver >= d.players
            || d.points.length != d.players || d.hands.size() != d.players || d.viewMask < 0 || d.viewMask > 15 || !d.full && d.seed != 0 || d.phase == EXCHANGE && (d.giver < 0 || d.receiver < 0 || d.turn != d.receiver) || d.trick.size() > 4) throw new IllegalArgumentException("Invalid President state");
        boolean[] seen = new boolean[52]; int count = 0;
        // -1 is accepted only as a hidden card in a view; any other id must lie from 0 to 51 and
        // appear once across all hands and spent.
        for (int p=0;p<d.players;p++) for (int id : d.hands.get(p)) { if (id == -1 && !d.full && !handVisible(Player.of(p))) { count++; continue; } if (id < 0 || id >= 52 || seen[id]) throw new IllegalArgumentException("Invalid/duplicate President card"); seen[id] = true; count++; }
        for (int id : d.spent) { if (id < 0 || id >= 52 || seen[id]) throw new IllegalArgumentException("Invalid spent card"); seen[id] = true; count++; }
        // Hands and spent together must account for all 52 cards, and every trick card must also
        // be in spent.
        if (count != 52) throw new IllegalArgumentException("President card conservation"); if (!d.spent.containsAll(d.trick)) throw new IllegalArgumentException("Trick absent from spent cards");
        // finished and ranking must each hold distinct seat numbers.
        for (List<Integer> list : List.of(d.finished,d.ranking)) if (new HashSet<>(list).size() != list.size() || list.stream().anyMatch(v -> v < 0 || v >= d.players)) throw new IllegalArgumentException("Invalid finish order");
        // During an exchange in a full state, the receiver still holds every original card, and no
        // card appears in both original and given.
        if (d.full && d.phase==EXCHANGE && (!d.hands.get(d.receiver).containsAll(d.original) || d.original.stream().anyMatch(d.given::contains))) throw new IllegalArgumentException("Invalid exchange originals");
    }
    private static void list(DataOutputStream output, List<Integer> values) throws IOException { output.writeInt(values.size()); for (int value : values) output.writeInt(value); }
    /**
     * Checks the size against 0 to 52 before reading, so a corrupt length cannot drive a huge read
     * loop.
     */
    private static List<Integer> list(DataInputStream input) throws IOException { int n = input.readInt(); if (n < 0 || n > 52) throw new IOException("Invalid list size"); List<Integer> values = new ArrayList<>(); for (int j=0;j<n;j++) values.add(input.readInt()); return values; }
    /**
     * Byte layout: seed, ten ints, two flags, points, one list per hand, then spent, trick,
     * finished, ranking, original and given; read must follow the same order.
     */
    private static byte[] write(Data d) { try { ByteArrayOutputStream bytes = new ByteArrayOutputStream(); DataOutputStream o = new DataOutputStream(bytes); o.writeLong(d.seed); for (int v : new int[]{d.players,d.deal,d.phase,d.turn,d.leader,d.passes,d.exchangeIndex,d.giver,d.receiver,d.viewMask}) o.writeInt(v); o.writeBoolean(d.full); o.writeBoolean(d.opening); for (int p : d.points) o.writeInt(p); for (List<Integer> h : d.hands) list(o,h); for (List<Integer> a : List.of(d.spent,d.trick,d.finished,d.ranking,d.original,d.given)) list(o,a); return bytes.toByteArray(); } catch (IOException e) { throw new IllegalStateException(e); } }
    /**
     * players is checked first because it sizes the reads of points and hands; bytes left over
     * after the last list are rejected.
     */
    private static Data read(byte[] data) { try { DataInputStream input = new DataInputStream(new ByteArrayInputStream(data)); Data d = new Data(); d.seed = input.readLong(); d.players = input.readInt(); if (d.players < 3 || d.players > 4) throw new IOException("Invalid player count"); d.deal = input.readInt(); d.phase = input.readInt(); d.turn = input.readInt(); d.leader = input.readInt(); d.passes = input.readInt(); d.exchangeIndex = input.readInt(); d.giver = input.readInt(); d.receiver = input.readInt(); d.viewMask = input.readInt(); d.full = input.readBoolean(); d.opening = input.readBoolean(); d.points = new int[d.players]; for (int p=0;p<d.players;p++) d.points[p] = input.readInt(); for (int p=0;p<d.players;p++) d.hands.add(list(input)); d.spent=list(input); d.trick=list(input); d.finished=list(input); d.ranking=list(input); d.original=list(input); d.given=list(input); if (input.available() != 0) throw new IOException("Trailing President data"); return d; } catch (IOException e) { throw new IllegalArgumentException("Invalid President encoding", e); } }
    /**
     * Equality compares encodings, so the seed, view mask and full flag all count, and a view
     * never equals a full state.
     */
    @Override public boolean equals(Object other) { return other instanceof PresidentState state && encode().equals(state.encode()); } @Override public int hashCode() { return encode().hashCode(); }
}
