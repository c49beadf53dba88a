package com.obvora.core.bot;

/**
 * How much a search may look ahead: at most {@code nodes} positions visited, and at most
 * {@code millis} milliseconds of wall-clock time ({@link Long#MAX_VALUE} for no time limit).
 */
public record Budget(int nodes, long millis) {

    public Budget {
        if (nodes < 1) {
            throw new IllegalArgumentException("A budget needs at least one node: " + nodes);
        }
        if (millis < 1) {
            throw new IllegalArgumentException("A budget needs at least one millisecond: " + millis);
        }
    }

    /** A budget of {@code nodes} positions and no time limit. */
    public static Budget nodes(int nodes) {
        return new Budget(nodes, Long.MAX_VALUE);
    }

    /** This budget, stopped as well after {@code millis} milliseconds. */
    public Budget within(long millis) {
        return new Budget(nodes, Math.min(this.millis, millis));
    }
}
