package com.obvora.core.rng;

/**
 * Small RNG abstraction.
 */
@FunctionalInterface
public interface Rng {
    /**
     * Sole abstract method, so a lambda or method reference can implement it.
     */
    int nextInt(int bound);
}
