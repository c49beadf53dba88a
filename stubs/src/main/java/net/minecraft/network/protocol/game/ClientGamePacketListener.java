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

    /** Each packet is ignored unless a client listener handles it. */
    default void handleBlockEntityData(ClientboundBlockEntityDataPacket packet) {
    }

    default void handleBlockUpdate(ClientboundBlockUpdatePacket packet) {
    }

    default void handleLevelChunkWithLight(ClientboundLevelChunkWithLightPacket packet) {
    }

    default void handleForgetLevelChunk(ClientboundForgetLevelChunkPacket packet) {
    }
}
