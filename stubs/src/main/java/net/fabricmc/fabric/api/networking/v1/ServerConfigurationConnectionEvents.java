// Stand-in for the Fabric API's net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents (not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** A connection's configuration phase on the server. */
public final class ServerConfigurationConnectionEvents {
    private ServerConfigurationConnectionEvents() {
    }

    /** Before the game's own configuration tasks are queued; listeners may add tasks. */
    public static final Event<BeforeConfigure> BEFORE_CONFIGURE = EventFactory.createArrayBacked(BeforeConfigure.class,
            callbacks -> (handler, server) -> {
                for (BeforeConfigure callback : callbacks) {
                    callback.onSendConfiguration(handler, server);
                }
            });

    /** The connection closed while configuring. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class,
            callbacks -> (handler, server) -> {
                for (Disconnect callback : callbacks) {
                    callback.onConfigureDisconnect(handler, server);
                }
            });

    @FunctionalInterface
    public interface BeforeConfigure {
        void onSendConfiguration(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onConfigureDisconnect(ServerConfigurationPacketListenerImpl handler, MinecraftServer server);
    }
}
