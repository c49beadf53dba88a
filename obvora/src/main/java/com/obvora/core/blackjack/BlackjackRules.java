package com.obvora.core.blackjack;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/**
 * Blackjack: every seat plays its hand against the dealer. Cards are hidden,
 * so {@link #hiddenInformation} is true.
 */
public final class BlackjackRules implements GameRules {

    /**
     * The only instance; the constructor is private.
     */
    public static final BlackjackRules INSTANCE = new BlackjackRules();

    public static final String ID = "blackjack";

    private BlackjackRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    /**
     * Both sides are zero: there is no grid. The game is laid out on a
     * {@link BoardStyle#TABLE} instead.
     */
    @Override
    public int width() {
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }

    /** A single-seat deal from a fixed seed. */
    @Override
    public GameState initial() {
        // Always one seat and seed 0; initial(Rng, int) takes a chosen source and seat count.
        return BlackjackState.deal(1, new SeededRng(0));
    }

    @Override
    public GameState initial(Rng rng, int players) {
        // The seat count goes to the deal unchanged; minPlayers() and maxPlayers() give the range
        // of 1 to 4.
        return BlackjackState.deal(players, rng);
    }

    @Override
    public GameState parse(String encoded) {
        return BlackjackState.decode(encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        // With both sides zero, TABLE is what lays the game out.
        return BoardStyle.TABLE;
    }

    @Override
    public int minPlayers() {
        return 1;
    }

    @Override
    public int maxPlayers() {
        return 4;
    }

    /** The deck and hands are hidden, so there is no complete form. */
    @Override
    public boolean hiddenInformation() {
        return true;
    }
}
