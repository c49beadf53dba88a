// Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStoppedEvent (not served by any registry).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted after the server has stopped and saved. */
public final class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
