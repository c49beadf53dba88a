// Stand-in for the game's net.minecraft.network.protocol.game.ClientGamePacketListener (not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;

/** The client's handler for play packets. */
public interface ClientGamePacketListener extends ClientCommonPacketListener {
    @Override
    default ConnectionProtocol protocol() {
        return ConnectionProtocol.PLAY;
    }

    /** Ignores the data unless a client listener handles it. */
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }
}
