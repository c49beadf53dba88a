package com.obvora.core.backgammon;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/**
 * Backgammon: fifteen checkers a side, run in opposite directions around
 * twenty-four points.
 *
 * <p>The board is a fourteen-by-two grid with the {@link
 * com.obvora.core.game.BoardStyle#POINTS points} drawn onto it, plus a
 * bar and a bear-off tray for each side. The dice are part of the
 * <em>state</em>, not the moves: {@code roll} throws, moves merely spend
 * what was thrown.</p>
 *
 * <p>Entering from the bar with hits and shut points, forced play of as
 * many dice as possible (and of the higher die when only one can be
 * played), doubles played four times, and bearing off with the higher-die
 * rule are all carried. The doubling cube is not.</p>
 */
public final class BackgammonRules implements GameRules {

    /**
     * Stateless; this one shared instance is what every BackgammonState hands back from rules().
     */
    public static final BackgammonRules INSTANCE = new BackgammonRules();

    public static final String ID = "backgammon";

    private BackgammonRules() {}

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        // Fourteen columns per row: six points, a bar, six points and a tray.
        return BackgammonState.WIDTH;
    }

    @Override
    public int height() {
        return BackgammonState.HEIGHT;
    }

    /** The start position with a fixed seed; matches use {@link #initial(Rng, int)}. */
    @Override
    public GameState initial() {
        return BackgammonState.start(new SeededRng(0L));
    }

    @Override
    public GameState initial(Rng rng, int players) {
        // The player count is never read. Every match has two seats and starts with player one to
        // roll.
        return BackgammonState.start(rng);
    }

    @Override
    public GameState parse(String encoded) {
        // Accepts both full states and views, marked F or V. Text that cannot be read raises
        // IllegalArgumentException.
        return BackgammonState.decode(encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.POINTS;
    }

    /** Views withhold the seed the dice are thrown from. */
    @Override
    public boolean hiddenInformation() {
        return true;
    }
}
