package com.obvora.core.spades;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.EnumSet;

/** Four-player partnership Spades, with bags and no blind nil. */
public final class SpadesRules implements GameRules {
    public static final SpadesRules INSTANCE = new SpadesRules();
    public static final String ID = "spades";
    private SpadesRules() {}
    @Override public String id() { return ID; }
    @Override public int width() { return 0; }
    @Override public int height() { return 0; }
    @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }
    @Override public int minPlayers() { return 4; }
    @Override public int maxPlayers() { return 4; }
    /**
     * Without an Rng the deal always comes from seed 0, so every call yields the same hands.
     */
    @Override public GameState initial() { return SpadesState.deal(new SeededRng(0L)); }
    @Override public GameState initial(Rng r, int p) {
        // Partnerships need exactly four seats, so any other count is rejected before dealing.
        if (p != 4) throw new IllegalArgumentException("Spades takes four players");
        return SpadesState.deal(r);
    }
    @Override public GameState parse(String s) { return SpadesState.decode(s); }
    @Override public boolean hiddenInformation() { return true; }
    /**
     * Partners are ONE with THREE and TWO with FOUR. A resignation hands the win to the opposing
     * pair. Other player counts use the default outcome.
     */
    @Override public GameStatus forfeitOutcome(Player resigned, int players) {
        if (players != 4) return GameRules.super.forfeitOutcome(resigned, players);
        EnumSet<Player> w = EnumSet.noneOf(Player.class);
        if (resigned == Player.ONE || resigned == Player.THREE) { w.add(Player.TWO); w.add(Player.FOUR); }
        else { w.add(Player.ONE); w.add(Player.THREE); }
        return GameStatus.winFor(w);
    }
}
