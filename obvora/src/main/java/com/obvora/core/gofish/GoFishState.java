package com.obvora.core.gofish;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Deck;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Go Fish for 2 to 4 players. Seats {@code ONE..FOUR}; cards carry ranks {@code 1..13} via
 * {@link com.obvora.core.cards.Card}. No pieces ({@link #pieceAt} is always {@code null});
 * besides the hands, the state tracks each player's completed books, the draw pile and the last
 * ask ({@link #lastAsk}). The wire line is {@code players toMove pile H1..Hn B1..Bn ask viewers}:
 *
 * <ul>
 *   <li>{@code pile} — the draw pile's cards, or {@code #} followed by its size in a
 *       {@linkplain #viewFor view};
 *   <li>{@code H1..Hn} — a hand's cards, or {@code #} followed by its size when hidden;
 *   <li>{@code B1..Bn} — player {@code i}'s completed books, comma-separated ranks, or {@code -};
 *   <li>{@code ask} — {@code asker,target,rank,received,fished} (target {@code 0} after a draw,
 *       fished 0/1), or {@code -};
 *   <li>{@code viewers} — the seats this view reveals, {@code 0} for none, or {@code F} for the
 *       full game (a full game with hidden cards is rejected).
 * </ul>
 *
 * The game ends on the state itself (every book laid, or the pile empty and at most one player
 * still holding cards), which is what {@link #status()} reads.
 *
 * <p>This state is immutable; every input is defensively copied. {@link #viewFor} hides the draw
 * pile and the hands of seats outside the view, keeping only their sizes.
 */
public final class GoFishState implements CardGameState {
    private final int players;
    private final Player toMove;
    private final List<Card> drawPile;
    private final int drawPileSize;
    private final List<List<Card>> hands;
    private final int[] handSizes;
    private final List<List<Integer>> books;
    private final Ask lastAsk;
    private final Set<Player> viewers;
    private List<Move> legalMoves;

    /** The last ask: who asked whom for which rank, how many cards changed hands, and whether they fished. */
    public record Ask(Player asker, Player target, int rank, int received, boolean fished) {
    }

    /** Defensive copies; a {@code null} {@code drawPile} or hand means hidden. */
    private GoFishState(int players, Player toMove, List<Card> drawPile, int drawPileSize,
            List<List<Card>> hands, int[] handSizes, List<List<Integer>> books, Ask lastAsk,
            Set<Player> viewers) {
        this.players = players;
        this.toMove = toMove;
        this.drawPile = drawPile == null ? null : List.copyOf(drawPile);
        this.drawPileSize = drawPileSize;
        var copiedHands = new ArrayList<List<Card>>(hands.size());
        for (var hand : hands) {
            copiedHands.add(hand == null ? null : List.copyOf(hand));
        }
        this.hands = Collections.unmodifiableList(copiedHands);
        this.handSizes = handSizes.clone();
        var copiedBooks = new ArrayList<List<Integer>>(books.size());
        for (var seat : books) {
            copiedBooks.add(List.copyOf(seat));
        }
        this.books = Collections.unmodifiableList(copiedBooks);
        this.lastAsk = lastAsk;
        // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so an empty
        // set needs its own branch.
        this.viewers = viewers == null ? null : Collections.unmodifiableSet(
                viewers.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
    }

    /**
     * Deals a fresh game reproducibly from {@code rng}: a shuffled deck to {@code players} hands
     * (7 for two players, 5 for three or four), the remainder to the draw pile, player ONE to
     * move, with completed books laid on the spot. Deterministic: same {@code players} and seed,
     * same deal.
     *
     * @throws IllegalArgumentException unless {@code 2 <= players <= 4}
     */
    public static GoFishState deal(int players, Rng rng) {
        if (players < 2 || players > 4) {
            throw new IllegalArgumentException("Go Fish takes 2 to 4 players, not " + players);
        }
        var deck = Deck.shuffled(rng);
        // Two players get 7 cards each, 14 in all. Three or four players get 5 each, 15 or 20 in
        // all.
        int handSize = players == 2 ? 7 : 5;
        var hands = new ArrayList<List<Card>>();
        var books = new ArrayList<List<Integer>>();
        int next = 0;
        for (int seat = 0; seat < players; seat++) {
            var hand = new ArrayList<>(deck.subList(next, next + handSize));
            var laid = new ArrayList<Integer>();
            // Books in the opening hand are laid before play, as apply does after each move.
            layBooks(hand, laid);
            hands.add(hand);
            books.add(laid);
            next += handSize;
        }
        var drawPile = new ArrayList<>(deck.subList(next, deck.size()));
        return settle(players, Player.ONE, drawPile, hands, books, null);
    }

    @Override
    public GameRules rules() {
        return GoFishRules.INSTANCE;
    }

    @Override
    public int players() {
        return players;
    }

    @Override
    public Player toMove() {
        return toMove;
    }

    @Override
    public Piece pieceAt(int square) {
        return null;
    }

    @Override
    public Set<Player> viewers() {
        return viewers == null ? Set.of() : viewers;
    }

    @Override
    public boolean isFullView() {
        return viewers == null;
    }

    @Override
    public boolean handVisible(Player seat) {
        // Seats at or beyond players have no hand, so they are never visible and this avoids
        // indexing past the list.
        return seat.ordinal() < players && hands.get(seat.ordinal()) != null;
    }

    @Override
    public List<Card> hand(Player seat) {
        return handVisible(seat) ? hands.get(seat.ordinal()) : List.of();
    }

    @Override
    public int handSize(Player seat) {
        // Sizes are known even for hidden hands, so this never returns an empty hand for a hidden
        // seat.
        return seat.ordinal() < players ? handSizes[seat.ordinal()] : 0;
    }

    @Override
    public int drawPileSize() {
        return drawPileSize;
    }

    @Override
    public List<Card> discardPile() {
        return List.of();
    }

    @Override
    public List<Integer> books(Player seat) {
        return seat.ordinal() < players ? books.get(seat.ordinal()) : List.of();
    }

    public Ask lastAsk() {
        return lastAsk;
    }

    @Override
    public boolean infoBesideCards() {
        return true;
    }

    @Override
    public List<GameState.Info> info() {
        var out = new ArrayList<GameState.Info>();
        for (int seat = 0; seat < players; seat++) {
            out.add(new GameState.Info("books." + Player.of(seat).code(), books.get(seat).size()));
        }
        out.add(new GameState.Info("draw_pile", drawPileSize));
        return out;
    }

    /** The seats {@code seat} may ask: every other player still holding cards. */
    public List<Player> askable(Player seat) {
        var out = new ArrayList<Player>();
        for (int i = 0; i < players; i++) {
            if (i != seat.ordinal() && handSizes[i] > 0) {
                out.add(Player.of(i));
            }
        }
        return out;
    }

    @Override
    public List<Move> legalMoves() {
        // Computed once and cached. Every other field is final and copied, so the cached list
        // stays valid. It is not part of encode, so equals and hashCode ignore it.
        if (legalMoves == null) {
            var out = new ArrayList<Move>();
            if (!status().isOver() && handVisible(toMove)) {
                var targets = askable(toMove);
                if (!targets.isEmpty()) {
                    // One move per hand card and target. Cards of the same rank give moves with
                    // different card ids but the same effect, because apply only reads the rank.
                    for (var card : hand(toMove)) {
                        for (var target : targets) {
                            // The asked card's id goes in the move's to field and the target
                            // seat's code in its promotion field. apply reads them back from
                            // there.
                            out.add(Move.place(card.id(), String.valueOf(target.code())));
                        }
                    }
                } else if (drawPileSize > 0) {
                    out.add(Move.DRAW);
                }
            }
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    @Override
    public GoFishState apply(Move move) {
        // A view has a null draw pile and possibly null hands, and both are copied below.
        if (!isFullView()) {
            throw new IllegalStateException("A view cannot apply moves; only the server's full state can");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        int seat = toMove.ordinal();
        var nextHands = new ArrayList<List<Card>>();
        for (var hand : hands) {
            nextHands.add(new ArrayList<>(hand));
        }
        var nextBooks = new ArrayList<List<Integer>>();
        for (var laid : books) {
            nextBooks.add(new ArrayList<>(laid));
        }
        var pile = new ArrayList<>(drawPile);
        var hand = nextHands.get(seat);

        if (move.isDraw()) {
            // The top of the pile is the end of the list. Both drawing paths and settle take from
            // there.
            hand.add(pile.remove(pile.size() - 1));
            layBooks(hand, nextBooks.get(seat));
            return settle(players, toMove.next(players), pile, nextHands, nextBooks,
                    new Ask(toMove, null, 0, 0, false));
        }

        int rank = Card.of(move.to()).rank();
        Player target = Player.fromCode(move.promotion().charAt(0));
        var theirs = nextHands.get(target.ordinal());
        int received = 0;
        // Every card of the asked rank changes hands.
        for (int i = theirs.size() - 1; i >= 0; i--) {
            if (theirs.get(i).rank() == rank) {
                hand.add(theirs.remove(i));
                received++;
            }
        }
        boolean fished = false;
        // The asker fishes only when nothing was handed over. With an empty pile the asker keeps
        // the hand and the turn passes on.
        if (received == 0 && !pile.isEmpty()) {
            Card drawn = pile.remove(pile.size() - 1);
            hand.add(drawn);
            fished = drawn.rank() == rank;
        }
        layBooks(hand, nextBooks.get(seat));
        // The asker goes again after receiving at least one card, or after drawing the asked rank.
        boolean again = received > 0 || fished;
        return settle(players, again ? toMove : toMove.next(players), pile, nextHands, nextBooks,
                new Ask(toMove, target, rank, received, fished));
    }

    /** Files every full quartet in {@code hand} as a completed book and removes it from the hand. */
    private static void layBooks(List<Card> hand, List<Integer> laid) {
        // Indexed by rank 1..13; slot 0 stays unused.
        var counts = new int[14];
        for (var card : hand) {
            counts[card.rank()]++;
        }
        for (int rank = 1; rank <= 13; rank++) {
            // Exactly four of a rank makes a book. The deal and each move run this, so a hand
            // never keeps four of one rank.
            if (counts[rank] == 4) {
                int r = rank;
                hand.removeIf(card -> card.rank() == r);
                laid.add(rank);
            }
        }
    }

    /**
     * Builds the next state. While the game goes on and the player to move has an empty hand,
     * that player draws one card from the pile if it has any; otherwise the turn passes on.
     */
    private static GoFishState settle(int players, Player next, List<Card> pile,
            List<List<Card>> hands, List<List<Integer>> books, Ask lastAsk) {
        var sizes = new int[players];
        for (int seat = 0; seat < players; seat++) {
            sizes[seat] = hands.get(seat).size();
        }
        // Gives each seat at most one look, so the loop ends even when nobody can draw. An
        // empty-handed player draws one card if the pile has any. With an empty pile that player
        // is skipped. Once the game is over, the loop stops and leaves the turn where it is.
        for (int tries = 0; tries < players
                && !statusOf(players, pile.size(), sizes, books).isOver() && sizes[next.ordinal()] <= 0;
                next = next.next(players), tries++) {
            if (!pile.isEmpty()) {
                var hand = hands.get(next.ordinal());
                hand.add(pile.remove(pile.size() - 1));
                sizes[next.ordinal()] = hand.size();
                // A break skips the for-update, so the player who just drew keeps the turn.
                break; // the skip condition just flipped false
            }
        }
        return new GoFishState(players, next, pile, pile.size(), hands, sizes, books, lastAsk, null);
    }

    @Override
    public GameStatus status() {
        return statusOf(players, drawPileSize, handSizes, books);
    }

    private static GameStatus statusOf(int players, int pileSize, int[] sizes,
            List<List<Integer>> books) {
        int laid = 0;
        int best = -1;
        Player leader = null;
        boolean tied = false;
        for (int seat = 0; seat < players; seat++) {
            int count = books.get(seat).size();
            laid += count;
            // The first seat with a new high count becomes leader and clears the tie flag. A later
            // equal count sets the flag again. For example, books 3,5,5 end in a draw, and books
            // 5,3,4 are a win for ONE.
            if (count > best) {
                best = count;
                leader = Player.of(seat);
                tied = false;
            } else if (count == best) {
                tied = true;
            }
        }
        int holding = 0;
        for (int seat = 0; seat < players; seat++) {
            if (sizes[seat] > 0) {
                holding++;
            }
        }
        // Either all 13 ranks are booked, or the pile is empty and at most one player holds cards,
        // so nobody can ask.
        boolean over = laid == Card.RANKS || (pileSize == 0 && holding <= 1);
        if (!over) {
            return GameStatus.IN_PROGRESS;
        }
        // Reached only when the game is over. A shared top count is a draw even if other seats
        // trail.
        return tied ? GameStatus.DRAW : GameStatus.winFor(leader);
    }

    @Override
    public GoFishState viewFor(Set<Player> viewers) {
        var visible = new ArrayList<List<Card>>(players);
        for (int seat = 0; seat < players; seat++) {
            visible.add(viewers.contains(Player.of(seat)) ? hands.get(seat) : null);
        }
        // The draw pile is always hidden in a view. Hand sizes and books are kept, so every seat
        // can still see counts.
        return new GoFishState(players, toMove, null, drawPileSize,
                visible, handSizes, books, lastAsk, viewers);
    }

    @Override
    public String encode() {
        var s = new StringBuilder(256).append(players).append(' ').append(toMove.code()).append(' ')
                .append(drawPile == null ? "#" + drawPileSize : Deck.encode(drawPile));
        for (int seat = 0; seat < players; seat++) {
            var hand = hands.get(seat);
            s.append(' ').append(hand == null ? "#" + handSizes[seat] : Deck.encode(hand));
        }
        for (int seat = 0; seat < players; seat++) {
            s.append(' ');
            var laid = books.get(seat);
            if (laid.isEmpty()) {
                s.append('-');
            } else {
                for (int i = 0; i < laid.size(); i++) {
                    // Ranks are joined by commas in the order they were laid, for example 3,11.
                    s.append(i == 0 ? "" : ",").append(laid.get(i));
                }
            }
        }
        s.append(' ');
        if (lastAsk == null) {
            s.append('-');
        } else {
            s.append(lastAsk.asker().code()).append(',')
                    .append(lastAsk.target() == null ? '0' : lastAsk.target().code()).append(',')
                    .append(lastAsk.rank()).append(',').append(lastAsk.received()).append(',')
                    .append(lastAsk.fished() ? 1 : 0);
        }
        s.append(' ');
        if (viewers == null) {
            s.append('F');
        } else if (viewers.isEmpty()) {
            s.append('0');
        } else {
            for (var viewer : viewers) {
                s.append(viewer.code());
            }
        }
        return s.toString();
    }

    public static GoFishState decode(String encoded) {
        var fields = encoded.trim().split("\\s+");
        try {
            int players = Integer.parseInt(fields[0]);
            // The fields are players, toMove, pile, n hands, n books, ask and viewers. That makes
            // 5 + 2n fields, for example 9 for two players.
            if (players < 2 || players > 4 || fields.length != 5 + 2 * players) {
                throw new IllegalArgumentException("Not a Go Fish position: " + encoded);
            }
            var toMove = Player.fromCode(fields[1].charAt(0));
            var drawPile = fields[2].startsWith("#") ? null : Deck.decode(fields[2]);
            // The hash form carries only a size. Otherwise the size comes from the decoded cards.
            int drawPileSize = drawPile == null ? Integer.parseInt(fields[2].substring(1)) : drawPile.size();
            var hands = new ArrayList<List<Card>>(players);
            var sizes = new int[players];
            for (int seat = 0; seat < players; seat++) {
                String field = fields[3 + seat];
                if (field.startsWith("#")) {
                    hands.add(null);
                    sizes[seat] = Integer.parseInt(field.substring(1));
                } else {
                    var hand = Deck.decode(field);
                    hands.add(hand);
                    sizes[seat] = hand.size();
                }
            }
            var books = new ArrayList<List<Integer>>(players);
            for (int seat = 0; seat < players; seat++) {
                String field = fields[3 + players + seat];
                var laid = new ArrayList<Integer>();
                if (!field.equals("-")) {
                    for (var rank : field.split(",")) {
                        int r = Integer.parseInt(rank);
                        // Book ranks must name a real rank, 1..13. Duplicates and the count per
                        // seat are not checked.
                        if (r < 1 || r > 13) {
                            throw new IllegalArgumentException("Not a Go Fish position: " + encoded);
                        }
                        laid.add(r);
                    }
                }
                books.add(laid);
            }
            String askField = fields[3 + 2 * players];
            Ask lastAsk = null;
            if (!askField.equals("-")) {
                var parts = askField.split(",");
                if (parts.length != 5) {
                    throw new IllegalArgumentException("Not a Go Fish position: " + encoded);
                }
                // Target 0 marks a draw, the same as an Ask with a null target written by encode.
                var target = parts[1].equals("0") ? null : Player.fromCode(parts[1].charAt(0));
                lastAsk = new Ask(Player.fromCode(parts[0].charAt(0)), target,
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), parts[4].equals("1"));
            }
            Set<Player> viewers;
            String viewerField = fields[4 + 2 * players];
            if (viewerField.equals("F")) {
                viewers = null;
                // Only a full state may apply moves, and apply needs both the pile and every hand.
                if (drawPile == null || hands.contains(null)) {
                    throw new IllegalArgumentException("A full Go Fish state cannot hide cards: " + encoded);
                }
            } else {
                viewers = EnumSet.noneOf(Player.class);
                if (!viewerField.equals("0")) {
                    for (char c : viewerField.toCharArray()) {
                        viewers.add(Player.fromCode(c));
                    }
                }
            }
            // Checked after parsing, since the seat code alone does not bound it by this game's
            // player count.
            if (toMove.ordinal() >= players) {
                throw new IllegalArgumentException("Not a Go Fish position: " + encoded);
            }
            return new GoFishState(players, toMove, drawPile, drawPileSize,
                    hands, sizes, books, lastAsk, viewers);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Not a Go Fish position: " + encoded, e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Two states are equal when their wire lines match. A view and the full state it came from
        // are never equal, because the viewer field differs.
        return other instanceof GoFishState that && encode().equals(that.encode());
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
