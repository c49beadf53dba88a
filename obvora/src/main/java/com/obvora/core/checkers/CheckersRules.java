/*
 * Describes checkers to the game framework as an 8x8 board, reached through the single INSTANCE.
 * It hands both the opening position and the text parsing to CheckersState.
 */
package com.obvora.core.checkers;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/**
 * Checkers on an 8x8 board; see {@link CheckersState} for the rules.
 */
public final class CheckersRules implements GameRules {

    public static final CheckersRules INSTANCE = new CheckersRules();

    public static final String ID = "checkers";

    private CheckersRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        return 8;
    }

    @Override
    public int height() {
        return 8;
    }

    @Override
    public GameState initial() {
        return CheckersState.initial();
    }

    @Override
    public GameState parse(String encoded) {
        // Malformed text makes CheckersState.decode throw IllegalArgumentException.
        return CheckersState.decode(encoded);
    }
}
