package com.obvora.core.go;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;

import java.util.List;

/**
 * Go (weiqi/baduk) on an n x n board (9, 13 or 19). Stones are placed on
 * intersections, strings without liberties are captured, suicide is
 * illegal and simple ko forbids a capturing move from recreating the
 * previous board. A game ends when both players pass in succession, after
 * which the board is scored: each player's stones plus the empty points
 * they alone surround ({@link GoState#area area scoring}), with the komi
 * added for white.
 *
 * <p>Encoding: {@code board toMove passesInARow blackCaptured
 * whiteCaptured previousBoard [options]} where board cells are
 * {@code .}/{@code b}/{@code w}, captures count the opponent stones that
 * player has captured, and previousBoard is the board before the last
 * move or pass ({@code -} at the start). The options field appears only
 * for a non-default komi.
 */
public final class GoRules implements GameRules {

    /** Komi choices; all are half-point values. */
    public static final List<GameOption> OPTIONS = List.of(
            GameOption.of("komi", "7.5", "6.5", "5.5"));

    /** 9x9 Go. */
    public static final GoRules NINE = new GoRules("go", 9);
    /** 13x13 Go. */
    public static final GoRules THIRTEEN = new GoRules("go_13", 13);
    /** 19x19 Go: the full standard board. */
    public static final GoRules NINETEEN = new GoRules("go_19", 19);

    private final String id;
    private final int size;

    /**
     * The constructor is private, so NINE, THIRTEEN and NINETEEN are the only instances.
     * GoState.equals relies on this when it compares rules by identity.
     */
    private GoRules(String id, int size) {
        this.id = id;
        this.size = size;
    }

    @Override
    public String id() {
        return id;
    }

    /** Board size n of the n x n board. */
    public int size() {
        return size;
    }

    @Override
    public int width() {
        return size;
    }

    @Override
    public int height() {
        return size;
    }

    @Override
    public GameState initial() {
        return GoState.initial(this);
    }

    @Override
    public GameState initial(Rng rng, int players, GameOptions options) {
        return GoState.initial(this, options);
    }

    @Override
    public List<GameOption> options() {
        return OPTIONS;
    }

    @Override
    public GameState parse(String encoded) {
        return GoState.decode(this, encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.LINES;
    }
}
