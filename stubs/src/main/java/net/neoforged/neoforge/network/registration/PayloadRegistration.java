// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.PayloadRegistration (not served by any registry).
package net.neoforged.neoforge.network.registration;

import java.util.Optional;
import java.util.Set;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * One registered payload type: how it is encoded and decoded, who handles it, in which phases of
 * a connection and in which direction (empty flow: both).
 */
public record PayloadRegistration<T extends CustomPacketPayload>(
        CustomPacketPayload.Type<T> type,
        StreamCodec<? super FriendlyByteBuf, T> codec,
        IPayloadHandler<T> handler,
        Set<Phase> phases,
        Optional<PacketFlow> flow,
        String version,
        boolean optional) {

    /** The phases of a connection in which payloads travel. */
    public enum Phase { CONFIGURATION, PLAY }

    /** Whether this payload may travel in that direction. */
    public boolean allows(PacketFlow direction) {
        return flow.isEmpty() || flow.get() == direction;
    }

    /** Encodes the payload (of this type) into the buffer with this registration's codec. */
    @SuppressWarnings("unchecked")
    public void encode(FriendlyByteBuf buffer, CustomPacketPayload payload) {
        codec.encode(buffer, (T) payload);
    }

    public T decode(FriendlyByteBuf buffer) {
        return codec.decode(buffer);
    }

    /** Hands a received payload (of this type) to the registered handler. */
    @SuppressWarnings("unchecked")
    public void handle(CustomPacketPayload payload, IPayloadContext context) {
        handler.handle((T) payload, context);
    }
}
