package com.obvora.core.crazyeights;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A Crazy Eights position, immutable.
 *
 * <p>A card is played by placing its id; an eight carries the key of the suit
 * it names as its promotion. {@link Move#DRAW} takes the top of the stock,
 * reshuffling the discard under its top card when the stock is empty. A drawn
 * card that is playable keeps the turn, to be played or passed on.
 * {@link Move#PASS} is also offered when nothing can be played or drawn.
 *
 * <p>Turns rotate through all of the seats via {@link Player#next(int)}.
 *
 * <p>{@link #viewFor} builds the same position with unseen hands, the stock and
 * the seed hidden, and the drawn card cleared unless the player to move is a
 * viewer. A view cannot apply moves.
 */
public final class CrazyEightsState implements CardGameState {

    public static final int EIGHT = 8;

    private final int players;
    private final Player toMove;
    private final int drawnCard;      // a card drawn this turn that may be played, else -1
    private final int passes;         // consecutive passes; the game dies at one full lap
    private final long seed;
    private final int reshuffles;
    private final Suit activeSuit;
    private final List<Card> discard;
    /** Top of the stock is the last element. Null on a view, which cannot know it. */
    private final List<Card> drawPile;
    /** The stock size, which is all a view is told about it. */
    private final int drawPileSize;
    /** Null for seats that are unknown. */
    private final List<List<Card>> hands;
    private final int[] handSizes;
    /** Null for the server's own state. */
    private final Set<Player> viewers;

    private List<Move> legalMoves;

    /**
     * Lists, hands, sizes and viewers are all copied, so a state shares no mutable data with its
     * caller.
     */
    private CrazyEightsState(int players, Player toMove, int drawnCard, int passes, long seed, int reshuffles,
            Suit activeSuit, List<Card> discard, List<Card> drawPile, int drawPileSize, List<List<Card>> hands,
            int[] handSizes, Set<Player> viewers) {
        this.players = players;
        this.toMove = toMove;
        this.drawnCard = drawnCard;
        this.passes = passes;
        this.seed = seed;
        this.reshuffles = reshuffles;
        this.activeSuit = activeSuit;
        this.discard = List.copyOf(discard);
        this.drawPile = drawPile == null ? null : List.copyOf(drawPile);
        this.drawPileSize = drawPileSize;
        List<List<Card>> copied = new ArrayList<>(hands.size());
        for (List<Card> hand : hands) {
            copied.add(hand == null ? null : List.copyOf(hand));
        }
        this.hands = Collections.unmodifiableList(copied);
        this.handSizes = handSizes.clone();
        this.viewers = viewers == null ? null : Collections.unmodifiableSet(
                EnumSet.copyOf(viewers.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers)));
    }

    /**
     * Deals a new hand. Seven cards each for two players, five for three or
     * four, with one card turned for the start of the discard.
     */
    public static CrazyEightsState deal(int players, Rng rng) {
        if (players < 2 || players > CrazyEightsRules.INSTANCE.maxPlayers()) {
            throw new IllegalArgumentException(
                    "Crazy Eights takes 2 to 4 players, not " + players);
        }
        List<Card> deck = Deck.shuffled(rng);
        // Hands take 14 cards for two players, 15 for three and 20 for four. The next card starts
        // the discard and the rest become the stock.
        int handSize = players == 2 ? 7 : 5;
        List<List<Card>> hands = new ArrayList<>();
        int[] sizes = new int[players];
        int next = 0;
        for (int seat = 0; seat < players; seat++) {
            hands.add(new ArrayList<>(deck.subList(next, next + handSize)));
            sizes[seat] = handSize;
            next += handSize;
        }
        Card top = deck.get(next++);
        List<Card> drawPile = new ArrayList<>(deck.subList(next, deck.size()));
        // The seed is built from two 30-bit draws, giving 60 bits. It is used only to order
        // reshuffles.
        long seed = ((long) rng.nextInt(1 << 30) << 30) ^ rng.nextInt(1 << 30);
        return new CrazyEightsState(players, Player.ONE, -1, 0, seed, 0, top.suit(),
                List.of(top), drawPile, drawPile.size(), hands, sizes, null);
    }

    @Override
    public GameRules rules() {
        return CrazyEightsRules.INSTANCE;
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
        // A full state reports no viewers; isFullView tells it apart from a view with none.
        return viewers == null ? Set.of() : viewers;
    }

    @Override
    public boolean isFullView() {
        return viewers == null;
    }

    @Override
    public boolean handVisible(Player seat) {
        // Seats at or beyond the player count are never visible.
        return seat.ordinal() < players && hands.get(seat.ordinal()) != null;
    }

    @Override
    public List<Card> hand(Player seat) {
        return handVisible(seat) ? hands.get(seat.ordinal()) : List.of();
    }

    @Override
    public int handSize(Player seat) {
        return seat.ordinal() < players ? handSizes[seat.ordinal()] : 0;
    }

    @Override
    public int drawPileSize() {
        return drawPileSize;
    }

    @Override
    public List<Card> discardPile() {
        return discard;
    }

    /** The suit the next card must match: the suit named by the last eight, else that of the top card. */
    public Suit activeSuit() {
        return activeSuit;
    }

    /** The card drawn this turn, which may be played or passed on, or null. */
    public Card drawnCard() {
        return drawnCard < 0 ? null : Card.of(drawnCard);
    }

    /** Consecutive passes so far; a full lap of them ends the game. */
    public int passes() {
        return passes;
    }

    @Override
    public List<GameState.Info> info() {
        List<GameState.Info> out = new ArrayList<>();
        for (int seat = 0; seat < players; seat++) {
            out.add(new GameState.Info("hand." + Player.of(seat).code(), handSizes[seat]));
        }
        out.add(new GameState.Info("draw_pile", drawPileSize));
        return out;
    }

    @Override
    public String phaseKey() {
        // The phase "drew" lasts while a drawn card waits to be played or passed on.
        return drawnCard >= 0 ? "drew" : null;
    }

    /** True if this card can be played on the discard given the active suit. */
    public boolean isPlayable(Card card) {
        Card top = discardTop();
        // An eight is always playable; otherwise the card must match the active suit or the top
        // card's rank.
        return card.rank() == EIGHT || card.suit() == activeSuit
                || (top != null && card.rank() == top.rank());
    }

    /** An eight needs four moves, one per suit it may name; anything else needs one. */
    private static List<Move> playsOf(Card card) {
        if (card.rank() != EIGHT) {
            return List.of(Move.place(card.id()));
        }
        List<Move> out = new ArrayList<>(4);
        for (Suit suit : Suit.values()) {
            out.add(Move.place(card.id(), suit.key()));
        }
        return out;
    }

    private boolean mayDraw() {
        // With an empty stock, drawing is still possible if the discard holds more than its top
        // card to reshuffle.
        return drawPileSize > 0 || discard.size() > 1;
    }

    @Override
    public List<Move> legalMoves() {
        if (legalMoves == null) {
            List<Move> out = new ArrayList<>();
            // A seat whose hand is hidden gets no moves, so a view offers moves only to a viewer.
            if (!status().isOver() && handVisible(toMove)) {
                if (drawnCard >= 0) {
                    // After a draw, the only choices are the drawn card or a pass.
                    out.addAll(playsOf(Card.of(drawnCard)));
                    out.add(Move.PASS);
                } else {
                    for (Card card : hand(toMove)) {
                        if (isPlayable(card)) {
                            out.addAll(playsOf(card));
                        }
                    }
                    // Drawing is offered even when a card could be played. A pass appears only
                    // when neither is possible.
                    if (mayDraw()) {
                        out.add(Move.DRAW);
                    } else if (out.isEmpty()) {
                        out.add(Move.PASS);
                    }
                }
            }
            legalMoves = List.copyOf(out);
        }
        return legalMoves;
    }

    @Override
    public CrazyEightsState apply(Move move) {
        if (!isFullView()) {
            throw new IllegalStateException("A view cannot apply moves; only the server's full state can");
        }
        if (!isLegal(move)) {
            throw new IllegalArgumentException("Illegal move " + move + " in " + encode());
        }
        int seat = toMove.ordinal();
        // Only the outer list is copied; the mover's hand is the one list replaced.
        List<List<Card>> nextHands = new ArrayList<>(hands);
        List<Card> hand = new ArrayList<>(hands.get(seat));
        nextHands.set(seat, hand);
        int[] sizes = handSizes.clone();

        if (move.isPass()) {
            // A pass leaves hands and piles alone and adds one to passes. A draw or a play resets
            // passes to 0.
            return new CrazyEightsState(players, toMove.next(players), -1, passes + 1, seed, reshuffles,
                    activeSuit, discard, drawPile, drawPileSize, hands, handSizes, null);
        }

        if (move.isDraw()) {
            List<Card> pile = new ArrayList<>(drawPile);
            List<Card> nextDiscard = discard;
            int nextReshuffles = reshuffles;
            if (pile.isEmpty()) {
                // Reshuffle the discard under its top card, deterministically.
                List<Card> underneath = discard.subList(0, discard.size() - 1);
                pile = Deck.shuffled(underneath, new SeededRng(seed + 31L * nextReshuffles));
                nextReshuffles++;
                nextDiscard = List.of(discardTop());
            }
            // The top of the stock is the last element.
            Card drawn = pile.remove(pile.size() - 1);
            hand.add(drawn);
            sizes[seat]++;
            // A playable drawn card keeps the turn and is remembered as drawnCard; otherwise the
            // turn moves on.
            boolean keepTurn = isPlayable(drawn);
            return new CrazyEightsState(players, keepTurn ? toMove : toMove.next(players),
                    keepTurn ? drawn.id() : -1, 0, seed, nextReshuffles, activeSuit, nextDiscard,
                    pile, pile.size(), nextHands, sizes, null);
        }

        Card played = Card.of(move.to());
        hand.remove(played);
        sizes[seat]--;
        List<Card> nextDiscard = new ArrayList<>(discard);
        nextDiscard.add(played);
        // An eight takes the suit named in its promotion; any other card sets its own suit.
        Suit nextSuit = played.rank() == EIGHT ? Suit.fromKey(move.promotion()) : played.suit();
        // Emptying a hand keeps the seat to move; status already reports the win.
        Player next = hand.isEmpty() ? toMove : toMove.next(players);
        return new CrazyEightsState(players, next, -1, 0, seed, reshuffles, nextSuit, nextDiscard,
                drawPile, drawPileSize, nextHands, sizes, null);
    }

    @Override
    public GameStatus status() {
        // Status is computed on every call. A hand of size zero wins, checked before passes,
        // lowest seat first.
        for (int seat = 0; seat < players; seat++) {
            if (handSizes[seat] == 0) {
                return GameStatus.winFor(Player.of(seat));
            }
        }
        // A draw needs one pass per seat in a row, which is a full lap.
        if (passes >= players) {
            return GameStatus.DRAW;
        }
        return GameStatus.IN_PROGRESS;
    }

    @Override
    public CrazyEightsState viewFor(Set<Player> viewers) {
        List<List<Card>> visible = new ArrayList<>(players);
        for (int seat = 0; seat < players; seat++) {
            visible.add(viewers.contains(Player.of(seat)) ? hands.get(seat) : null);
        }
        // The drawn card is shown only when the player to move is a viewer.
        int visibleDrawn = viewers.contains(toMove) ? drawnCard : -1;
        // Seed 0 and a null stock hide the stock's order and contents, but its size and every hand
        // size stay visible.
        return new CrazyEightsState(players, toMove, visibleDrawn, passes, 0L, reshuffles, activeSuit,
                discard, null, drawPileSize, visible, handSizes, viewers);
    }

    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(256);
        out.append(players).append(' ')
                .append(toMove.code()).append(' ')
                .append(drawnCard).append(' ')
                .append(passes).append(' ')
                .append(seed).append(' ')
                .append(reshuffles).append(' ')
                .append(activeSuit.key()).append(' ')
                .append(Deck.encode(discard)).append(' ')
                .append(drawPile == null ? "#" + drawPileSize : Deck.encode(drawPile));
        // A hidden hand is written as "#" followed by its size.
        for (int seat = 0; seat < players; seat++) {
            List<Card> hand = hands.get(seat);
            out.append(' ').append(hand == null ? "#" + handSizes[seat] : Deck.encode(hand));
        }
        out.append(' ');
        // "F" marks the server's full state, "0" a view with no viewers, and otherwise the field
        // lists the viewers' codes.
        if (viewers == null) {
            out.append('F');
        } else if (viewers.isEmpty()) {
            out.append('0');
        } else {
            for (Player viewer : viewers) {
                out.append(viewer.code());
            }
        }
        return out.toString();
    }

    public static CrazyEightsState decode(String encoded) {
        String[] f = encoded.trim().split("\\s+");
        try {
            int players = Integer.parseInt(f[0]);
            // There are nine fixed fields, one per seat and the viewer field, so two players need
            // 12 fields.
            if (players < 2 || players > CrazyEightsRules.INSTANCE.maxPlayers()
                    || f.length != 10 + players) {
                throw new IllegalArgumentException("Not a Crazy Eights position: " + encoded);
            }
            Player toMove = Player.fromCode(f[1].charAt(0));
            int drawnCard = Integer.parseInt(f[2]);
            int passes = Integer.parseInt(f[3]);
            long seed = Long.parseLong(f[4]);
            int reshuffles = Integer.parseInt(f[5]);
            Suit activeSuit = Suit.fromKey(f[6]);
            List<Card> discard = Deck.decode(f[7]);
            List<Card> drawPile = f[8].startsWith("#") ? null : Deck.decode(f[8]);
            int drawPileSize = drawPile == null ? Integer.parseInt(f[8].substring(1)) : drawPile.size();

            List<List<Card>> hands = new ArrayList<>(players);
            int[] sizes = new int[players];
            for (int seat = 0; seat < players; seat++) {
                String field = f[9 + seat];
                if (field.startsWith("#")) {
                    hands.add(null);
                    sizes[seat] = Integer.parseInt(field.substring(1));
                } else {
                    List<Card> hand = Deck.decode(field);
                    hands.add(hand);
                    sizes[seat] = hand.size();
                }
            }
            String viewerField = f[9 + players];
            Set<Player> viewers;
            if (viewerField.equals("F")) {
                viewers = null;
                // A full state must carry the stock and every hand.
                if (drawPile == null || hands.contains(null)) {
                    throw new IllegalArgumentException("A full Crazy Eights state cannot hide cards: " + encoded);
                }
            } else {
                viewers = EnumSet.noneOf(Player.class);
                if (!viewerField.equals("0")) {
                    for (char c : viewerField.toCharArray()) {
                        viewers.add(Player.fromCode(c));
                    }
                }
            }
            if (toMove.ordinal() >= players || discard.isEmpty()) {
                throw new IllegalArgumentException("Not a Crazy Eights position: " + encoded);
            }
            return new CrazyEightsState(players, toMove, drawnCard, passes, seed, reshuffles, activeSuit,
                    discard, drawPile, drawPileSize, hands, sizes, viewers);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Not a Crazy Eights position: " + encoded, e);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality compares encodings, so a view never equals the full state it came from.
        return other instanceof CrazyEightsState that && encode().equals(that.encode());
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
