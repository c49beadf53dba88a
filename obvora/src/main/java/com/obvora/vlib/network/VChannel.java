package com.obvora.vlib.network;

import com.obvora.vlib.core.NetworkFingerprint;

import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * One declared play channel of a {@link VNetwork}: payloads of type {@code T}, encoded
 * to raw bytes with the channel's codec and carried one way, capped at {@link #limit()}
 * bytes.
 */
public final class VChannel<T> {

    private final VNetwork network;
    private final Identifier id;
    private final NetworkFingerprint.Flow flow;
    private final int limit;
    private final BiConsumer<RegistryFriendlyByteBuf, T> encoder;
    private final Function<RegistryFriendlyByteBuf, T> decoder;

    /** The server's handler; null on a client-bound channel. */
    private final BiConsumer<T, ServerPlayer> handler;

    /** The client's handler, set once by receive(); null until then. */
    private volatile Consumer<T> receiver;

    VChannel(VNetwork network, Identifier id, NetworkFingerprint.Flow flow, int limit,
             BiConsumer<RegistryFriendlyByteBuf, T> encoder, Function<RegistryFriendlyByteBuf, T> decoder,
             BiConsumer<T, ServerPlayer> handler) {
        this.network = network;
        this.id = id;
        this.flow = flow;
        this.limit = limit;
        this.encoder = encoder;
        this.decoder = decoder;
        this.handler = handler;
    }

    public Identifier id() {
        return id;
    }

    /** The most bytes one encoded payload may take. */
    public int limit() {
        return limit;
    }

    public NetworkFingerprint.Flow flow() {
        return flow;
    }

    /**
     * Sets the client's handler for this client-bound channel, once. Payloads that arrive
     * before it is set are decoded and dropped.
     */
    public synchronized void receive(Consumer<T> receiver) {
        require(NetworkFingerprint.Flow.TO_CLIENT, "receive");
        Objects.requireNonNull(receiver, "receiver");
        if (this.receiver != null) {
            throw new IllegalStateException("Channel " + id + " already has a receiver");
        }
        this.receiver = receiver;
    }

    /**
     * Sends a payload to one player.
     *
     * @throws EncoderException if the payload does not encode within {@link #limit()} bytes
     */
    public void sendTo(ServerPlayer player, T payload) {
        require(NetworkFingerprint.Flow.TO_CLIENT, "sendTo");
        Objects.requireNonNull(player, "player");
        byte[] bytes = encode(payload, player.level().registryAccess());
        network.transport().sendTo(player, this, bytes);
    }

    /**
     * Sends a payload to the server (client side). Without a connection nothing is sent;
     * a server without this mod gets nothing either.
     *
     * @throws EncoderException if the payload does not encode within {@link #limit()} bytes
     */
    public void sendToServer(T payload) {
        require(NetworkFingerprint.Flow.TO_SERVER, "sendToServer");
        VNetwork.Transport transport = network.transport();
        RegistryAccess registries = transport.clientRegistries();
        if (registries == null) {
            return;
        }
        // Encoded before the server is asked about, so an oversized payload fails the same way
        // on every server.
        byte[] bytes = encode(payload, registries);
        if (transport.serverHasMod()) {
            transport.sendToServer(this, bytes);
        }
    }

    /** Decodes and handles a payload from {@code player}; false if it is unreadable. */
    boolean handle(byte[] bytes, ServerPlayer player) {
        T payload = decode(bytes, player.level().registryAccess());
        if (payload == null) {
            return false;
        }
        handler.accept(payload, player);
        return true;
    }

    /** Decodes and hands a payload from the server to the receiver; false if it is unreadable. */
    boolean deliver(byte[] bytes, RegistryAccess registries) {
        T payload = decode(bytes, registries);
        if (payload == null) {
            return false;
        }
        Consumer<T> current = receiver;
        if (current != null) {
            current.accept(payload);
        }
        return true;
    }

    private byte[] encode(T payload, RegistryAccess registries) {
        Objects.requireNonNull(payload, "payload");
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            encoder.accept(buf, payload);
            int size = buf.readableBytes();
            if (size > limit) {
                throw new EncoderException(id + " payload is " + size + " bytes, over its limit of " + limit);
            }
            byte[] bytes = new byte[size];
            buf.readBytes(bytes);
            return bytes;
        } finally {
            buf.release();
        }
    }

    /** The payload in {@code bytes}, or null when they are missing or not exactly one payload. */
    private T decode(byte[] bytes, RegistryAccess registries) {
        if (bytes == null) {
            return null;
        }
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.wrappedBuffer(bytes), registries);
        try {
            T payload = decoder.apply(buf);
            // Bytes left over mean the payload was not the one the codec reads.
            return buf.isReadable() ? null : payload;
        } catch (RuntimeException unreadable) {
            return null;
        } finally {
            buf.release();
        }
    }

    private void require(NetworkFingerprint.Flow needed, String call) {
        if (flow != needed) {
            throw new IllegalStateException("VChannel." + call + " was called on " + id
                    + ", which carries payloads " + flow);
        }
    }
}
