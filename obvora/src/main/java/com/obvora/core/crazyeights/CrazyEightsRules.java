package com.obvora.core.crazyeights;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/**
 * Crazy Eights, 2-4 players.
 *
 * <p>Deals seven cards each in a two-handed game, five otherwise. Play a card
 * matching the {@link CrazyEightsState#activeSuit() active suit} or the rank of
 * the card showing; an eight is wild and also names the new suit. Instead of
 * playing, draw one card from the stock. Empty your hand to win; a full round
 * of passes is a draw.
 */
public final class CrazyEightsRules implements GameRules {

    /**
     * The only instance, since the constructor is private.
     */
    public static final CrazyEightsRules INSTANCE = new CrazyEightsRules();

    public static final String ID = "crazy_eights";

    private CrazyEightsRules() {
    }

    @Override public String id() {
        return ID;
    }

    /**
     * Zero width and height, because this game has no grid; pieceAt always returns null.
     */
    @Override public int width() {
        return 0;
    }

    @Override public int height() {
        return 0;
    }

    /** The default deal, for two players. */
    @Override public GameState initial() {
        // Seed 0 is fixed, so the default deal is the same every time.
        return CrazyEightsState.deal(2, new SeededRng(0L));
    }

    @Override public GameState initial(Rng rng, int players) {
        return CrazyEightsState.deal(players, rng);
    }

    @Override public GameState parse(String encoded) {
        return CrazyEightsState.decode(encoded);
    }

    @Override public BoardStyle boardStyle() {
        return BoardStyle.TABLE;
    }

    /**
     * Both deal and decode reject player counts above this.
     */
    @Override public int maxPlayers() {
        return 4;
    }

    /**
     * Hands and the stock are hidden per player through CrazyEightsState.viewFor.
     */
    @Override public boolean hiddenInformation() {
        return true;
    }
}
