// Stand-in for the Fabric API's net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking (not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/** Configuration payloads on the server: the receivers for what clients send, and what a client takes. */
public final class ServerConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPacketHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerConfigurationNetworking() {
    }

    /**
     * Sets the receiver of every connection for a serverbound configuration type, which must be
     * registered in {@link PayloadTypeRegistry#serverboundConfiguration()}; false if the type
     * already has one.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPacketHandler<T> handler) {
        if (PayloadTypeRegistry.serverboundConfiguration().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register a receiver: no serverbound configuration payload type "
                    + type.id() + " is registered");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** Whether the client on this connection said it takes payloads of this type. */
    public static boolean canSend(ServerConfigurationPacketListenerImpl handler, CustomPacketPayload.Type<?> type) {
        return handler.hasChannel(type);
    }

    /** The ids of the types that have a receiver, which this side announces to the other. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /**
     * Hands a payload that arrived from a configuring client to the receiver registered for its
     * type (called by the connection that received it); false when no receiver is registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(CustomPacketPayload payload, Context context) {
        ConfigurationPacketHandler handler = RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPacketHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a received payload came from. */
    public record Context(MinecraftServer server, ServerConfigurationPacketListenerImpl packetListener,
            PacketSender responseSender) {
    }
}
