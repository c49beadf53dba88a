/*
 * Describes carrom to the game framework as a two-seat game on a one-by-one board drawn in the pit
 * style. The starting and parsed positions both come from CarromState. Because the constructor is
 * private, callers reach it only through INSTANCE.
 */
package com.obvora.core.carrom;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;

/** Two-player carrom. */
public final class CarromRules implements GameRules {

    public static final String ID = "carrom";
    public static final CarromRules INSTANCE = new CarromRules();

    private CarromRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        // The size is one-by-one rather than zero, as it is on the card table.
        return 1;
    }

    @Override
    public int height() {
        return 1;
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.PITS;
    }

    /**
     * minPlayers and maxPlayers are equal, so two is the only accepted seat count.
     */
    @Override
    public int minPlayers() {
        return 2;
    }

    @Override
    public int maxPlayers() {
        return 2;
    }

    @Override
    public GameState initial() {
        return CarromState.start();
    }

    @Override
    public GameState initial(Rng rng, int players) {
        // The starting layout is fixed; the random source is not used.
        return CarromState.start();
    }

    @Override
    public GameState parse(String encoded) {
        return CarromState.decode(encoded);
    }
}
