/*
 * Describes Gin Rummy to the generic rules framework through one shared instance: it reports the
 * game id, a zero-sized table layout, hidden information and one target-score option, and it
 * builds states either by dealing from a random source or by decoding a string, both handled by
 * GinRummyState.
 */
package com.obvora.core.ginrummy;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.List;

/**
 * The {@link GameRules} descriptor for Gin Rummy - a two-player card game played on a table
 * with no board and hidden hands.
 */
public final class GinRummyRules implements GameRules {

    public static final GinRummyRules INSTANCE = new GinRummyRules();

    public static final String ID = "gin_rummy";

    /** The selectable target score. */
    public static final List<GameOption> OPTIONS = List.of(GameOption.of("target", "100", "250"));

    /**
     * The private constructor leaves INSTANCE as the only object.
     */
    private GinRummyRules() {}

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        // Zero width and height, since the game has no board grid.
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }

    @Override
    public GameState initial() {
        // Deals from a fixed seed of 0L instead of a caller-supplied generator, and passes no
        // options.
        return GinRummyState.deal(new SeededRng(0L));
    }

    @Override
    public GameState initial(Rng rng, int players) {
        // Fills in GameOptions.DEFAULTS, so the two-player check below still applies.
        return initial(rng, players, GameOptions.DEFAULTS);
    }

    @Override
    public GameState initial(Rng rng, int players, GameOptions options) {
        // Rejects every player count except two before any cards are dealt.
        if (players != 2) {
            throw new IllegalArgumentException("Gin Rummy takes two players");
        }
        return GinRummyState.deal(rng, options);
    }

    @Override
    public List<GameOption> options() {
        return OPTIONS;
    }

    @Override
    public GameState parse(String encoded) {
        return GinRummyState.decode(encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.TABLE;
    }

    @Override
    public boolean hiddenInformation() {
        return true;
    }
}
