package com.obvora.core.farkle;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

public final class FarkleRules implements GameRules {
    public static final FarkleRules INSTANCE = new FarkleRules();
    public static final String ID = "farkle";
    private FarkleRules() {}

    @Override public String id() { return ID; }
    /**
     * One row of six slots, one per die; the slots are empty between turns.
     */
    @Override public int width() { return FarkleState.DICE; }
    @Override public int height() { return 1; }
    /**
     * Always two players and a SeededRng built from 0L; the overload below takes the generator and
     * player count from the caller.
     */
    @Override public GameState initial() { return FarkleState.start(new SeededRng(0L), 2); }
    @Override public GameState initial(Rng rng, int players) { return FarkleState.start(rng, players); }
    @Override public GameState parse(String encoded) { return FarkleState.decode(encoded); }
    @Override public int minPlayers() { return 2; }
    @Override public int maxPlayers() { return 4; }
    @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }
    /**
     * FarkleState.viewFor withholds the roll seed from views.
     */
    @Override public boolean hiddenInformation() { return true; }
}
