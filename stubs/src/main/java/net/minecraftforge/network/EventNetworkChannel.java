// Stand-in for Forge's net.minecraftforge.network.EventNetworkChannel (not served by any registry).
package net.minecraftforge.network;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerCommonPacketListenerImpl;
import net.minecraftforge.event.network.CustomPayloadEvent;

/**
 * A named channel carrying raw bytes: a send goes over the connection as a custom payload packet,
 * and the receiving end's listener hands it to {@link #dispatch}, which passes the bytes to the
 * channel's listeners. Channels are kept by name for the whole process.
 */
public final class EventNetworkChannel {
    private static final Map<Identifier, EventNetworkChannel> CHANNELS = new ConcurrentHashMap<>();

    private final Identifier name;
    private final List<Consumer<CustomPayloadEvent>> listeners = new CopyOnWriteArrayList<>();

    private EventNetworkChannel(Identifier name) {
        this.name = name;
    }

    static EventNetworkChannel create(Identifier name) {
        EventNetworkChannel channel = new EventNetworkChannel(name);
        if (CHANNELS.putIfAbsent(name, channel) != null)
            throw new IllegalArgumentException("Network channel " + name + " is already registered");
        return channel;
    }

    /** The loader's part: the names of every channel made, which a client announces to the server it joins. */
    public static Set<Identifier> names() {
        return Set.copyOf(CHANNELS.keySet());
    }

    public void addListener(Consumer<CustomPayloadEvent> listener) {
        listeners.add(listener);
    }

    /** Sends the buffer's readable bytes on this channel to the other end of the connection. */
    public void send(FriendlyByteBuf data, Connection connection) {
        Frame frame = new Frame(new CustomPacketPayload.Type<>(name), ByteBufUtil.getBytes(data));
        connection.send(connection.getSending() == PacketFlow.CLIENTBOUND
                ? new ClientboundCustomPayloadPacket(frame)
                : new ServerboundCustomPayloadPacket(frame));
    }

    /** On the server end of a connection: whether the client declared this channel. */
    public boolean isRemotePresent(Connection connection) {
        return connection.getPacketListener() instanceof ServerCommonPacketListenerImpl listener
                && listener.hasChannel(new CustomPacketPayload.Type<>(name));
    }

    /**
     * The loader's part, called by a listener that received a custom payload: hands a frame of a
     * known channel to that channel's listeners. The sender is the player it came from, or null on
     * the client. Returns false for any other payload.
     */
    public static boolean dispatch(CustomPacketPayload payload, Connection connection, ServerPlayer sender) {
        if (!(payload instanceof Frame frame)) return false;
        EventNetworkChannel channel = CHANNELS.get(frame.type().id());
        if (channel == null) return false;
        for (Consumer<CustomPayloadEvent> listener : channel.listeners) {
            FriendlyByteBuf data = new FriendlyByteBuf(Unpooled.wrappedBuffer(frame.bytes()));
            listener.accept(new CustomPayloadEvent(data, new CustomPayloadEvent.Context(connection, sender)));
        }
        return true;
    }

    /** The bytes of one send, as they travel in the custom payload packet. */
    public record Frame(CustomPacketPayload.Type<Frame> type, byte[] bytes) implements CustomPacketPayload {
    }
}
