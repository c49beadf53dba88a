package com.obvora.vlib.fabric.network;

import com.obvora.vlib.core.NetworkFingerprint;
import com.obvora.vlib.fabric.network.client.VFabricNetworkClient;
import com.obvora.vlib.network.VChannel;
import com.obvora.vlib.network.VNetwork;
import com.obvora.vlib.network.VPayload;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;

/**
 * The Fabric half of {@link com.obvora.vlib.network.VNetwork}'s transport: the
 * {@link ConfigurationTask} the hello rides, and the play channels in both directions.
 */
public final class VFabricNetwork implements VNetwork.Services {

    /**
     * Only install() creates an instance.
     */
    private VFabricNetwork() {}

    /** Hand the transport to {@link com.obvora.vlib.network.VNetwork}. */
    public static void install() {
        VNetwork.install(new VFabricNetwork());
    }

    /**
     * The {@code BEFORE_CONFIGURE} phase in which each network adds its hello task.
     */
    private static final Identifier HELLO_PHASE =
        Identifier.fromNamespaceAndPath("vigenere_lib", "hello");

    /**
     * Read and written only inside the synchronized orderHelloPhase().
     */
    private static boolean phaseOrdered;

    /**
     * Orders the hello phase before the default phase of {@code BEFORE_CONFIGURE}, once.
     */
    private static synchronized void orderHelloPhase() {
        if (phaseOrdered) {
            return;
        }
        // HELLO_PHASE runs first, so hello tasks are queued before tasks added by default-phase
        // listeners.
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.addPhaseOrdering(HELLO_PHASE, Event.DEFAULT_PHASE);
        // The flag is set only after the ordering succeeds, so a failed call is retried next time.
        phaseOrdered = true;
    }

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network);
    }

    @Override
    public String displayName(String modId) {
        // Falls back to the mod id itself when the mod is not loaded.
        return FabricLoader.getInstance().getModContainer(modId)
            .map(mod -> mod.getMetadata().getName())
            .orElse(modId);
    }

    @Override
    public String version(String modId) {
        // "?" when the mod is not loaded.
        return FabricLoader.getInstance().getModContainer(modId)
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString())
            .orElse("?");
    }

    /** One instance per network, created by {@link #open(VNetwork)}. */
    public static final class Transport implements VNetwork.Transport {

        private final VNetwork network;
        private final CustomPacketPayload.Type<VPayload> hello;
        private final ConfigurationTask.Type taskType;

        /** Every declared channel's play type, keyed by channel id. */
        private final Map<Identifier, CustomPacketPayload.Type<VPayload>> types = new ConcurrentHashMap<>();

        /** Challenge issued per hello, by the handler it was sent to; dies with it. */
        private final Map<ServerConfigurationPacketListenerImpl, UUID> pending =
            Collections.synchronizedMap(new WeakHashMap<>());

        /** Client half; {@code null} outside the client environment. */
        private final VFabricNetworkClient client;

        Transport(VNetwork network) {
            this.network = network;
            // Each network's hello lives under its own mod id.
            Identifier helloId = Identifier.fromNamespaceAndPath(network.modId(), "vigenere_hello");
            // For a mod id "foo" the hello id is "foo:vigenere_hello", which is also the task
            // type's name.
            hello = VPayload.type(helloId);
            taskType = new ConfigurationTask.Type(helloId.toString());

            // The hello payload is capped by the 1024 passed to VPayload.codec. The same type is
            // registered both ways: the server sends the challenge and the client answers on it.
            StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(hello, 1024);
            PayloadTypeRegistry.clientboundConfiguration().register(hello, codec);
            PayloadTypeRegistry.serverboundConfiguration().register(hello, codec);

            // Every configuring connection gets the hello task, ahead of the default phase;
            // a client that cannot receive the hello is refused.
            orderHelloPhase();
            ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.register(HELLO_PHASE, (handler, server) -> {
                network.close();
                // false when the client did not declare this hello channel; the connection is
                // refused and no task is added.
                if (!ServerConfigurationNetworking.canSend(handler, hello)) {
                    handler.disconnect(network.clientMissing());
                    return;
                }
                handler.addTask(new HelloTask(handler));
            });

            ServerConfigurationNetworking.registerGlobalReceiver(hello, (payload, context) -> {
                // Handler and bytes are taken before hopping to the server thread.
                ServerConfigurationPacketListenerImpl handler = context.packetListener();
                byte[] answer = payload.bytes();
                // Check the answer and complete the task on the server thread.
                context.server().execute(() -> answered(handler, answer));
            });

            // Drops the challenge of a connection that closes during configuration.
            ServerConfigurationConnectionEvents.DISCONNECT.register((handler, server) -> pending.remove(handler));

            ServerLifecycleEvents.SERVER_STARTING.register(server -> network.close());

            // Only the client environment builds a client half; on a dedicated server it stays
            // null, and every client-side method below does nothing or returns null/false.
            client = FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT
                ? new VFabricNetworkClient(network, this) : null;
        }

        /** The hello type, for the client half's declaration and receiver. */
        public CustomPacketPayload.Type<VPayload> hello() {
            return hello;
        }

        /** A declared channel's play type, the client half's lookup (inbound and outbound). */
        public CustomPacketPayload.Type<VPayload> type(Identifier id) {
            // null for an id never passed to added().
            return types.get(id);
        }

        private void answered(ServerConfigurationPacketListenerImpl handler, byte[] answer) {
            // remove() lets a challenge be answered at most once. A second or unsolicited answer
            // finds nothing and is refused.
            UUID challenge = pending.remove(handler);
            Component refusal = challenge == null
                // No challenge is pending for this handler.
                ? network.versionMismatch("?")
                : network.checkAnswer(challenge, answer).orElse(null);
            if (refusal != null) {
                handler.disconnect(refusal);
            } else {
                // Completing the task lets the connection continue configuring.
                handler.completeTask(taskType);
            }
        }

        /**
         * Registers the channel's play type as it is declared. Client-bound channels are
         * handed to the client half, if any; server-bound channels get a global receiver
         * that passes payloads to the network.
         */
        @Override
        public void added(VChannel<?> channel) {
            Identifier id = channel.id();
            CustomPacketPayload.Type<VPayload> type = VPayload.type(id);
            // Stored before registration so sendTo and the client half can look the type up.
            types.put(id, type);
            StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(type, channel.limit());
            // Any flow other than TO_CLIENT is treated as server-bound.
            if (channel.flow() == NetworkFingerprint.Flow.TO_CLIENT) {
                PayloadTypeRegistry.clientboundPlay().register(type, codec);
                if (client != null) {
                    client.added(channel, type);
                }
            } else {
                PayloadTypeRegistry.serverboundPlay().register(type, codec);
                // The network gets the channel id, the raw bytes and the sending player.
                ServerPlayNetworking.registerGlobalReceiver(type,
                    (payload, context) -> network.received(id, payload.bytes(), context.player()));
            }
        }

        @Override
        public void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes) {
            // The channel must already have gone through added(), or the type lookup finds
            // nothing.
            ServerPlayNetworking.send(player, new VPayload(types.get(channel.id()), bytes));
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] bytes) {
            if (client != null) {
                client.send(new VPayload(types.get(channel.id()), bytes));
            }
        }

        /** The client half's registries; {@code null} without a client half. */
        @Override
        public RegistryAccess clientRegistries() {
            return client == null ? null : client.registries();
        }

        @Override
        public boolean serverHasMod() {
            return client != null && client.serverHasMod();
        }

        @Override
        public void disconnectFromServer(Component reason) {
            if (client != null) {
                client.disconnect(reason);
            }
        }

        /** Sends the challenge as the task's first (and only) action. */
        private final class HelloTask implements ConfigurationTask {

            private final ServerConfigurationPacketListenerImpl handler;

            HelloTask(ServerConfigurationPacketListenerImpl handler) {
                this.handler = handler;
            }

            @Override
            public Type type() {
                return taskType;
            }

            @Override
            public void start(Consumer<Packet<?>> sender) {
                // A fresh random challenge for every hello task.
                UUID challenge = UUID.randomUUID();
                // Only the handler the hello is sent to may answer it.
                pending.put(handler, challenge);
                if (!handler.isAcceptingMessages()) {
                    // The connection is already closing: drop the challenge.
                    pending.remove(handler);
                    return;
                }
                // The challenge travels inside the encoded server hello; the client's answer is
                // checked against it in answered().
                sender.accept(new ClientboundCustomPayloadPacket(
                    new VPayload(hello, network.serverHello(challenge).encode())));
            }
        }
    }
}
