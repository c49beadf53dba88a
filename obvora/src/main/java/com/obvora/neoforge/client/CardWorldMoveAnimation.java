/*
 * Works out which cards moved between two Crazy Eights, Go Fish or Hearts states, so the move can
 * be animated. layout maps every public spot to its visible card, or to null for a hidden one.
 * between reduces both states to their public views and seeds a Builder with the old layout. It
 * then replays per-game steps that each take a token from one spot and put it on another. The
 * recorded flights are returned only if the final token map equals the new layout. Any step that
 * does not fit throws IllegalArgumentException, and between turns that into an empty list.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Suit;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.game.Player;
import com.obvora.core.gofish.GoFishState;
import com.obvora.core.hearts.HeartsState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Infers the public motion implied by an old/new view of a supported shared-card state.
 *
 * <p>Inference is deliberately strict: every source token must have the old face and disappear,
 * every destination token must be an empty slot, and the replay must reconstruct the new public
 * layout exactly. Ambiguous jumps return no motion.
 */
public final class CardWorldMoveAnimation {
    /** Places a card can be. */
    public enum Zone { HAND, DRAW, DISCARD, TRICK, CHOSEN, BOOK, TAKEN }

    /** A slot in a zone; the seat is null for shared piles. */
    public record Spot(Zone zone, Player seat, int slot) {}

    /** {@code phase} 0 is the move itself; 1 is what follows from it. */
    public record Flight(Spot from, Spot to, Card face, int phase) {}

    private CardWorldMoveAnimation() {}

    /**
     * Hand, chosen and draw slots map to null because their faces are hidden. Each book becomes
     * four spots, with slot book*4+suit. Trick cards all use slot 0 and are keyed by seat.
     */
    public static Map<Spot, Card> layout(CardGameState state) {
        Map<Spot, Card> out = new HashMap<>();
        for (int s = 0; s < state.players(); s++) {
            Player seat = Player.of(s);
            for (int i = 0; i < state.handSize(seat);i++) out.put(new Spot(Zone.HAND, seat, i), null);
            if (state instanceof HeartsState h)
                for (int i = 0; i < h.chosenSize(seat); i++)
                    out.put(new Spot(Zone.CHOSEN, seat, i), null);
            for (int book = 0; book < state.books(seat).size(); book++)
                for (int suit = 0; suit < 4; suit++)
                    out.put(new Spot(Zone.BOOK, seat, book * 4 + suit),
                            new Card(state.books(seat).get(book), Suit.values()[suit]));
        }
        for (int i = 0; i < state.drawPileSize(); i++) out.put(new Spot(Zone.DRAW, null, i), null);
        for (int i = 0; i < state.discardPile().size(); i++)
            out.put(new Spot(Zone.DISCARD, null, i), state.discardPile().get(i));
        for (int i = 0; i < state.trick().size(); i++) {
            // The i-th trick card belongs to the seat i places after the leader. With 4 players,
            // leader ordinal 2 and i=3, that is (2+3)%4 = seat 1.
            Player player = Player.of((state.trickLeader().ordinal() + i) % state.players());
            out.put(new Spot(Zone.TRICK, player, 0), state.trick().get(i));
        }
        return out;
    }

    public static List<Flight> between(CardGameState oldState, CardGameState newState) {
        oldState = publicView(oldState);
        newState = publicView(newState);
        // Flights are only inferred between states of the same rules and player count.
        if (!oldState.rules().id().equals(newState.rules().id())
                || oldState.players() != newState.players()) return List.of();
        Builder b = new Builder(oldState);
        try {
            if (oldState instanceof CrazyEightsState && newState instanceof CrazyEightsState) eights(b, oldState, newState);
            else if (oldState instanceof GoFishState fish && newState instanceof GoFishState nextFish) fish(b, fish, nextFish);
            else if (oldState instanceof HeartsState hearts && newState instanceof HeartsState nextHearts) hearts(b, hearts, nextHearts);
            else return List.of();
            // Checking the replayed tokens against the new layout rejects any guess that would
            // leave a card in the wrong place.
            if (!b.tokens.equals(layout(newState))) return List.of();
            return List.copyOf(b.flights);
        } catch (IllegalArgumentException unsupported) { return List.of(); }
    }

    /** Returns the state as seen by no seat, so every hidden card is unknown. */
    public static CardGameState publicView(CardGameState state) { return (CardGameState) state.viewFor(Set.of()); }

    private static final class Builder {
        /**
         * A key's presence in tokens marks an occupied spot, and its value is the face shown
         * there.
         */
        final Map<Spot, Card> tokens; final List<Flight> flights = new ArrayList<>();
        Builder(CardGameState state) { tokens = CardWorldMoveAnimation.layout(state); }
        /**
         * last and append use this count as the next free slot, so they assume the zone's slots
         * are numbered from 0 with no gaps.
         */
        int count(Zone zone, Player seat) {
            return (int) tokens.keySet().stream()
                    .filter(spot -> spot.zone == zone && spot.seat == seat).count();
        }
        Spot last(Zone zone, Player seat) { return new Spot(zone, seat, count(zone, seat) - 1); }
        Spot append(Zone zone, Player seat) { return new Spot(zone, seat, count(zone, seat)); }
        /**
         * The source must be occupied and the destination empty. A known source face must equal
         * the given face, but a null on either side is accepted. A card sent to TAKEN leaves the
         * layout.
         */
        void move(Spot from, Spot to, Card face, int phase) {
            if (!tokens.containsKey(from) || tokens.containsKey(to))
                throw new IllegalArgumentException();
            Card old = tokens.remove(from);
            if (old != null && face != null && !old.equals(face))
                throw new IllegalArgumentException();
            Flight flight = new Flight(from, to, face, phase);
            if (to.zone != Zone.TAKEN) tokens.put(to, destinationFace(flight));
            flights.add(flight);
        }
    }

    /**
     * Recognises three changes: the actor discarding one card, the actor drawing one card, or an
     * empty stock being refilled from the discard pile before a draw. Any other change records no
     * flights, so the layout check in between decides the result.
     */
    private static void eights(Builder b, CardGameState old, CardGameState now) {
        List<Card> oldDiscard = old.discardPile(), newDiscard = now.discardPile();
        Player actor = old.toMove();
        if (newDiscard.size() == oldDiscard.size() + 1
                && newDiscard.subList(0, oldDiscard.size()).equals(oldDiscard))
            b.move(b.last(Zone.HAND, actor), new Spot(Zone.DISCARD, null, oldDiscard.size()),
                    now.discardTop(), 0);
        else if (newDiscard.equals(oldDiscard) && now.drawPileSize() == old.drawPileSize() - 1)
            b.move(b.last(Zone.DRAW, null), b.append(Zone.HAND, actor), null, 0);
        else if (old.drawPileSize() == 0 && oldDiscard.size() > 1
                && newDiscard.equals(List.of(old.discardTop()))) {
            // Refill example with a discard pile of 5: discard slots 0 to 3 go to draw slots 0 to
            // 3, the old top moves from slot 4 to the freed slot 0, and then the actor draws from
            // draw slot 3 as phase 1.
            for (int i = 0; i < oldDiscard.size() - 1; i++)
                b.move(new Spot(Zone.DISCARD, null, i), b.append(Zone.DRAW, null), null, 0);
            b.move(new Spot(Zone.DISCARD, null, oldDiscard.size() - 1),
                    new Spot(Zone.DISCARD, null, 0), old.discardTop(), 0);
            b.move(b.last(Zone.DRAW, null), b.append(Zone.HAND, actor), null, 1);
        }
    }

    private static void fish(Builder b, GoFishState oldState, GoFishState newState) {
        // With no recorded ask, no flights are added, so only an unchanged layout passes.
        GoFishState.Ask ask = newState.lastAsk(); if (ask == null) return;
        if (ask.received() > 0) {
            if (ask.target() == null || ask.asker() != oldState.toMove())
                throw new IllegalArgumentException();
            for (int i = 0; i < ask.received(); i++)
                b.move(b.last(Zone.HAND, ask.target()), b.append(Zone.HAND, ask.asker()), null, 0);
        }
        for (int s = 0; s < newState.players(); s++) {
            Player p = Player.of(s);
            List<Integer> oldBooks = oldState.books(p), newBooks = newState.books(p);
            if (newBooks.size() < oldBooks.size()
                    || !newBooks.subList(0, oldBooks.size()).equals(oldBooks))
                throw new IllegalArgumentException(); // Go Fish never removes a book.
            // Each new book took four cards out of the hand, so the hand must reach its new size
            // plus four per new book before the books form. For example, new size 5 with one new
            // book against 7 tokens held means 9-7=2 cards drawn.
            int target = newState.handSize(p) + 4 * (newBooks.size() - oldBooks.size());
            int drawn = target - b.count(Zone.HAND, p);
            if (drawn < 0) throw new IllegalArgumentException(); // a completed book implies cards.
            for (int i = 0; i < drawn; i++)
                b.move(b.last(Zone.DRAW, null), b.append(Zone.HAND, p), null, 0);
        }
        // Book forming is phase 1. For each new book, the seat's last four hand tokens move into
        // the book's four suit slots.
        for (int s = 0; s < newState.players(); s++) {
            Player p = Player.of(s);
            for (int book = oldState.books(p).size(); book < newState.books(p).size(); book++)
                for (int suit = 0; suit < 4; suit++)
                    b.move(b.last(Zone.HAND, p), new Spot(Zone.BOOK, p, book * 4 + suit),
                            new Card(newState.books(p).get(book), Suit.values()[suit]), 1);
        }
    }

    /**
     * Handles three cases: one seat setting aside its three cards, the last seat's set-aside
     * followed by every seat's pass, and one card played to a trick. A change of deal throws.
     */
    private static void hearts(Builder b, HeartsState old, HeartsState now) {
        if (old.dealNumber() != now.dealNumber()) throw new IllegalArgumentException();
        if (old.isPassing()) {
            if (now.isPassing()) { // the seat to move sets aside its three cards in one move
                Player p = old.toMove();
                int added = now.chosenSize(p) - old.chosenSize(p);
                if (added != 3) throw new IllegalArgumentException();
                for (int i = 0; i < added; i++)
                    b.move(b.last(Zone.HAND, p), b.append(Zone.CHOSEN, p), null, 0);
            } else {
                for (int s = 0; s < 4; s++) {
                    Player p = Player.of(s);
                    // Before the last seat sets aside its cards, it must hold 0 chosen cards and
                    // every other seat must hold 3.
                    if (old.chosenSize(p) != (p == old.toMove() ? 0 : 3))
                        throw new IllegalArgumentException();
                }
                for (int i = 0; i < 3; i++)
                    b.move(b.last(Zone.HAND, old.toMove()), b.append(Zone.CHOSEN, old.toMove()), null, 0);
                // Every seat's three chosen cards then move to its pass target's hand as phase 1.
                for (int s = 0; s < 4; s++) {
                    Player p = Player.of(s);
                    for (int i = 0; i < 3; i++)
                        b.move(b.last(Zone.CHOSEN, p), b.append(Zone.HAND, old.passTarget(p)), null, 1);
                }
            }
            return;
        }
        if (now.isPassing()) return; // a change from play back to passing is not animated.
        int phase = 0;
        // When the old trick was complete, its four cards go to the TAKEN zone of the old seat to
        // move. The new trick must then hold just the lead card, which is played as phase 1.
        if (old.trickComplete()) {
            if (now.trick().size() != 1) throw new IllegalArgumentException();
            for (int i = 0; i < 4; i++)
                b.move(new Spot(Zone.TRICK, old.trickPlayer(i), 0), new Spot(Zone.TAKEN, old.toMove(), i), old.trick().get(i), 0);
            phase = 1;
        } else if (now.trick().size() != old.trick().size() + 1
                || !now.trick().subList(0, old.trick().size()).equals(old.trick())) throw new IllegalArgumentException();
        // The newest trick card came from its player's hand, and that player must be the one whose
        // turn it was.
        Card card = now.trick().get(now.trick().size() - 1);
        Player actor = now.trickPlayer(now.trick().size() - 1);
        if (actor != old.toMove()) throw new IllegalArgumentException();
        b.move(b.last(Zone.HAND, actor), new Spot(Zone.TRICK, actor, 0), card, phase);
    }

    /** Face left at a flight's destination: discard, trick and book cards show, the rest stay hidden. */
    public static Card destinationFace(Flight flight) {
        return flight.to.zone == Zone.DISCARD || flight.to.zone == Zone.TRICK || flight.to.zone == Zone.BOOK
                ? flight.face : null;
    }
}
