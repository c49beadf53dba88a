// Stand-in for the game's net.minecraft.network.protocol.common.ServerCommonPacketListener (not served by any registry).
package net.minecraft.network.protocol.common;

import net.minecraft.network.PacketListener;
import net.minecraft.network.protocol.PacketFlow;

/** The server's handler for packets common to configuration and play. */
public interface ServerCommonPacketListener extends PacketListener {
    @Override
    default PacketFlow flow() {
        return PacketFlow.SERVERBOUND;
    }

    /** Ignores the payload unless a server listener handles it. */
    default void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
    }
}
