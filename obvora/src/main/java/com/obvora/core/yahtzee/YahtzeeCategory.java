package com.obvora.core.yahtzee;

/**
 * A box of the Yahtzee score card.
 *
 * <p>The six number boxes come first, so an upper box at ordinal k scores face k + 1.
 */
public enum YahtzeeCategory {
    ONES, TWOS, THREES, FOURS, FIVES, SIXES,
    THREE_OF_A_KIND, FOUR_OF_A_KIND, FULL_HOUSE, SMALL_STRAIGHT, LARGE_STRAIGHT, YAHTZEE, CHANCE;

    /** The slot of this box in a player's 13-entry score row. */
    public int index() {
        return ordinal();
    }

    /** Whether this is one of the six number boxes that count toward the upper bonus. */
    public boolean upper() {
        return ordinal() <= SIXES.ordinal();
    }
}
