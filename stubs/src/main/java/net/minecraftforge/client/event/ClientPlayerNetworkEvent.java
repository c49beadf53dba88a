// Stand-in for Forge's net.minecraftforge.client.event.ClientPlayerNetworkEvent (not served by any registry).
package net.minecraftforge.client.event;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus as the client's player joins or leaves a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    private final LocalPlayer player;

    protected ClientPlayerNetworkEvent(LocalPlayer player) {
        this.player = player;
    }

    /** The player, or null when no player was logged in. */
    public LocalPlayer getPlayer() {
        return player;
    }

    /** Posted as the client leaves its server. */
    public static final class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut(LocalPlayer player) {
            super(player);
        }
    }
}
