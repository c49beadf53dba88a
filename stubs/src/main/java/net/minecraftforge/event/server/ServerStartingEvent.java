// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent (not served by any registry).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Posted before the server loads its levels. */
public final class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
