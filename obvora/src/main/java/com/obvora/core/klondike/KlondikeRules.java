/*
 * Supplies the single shared rule set for one-player Klondike, which declares hidden information
 * and a "draw" option, and hands dealing and decoding to KlondikeState. The two-argument initial
 * delegates to the options overload, so every seeded deal goes through the player-count check.
 */
package com.obvora.core.klondike;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.List;

/** Klondike solitaire rules: single player, with a draw-count option. */
public final class KlondikeRules implements GameRules {
    public static final List<GameOption> OPTIONS = List.of(
        GameOption.of("draw", "1", "3"));

    public static final KlondikeRules INSTANCE = new KlondikeRules();

    public static final String ID = "klondike";

    private KlondikeRules() {}

    @Override public String id() { return ID; }

    /** Layout grid footprint. */
    @Override public int width() { return 7; }
    @Override public int height() { return 19; }

    @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }

    @Override public int minPlayers() { return 1; }
    @Override public int maxPlayers() { return 1; }

    @Override public boolean hiddenInformation() { return true; }

    @Override public List<GameOption> options() { return OPTIONS; }

    @Override public GameState initial() {
        // A fixed seed of 0 means every call returns the same deal.
        return KlondikeState.deal(new SeededRng(0L));
    }

    @Override public GameState initial(Rng rng, int playerCount) {
        // Passing GameOptions.DEFAULTS routes this through the overload below, so the player-count
        // check still applies.
        return initial(rng, playerCount, GameOptions.DEFAULTS);
    }

    @Override public GameState initial(Rng rng, int playerCount, GameOptions options) {
        // Any count other than 1, including 0, is rejected before dealing.
        if (playerCount != 1) {
            throw new IllegalArgumentException("Klondike is single-player");
        }
        return KlondikeState.deal(rng, options);
    }

    @Override public GameState parse(String encoded) { return KlondikeState.decode(encoded); }
}
