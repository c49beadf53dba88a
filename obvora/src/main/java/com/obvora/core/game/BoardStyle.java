package com.obvora.core.game;

/**
 * How a game's board is laid out, so the renderer can draw each game's board in its own shape.
 */
public enum BoardStyle {
    /**
     * CHECKERED is the layout every game gets unless it overrides GameRules.boardStyle().
     */
    CHECKERED,
    LINES,
    CELLS,
    FRAME,
    MORRIS,
    PITS,
    POINTS,
    TABLE
}
