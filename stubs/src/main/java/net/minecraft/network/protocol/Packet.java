// Stand-in for the game's net.minecraft.network.protocol.Packet (not served by any registry).
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;

/** A packet, handled by a listener of type T on the receiving side. */
public interface Packet<T extends PacketListener> {
    void handle(T listener);
}
