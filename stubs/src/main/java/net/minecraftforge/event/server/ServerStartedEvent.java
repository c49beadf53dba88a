// Stand-in for Forge's net.minecraftforge.event.server.ServerStartedEvent (not served by any registry).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server has started. */
public final class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
