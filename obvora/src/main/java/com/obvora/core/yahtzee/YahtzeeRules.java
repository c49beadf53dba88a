/*
 * Describes Yahtzee to the shared game layer as one shared instance: a table-style game with
 * hidden information, width and height 0, and one to four players. Dealing and parsing go to
 * YahtzeeState. The no-argument initial deals a single player from a SeededRng built with seed 0.
 */
package com.obvora.core.yahtzee;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/** Singleton rules for Yahtzee. */
public final class YahtzeeRules implements GameRules {
    public static final String ID = "yahtzee";
    public static final YahtzeeRules INSTANCE = new YahtzeeRules();
    private YahtzeeRules() {}
    @Override public String id() { return ID; }
    @Override public boolean hiddenInformation() { return true; }
    @Override public int width() { return 0; }
    @Override public int height() { return 0; }
    @Override public int minPlayers() { return 1; }
    @Override public int maxPlayers() { return 4; }
    @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }
    @Override public GameState initial() { return YahtzeeState.deal(new SeededRng(0L), 1); }
    @Override public GameState initial(Rng rng, int players) { return YahtzeeState.deal(rng, players); }
    @Override public GameState parse(String encoded) { return YahtzeeState.decode(encoded); }
}
