// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking (not served by any registry).
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Configuration payloads on the client: the receivers for what the server sends, and the current sender. */
public final class ClientConfigurationNetworking {
    private static final Map<Identifier, ConfigurationPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientConfigurationNetworking() {
    }

    /**
     * Sets the receiver for a clientbound configuration type, which must be registered in
     * {@link PayloadTypeRegistry#clientboundConfiguration()}; false if the type already has one.
     */
    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            ConfigurationPayloadHandler<T> handler) {
        if (PayloadTypeRegistry.clientboundConfiguration().get(type.id()) == null) {
            throw new IllegalArgumentException("Cannot register a receiver: no clientbound configuration payload type "
                    + type.id() + " is registered");
        }
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** The sender of the connection now configuring. */
    public static PacketSender getSender() {
        ClientConfigurationNetworkAddon addon = ClientNetworkingImpl.getClientConfigurationAddon();
        if (addon == null) {
            throw new IllegalStateException("Cannot get the packet sender while not configuring");
        }
        return addon.getSender();
    }

    /** The ids of the types that have a receiver, which this side announces to the other. */
    public static Set<Identifier> getGlobalReceivers() {
        return Set.copyOf(RECEIVERS.keySet());
    }

    /**
     * Hands a payload that arrived from the server while configuring to the receiver registered
     * for its type (called by the connection that received it); false when no receiver is
     * registered.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static boolean receive(CustomPacketPayload payload, Context context) {
        ConfigurationPayloadHandler handler = RECEIVERS.get(payload.type().id());
        if (handler == null) {
            return false;
        }
        handler.receive(payload, context);
        return true;
    }

    @FunctionalInterface
    public interface ConfigurationPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** Where a received payload arrived. */
    public record Context(Minecraft client, ClientConfigurationPacketListenerImpl networkHandler,
            PacketSender responseSender) {
    }
}
