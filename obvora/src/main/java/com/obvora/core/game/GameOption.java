package com.obvora.core.game;

import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One thing a game lets players choose when the match is set up — a house rule like
 * {@code clock=45} or {@code rule=common}.
 *
 * <p>A {@code GameOption} is only the <em>definition</em>: its key, the values it accepts, which
 * value it starts on, and optionally the condition under which it is shown. Which value was
 * <em>chosen</em> is a {@link GameOptions}.
 */
public record GameOption(String key, List<String> values, String shownWhenKey, Set<String> shownWhen) {

    /**
     * Keys allow only lowercase letters, digits and underscore, and values add only the dot.
     * Neither can hold '=' or '&', so GameOptions can join pairs with those characters and split
     * them back apart.
     */
    static final Pattern KEY = Pattern.compile("[a-z0-9_]+");
    static final Pattern TOKEN = Pattern.compile("[a-z0-9_.]+");

    public GameOption {
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("Not an option key: " + key);
        }
        // Copied before any check, so a list the caller changes later cannot slip past validation.
        // List.copyOf also rejects null elements.
        values = List.copyOf(values);
        // The first value is the default, so at least one other value is needed for this to be a
        // choice at all. The set-size comparison rejects duplicate values.
        if (values.size() < 2 || Set.copyOf(values).size() != values.size()) {
            throw new IllegalArgumentException(key + " needs two or more distinct values");
        }
        for (String value : values) {
            if (!TOKEN.matcher(value).matches()) {
                throw new IllegalArgumentException("Not an option value: " + value);
            }
        }
        // A condition needs both parts or neither; only one of them is rejected.
        if ((shownWhenKey == null) != (shownWhen == null)) {
            throw new IllegalArgumentException(key + ": a condition needs both its key and values");
        }
        // An option cannot be shown depending on itself, and an empty value set would hide it for
        // good.
        if (shownWhenKey != null
                && (!KEY.matcher(shownWhenKey).matches() || shownWhenKey.equals(key) || shownWhen.isEmpty())) {
            throw new IllegalArgumentException(key + ": not a usable condition on " + shownWhenKey);
        }
        shownWhen = (shownWhen == null) ? null : Set.copyOf(shownWhen);
    }

    /** An unconditional option; the first value is the out-of-the-box choice. */
    public static GameOption of(String key, String defaultValue, String... others) {
        String[] all = new String[others.length + 1];
        all[0] = defaultValue;
        System.arraycopy(others, 0, all, 1, others.length);
        return new GameOption(key, List.of(all), null, null);
    }

    /** This option, shown only when {@code otherKey} holds one of {@code otherValues}. */
    public GameOption when(String otherKey, String... otherValues) {
        // Set.of throws on duplicate otherValues, and the constructor rejects an empty set.
        return new GameOption(key, values, otherKey, Set.of(otherValues));
    }

    public String defaultValue() {
        return values.get(0);
    }

    public boolean allows(String value) {
        return values.contains(value);
    }

    /** Whether this option applies to the choices already made. */
    public boolean shownUnder(GameOptions chosen, List<GameOption> declared) {
        // The condition's key must be declared, or valueOf throws. An option left unchosen is
        // judged by its default.
        return shownWhenKey == null || shownWhen.contains(chosen.valueOf(shownWhenKey, declared));
    }
}
