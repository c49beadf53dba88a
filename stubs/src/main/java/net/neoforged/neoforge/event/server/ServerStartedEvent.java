// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent (not served by any registry).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted when the server is about to tick for the first time. */
public final class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
