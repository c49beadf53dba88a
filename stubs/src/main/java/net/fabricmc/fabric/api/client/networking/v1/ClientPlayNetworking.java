// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking (not served by any registry).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Play payloads on the client: the receivers for what the server sends, and sending to the server. */
public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    /**
     * Sets the receiver for a clientbound play type, which must be registered in
     * {@link PayloadTypeRegistry#clientboundPlay()}; false if the type already has one.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundPlay().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register a receiver: no clientbound play payload type "
                    + type.id() + " is registered");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /**
     * Sends the payload to the server over the client's play connection; its type must be
     * registered in {@link PayloadTypeRegistry#serverboundPlay()}.
     */
    public static void send(CustomPacketPayload payload) {
        if (PayloadTypeRegistry.serverboundPlay().get(payload.type().id()) == null) {
            throw new IllegalArgumentException("Payload type " + payload.type().id()
                    + " is not registered for serverbound play");
        }
        Minecraft client = Minecraft.getInstance();
        ClientPacketListener connection = client == null ? null : client.getConnection();
        if (connection == null) {
            throw new IllegalStateException("Cannot send packets when not in game");
        }
        connection.send(new ServerboundCustomPayloadPacket(payload));
    }

    /** The ids of the types that have a receiver, which this side announces to the other. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /**
     * Hands a payload that arrived from the server to the receiver registered for its type (called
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

    /** Where a received payload arrived. */
    public record Context(Minecraft client, LocalPlayer player, PacketSender responseSender) {
    }
}
