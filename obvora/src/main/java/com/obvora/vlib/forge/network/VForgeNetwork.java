package com.obvora.vlib.forge.network;

import com.obvora.vlib.client.VersionBridge;
import com.obvora.vlib.core.NetworkFingerprint;
import com.obvora.vlib.network.VChannel;
import com.obvora.vlib.network.VNetwork;
import com.obvora.vlib.network.VPayload;

import io.netty.buffer.Unpooled;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.network.ChannelBuilder;
import net.minecraftforge.network.EventNetworkChannel;

/**
 * The Forge half of {@link VNetwork}'s transport: one optional {@link EventNetworkChannel} per
 * channel, carrying the channel's bytes. Forge has no configuration task here, so the hello is
 * sent as the player logs in, and a player who does not answer in time is disconnected.
 */
public final class VForgeNetwork implements VNetwork.Services {

    /** Server ticks a joining client has to answer the hello (60 seconds at 20 per second). */
    private static final int ANSWER_TICKS = 1200;

    private VForgeNetwork() {}

    /** Hand the transport to {@link VNetwork}; call from the mod's constructor. */
    public static void install(String modId) {
        if (!ModList.get().isLoaded(modId)) {
            throw new IllegalStateException("VForgeNetwork.install: " + modId + " is not a loaded mod");
        }
        VNetwork.install(new VForgeNetwork());
    }

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(String modId) {
        return ModList.get().getModContainerById(modId).map(mod -> mod.getModInfo().getDisplayName()).orElse(modId);
    }

    @Override
    public String version(String modId) {
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getVersion().toString())
            .orElse("?");
    }

    /** One instance per network, created by {@link #open(VNetwork)}. */
    public static final class Transport implements VNetwork.Transport {

        private final VNetwork network;
        private final EventNetworkChannel hello;
        private final StreamCodec<FriendlyByteBuf, VPayload> helloCodec;

        /** Every declared channel's Forge channel, keyed by channel id. */
        private final Map<Identifier, EventNetworkChannel> channels = new ConcurrentHashMap<>();

        /** Hello sent and not yet answered, by the player's connection listener. */
        private final Map<ServerGamePacketListenerImpl, Pending> pending = new ConcurrentHashMap<>();

        /** Server ticks counted since this transport opened; written on the server thread. */
        private volatile int ticks;

        private final boolean client;

        /** The connection whose server sent this network's hello (client side). */
        private volatile WeakReference<Connection> helloFrom = new WeakReference<>(null);

        Transport(VNetwork network) {
            this.network = network;
            Identifier helloId = Identifier.fromNamespaceAndPath(network.modId(), "vigenere_hello");
            // The hello is capped at 1024 bytes; the same channel goes both ways.
            helloCodec = VPayload.codec(VPayload.type(helloId), 1024);
            hello = ChannelBuilder.named(helloId).optional().eventNetworkChannel();
            hello.addListener(this::hello);
            client = FMLEnvironment.dist == Dist.CLIENT;

            MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent event) -> network.close());
            MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
                if (event.getEntity() instanceof ServerPlayer player) {
                    joined(player);
                }
            });
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
                if (event.phase == TickEvent.Phase.END) {
                    expire();
                }
            });
        }

        /** Sends the joining player a fresh challenge; a client without the hello channel lacks the mod. */
        private void joined(ServerPlayer player) {
            network.close();
            ServerGamePacketListenerImpl listener = player.connection;
            if (!hello.isRemotePresent(listener.getConnection())) {
                listener.disconnect(network.clientMissing());
                return;
            }
            UUID challenge = UUID.randomUUID();
            pending.put(listener, new Pending(challenge, ticks + ANSWER_TICKS));
            send(hello, network.serverHello(challenge).encode(), listener.getConnection());
        }

        /** The hello in either direction: the client's answer, or the server's challenge. */
        private void hello(CustomPayloadEvent event) {
            byte[] bytes = helloCodec.decode(event.getPayload()).bytes();
            ServerPlayer sender = event.getSource().getSender();
            if (sender != null) {
                // remove() lets a challenge be answered at most once.
                Pending sent = pending.remove(sender.connection);
                Component refusal = sent == null
                    ? network.versionMismatch("?")
                    : network.checkAnswer(sent.challenge(), bytes).orElse(null);
                if (refusal != null) {
                    sender.connection.disconnect(refusal);
                }
            } else if (client) {
                // This connection's server has the mod; its play channels may be used.
                helloFrom = new WeakReference<>(event.getSource().getConnection());
                send(hello, network.clientAnswer(bytes), event.getSource().getConnection());
            }
        }

        /** Refuses every client that has not answered its hello in time. */
        private void expire() {
            int now = ++ticks;
            for (Map.Entry<ServerGamePacketListenerImpl, Pending> entry : pending.entrySet()) {
                if (now - entry.getValue().deadline() > 0 && pending.remove(entry.getKey(), entry.getValue())) {
                    entry.getKey().disconnect(network.versionMismatch("?"));
                }
            }
        }

        /**
         * Opens the channel's Forge channel. Payloads to the server are taken only from players
         * who answered their hello; payloads to the client only on the client.
         */
        @Override
        public void added(VChannel<?> channel) {
            Identifier id = channel.id();
            StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(VPayload.type(id), channel.limit());
            EventNetworkChannel forge = ChannelBuilder.named(id).optional().eventNetworkChannel();
            channels.put(id, forge);
            boolean toClient = channel.flow() == NetworkFingerprint.Flow.TO_CLIENT;
            forge.addListener(event -> {
                byte[] bytes = codec.decode(event.getPayload()).bytes();
                ServerPlayer sender = event.getSource().getSender();
                if (toClient && sender == null && client) {
                    network.receivedFromServer(id, bytes);
                } else if (!toClient && sender != null && !pending.containsKey(sender.connection)) {
                    network.received(id, bytes, sender);
                }
            });
        }

        @Override
        public void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes) {
            send(channels.get(channel.id()), bytes, player.connection.getConnection());
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] bytes) {
            Connection connection = client ? VersionBridge.connection() : null;
            if (connection != null) {
                send(channels.get(channel.id()), bytes, connection);
            }
        }

        @Override
        public RegistryAccess clientRegistries() {
            return client ? VersionBridge.registries() : null;
        }

        @Override
        public boolean serverHasMod() {
            Connection current = client ? VersionBridge.connection() : null;
            return current != null && current == helloFrom.get();
        }

        @Override
        public void disconnectFromServer(Component reason) {
            Connection connection = client ? VersionBridge.connection() : null;
            if (connection != null) {
                connection.disconnect(reason);
            }
        }

        /** Sends the bytes as one frame of the channel, as VPayload's codec writes and reads it. */
        private static void send(EventNetworkChannel channel, byte[] bytes, Connection connection) {
            channel.send(new FriendlyByteBuf(Unpooled.buffer()).writeByteArray(bytes), connection);
        }

        /** A hello sent and not yet answered: its challenge and the tick it expires at. */
        private record Pending(UUID challenge, int deadline) {}
    }
}
