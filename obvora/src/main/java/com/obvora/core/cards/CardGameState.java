package com.obvora.core.cards;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;

import java.util.List;
import java.util.Set;

/**
 * The card games' view of a position: hands, the draw pile and the discard
 * pile, with some hands possibly hidden from the viewers.
 */
public interface CardGameState extends GameState {

    /** The number of seats. */
    @Override
    int players();

    /** The seats that may view this position. */
    Set<Player> viewers();

    /** Whether {@code player}'s hand is visible. */
    boolean handVisible(Player player);

    /** The cards held by {@code player}. */
    List<Card> hand(Player player);

    /** The number of cards in {@code player}'s hand. */
    int handSize(Player player);

    /** The cards left in the draw pile. */
    int drawPileSize();

    /** The discard pile, oldest first — so the last card is the one showing. */
    List<Card> discardPile();

    /** The showing card, or {@code null} when the discard pile is empty. */
    default Card discardTop() {
        List<Card> pile = discardPile();
        // Null rather than an exception on an empty pile, so callers must check.
        return pile.isEmpty() ? null : pile.get(pile.size() - 1);
    }

    /** The books taken so far by {@code seat}; empty unless a game overrides it. */
    default List<Integer> books(Player seat) {
        // Games without books or tricks keep these defaults. List.of() is immutable, so a caller
        // must not add to the result.
        return List.of();
    }

    /** The cards laid to the current trick, in play order; empty unless a game overrides it. */
    default List<Card> trick() {
        return List.of();
    }

    /** The seat that led the current trick, or {@code null} unless a game overrides it. */
    default Player trickLeader() {
        // Null here means no trick leader, not an empty trick.
        return null;
    }
}
