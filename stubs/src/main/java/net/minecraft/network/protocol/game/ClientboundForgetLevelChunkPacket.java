// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundForgetLevelChunkPacket (not served by any registry).
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.ChunkPos;

/** Tells the client to drop a chunk it no longer sees. */
public record ClientboundForgetLevelChunkPacket(ChunkPos pos) implements Packet<ClientGamePacketListener> {
    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleForgetLevelChunk(this);
    }
}
