package com.obvora.core.game;

/** Seats index 0 through 3. */
public enum Player {
    ONE,
    TWO,
    THREE,
    FOUR;

    /** The most seats any table has. */
    public static final int MAX = 4;

    /** The paired seat: ONE and TWO pair with each other, as do THREE and FOUR. */
    public Player other() {
        return switch (this) {
            case ONE -> TWO;
            case TWO -> ONE;
            case THREE -> FOUR;
            case FOUR -> THREE;
        };
    }

    /** The seat that takes its turn after this one, around a table of the given number. */
    public Player next(int players) {
        // players must be between 1 and 4. For example, THREE.next(3) is ONE, and zero players
        // throws ArithmeticException.
        return values()[(ordinal() + 1) % players];
    }

    /** The seat at a zero-based position around a table. */
    public static Player of(int seat) {
        if (seat < 0 || seat >= MAX) {
            throw new IllegalArgumentException("No seat " + seat);
        }
        return values()[seat];
    }

    /** A one-character code for storage ('1'-'4'). */
    public char code() {
        // ONE gives '1' and FOUR gives '4'. fromCode reverses this.
        return (char) ('1' + ordinal());
    }

    public static Player fromCode(char code) {
        // A character before '1' gives a negative seat and is rejected.
        var seat = code - '1';
        if (seat < 0 || seat >= MAX) {
            throw new IllegalArgumentException("Not a player code: " + code);
        }
        return values()[seat];
    }
}
