/*
 * Exposes shogi as one shared GameRules object with a fixed 9x9 board, handing the creation and
 * decoding of game states to ShogiState.
 */
package com.obvora.core.shogi;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/**
 * Ruleset for shogi on a 9x9 board.
 */
public final class ShogiRules implements GameRules {

    public static final String ID = "shogi";
    public static final ShogiRules INSTANCE = new ShogiRules();

    /**
     * Private so that INSTANCE stays the only instance.
     */
    private ShogiRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        return 9;
    }

    @Override
    public int height() {
        return 9;
    }

    @Override
    public GameState initial() {
        return ShogiState.initial();
    }

    @Override
    public GameState parse(String encoded) {
        // The encoded text is passed through unchanged.
        return ShogiState.parse(encoded);
    }
}
