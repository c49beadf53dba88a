package com.obvora.core.game;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;

/**
 * Shares a prize among tied winners. Leftover units go to the earliest winning seats, so the same tie always splits the same way.
 */
public final class PrizeSplit {
    private PrizeSplit() { }

    /**
     * The share each seat in {@code winners} takes from {@code count}. The shares always sum to {@code count}.
     */
    public static Map<Player, Integer> divide(int count, Set<Player> winners) {
        // A count of zero is allowed and gives every winner 0.
        if (count < 0 || winners.isEmpty()) {
            throw new IllegalArgumentException("Invalid prize split");
        }
        Map<Player, Integer> result = new EnumMap<>(Player.class);
        // For example, 10 units among 3 winners gives each 3 with remainder 1, so the first seat
        // takes 4.
        int each = count / winners.size();
        int remainder = count % winners.size();
        // Walking Player.values() rather than the winners set fixes seat order, whatever order the
        // set iterates in.
        for (Player player : Player.values()) {
            if (winners.contains(player)) {
                // The first seats tied take the units that do not divide evenly, in seat order, so the same tie always pays out the same way.
                result.put(player, each + (remainder-- > 0 ? 1 : 0));
            }
        }
        return Collections.unmodifiableMap(result);
    }
}
