// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartingEvent (not served by any registry).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server's levels exist, before it starts ticking. */
public final class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
