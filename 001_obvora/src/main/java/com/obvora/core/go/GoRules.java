package com.obvora.core.go;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/**
 * Go (weiqi / baduk) on a square {@code size x size} grid: 9x9, 13x13 and 19x19. Legality here
 * is only no-self-capture and simple ko, not positional superko.
 *
 * Scoring is Chinese area: each side's stones plus the empty regions it fully surrounds, with
 * 7.5 points to White for moving second. A game ends after two consecutive passes.
 */
public final class GoRules implements GameRules {

    public static final GoRules NINE = new GoRules("go", 9);
    public static final GoRules THIRTEEN = new GoRules("go_13", 13);
    public static final GoRules NINETEEN = new GoRules("go_19", 19);

    private final String id;
    private final int size;

    /**
     * Private, so only the three instances above exist. GoState.equals compares rules by
     * reference, which relies on that.
     */
    private GoRules(String id, int size) {
        this.id = id;
        this.size = size;
    }

    @Override public String id() {
        return id;
    }

    public int size() {
        return size;
    }

    /**
     * Width and height are both size, so the board is square and index y * size + x covers every
     * point.
     */
    @Override public int width() {
        return size;
    }

    @Override public int height() {
        return size;
    }

    @Override public GameState initial() {
        return GoState.initial(this);
    }

    @Override public GameState parse(String encoded) {
        return GoState.decode(this, encoded);
    }

    @Override public BoardStyle boardStyle() {
        return BoardStyle.LINES;
    }
}
