package com.obvora.core.seabattle;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/**
 * Sea Battle on a 10x10 board with five ships: 5, 4, 3, 3 and 2 squares. Both fleets are placed,
 * horizontally or vertically without overlapping, before shooting alternates until one fleet is sunk.
 */
public final class SeaBattleRules implements GameRules {

    public static final SeaBattleRules INSTANCE = new SeaBattleRules();
    public static final String ID = "sea_battle";

    private SeaBattleRules() {
    }

    @Override public String id() { return ID; }
    /**
     * The size is taken from the state, so the rules and the state always agree on 10.
     */
    @Override public int width() { return SeaBattleState.SIZE; }
    @Override public int height() { return SeaBattleState.SIZE; }
    @Override public GameState initial() { return SeaBattleState.start(); }
    @Override public GameState parse(String encoded) { return SeaBattleState.decode(encoded); }
    @Override public BoardStyle boardStyle() { return BoardStyle.CELLS; }
    /**
     * Each player's fleet is secret from the other. SeaBattleState.viewFor strips the positions a
     * viewer must not see.
     */
    @Override public boolean hiddenInformation() { return true; }
}
