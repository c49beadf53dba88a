// Stand-in for the Fabric API's net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry (not served by any registry).
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The payload types one direction of one connection phase can carry, each with the codec that
 * writes and reads it. A payload must be registered here before it is sent or received.
 */
public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND_CONFIGURATION =
            new PayloadTypeRegistry<>("serverbound configuration");
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND_CONFIGURATION =
            new PayloadTypeRegistry<>("clientbound configuration");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> SERVERBOUND_PLAY =
            new PayloadTypeRegistry<>("serverbound play");
    private static final PayloadTypeRegistry<RegistryFriendlyByteBuf> CLIENTBOUND_PLAY =
            new PayloadTypeRegistry<>("clientbound play");

    private final String name;
    private final Map<Identifier, CustomPacketPayload.TypeAndCodec<B, ?>> types = new ConcurrentHashMap<>();

    private PayloadTypeRegistry(String name) {
        this.name = name;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundConfiguration() {
        return SERVERBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundConfiguration() {
        return CLIENTBOUND_CONFIGURATION;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND_PLAY;
    }

    public static PayloadTypeRegistry<RegistryFriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND_PLAY;
    }

    /** Registers the type with its codec; each type id once. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> CustomPacketPayload.TypeAndCodec<? super B, T> register(
            CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        CustomPacketPayload.TypeAndCodec<B, T> entry = new CustomPacketPayload.TypeAndCodec<>(type, (StreamCodec<B, T>) codec);
        if (types.putIfAbsent(type.id(), entry) != null) {
            throw new IllegalArgumentException("Packet type " + type + " is already registered for " + name);
        }
        return entry;
    }

    /** The registered type and codec with this id, or null. */
    public CustomPacketPayload.TypeAndCodec<B, ?> get(Identifier id) {
        return types.get(id);
    }
}
