// Stand-in for the Fabric API's net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking (not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Play payloads on the server: the receivers for what clients send, and sending to a player. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    /**
     * Sets the receiver of every connection for a serverbound play type, which must be registered
     * in {@link PayloadTypeRegistry#serverboundPlay()}; false if the type already has one.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register a receiver: no serverbound play payload type "
                    + type.id() + " is registered");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Sends the payload to the player; its type must be registered in {@link PayloadTypeRegistry#clientboundPlay()}. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        if (PayloadTypeRegistry.clientboundPlay().get(payload.type().id()) == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id()
                    + " is not registered for clientbound play");
        }
        player.connection.send(new ClientboundCustomPayloadPacket(payload));
    }

    /** The ids of the types that have a receiver, which this side announces to the other. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /**
     * Hands a payload that arrived from a client to the receiver registered for its type (called
     * by the connection that received it); false when no receiver is registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(CustomPacketPayload payload, Context context) {
        PlayPayloadHandler handler = RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a received payload came from. */
    public record Context(MinecraftServer server, ServerPlayer player, PacketSender responseSender) {
    }
}
