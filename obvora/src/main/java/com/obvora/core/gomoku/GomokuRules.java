/*
 * A stateless singleton that describes Gomoku to the game framework: a square board whose side
 * comes from GomokuState.SIZE, drawn in the lines style. New games and saved text both become
 * GomokuState objects, through initial and through parse, which delegates to GomokuState.decode.
 */
package com.obvora.core.gomoku;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;

/** Five-in-a-row on a 15×15 board. */
public final class GomokuRules implements GameRules {

    public static final GomokuRules INSTANCE = new GomokuRules();
    public static final String ID = "gomoku";

    private GomokuRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        return GomokuState.SIZE;
    }

    @Override
    public int height() {
        return GomokuState.SIZE;
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.LINES;
    }

    @Override
    public GameState initial() {
        // The new array is zero-filled, and zero means an empty cell in GomokuState, so play
        // starts on an empty board with Player.ONE to move.
        return new GomokuState(new byte[GomokuState.SIZE * GomokuState.SIZE], Player.ONE);
    }

    @Override
    public GameState parse(final String encoded) {
        return GomokuState.decode(encoded);
    }

}
