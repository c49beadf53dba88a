package com.obvora.core.rng;

import java.util.Random;

/**
 * {@link Random}-backed source for {@link Rng}, seedable for reproducible games.
 */
public final class SeededRng implements Rng {

    private final Random random;

    public SeededRng(long seed) {
        this.random = new Random(seed);
    }

    @Override
    public int nextInt(int boundExclusive) {
        // The same seed gives the same sequence. A bound of zero or less makes Random throw.
        return random.nextInt(boundExclusive);
    }
}
