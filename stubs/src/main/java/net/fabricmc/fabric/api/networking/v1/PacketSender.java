// Stand-in for the Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender (not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads to the other end of one connection, or closes it. */
public interface PacketSender {
    void sendPacket(CustomPacketPayload payload);

    void disconnect(Component reason);
}
