/*
 * Exposes the riichi Mahjong mode to the generic rules interface as a table game with no grid, so
 * width and height are 0. Dealing and decoding are delegated to MahjongState.
 */
package com.obvora.core.mahjong;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/** Rules bundle for the riichi Mahjong mode. */
public final class MahjongRules implements GameRules {
    public static final MahjongRules INSTANCE = new MahjongRules();
    private MahjongRules() {}

    @Override public String id() { return "mahjong"; }
    @Override public int width() { return 0; }
    @Override public int height() { return 0; }
    @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }
    @Override public int minPlayers() { return 4; }
    @Override public int maxPlayers() { return 4; }
    @Override public boolean hiddenInformation() { return true; }
    /**
     * Goes through the checked overload with a SeededRng from 0 and four players.
     */
    @Override public GameState initial() { return initial(new SeededRng(0), 4); }

    @Override
    public GameState initial(Rng rng, int players) {
        // Both minPlayers and maxPlayers are 4, so any other count is rejected before
        // MahjongState.start is reached.
        if (players != 4) throw new IllegalArgumentException("Riichi needs four players");
        return MahjongState.start(rng);
    }

    @Override
    public GameState parse(String encoded) {
        return MahjongState.parse(encoded);
    }
}
