package com.obvora.vlib.network;

import net.minecraft.class_3222;

/** Version-specific network helpers. */
final class VersionBridge {
    /**
     * A compile-time constant, so code that uses it inlines this value when compiled.
     */
    static final String MINECRAFT_LINE = "1.21.10";

    private VersionBridge() {}

    static String playerName(class_3222 player) {
        return player.method_7334().name();
    }
}
