// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistrar (not served by any registry).
package net.neoforged.neoforge.network.registration;

import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Registers payload types under one network version (both sides must use the same version). */
public final class PayloadRegistrar {
    private final String version;
    private final boolean optional;

    public PayloadRegistrar(String version) {
        this(version, false);
    }

    private PayloadRegistrar(String version, boolean optional) {
        this.version = Objects.requireNonNull(version, "version");
        this.optional = optional;
    }

    /** A registrar whose payloads the other side need not know. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(version, true);
    }

    /**
     * The codec here and in the other play methods is typed as a StreamCodec over FriendlyByteBuf,
     * unlike NeoForge, whose play methods take a StreamCodec over RegistryFriendlyByteBuf, so a
     * codec that needs RegistryFriendlyByteBuf does not fit these methods in this stub.
     * Configuration methods take a FriendlyByteBuf codec in both.
     */
    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PayloadRegistration.Phase.PLAY, Optional.of(PacketFlow.CLIENTBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PayloadRegistration.Phase.PLAY, Optional.of(PacketFlow.SERVERBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PayloadRegistration.Phase.PLAY, Optional.empty());
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToClient(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PayloadRegistration.Phase.CONFIGURATION, Optional.of(PacketFlow.CLIENTBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationToServer(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PayloadRegistration.Phase.CONFIGURATION, Optional.of(PacketFlow.SERVERBOUND));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar configurationBidirectional(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(type, codec, handler, PayloadRegistration.Phase.CONFIGURATION, Optional.empty());
    }

    private <T extends CustomPacketPayload> PayloadRegistrar add(
            CustomPacketPayload.Type<T> type, StreamCodec<? super FriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            PayloadRegistration.Phase phase, Optional<PacketFlow> flow) {
        NetworkRegistry.register(new PayloadRegistration<>(Objects.requireNonNull(type, "type"),
                Objects.requireNonNull(codec, "codec"), Objects.requireNonNull(handler, "handler"),
                Set.of(phase), flow, version, optional));
        return this;
    }
}
