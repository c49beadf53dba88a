package com.obvora.core.mancala;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/**
 * Mancala, in its Kalah form. Stateless; the position carries all.
 *
 * <p>Two rows of six pits and two stores on an 8×2 board; the two squares left over are unused.
 *
 * <h2>The turn</h2>
 *
 * <p>A chosen pit's seeds are taken into the hand and sown one into each following square, running
 * on from one row into the other. The sowing passes over the opponent's store.
 *
 * <p>If the last seed falls into the mover's own store, the same seat moves again.
 *
 * <p>If it falls into one of the mover's own pits that was empty, and the pit opposite holds seeds,
 * the landing seed and the opposite pit's seeds all go to the mover's store, and the turn passes.
 *
 * <h2>The end</h2>
 *
 * <p>Once either side's pits are empty, each side's remaining seeds are swept into its own store,
 * and the side with more seeds wins; equal stores are a draw.
 *
 * @see MancalaState
 */
public final class MancalaRules implements GameRules {

    /** The singleton. */
    public static final MancalaRules INSTANCE = new MancalaRules();

    /** Game id. */
    public static final String ID = "mancala";

    /**
     * Private, so INSTANCE is the only instance; the rules hold no state of their own.
     */
    private MancalaRules() {}

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        // Eight columns by two rows gives squares 0 to 15, counted row by row.
        return MancalaState.WIDTH;
    }

    @Override
    public int height() {
        return MancalaState.HEIGHT;
    }

    @Override
    public GameState initial() {
        // Player one moves first, with four seeds in each pit.
        return MancalaState.start();
    }

    @Override
    public GameState parse(String encoded) {
        return MancalaState.decode(encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.PITS;
    }

    /** Every square but the two unused ones: the twelve pits and the two stores. */
    @Override
    public boolean isPlayable(int square) {
        // Squares 0 and 15 hold nothing; every other square on the board is a pit or a store.
        return square != MancalaState.SPARE_ONE && square != MancalaState.SPARE_TWO;
    }
}
