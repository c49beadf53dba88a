package com.obvora.core.bot;

import java.util.Locale;
import java.util.Optional;

/**
 * How strongly a computer seat plays. The order is the order of strength, and the table's network
 * action sends a level as its ordinal plus one, so a level is never reordered or removed.
 */
public enum BotLevel {
    EASY,
    NORMAL,
    HARD;

    /** The lower-case name under which a level is saved, for example {@code "easy"}. */
    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The level saved as {@code id}; empty for the empty text, null or any unknown name. */
    public static Optional<BotLevel> byId(String id) {
        for (BotLevel level : values()) {
            if (level.id().equals(id)) {
                return Optional.of(level);
            }
        }
        return Optional.empty();
    }
}
