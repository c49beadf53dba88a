package com.obvora.core.gofish;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/**
 * Go Fish: hidden information and chance, with up to four players. Dealing draws from the
 * supplied {@link Rng}.
 */
public final class GoFishRules implements GameRules {

    public static final GoFishRules INSTANCE = new GoFishRules();
    public static final String ID = "go_fish";

    private GoFishRules() {
    }

    @Override public String id() {
        return ID;
    }

    /** Not measured in squares. */
    @Override public int width() {
        return 0;
    }

    @Override public int height() {
        return 0;
    }

    /**
     * Seed 0 means every call deals the same hands, so this starting position is reproducible.
     */
    @Override public GameState initial() {
        // Two players, dealt from a fixed seed.
        return GoFishState.deal(2, new SeededRng(0));
    }

    /**
     * The player count is passed on as given, and dealing draws from the caller's rng instead of a
     * fixed seed.
     */
    @Override public GameState initial(Rng rng, int players) {
        return GoFishState.deal(players, rng);
    }

    @Override public GameState parse(String encoded) {
        return GoFishState.decode(encoded);
    }

    @Override public BoardStyle boardStyle() {
        return BoardStyle.TABLE;
    }

    /**
     * Four is the upper bound reported to callers. The no-argument initial() deals for two.
     */
    @Override public int maxPlayers() {
        return 4;
    }

    /** Players' hands are hidden from each other. */
    @Override public boolean hiddenInformation() {
        return true;
    }
}
