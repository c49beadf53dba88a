// Stand-in for the game's net.minecraft.server.network.CommonListenerCookie (not served by any registry).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import net.minecraft.server.level.ClientInformation;

/** What a connection carries from configuration into play. */
public record CommonListenerCookie(GameProfile gameProfile, int latency, ClientInformation clientInformation,
        boolean transferred) {
    public static CommonListenerCookie createInitial(GameProfile profile, boolean transferred) {
        return new CommonListenerCookie(profile, 0, ClientInformation.createDefault(), transferred);
    }
}
