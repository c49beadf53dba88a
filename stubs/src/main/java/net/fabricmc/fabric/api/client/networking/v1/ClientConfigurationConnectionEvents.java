// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents (not served by any registry).
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;

/** The client's configuration phase. */
public final class ClientConfigurationConnectionEvents {
    private ClientConfigurationConnectionEvents() {
    }

    /** The server finished configuring; the connection is about to switch to play. */
    public static final Event<Complete> COMPLETE = EventFactory.createArrayBacked(Complete.class,
            callbacks -> (handler, client) -> {
                for (Complete callback : callbacks) {
                    callback.onConfigurationComplete(handler, client);
                }
            });

    @FunctionalInterface
    public interface Complete {
        void onConfigurationComplete(ClientConfigurationPacketListenerImpl handler, Minecraft client);
    }
}
