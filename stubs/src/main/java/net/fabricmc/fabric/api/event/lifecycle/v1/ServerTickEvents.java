// Stand-in for the Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents (not served by any registry).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

/** The start and end of each server tick, fired by whoever ticks the server. */
public final class ServerTickEvents {
    private ServerTickEvents() {
    }

    public static final Event<StartTick> START_SERVER_TICK = EventFactory.createArrayBacked(StartTick.class,
            callbacks -> server -> {
                for (StartTick callback : callbacks) {
                    callback.onStartTick(server);
                }
            });

    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
            callbacks -> server -> {
                for (EndTick callback : callbacks) {
                    callback.onEndTick(server);
                }
            });

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(MinecraftServer server);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
