// Stand-in for the Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents (not served by any registry).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** A server level being loaded or unloaded. */
public final class ServerLevelEvents {
    private ServerLevelEvents() {
    }

    public static final Event<Load> LOAD = EventFactory.createArrayBacked(Load.class,
            callbacks -> (server, level) -> {
                for (Load callback : callbacks) {
                    callback.onLevelLoad(server, level);
                }
            });

    public static final Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class,
            callbacks -> (server, level) -> {
                for (Unload callback : callbacks) {
                    callback.onLevelUnload(server, level);
                }
            });

    @FunctionalInterface
    public interface Load {
        void onLevelLoad(MinecraftServer server, ServerLevel level);
    }

    @FunctionalInterface
    public interface Unload {
        void onLevelUnload(MinecraftServer server, ServerLevel level);
    }
}
