// Stand-in for the game's net.minecraft.network.PacketListener (not served by any registry).
package net.minecraft.network;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;

/** Handles the packets arriving on a connection. */
public interface PacketListener {
    PacketFlow flow();

    ConnectionProtocol protocol();

    default void onDisconnect(Component reason) {
    }

    default boolean isAcceptingMessages() {
        return true;
    }
}
