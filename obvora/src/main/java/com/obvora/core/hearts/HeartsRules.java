/*
 * A stateless singleton describing a four-player Hearts game with hidden hands. It has no grid,
 * uses the table board style, and fixes both player limits at four. Each starting position comes
 * from HeartsState.deal, and parse delegates saved text to HeartsState.decode.
 */
package com.obvora.core.hearts;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/** Four-player card game with hidden hands. */
public final class HeartsRules implements GameRules {

    public static final HeartsRules INSTANCE = new HeartsRules();
    public static final String ID = "hearts";
    public static final int TARGET = 50;

    private HeartsRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        // Zero width and zero height mean there is no board grid. Play is shown in the table style
        // instead.
        return 0;
    }

    @Override
    public int height() {
        return 0;
    }

    @Override
    public GameState initial() {
        // The no-argument form always deals with the seed 0L, unlike the overload below, which
        // takes the caller's Rng.
        return HeartsState.deal(new SeededRng(0L));
    }

    @Override
    public GameState initial(final Rng rng, final int players) {
        // Any count other than four is rejected, matching minPlayers and maxPlayers.
        if (players != 4) {
            throw new IllegalArgumentException("Hearts takes four players");
        }
        return HeartsState.deal(rng);
    }

    @Override
    public GameState parse(final String encoded) {
        return HeartsState.decode(encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.TABLE;
    }

    @Override
    public int minPlayers() {
        return 4;
    }

    @Override
    public int maxPlayers() {
        return 4;
    }

    @Override
    public boolean hiddenInformation() {
        return true;
    }

}
