/*
 * Registers poker as a GameRules ruleset through one shared instance that reports a zero-size
 * TABLE board, two to four players and hidden information. Dealing is delegated to PokerState.deal
 * and parsing to PokerState.decode.
 */
package com.obvora.core.poker;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/** Ruleset registration for poker. */
public final class PokerRules implements GameRules {
    public static final PokerRules INSTANCE = new PokerRules();
    public static final String ID = "poker";

    private PokerRules() { }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }

    @Override
    public GameState initial() {
        // The default start deals to the minimum of two players, using a SeededRng with the fixed
        // seed 0.
        return PokerState.deal(2, new SeededRng(0L));
    }

    @Override
    public GameState initial(final Rng rng, final int players) {
        // The player count and rng are passed straight to PokerState.deal.
        return PokerState.deal(players, rng);
    }

    @Override
    public GameState parse(final String encoded) {
        return PokerState.decode(encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.TABLE;
    }

    @Override
    public int minPlayers() {
        return 2;
    }

    @Override
    public int maxPlayers() {
        return 4;
    }

    @Override
    public boolean hiddenInformation() {
        return true;
    }
}
