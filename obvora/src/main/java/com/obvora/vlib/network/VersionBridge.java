/*
 * Holds game-version-specific network helpers: the targeted version string and reading a player's
 * profile name.
 */
package com.obvora.vlib.network;

import net.minecraft.server.level.ServerPlayer;

/** Version-specific network helpers. */
final class VersionBridge {
    static final String MINECRAFT_LINE = "1.21.10";

    private VersionBridge() {}

    static String playerName(ServerPlayer player) {
        return player.getGameProfile().name();
    }
}
