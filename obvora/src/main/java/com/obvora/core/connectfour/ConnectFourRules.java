/*
 * Exposes Connect Four as one shared GameRules object. The board size, the starting position and
 * the parsing of encoded positions all come from ConnectFourState. The board is drawn as a frame,
 * and moves are picked by column.
 */
package com.obvora.core.connectfour;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/** Connect Four, played in columns. */
public final class ConnectFourRules implements GameRules {

    /**
     * The private constructor leaves this as the only instance, and ConnectFourState.rules()
     * returns it.
     */
    public static final ConnectFourRules INSTANCE = new ConnectFourRules();

    public static final String ID = "connect_four";

    private ConnectFourRules() {
    }

    @Override public String id() {
        return ID;
    }

    @Override public int width() {
        return ConnectFourState.WIDTH;
    }

    @Override public int height() {
        return ConnectFourState.HEIGHT;
    }

    @Override public GameState initial() {
        return ConnectFourState.initial();
    }

    @Override public GameState parse(String encoded) {
        return ConnectFourState.decode(encoded);
    }

    @Override public BoardStyle boardStyle() {
        return BoardStyle.FRAME;
    }

    @Override public boolean columnMoves() {
        return true;
    }
}
