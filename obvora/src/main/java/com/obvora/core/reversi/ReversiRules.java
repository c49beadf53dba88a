package com.obvora.core.reversi;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/**
 * Reversi on an 8x8 grid, the standard eight directions. The side to move is offered a pass when
 * it has no flipping placement, and the game ends when neither side has one.
 */
public final class ReversiRules implements GameRules {

    /**
     * Single shared instance. ReversiState reads its width and height for board geometry, so a
     * change here resizes the board.
     */
    public static final ReversiRules INSTANCE = new ReversiRules();
    public static final String ID = "reversi";

    private ReversiRules() {
    }

    @Override public String id() { return ID; }
    /**
     * Width and height must stay equal, because ReversiState derives squares, files and ranks from
     * width alone.
     */
    @Override public int width() { return 8; }
    @Override public int height() { return 8; }
    @Override public GameState initial() { return ReversiState.initial(); }
    @Override public GameState parse(String s) { return ReversiState.decode(s); }
    @Override public BoardStyle boardStyle() { return BoardStyle.CELLS; }
}
