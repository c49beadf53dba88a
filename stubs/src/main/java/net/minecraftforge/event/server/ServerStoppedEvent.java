// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppedEvent (not served by any registry).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted once the server has stopped. */
public final class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
