/*
 * Defines President as a singleton rule set with no board, three to four seats and hidden hands,
 * and hands the creation and parsing of game states to PresidentState's deal and decode.
 */
package com.obvora.core.president;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

public final class PresidentRules implements GameRules {
    public static final String ID = "president"; public static final PresidentRules INSTANCE = new PresidentRules();
    private PresidentRules() {} public String id() { return ID; } public int width() { return 0; } public int height() { return 0; }
    public int minPlayers() { return 3; } public int maxPlayers() { return 4; } public BoardStyle boardStyle() { return BoardStyle.TABLE; } public boolean hiddenInformation() { return true; }
    /**
     * Uses a fixed seed of zero and four seats rather than a generator and seat count chosen by
     * the caller.
     */
    public GameState initial() { return PresidentState.deal(new SeededRng(0), 4); }
    public GameState initial(Rng rng, int players) { return PresidentState.deal(rng, players); }
    public GameState parse(String encoded) { return PresidentState.decode(encoded); }
}
