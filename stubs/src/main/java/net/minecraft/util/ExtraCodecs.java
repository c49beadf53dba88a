// Stand-in for the game's net.minecraft.util.ExtraCodecs (not served by any registry).
package net.minecraft.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The game's extra codec helpers; only the late-bound id mapper is stood in for. */
public final class ExtraCodecs {
    private ExtraCodecs() {
    }

    /** Ids mapped to values, filled after the codecs reading them were made. */
    public static final class LateBoundIdMapper<I, V> {
        private final Map<I, V> idToValue = new ConcurrentHashMap<>();

        /** Maps the id to the value; an id or value already mapped is refused. */
        public LateBoundIdMapper<I, V> put(I id, V value) {
            if (idToValue.containsValue(value)) {
                throw new IllegalArgumentException("Value " + value + " is already mapped");
            }
            if (idToValue.putIfAbsent(id, value) != null) {
                throw new IllegalArgumentException("Id " + id + " is already mapped");
            }
            return this;
        }

        /** The value mapped to the id, or null. */
        public V getValue(I id) {
            return idToValue.get(id);
        }
    }
}
