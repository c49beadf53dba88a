// Stand-in for the game's com.mojang.blaze3d.platform.InputConstants (not served by any registry).
package com.mojang.blaze3d.platform;

import java.util.Objects;

/** Names the physical inputs a key mapping can be bound to. */
public final class InputConstants {
    private InputConstants() {
    }

    /** The kind of input a key code belongs to. */
    public enum Type {
        KEYSYM,
        SCANCODE,
        MOUSE;

        public Key getOrCreate(int value) {
            return new Key(this, value);
        }
    }

    /** One physical input: its kind and its GLFW code. */
    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Key key && key.type == type && key.value == value;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, value);
        }

        @Override
        public String toString() {
            return type + ":" + value;
        }
    }
}
