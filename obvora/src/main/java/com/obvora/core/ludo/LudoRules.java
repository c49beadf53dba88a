/*
 * Supplies Ludo's fixed settings to the generic rules interface: the board size comes from
 * LudoState, and the seat count is limited to 2 to 4. New positions are built by LudoState.start
 * and saved strings are read by LudoState.decode. The private constructor leaves INSTANCE as the
 * only object.
 */
package com.obvora.core.ludo;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/** Ludo: a race to get all four tokens home. */
public final class LudoRules implements GameRules {

    public static final LudoRules INSTANCE = new LudoRules();

    public static final String ID = "ludo";

    private LudoRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        return LudoState.WIDTH;
    }

    @Override
    public int height() {
        return LudoState.HEIGHT;
    }

    @Override
    public GameState initial() {
        // Uses a SeededRng built from 0 with two players, so repeated calls give the same opening
        // seed.
        return LudoState.start(new SeededRng(0), 2);
    }

    @Override
    public GameState initial(Rng rng, int players) {
        return LudoState.start(rng, players);
    }

    @Override
    public GameState parse(String encoded) {
        return LudoState.decode(encoded);
    }

    @Override
    public int minPlayers() {
        return 2;
    }

    @Override
    public int maxPlayers() {
        return 4;
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.CELLS;
    }

    @Override
    public boolean hiddenInformation() {
        // Views made by LudoState.viewFor drop the dice seed, so a client cannot predict future
        // rolls.
        return true;
    }
}
