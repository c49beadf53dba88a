/*
 * Models one solitaire Klondike position as an immutable value: seven tableau columns with a
 * face-down count each, a stock, a waste pile and four per-suit foundation heights. deal builds
 * the opening layout, legalMoves lists moves as tagged place moves, and apply checks a move
 * against that list before building a fresh state from copied lists. A state is either a full view
 * (viewers null) or a restricted view made by viewFor, which drops the stock cards, the seed and
 * the hidden tableau cards. encode and decode turn either kind into a pipe-separated text form,
 * which equals and hashCode also use.
 */
package com.obvora.core.klondike;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.Deck;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameOptions;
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
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class KlondikeState implements GameState {
    private static final String VERSION = "K2";
    private final long seed;
    /**
     * Each column runs from bottom to top, so the last element is the card that can be played; the
     * first faceDown.get(column) cards of a column are face down.
     */
    private final List<List<Card>> tableau;
    private final List<Integer> faceDown;
    /**
     * Null only in a restricted view, where stockCount alone records how many cards the stock
     * holds.
     */
    private final List<Card> stock;
    private final int stockCount;
    private final List<Card> waste;
    /**
     * Highest rank placed per suit, indexed by Suit ordinal; 0 means the pile is empty.
     */
    private final int[] foundation;
    private final Set<Player> viewers;
    private final GameOptions options;
    private final int drawCount;
    /**
     * Lazily filled cache of legalMoves; it is safe to keep because every other field is fixed
     * after construction.
     */
    private List<Move> legal;

    /**
     * Copies every list so that the callers' mutable lists, such as the working lists in apply,
     * cannot change this state later.
     */
    private KlondikeState(long seed, List<List<Card>> tableau, List<Integer> faceDown, List<Card> stock,
            int stockCount, List<Card> waste, int[] foundation, Set<Player> viewers, GameOptions options) {
        if (tableau.size() != 7 || faceDown.size() != 7) {
            throw new IllegalArgumentException("Klondike needs seven columns");
        }
        this.seed = seed;
        List<List<Card>> copied = new ArrayList<>();
        for (List<Card> column : tableau) {
            copied.add(List.copyOf(column));
        }
        this.tableau = Collections.unmodifiableList(copied);
        this.faceDown = List.copyOf(faceDown);
        this.stock = stock == null ? null : List.copyOf(stock);
        this.stockCount = stockCount;
        this.waste = List.copyOf(waste);
        this.foundation = foundation.clone();
        // The empty case is split out because EnumSet.copyOf rejects an empty collection that is
        // not itself an EnumSet.
        this.viewers = viewers == null ? null : Collections.unmodifiableSet(
                viewers.isEmpty() ? EnumSet.noneOf(Player.class) : EnumSet.copyOf(viewers));
        // Options are first cut down to the Klondike option set; drawCount then reads "draw" from
        // them, so a non-numeric value fails here.
        this.options = options.restrictTo(KlondikeRules.OPTIONS);
        this.drawCount = Integer.parseInt(this.options.valueOf("draw", KlondikeRules.OPTIONS));
    }

    public static KlondikeState deal(Rng rng) {
        return deal(rng, GameOptions.DEFAULTS);
    }

    /**
     * Column i takes i + 1 cards, of which i stay face down, so the columns use 1 + 2 + ... + 7 =
     * 28 cards; with a 52-card deck the other 24 form the stock and the waste starts empty.
     */
    public static KlondikeState deal(Rng rng, GameOptions options) {
        List<Card> deck = Deck.shuffled(rng);
        List<List<Card>> columns = new ArrayList<>();
        List<Integer> hidden = new ArrayList<>();
        int cursor = 0;
        for (int i = 0; i < 7; i++) {
            int count = i + 1;
            columns.add(new ArrayList<>(deck.subList(cursor, cursor + count)));
            hidden.add(i);
            cursor += count;
        }
        // The new state draws its seed from the same rng after the shuffle, and viewers are null,
        // so the dealt state is a full view.
        return new KlondikeState(rng.nextInt(Integer.MAX_VALUE), columns, hidden,
                new ArrayList<>(deck.subList(cursor, deck.size())), deck.size() - cursor, List.of(),
                new int[4], null, options);
    }

    @Override public GameRules rules() {
        return KlondikeRules.INSTANCE;
    }

    @Override public Player toMove() {
        return Player.ONE;
    }

    @Override public int players() {
        return 1;
    }

    @Override public Piece pieceAt(int square) {
        return null;
    }

    @Override public boolean isFullView() {
        return viewers == null;
    }

    public Set<Player> viewers() {
        return viewers == null ? Set.of() : viewers;
    }

    @Override public GameOptions options() {
        return options;
    }

    public int drawCount() {
        return drawCount;
    }

    /**
     * A restricted view trims each column to its face-up cards, so callers never see the stored
     * hidden cards or placeholders.
     */
    public List<List<Card>> tableau() {
        if (isFullView()) {
            return tableau;
        }
        List<List<Card>> visible = new ArrayList<>();
        for (int column = 0; column < 7; column++) {
            visible.add(List.copyOf(tableau.get(column).subList(
                    faceDown.get(column), tableau.get(column).size())));
        }
        return Collections.unmodifiableList(visible);
    }

    /**
     * Pairs with tableau(): a full view returns whole columns, so the face-up part starts after
     * the face-down count, while a view's columns are already trimmed and start at 0.
     */
    public int faceUpStart(int column) {
        return isFullView() ? faceDown.get(column) : 0;
    }

    public int faceDownCount(int column) {
        return faceDown.get(column);
    }

    public List<Card> stock() {
        return stock == null ? List.of() : stock;
    }

    public List<Card> waste() {
        return waste;
    }

    public int stockSize() {
        return stockCount;
    }

    public int foundation(Suit suit) {
        return foundation[suit.ordinal()];
    }

    public int foundationTotal() {
        int total = 0;
        for (int n : foundation) {
            total += n;
        }
        return total;
    }

    private static boolean red(Card card) {
        return card.suit().isRed();
    }

    /**
     * A card fits when it is exactly one rank above the suit's pile, e.g. a pile at 3 accepts rank
     * 4 of that suit, and an empty pile at 0 accepts rank 1.
     */
    private boolean canFoundation(Card card) {
        return foundation[card.suit().ordinal()] + 1 == card.rank();
    }

    /**
     * True when the cards from start to the top each step down one rank and change colour, e.g. 9
     * red, 8 black, 7 red; a single top card always passes, and an out-of-range start fails.
     */
    private boolean validSequence(List<Card> column, int start) {
        if (start < 0 || start >= column.size()) {
            return false;
        }
        for (int i = start + 1; i < column.size(); i++) {
            Card upper = column.get(i - 1);
            Card lower = column.get(i);
            if (lower.rank() != upper.rank() - 1 || red(lower) == red(upper)) {
                return false;
            }
        }
        return true;
    }

    /**
     * An empty column takes only a king; otherwise the moving card must be one rank below the
     * column's top and of the other colour.
     */
    private boolean canTable(Card moving, int destination) {
        if (destination < 0 || destination >= 7) {
            return false;
        }
        List<Card> target = tableau.get(destination);
        if (target.isEmpty()) {
            return moving.rank() == Card.KING;
        }
        Card top = target.get(target.size() - 1);
        return top.rank() == moving.rank() + 1 && red(top) != red(moving);
    }

    /**
     * Each move carries its kind in the promotion text: "recycle", "foundation:<suit key>",
     * "waste:<column>", "table:<column>" or "foundation-table:<column>", and apply dispatches on
     * that prefix.
     */
    @Override
    public List<Move> legalMoves() {
        if (legal != null) {
            return legal;
        }
        // A restricted view lists moves only when it was made for Player.ONE, the only seat that
        // ever moves.
        if (!isFullView() && (viewers == null || !viewers.contains(Player.ONE))) {
            return legal = List.of();
        }
        if (status().isOver()) {
            return legal = List.of();
        }
        List<Move> moves = new ArrayList<>();
        // Recycling is offered only once the stock is empty, so a draw and a recycle are never
        // legal together.
        if (stockCount > 0) {
            moves.add(Move.DRAW);
        } else if (!waste.isEmpty()) {
            moves.add(Move.place(-1, "recycle"));
        }
        if (!waste.isEmpty()) {
            addCardMoves(moves, waste.get(waste.size() - 1), "waste");
        }
        for (int column = 0; column < 7; column++) {
            List<Card> cards = tableau.get(column);
            int hidden = faceDown.get(column);
            if (cards.size() <= hidden) {
                continue;
            }
            Card top = cards.get(cards.size() - 1);
            if (canFoundation(top)) {
                moves.add(Move.place(top.id(), "foundation:" + top.suit().key()));
            }
            // Every face-up card that heads a valid sequence can move with all cards above it, so
            // one column may yield several moves, one per start and destination.
            for (int start = hidden; start < cards.size(); start++) {
                if (!validSequence(cards, start)) {
                    continue;
                }
                Card moving = cards.get(start);
                for (int destination = 0; destination < 7; destination++) {
                    if (destination != column && canTable(moving, destination)) {
                        moves.add(Move.place(moving.id(), "table:" + destination));
                    }
                }
            }
        }
        // A foundation's top card can come back onto the tableau; it is rebuilt from the stored
        // height since foundations keep only counts.
        for (Suit suit : Suit.values()) {
            int rank = foundation[suit.ordinal()];
            if (rank <= 0) {
                continue;
            }
            Card top = new Card(rank, suit);
            for (int destination = 0; destination < 7; destination++) {
                if (canTable(top, destination)) {
                    moves.add(Move.place(top.id(), "foundation-table:" + destination));
                }
            }
        }
        return legal = List.copyOf(moves);
    }

    private void addCardMoves(List<Move> moves, Card card, String source) {
        if (canFoundation(card)) {
            moves.add(Move.place(card.id(), "foundation:" + card.suit().key()));
        }
        for (int destination = 0; destination < 7; destination++) {
            if (canTable(card, destination)) {
                moves.add(Move.place(card.id(), source + ":" + destination));
            }
        }
    }

    @Override
    public Optional<Move> findMove(int from, int to, String promotion) {
        // The first legal move whose from, to and promotion all match is chosen; promotion is
        // compared with Objects.equals so a null promotion matches only a null one.
        return legalMoves().stream().filter(move -> move.from() == from
                && move.to() == to && Objects.equals(move.promotion(), promotion)).findFirst();
    }

    /**
     * Only a full view may apply moves, and membership in legalMoves is the sole legality check,
     * so the branches below assume the cards they look for are present.
     */
    @Override
    public KlondikeState apply(Move move) {
        if (!isFullView()) {
            throw new IllegalStateException("A Klondike view cannot apply a move");
        }
        if (!legalMoves().contains(move)) {
            throw new IllegalArgumentException("Illegal Klondike move " + move);
        }
        List<List<Card>> nextTableau = new ArrayList<>();
        for (List<Card> column : tableau) {
            nextTableau.add(new ArrayList<>(column));
        }
        List<Integer> nextHidden = new ArrayList<>(faceDown);
        List<Card> nextStock = new ArrayList<>(stock);
        List<Card> nextWaste = new ArrayList<>(waste);
        int[] nextFoundation = foundation.clone();
        if (move.isDraw()) {
            // Draws up to drawCount cards from the end of the stock, fewer if it runs out, and
            // each drawn card lands on the waste top.
            for (int n = 0; n < drawCount && !nextStock.isEmpty(); n++) {
                nextWaste.add(nextStock.remove(nextStock.size() - 1));
            }
        } else if ("recycle".equals(move.promotion())) {
            // Reversing before refilling makes the next pass deal the same order: stock [a, b, c]
            // drawn one at a time leaves waste [c, b, a], which becomes stock [a, b, c] again, so
            // c is drawn first once more.
            Collections.reverse(nextWaste);
            nextStock.addAll(nextWaste);
            nextWaste.clear();
        } else {
            String[] action = move.promotion().split(":", 2);
            if ("foundation-table".equals(action[0])) {
                int destination = Integer.parseInt(action[1]);
                // The suit comes from the card id divided by Card.RANKS, which relies on ids
                // running in blocks of Card.RANKS per suit; the card moved is the pile's current
                // top rank, and the pile then drops by one.
                Suit suit = Suit.values()[move.from() / Card.RANKS];
                Card card = new Card(nextFoundation[suit.ordinal()], suit);
                nextFoundation[suit.ordinal()]--;
                nextTableau.get(destination).add(card);
            } else if ("foundation".equals(action[0])) {
                Card card = Card.of(move.from());
                // A foundation move names only the card, so the waste top is tried first and the
                // tableau tops second.
                if (!nextWaste.isEmpty() && nextWaste.get(nextWaste.size() - 1).equals(card)) {
                    nextWaste.remove(nextWaste.size() - 1);
                } else {
                    removeTopFromTableau(nextTableau, nextHidden, card);
                }
                nextFoundation[card.suit().ordinal()]++;
            } else {
                int destination = Integer.parseInt(action[1]);
                // Any prefix other than the two foundation kinds is a tableau move; "waste" moves
                // just the waste top, while "table" moves the named card together with everything
                // above it.
                List<Card> moving = "waste".equals(action[0])
                        ? List.of(nextWaste.remove(nextWaste.size() - 1))
                        : removeTableauSequence(nextTableau, nextHidden, Card.of(move.from()));
                nextTableau.get(destination).addAll(moving);
            }
        }
        // The stock count is taken from the new stock list, and viewers are null, so every applied
        // state is a full view.
        return new KlondikeState(seed, nextTableau, nextHidden, nextStock, nextStock.size(),
                nextWaste, nextFoundation, null, options);
    }

    /**
     * Removes the card only when it is the top of some column, then turns up the newly exposed
     * card; throws if no column has it on top.
     */
    private static void removeTopFromTableau(List<List<Card>> columns,
            List<Integer> hidden, Card card) {
        for (int column = 0; column < 7; column++) {
            List<Card> cards = columns.get(column);
            if (!cards.isEmpty() && cards.get(cards.size() - 1).equals(card)) {
                cards.remove(cards.size() - 1);
                flipIfExposed(cards, hidden, column);
                return;
            }
        }
        throw new IllegalArgumentException("Card is not a tableau top");
    }

    private static List<Card> removeTableauSequence(List<List<Card>> columns,
            List<Integer> hidden, Card card) {
        for (int column = 0; column < 7; column++) {
            List<Card> cards = columns.get(column);
            int start = cards.indexOf(card);
            // A card found inside the face-down part, or not found at all (-1), is skipped so that
            // only a face-up card can head the moved run.
            if (start < hidden.get(column) || start < 0) {
                continue;
            }
            // The run is copied before the subList is cleared, because clearing the view also
            // empties any list still backed by it.
            List<Card> moving = new ArrayList<>(cards.subList(start, cards.size()));
            cards.subList(start, cards.size()).clear();
            flipIfExposed(cards, hidden, column);
            return moving;
        }
        throw new IllegalArgumentException("Card is not face up");
    }

    /**
     * After a removal, a face-down count equal to the column size means every remaining card is
     * face down, so the top one is turned up; e.g. 5 cards with 3 hidden, move 2 away, size 3
     * equals 3 hidden, so hidden becomes 2.
     */
    private static void flipIfExposed(List<Card> cards, List<Integer> hidden, int column) {
        if (!cards.isEmpty() && hidden.get(column) == cards.size()) {
            hidden.set(column, cards.size() - 1);
        }
    }

    /**
     * A win needs every card of the deck on the foundations; any card left in stock or waste keeps
     * the game going, since a draw or recycle is still possible.
     */
    @Override
    public GameStatus status() {
        if (foundationTotal() == Card.DECK_SIZE) {
            return GameStatus.winFor(Player.ONE);
        }
        if (stockCount > 0 || !waste.isEmpty()) {
            return GameStatus.IN_PROGRESS;
        }
        if (hasTableauAction()) {
            return GameStatus.IN_PROGRESS;
        }
        // As a last resort, a game whose only move takes a foundation card back to the tableau is
        // still counted as in progress.
        for (Suit suit : Suit.values()) {
            int rank = foundation[suit.ordinal()];
            if (rank == 0) {
                continue;
            }
            Card card = new Card(rank, suit);
            for (int destination = 0; destination < 7; destination++) {
                if (canTable(card, destination)) {
                    return GameStatus.IN_PROGRESS;
                }
            }
        }
        return GameStatus.LOSS;
    }

    /**
     * Stops at the first playable card found: the waste top, then each column's top for a
     * foundation, then each valid face-up run for another column.
     */
    private boolean hasTableauAction() {
        if (!waste.isEmpty()) {
            Card top = waste.get(waste.size() - 1);
            if (canFoundation(top)) {
                return true;
            }
            for (int destination = 0; destination < 7; destination++) {
                if (canTable(top, destination)) {
                    return true;
                }
            }
        }
        for (int column = 0; column < 7; column++) {
            List<Card> cards = tableau.get(column);
            int hidden = faceDown.get(column);
            if (cards.size() <= hidden) {
                continue;
            }
            if (canFoundation(cards.get(cards.size() - 1))) {
                return true;
            }
            for (int start = hidden; start < cards.size(); start++) {
                if (!validSequence(cards, start)) {
                    continue;
                }
                for (int destination = 0; destination < 7; destination++) {
                    if (destination != column && canTable(cards.get(start), destination)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A view can only narrow: from a restricted view, requested players not already among its
     * viewers are dropped, and a null request yields a view with no viewers.
     */
    @Override
    public KlondikeState viewFor(Set<Player> requested) {
        Set<Player> seats = EnumSet.noneOf(Player.class);
        if (requested != null) {
            for (Player p : requested) {
                if (isFullView() || viewers.contains(p)) {
                    seats.add(p);
                }
            }
        }
        // The seed becomes 0 and the stock list null while the stock count stays, so the view
        // shows how many cards remain but not which.
        return new KlondikeState(0L, tableau, faceDown, null, stockCount, waste,
                foundation, seats, options);
    }

    /**
     * Fields are version, seed, foundation heights, stock, waste, seven "count:cards" columns and
     * a view marker, which is 13 fields, with an options field appended only for non-default
     * options.
     */
    @Override
    public String encode() {
        StringBuilder out = new StringBuilder(VERSION).append('|')
                .append(isFullView() ? seed : 0L).append('|').append(csv(foundation))
                .append('|');
        if (isFullView()) {
            out.append(Deck.encode(stock));
        } else {
            // A restricted view writes "H" and the stock count in place of the cards, e.g. "H24"
            // for a full untouched stock.
            out.append('H').append(stockCount);
        }
        out.append('|').append(Deck.encode(waste));
        for (int column = 0; column < 7; column++) {
            out.append('|').append(faceDown.get(column)).append(':');
            if (isFullView()) {
                out.append(Deck.encode(tableau.get(column)));
            } else {
                // Only face-up cards are written for a view, while the face-down count is still
                // written before the colon so the column depth survives.
                out.append(Deck.encode(tableau.get(column).subList(
                        faceDown.get(column), tableau.get(column).size())));
            }
        }
        out.append('|').append(isFullView() ? "F" : "V" + viewerCodes());
        if (!options.isDefault()) {
            out.append('|').append(options.encode());
        }
        return out.toString();
    }

    /**
     * Codes are written in Player.values() order, so the same viewer set always encodes to the
     * same text.
     */
    private String viewerCodes() {
        StringBuilder codes = new StringBuilder();
        if (viewers != null) {
            for (Player player : Player.values()) {
                if (viewers.contains(player)) {
                    codes.append(player.code());
                }
            }
        }
        return codes.toString();
    }

    /**
     * Joins the values with commas, e.g. heights 3, 0, 13, 1 give "3,0,13,1".
     */
    private static String csv(int[] values) {
        StringBuilder out = new StringBuilder();
        for (int value : values) {
            if (!out.isEmpty()) {
                out.append(',');
            }
            out.append(value);
        }
        return out.toString();
    }

    public static KlondikeState decode(String encoded) {
        // The -1 limit keeps trailing empty fields, such as an empty last column, so the field
        // count check stays exact.
        String[] fields = encoded.trim().split("\\|", -1);
        if ((fields.length != 13 && fields.length != 14) || !VERSION.equals(fields[0])) {
            throw new IllegalArgumentException("Not Klondike " + VERSION);
        }
        // An options field must hold non-default settings, since encode omits defaults; this keeps
        // one text form per state.
        GameOptions options = fields.length == 14
                ? parseOptions(fields[13]) : GameOptions.DEFAULTS;
        long seed = Long.parseLong(fields[1]);
        String[] foundationFields = fields[2].split(",", -1);
        if (foundationFields.length != 4) {
            throw new IllegalArgumentException("Bad Klondike foundation");
        }
        int[] foundation = new int[4];
        for (int i = 0; i < 4; i++) {
            foundation[i] = Integer.parseInt(foundationFields[i]);
        }
        boolean full = fields[12].equals("F");
        if (!full && !fields[12].startsWith("V")) {
            throw new IllegalArgumentException("Bad Klondike view marker");
        }
        List<Card> stock;
        int stockCount;
        if (full) {
            stock = Deck.decode(fields[3]);
            stockCount = stock.size();
        } else {
            if (!fields[3].startsWith("H")) {
                throw new IllegalArgumentException("Bad hidden stock");
            }
            stock = null;
            stockCount = Integer.parseInt(fields[3].substring(1));
        }
        List<Card> waste = Deck.decode(fields[4]);
        List<List<Card>> columns = new ArrayList<>();
        List<Integer> hidden = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            String[] column = fields[5 + i].split(":", 2);
            if (column.length != 2) {
                throw new IllegalArgumentException("Bad Klondike tableau");
            }
            int count = Integer.parseInt(column[0]);
            if (count < 0) {
                throw new IllegalArgumentException("Bad face-down count");
            }
            List<Card> visible = Deck.decode(column[1]);
            hidden.add(count);
            if (full) {
                columns.add(visible);
            } else {
                // A view's columns are padded with Card.of(0) for each face-down slot, keeping
                // column indexes and face-down counts aligned with a full state; validate skips
                // those slots.
                List<Card> withPlaceholders = new ArrayList<>();
                for (int n = 0; n < count; n++) {
                    withPlaceholders.add(Card.of(0));
                }
                withPlaceholders.addAll(visible);
                columns.add(withPlaceholders);
            }
        }
        // The characters after "V" are player codes; an unknown code fails inside Player.fromCode.
        Set<Player> viewers = full ? null : parseViewers(fields[12].substring(1));
        validate(full, foundation, stock, stockCount, waste, columns, hidden);
        return new KlondikeState(full ? seed : 0L, columns, hidden, stock, stockCount,
                waste, foundation, viewers, options);
    }

    private static GameOptions parseOptions(String text) {
        GameOptions options = GameOptions.parse(text, KlondikeRules.OPTIONS);
        if (options.isDefault()) {
            throw new IllegalArgumentException("Empty Klondike settings field");
        }
        return options;
    }

    /**
     * A repeated code is simply absorbed by the set, and an empty string gives a view with no
     * viewers.
     */
    private static Set<Player> parseViewers(String codes) {
        EnumSet<Player> result = EnumSet.noneOf(Player.class);
        for (char code : codes.toCharArray()) {
            result.add(Player.fromCode(code));
        }
        return result;
    }

    /**
     * For any state: foundation heights within 0 to 13, a stock count within 0 to 52, face-down
     * counts no larger than their columns, and no card seen twice; a full state must also account
     * for each of the 52 cards exactly once.
     */
    private static void validate(boolean full, int[] foundation, List<Card> stock,
            int stockCount, List<Card> waste, List<List<Card>> columns, List<Integer> hidden) {
        int totalFoundation = 0;
        for (int count : foundation) {
            if (count < 0 || count > 13) {
                throw new IllegalArgumentException("Bad Klondike foundation count");
            }
            totalFoundation += count;
        }
        if (stockCount < 0 || stockCount > 52 || (full && stock == null)) {
            throw new IllegalArgumentException("Bad Klondike stock count");
        }
        if (full && stock.size() != stockCount) {
            throw new IllegalArgumentException("Bad Klondike stock");
        }
        boolean[] used = new boolean[52];
        for (Card card : waste) {
            mark(used, card);
        }
        for (int column = 0; column < 7; column++) {
            if (hidden.get(column) > columns.get(column).size()) {
                throw new IllegalArgumentException("Bad face-down count");
            }
            // A view's face-down slots hold placeholders, so marking starts at the face-down count
            // there, but at 0 for a full state.
            for (int i = full ? 0 : hidden.get(column); i < columns.get(column).size(); i++) {
                mark(used, columns.get(column).get(i));
            }
        }
        if (full) {
            for (Card card : stock) {
                mark(used, card);
            }
            for (int suit = 0; suit < 4; suit++) {
                // Foundation cards are not stored, so a suit with height n is taken to hold ranks
                // 1 through n, and those cards are marked as well.
                for (int rank = 1; rank <= foundation[suit]; rank++) {
                    mark(used, new Card(rank, Suit.values()[suit]));
                }
            }
            for (boolean present : used) {
                if (!present) {
                    throw new IllegalArgumentException("Missing Klondike card");
                }
            }
            if (totalFoundation + stock.size() + waste.size()
                    + columns.stream().mapToInt(List::size).sum() != 52) {
                throw new IllegalArgumentException("Bad Klondike material count");
            }
        }
    }

    /**
     * Uses the card id as an index into the 52 flags, so a second sighting of any id throws.
     */
    private static void mark(boolean[] used, Card card) {
        if (used[card.id()]) {
            throw new IllegalArgumentException("Duplicate Klondike card");
        }
        used[card.id()] = true;
    }

    /**
     * Two states are equal exactly when their encodings match, so a full state and a view of it
     * differ, and views also compare their viewer sets.
     */
    @Override public boolean equals(Object other) {
        return other instanceof KlondikeState state && encode().equals(state.encode());
    }

    @Override public int hashCode() {
        return encode().hashCode();
    }

    @Override public String toString() {
        return encode();
    }
}
