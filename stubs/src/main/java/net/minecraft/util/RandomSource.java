// Stand-in for the game's net.minecraft.util.RandomSource (not served by any registry).
package net.minecraft.util;

import java.util.Random;

/** A source of random numbers. */
public interface RandomSource {
    static RandomSource create() {
        // Seeded from the nano clock alone, unlike the game, which mixes in a changing counter so
        // sources made at the same instant still differ.
        return create(System.nanoTime());
    }

    static RandomSource create(long seed) {
        Random random = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt() {
                return random.nextInt();
            }

            @Override
            public int nextInt(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long nextLong() {
                return random.nextLong();
            }

            @Override
            public boolean nextBoolean() {
                return random.nextBoolean();
            }

            @Override
            public float nextFloat() {
                return random.nextFloat();
            }

            @Override
            public double nextDouble() {
                return random.nextDouble();
            }

            @Override
            public double nextGaussian() {
                return random.nextGaussian();
            }

            @Override
            public void setSeed(long newSeed) {
                random.setSeed(newSeed);
            }
        };
    }

    int nextInt();

    int nextInt(int bound);

    default int nextIntBetweenInclusive(int min, int max) {
        return nextInt(max - min + 1) + min;
    }

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    void setSeed(long seed);
}
