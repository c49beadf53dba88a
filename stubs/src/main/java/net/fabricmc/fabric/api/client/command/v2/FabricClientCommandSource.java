// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource (not served by any registry).
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.client.player.LocalPlayer;

/** The source of a command the client runs itself: the local player. */
public interface FabricClientCommandSource {
    LocalPlayer getPlayer();
}
