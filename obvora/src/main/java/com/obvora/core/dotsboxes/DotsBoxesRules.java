/*
 * Rules for a two-player dots-and-boxes game on a fixed 9 by 9 grid, exposed as one shared
 * instance. Only edge squares can be played, play starts from an empty board with player one to
 * move, and saved text is rebuilt through the state's decoder.
 */
package com.obvora.core.dotsboxes;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;

public final class DotsBoxesRules implements GameRules {
    public static final String ID = "dots_boxes";
    public static final DotsBoxesRules INSTANCE = new DotsBoxesRules();

    private DotsBoxesRules() { }

    @Override public String id() { return ID; }
    @Override public int width() { return 9; }
    @Override public int height() { return 9; }
    @Override public BoardStyle boardStyle() { return BoardStyle.CELLS; }
    @Override public boolean isPlayable(int square) {
        // A square is playable when its column plus row is odd; for example square 1 (column 1,
        // row 0) is an edge, while square 10 (column 1, row 1) is a box.
        return square >= 0 && square < 81 && ((square % 9 + square / 9) & 1) == 1;
    }
    @Override public GameState initial() { return new DotsBoxesState(new byte[81], Player.ONE); }
    @Override public GameState parse(String encoded) { return DotsBoxesState.decode(encoded); }
}
