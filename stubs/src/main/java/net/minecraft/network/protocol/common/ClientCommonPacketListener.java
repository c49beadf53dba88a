// Stand-in for the game's net.minecraft.network.protocol.common.ClientCommonPacketListener (not served by any registry).
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

/** The client's handler for packets common to configuration and play. */
public interface ClientCommonPacketListener extends PacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.CLIENTBOUND;
    }

    /** Ignores the payload unless a client listener handles it. */
    default void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
    }
}
