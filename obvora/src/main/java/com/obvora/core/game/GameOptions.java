package com.obvora.core.game;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

/**
 * The concrete choices made for {@link GameOption options}, held apart from the rules describing
 * them.
 *
 * <p>Stored sparsely: only values off their default are kept. That makes the empty set the single
 * canonical form of "the rules as written" — {@link #isDefault()} asks it directly.
 */
public final class GameOptions {

    /**
     * The one canonical empty instance, but equality compares maps, so other empty instances still
     * equal it.
     */
    public static final GameOptions DEFAULTS = new GameOptions(Map.of());

    private final Map<String, String> chosen;

    private GameOptions(Map<String, String> chosen) {
        // The copy is immutable and unordered; encode sorts the keys again.
        this.chosen = Map.copyOf(chosen);
    }

    /** Keeps exactly the entries that match a declared option and differ from its default. */
    public static GameOptions of(Map<String, String> raw, List<GameOption> declared) {
        // Driven by the declared list, not by raw, so undeclared keys are dropped without notice.
        Map<String, String> kept = new TreeMap<>();
        for (GameOption option : declared) {
            String value = raw.get(option.key());
            // A value equal to its default is dropped too. For example, with default 45,
            // {clock=45} becomes DEFAULTS, which keeps the sparse form unique.
            if (value != null && option.allows(value) && !value.equals(option.defaultValue())) {
                kept.put(option.key(), value);
            }
        }
        return kept.isEmpty() ? DEFAULTS : new GameOptions(kept);
    }

    /**
     * Parses the encoded form produced by {@link #encode()}, strictly: every pair must name a
     * declared option with an allowed value, no pair may be repeated, and the text must appear in
     * canonical form. The empty text is {@link #DEFAULTS}.
     *
     * <p>Being strict means two different strings never name the same choices. See
     * {@link #read(String, List)} for the lenient counterpart.
     */
    public static GameOptions parse(String text, List<GameOption> declared) {
        // Splitting "" would give one empty pair and throw, so the empty text is handled here.
        if (text.isEmpty()) {
            return DEFAULTS;
        }
        Map<String, String> raw = new TreeMap<>();
        // Limit -1 keeps trailing empty pieces, so "a=b&" gives an empty pair and is rejected
        // rather than trimmed away.
        for (String pair : text.split("&", -1)) {
            int eq = pair.indexOf('=');
            // Rejects a pair with no '=' or an empty key (eq <= 0), and a key seen twice (put
            // returns the earlier value).
            if (eq <= 0 || raw.put(pair.substring(0, eq), pair.substring(eq + 1)) != null) {
                throw new IllegalArgumentException("Not an options string: " + text);
            }
        }
        GameOptions options = of(raw, declared);
        // The round trip rejects anything non-canonical. "b=x&a=y" re-encodes as "a=y&b=x", and a
        // default-valued or undeclared pair is dropped, so neither matches the input.
        if (!options.encode().equals(text)) {
            throw new IllegalArgumentException("Not an options string for this game: " + text);
        }
        return options;
    }

    /**
     * Reads options from a query string, leniently: the first occurrence of a key wins, anything
     * that is not a declared option-value pair is ignored, and the result is canonical. A
     * {@code null} text reads as the defaults.
     */
    public static GameOptions read(String text, List<GameOption> declared) {
        Map<String, String> raw = new TreeMap<>();
        if (text != null) {
            // Without a limit, trailing empty pieces are discarded, and pairs with no '=' are
            // skipped below.
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    // putIfAbsent makes the first occurrence of a key win.
                    raw.putIfAbsent(pair.substring(0, eq), pair.substring(eq + 1));
                }
            }
        }
        return of(raw, declared);
    }

    /**
     * Drops the choices that do not belong to {@code declared}: unknown keys, disallowed values
     * and values equal to their default.
     */
    public GameOptions restrictTo(List<GameOption> declared) {
        return of(chosen, declared);
    }

    /** Returns these options with one option changed; the other choices are carried over. */
    public GameOptions with(String key, String value, List<GameOption> declared) {
        GameOption option = find(key, declared)
                .orElseThrow(() -> new IllegalArgumentException("No option " + key));
        if (!option.allows(value)) {
            throw new IllegalArgumentException(key + " does not allow " + value);
        }
        // Going back through of() removes the entry when value is the default, so resetting an
        // option leaves no trace.
        Map<String, String> next = new TreeMap<>(chosen);
        next.put(key, value);
        return of(next, declared);
    }

    /** The chosen value of {@code key}, or its default when it was left alone. */
    public String valueOf(String key, List<GameOption> declared) {
        GameOption option = find(key, declared).orElseThrow(() -> new IllegalArgumentException("No option " + key));
        String value = chosen.get(key);
        // A stored value this declared list does not allow falls back to the default.
        return (value == null || !option.allows(value)) ? option.defaultValue() : value;
    }

    /** True when every option is on its default — the plain rules, as written. */
    public boolean isDefault() {
        return chosen.isEmpty();
    }

    /** Pairs sorted by key, empty for {@link #DEFAULTS}. See {@link #parse(String, List)}. */
    public String encode() {
        StringBuilder text = new StringBuilder();
        // chosen has no order, so sorting here is what makes the encoding canonical.
        new TreeMap<>(chosen)
                .forEach((key, value) -> {
                    if (text.length() > 0) {
                        text.append('&');
                    }
                    text.append(key).append('=').append(value);
                });
        return text.toString();
    }

    /**
     * If keys repeat, the first declared option wins.
     */
    private static Optional<GameOption> find(String key, List<GameOption> declared) {
        return declared.stream().filter(option -> option.key().equals(key)).findFirst();
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by choices alone, matching the canonical encoding.
        return other instanceof GameOptions that && chosen.equals(that.chosen);
    }

    @Override
    public int hashCode() {
        return chosen.hashCode();
    }

    @Override
    public String toString() {
        return "GameOptions[" + encode() + "]";
    }
}
