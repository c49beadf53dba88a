// Stand-in for the game's net.minecraft.client.multiplayer.PlayerInfo (not served by any registry).
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;

/** One entry of the tab list: a player on the server. */
public final class PlayerInfo {
    private final GameProfile profile;

    public PlayerInfo(GameProfile profile) {
        this.profile = profile;
    }

    public GameProfile getProfile() {
        return profile;
    }
}
