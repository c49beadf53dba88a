package com.obvora.vlib.network;

import com.obvora.vlib.core.NetworkFingerprint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One mod's play channels, declared from common code, and the hello by which a server
 * checks, while a player joins, that the client has the same mod with the same protocol
 * and channels. Each loader supplies the transport through one installed {@link Services}.
 *
 * <p>The hello: the server sends a fresh random challenge (with its protocol and version,
 * for the client's log); the client answers with the digest of that challenge and its own
 * {@link NetworkFingerprint}, plus its version. A wrong, malformed or unsolicited answer is
 * refused with {@link #versionMismatch(String)}.
 */
public final class VNetwork {

    private static final Logger LOG = LoggerFactory.getLogger(VNetwork.class);

    /**
     * Byte limits of a channel's encoded payload, per direction. The game caps a custom payload
     * at 32767 bytes to the server and 1 MiB to the client; these leave room for the length prefix.
     */
    private static final int TO_SERVER_LIMIT = 32_000;
    private static final int TO_CLIENT_LIMIT = 1_000_000;

    /** First byte of every hello and answer; bump it when their layout changes. */
    private static final int HELLO_FORMAT = 1;

    /**
     * Strings in the hello and answer are cut to this many chars (at most 3 bytes each), so a
     * hello stays well under the 1024 bytes its payload allows.
     */
    private static final int TEXT_CHARS = 100;

    /**
     * Volatile so that services() can read the installed implementation without locking. install
     * and reset write it under the class lock.
     */
    private static volatile Services services;

    private final String modId;
    private final String protocol;
    private final Services loader;

    /** Set by create() right after the loader opens it. */
    private volatile Transport transport;

    /** Every declared channel, by id. Declared only under this network's lock. */
    private final Map<Identifier, VChannel<?>> channels = new ConcurrentHashMap<>();

    /** Null until close(); from then on no channel can be declared. Guarded by this. */
    private NetworkFingerprint fingerprint;

    private VNetwork(String modId, String protocol, Services loader) {
        this.modId = modId;
        this.protocol = protocol;
        this.loader = loader;
    }

    /**
     * Install the implementation for this loader, once, from the mod's common
     * entrypoint. Installing twice is an error.
     */
    public static synchronized void install(Services loader) {
        Objects.requireNonNull(loader, "loader");
        if (services != null) {
            throw new IllegalStateException(
                    "VNetwork.install was called twice: install it once, from the mod's common entrypoint");
        }
        services = loader;
    }

    public static synchronized void reset() { services = null; }

    /**
     * A new network for {@code modId}, speaking {@code protocol}. Declare its channels
     * from the mod's common entrypoint, before the loader registers payloads.
     */
    public static VNetwork create(String modId, String protocol) {
        Services installed = services;
        if (installed == null) {
            throw new IllegalStateException("VNetwork.create was called before VNetwork.install: "
                    + "install the loader's network from the mod's common entrypoint first");
        }
        VNetwork network = new VNetwork(Objects.requireNonNull(modId, "modId"),
                Objects.requireNonNull(protocol, "protocol"), installed);
        // The transport may read modId() while it is opened.
        network.transport = installed.open(network);
        return network;
    }

    public String modId() {
        return modId;
    }

    // ---- Channels --------------------------------------------------------

    /**
     * A channel from the client to the server. Each payload is decoded as it arrives and handed
     * to {@code handler} with the player who sent it.
     */
    public <T> VChannel<T> playToServer(String name,
                                        BiConsumer<RegistryFriendlyByteBuf, T> encoder,
                                        Function<RegistryFriendlyByteBuf, T> decoder,
                                        BiConsumer<T, ServerPlayer> handler) {
        return declare(name, NetworkFingerprint.Flow.TO_SERVER, TO_SERVER_LIMIT, encoder, decoder,
                Objects.requireNonNull(handler, "handler"));
    }

    /**
     * A channel from the server to the client; the client side sets its handler with
     * {@link VChannel#receive}.
     */
    public <T> VChannel<T> playToClient(String name,
                                        BiConsumer<RegistryFriendlyByteBuf, T> encoder,
                                        Function<RegistryFriendlyByteBuf, T> decoder) {
        return declare(name, NetworkFingerprint.Flow.TO_CLIENT, TO_CLIENT_LIMIT, encoder, decoder, null);
    }

    private synchronized <T> VChannel<T> declare(String name, NetworkFingerprint.Flow flow, int limit,
                                                 BiConsumer<RegistryFriendlyByteBuf, T> encoder,
                                                 Function<RegistryFriendlyByteBuf, T> decoder,
                                                 BiConsumer<T, ServerPlayer> handler) {
        Objects.requireNonNull(name, "name");
        if (fingerprint != null) {
            throw new IllegalStateException("The " + modId + " network's channel " + name
                    + " was declared after the network was registered with the loader: "
                    + "declare every channel from the mod's common entrypoint");
        }
        Identifier id = Identifier.fromNamespaceAndPath(modId, name);
        if (channels.containsKey(id)) {
            throw new IllegalArgumentException("The " + modId + " network already has a channel " + id);
        }
        VChannel<T> channel = new VChannel<>(this, id, flow, limit,
                Objects.requireNonNull(encoder, "encoder"), Objects.requireNonNull(decoder, "decoder"), handler);
        channels.put(id, channel);
        transport.added(channel);
        return channel;
    }

    /**
     * Ends declaration: the channel set is fingerprinted and no channel can be added. The
     * transports call this when they register payloads or start configuring a connection;
     * calling it again does nothing.
     */
    public synchronized void close() {
        if (fingerprint != null) {
            return;
        }
        List<NetworkFingerprint.Channel> described = new ArrayList<>();
        for (VChannel<?> channel : channels.values()) {
            described.add(new NetworkFingerprint.Channel(channel.id().toString(), channel.flow(), channel.limit()));
        }
        fingerprint = NetworkFingerprint.of(modId, protocol, described);
    }

    private synchronized NetworkFingerprint fingerprint() {
        close();
        return fingerprint;
    }

    Transport transport() {
        return transport;
    }

    // ---- Receipt ---------------------------------------------------------

    /**
     * A server-bound payload's bytes arrived from {@code player}; {@code bytes} is null for a
     * frame the transport rejected. An unreadable payload disconnects the player.
     */
    public void received(Identifier id, byte[] bytes, ServerPlayer player) {
        VChannel<?> channel = channels.get(id);
        if (channel == null || channel.flow() != NetworkFingerprint.Flow.TO_SERVER) {
            // Only declared server-bound channels are registered, so nothing else should arrive.
            return;
        }
        if (!channel.handle(bytes, player)) {
            LOG.warn("{} sent an unreadable {} payload and was disconnected", VersionBridge.playerName(player), id);
            player.connection.disconnect(malformed(id));
        }
    }

    /**
     * A client-bound payload's bytes arrived from the server (client side only); {@code bytes}
     * is null for a frame the transport rejected. An unreadable payload ends the connection.
     */
    public void receivedFromServer(Identifier id, byte[] bytes) {
        VChannel<?> channel = channels.get(id);
        if (channel == null || channel.flow() != NetworkFingerprint.Flow.TO_CLIENT) {
            return;
        }
        RegistryAccess registries = transport.clientRegistries();
        if (registries == null) {
            // No connection to decode against any more.
            return;
        }
        if (!channel.deliver(bytes, registries)) {
            LOG.warn("The server sent an unreadable {} payload; disconnecting", id);
            transport.disconnectFromServer(malformed(id));
        }
    }

    // ---- Hello -----------------------------------------------------------

    /** The server's hello for one joining connection, carrying {@code challenge}. */
    public Hello serverHello(UUID challenge) {
        return new Hello(Objects.requireNonNull(challenge, "challenge"), protocol, loader.version(modId));
    }

    /**
     * The client's answer to the server's encoded hello. An unreadable hello is still
     * answered, with an answer the server will refuse, so the player sees the server's reason.
     */
    public byte[] clientAnswer(byte[] hello) {
        Hello read = Hello.decode(hello);
        UUID challenge;
        if (read == null) {
            LOG.warn("The server's {} hello could not be read; the server will refuse this client", modId);
            challenge = new UUID(0, 0);
        } else {
            challenge = read.challenge();
            if (!read.protocol().equals(clip(protocol))) {
                LOG.warn("The server runs {} {} with protocol {}, this client protocol {}; the server will refuse it",
                        modId, read.version(), read.protocol(), protocol);
            }
        }
        return encodeAnswer(fingerprint().answer(challenge), loader.version(modId));
    }

    /**
     * Checks the client's answer to the hello that carried {@code challenge}: empty when it is
     * accepted, else the reason to disconnect with. A null or unreadable answer is refused.
     */
    public Optional<Component> checkAnswer(UUID challenge, byte[] answer) {
        if (answer == null || answer.length < 1 + NetworkFingerprint.ANSWER_BYTES || answer[0] != HELLO_FORMAT) {
            return Optional.of(versionMismatch("?"));
        }
        byte[] digest = new byte[NetworkFingerprint.ANSWER_BYTES];
        System.arraycopy(answer, 1, digest, 0, digest.length);
        if (fingerprint().accepts(challenge, digest)) {
            return Optional.empty();
        }
        String clientVersion;
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                answer, 1 + digest.length, answer.length - 1 - digest.length))) {
            clientVersion = in.readUTF();
        } catch (IOException unreadable) {
            clientVersion = "?";
        }
        return Optional.of(versionMismatch(clientVersion));
    }

    /** The refusal for a client without this mod. */
    public Component clientMissing() {
        return versionMismatch("none");
    }

    /**
     * The refusal for a client whose protocol or channels differ: %1$s the mod's name,
     * %2$s this side's version, %3$s the client's version.
     */
    public Component versionMismatch(String clientVersion) {
        return Component.translatableWithFallback(modId + ".network.version_mismatch",
                "This server has %1$s %2$s but you have %3$s. Install the same version to join.",
                loader.displayName(modId), loader.version(modId), clientVersion);
    }

    private Component malformed(Identifier id) {
        return Component.translatableWithFallback(modId + ".network.malformed",
                "%1$s could not read the %2$s data it was sent.", loader.displayName(modId), id.toString());
    }

    /** The server's hello: a challenge to answer, and the server's protocol and version. */
    public record Hello(UUID challenge, String protocol, String version) {

        /** The hello's bytes; at most 1 + 16 + 2 * (2 + 300) bytes. */
        public byte[] encode() {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (DataOutputStream out = new DataOutputStream(bytes)) {
                out.writeByte(HELLO_FORMAT);
                out.writeLong(challenge.getMostSignificantBits());
                out.writeLong(challenge.getLeastSignificantBits());
                out.writeUTF(clip(protocol));
                out.writeUTF(clip(version));
            } catch (IOException impossible) {
                throw new UncheckedIOException(impossible);
            }
            return bytes.toByteArray();
        }

        /** The hello in {@code bytes}, or null when they are not exactly one hello. */
        static Hello decode(byte[] bytes) {
            if (bytes == null) {
                return null;
            }
            try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
                if (in.readUnsignedByte() != HELLO_FORMAT) {
                    return null;
                }
                Hello hello = new Hello(new UUID(in.readLong(), in.readLong()), in.readUTF(), in.readUTF());
                return in.available() == 0 ? hello : null;
            } catch (IOException unreadable) {
                return null;
            }
        }
    }

    private static byte[] encodeAnswer(byte[] digest, String version) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeByte(HELLO_FORMAT);
            out.write(digest);
            out.writeUTF(clip(version));
        } catch (IOException impossible) {
            throw new UncheckedIOException(impossible);
        }
        return bytes.toByteArray();
    }

    private static String clip(String text) {
        return text.length() <= TEXT_CHARS ? text : text.substring(0, TEXT_CHARS);
    }

    // ---- Loader side -----------------------------------------------------

    /** A loader's network: one implementation per loader. */
    public interface Services {

        /** The transport for a newly created network. */
        Transport open(VNetwork network);

        /** A loaded mod's display name. */
        String displayName(String modId);

        /** A loaded mod's version. */
        String version(String modId);
    }

    /** One network's raw-byte transport over the loader's payload system. */
    public interface Transport {

        /** A channel was declared: register its payload type. */
        void added(VChannel<?> channel);

        void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes);

        void sendToServer(VChannel<?> channel, byte[] bytes);

        /** The client connection's registries; null without one (or on a dedicated server). */
        RegistryAccess clientRegistries();

        /** Whether the server this client is connected to answered with this network's hello. */
        boolean serverHasMod();

        void disconnectFromServer(Component reason);
    }
}
