// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor (not served by any registry).
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

/** Sends payloads from the server to players; each payload goes to the player's connection as a custom payload packet. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
        for (CustomPacketPayload more : payloads) player.connection.send(new ClientboundCustomPayloadPacket(more));
    }
}
