package com.obvora.vlib.neoforge.network;

import com.obvora.vlib.client.VersionBridge;
import com.obvora.vlib.core.NetworkFingerprint;
import com.obvora.vlib.network.VChannel;
import com.obvora.vlib.network.VNetwork;
import com.obvora.vlib.network.VPayload;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;
import net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The NeoForge half of {@link VNetwork}'s transport: payload types registered on
 * {@link RegisterPayloadHandlersEvent}, the hello as a configuration task, sends through
 * {@link PacketDistributor} and the client's connection.
 */
public final class VNeoForgeNetwork implements VNetwork.Services {

    /**
     * The version every vlib payload is registered under. Channels are registered as optional
     * and the protocol is checked by the hello, so the player sees the hello's message rather
     * than NeoForge's own when versions differ.
     */
    private static final String FRAME_VERSION = "1";

    /** Server ticks a joining client has to answer the hello (60 seconds at 20 per second). */
    private static final int ANSWER_TICKS = 1200;

    private final IEventBus modBus;

    /**
     * Only install() creates an instance.
     */
    private VNeoForgeNetwork(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** Hand the transport to {@link VNetwork}; call from the mod's constructor. */
    public static void install(ModContainer container) {
        IEventBus modBus = Objects.requireNonNull(container, "container").getEventBus();
        if (modBus == null) {
            throw new IllegalStateException("VNeoForgeNetwork.install: " + container.getModId()
                    + " has no mod event bus");
        }
        VNetwork.install(new VNeoForgeNetwork(modBus));
    }

    @Override
    public VNetwork.Transport open(VNetwork network) {
        return new Transport(network, modBus);
    }

    @Override
    public String displayName(String modId) {
        // Falls back to the mod id itself when the mod is not loaded.
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getDisplayName())
            .orElse(modId);
    }

    @Override
    public String version(String modId) {
        // "?" when the mod is not loaded.
        return ModList.get().getModContainerById(modId)
            .map(mod -> mod.getModInfo().getVersion().toString())
            .orElse("?");
    }

    /** One instance per network, created by {@link #open(VNetwork)}. */
    public static final class Transport implements VNetwork.Transport {

        private final VNetwork network;
        private final CustomPacketPayload.Type<VPayload> hello;
        private final ConfigurationTask.Type taskType;

        /** Every declared channel's play type, keyed by channel id. */
        private final Map<Identifier, CustomPacketPayload.Type<VPayload>> types = new ConcurrentHashMap<>();

        /** Declared channels, registered with NeoForge when it asks for payload handlers. */
        private final List<VChannel<?>> declared = new CopyOnWriteArrayList<>();

        /**
         * Hello sent and not yet answered, by the configuration listener it was sent to. An entry
         * leaves when the hello is answered or expires, whether or not the connection lives on.
         */
        private final Map<Object, Pending> pending = new ConcurrentHashMap<>();

        /** Server ticks counted since this transport opened; written on the server thread. */
        private volatile int ticks;

        /** Whether this is the client distribution, which has a client half. */
        private final boolean client;

        /** The connection whose server sent this network's hello (client side); cleared with it. */
        private volatile WeakReference<Connection> helloFrom = new WeakReference<>(null);

        Transport(VNetwork network, IEventBus modBus) {
            this.network = network;
            // Each network's hello lives under its own mod id, "foo:vigenere_hello"; that is also
            // the task type's name.
            Identifier helloId = Identifier.fromNamespaceAndPath(network.modId(), "vigenere_hello");
            hello = VPayload.type(helloId);
            taskType = new ConfigurationTask.Type(helloId.toString());
            client = FMLEnvironment.dist == Dist.CLIENT;

            modBus.addListener((RegisterPayloadHandlersEvent event) -> registerPayloads(event));
            modBus.addListener((RegisterConfigurationTasksEvent event) -> configure(event));
            NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> network.close());
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> expire());
        }

        /** Registers the hello and every declared channel; no channel can be declared after. */
        private void registerPayloads(RegisterPayloadHandlersEvent event) {
            network.close();
            PayloadRegistrar registrar = event.registrar(FRAME_VERSION).optional();
            // The hello payload is capped at 1024 bytes. The same type goes both ways: the server
            // sends the challenge and the client answers on it.
            registrar.configurationBidirectional(hello, VPayload.codec(hello, 1024), this::hello);
            for (VChannel<?> channel : declared) {
                Identifier id = channel.id();
                CustomPacketPayload.Type<VPayload> type = types.get(id);
                StreamCodec<FriendlyByteBuf, VPayload> codec = VPayload.codec(type, channel.limit());
                // Any flow other than TO_CLIENT is treated as server-bound.
                if (channel.flow() == NetworkFingerprint.Flow.TO_CLIENT) {
                    registrar.playToClient(type, codec,
                        (payload, context) -> network.receivedFromServer(id, payload.bytes()));
                } else {
                    registrar.playToServer(type, codec, (payload, context) -> {
                        // Play payloads to the server always come from a server player.
                        if (context.player() instanceof ServerPlayer player) {
                            network.received(id, payload.bytes(), player);
                        }
                    });
                }
            }
        }

        /**
         * Gives every configuring connection the hello task; a client that cannot receive the
         * hello lacks the mod and is refused.
         */
        private void configure(RegisterConfigurationTasksEvent event) {
            var listener = event.getListener();
            network.close();
            if (!listener.hasChannel(hello)) {
                listener.disconnect(network.clientMissing());
                return;
            }
            event.register(new HelloTask(listener, listener::disconnect));
        }

        /** The hello in either direction: the server's challenge, or the client's answer. */
        private void hello(VPayload payload, IPayloadContext context) {
            if (context.flow() == PacketFlow.SERVERBOUND) {
                answered(payload.bytes(), context);
            } else if (client) {
                // This connection's server has the mod; its play channels may be used.
                helloFrom = new WeakReference<>(context.connection());
                context.reply(new VPayload(hello, network.clientAnswer(payload.bytes())));
            }
        }

        private void answered(byte[] answer, IPayloadContext context) {
            // remove() lets a challenge be answered at most once. A second or unsolicited answer
            // finds nothing and is refused.
            Pending sent = pending.remove(context.listener());
            Component refusal = sent == null
                ? network.versionMismatch("?")
                : network.checkAnswer(sent.challenge(), answer).orElse(null);
            if (refusal != null) {
                context.disconnect(refusal);
            } else {
                // Finishing the task lets the connection continue configuring.
                context.finishCurrentTask(taskType);
            }
        }

        /** Refuses every client that has not answered its hello in time. */
        private void expire() {
            int now = ++ticks;
            if (pending.isEmpty()) {
                return;
            }
            for (Map.Entry<Object, Pending> entry : pending.entrySet()) {
                // remove(key, value) succeeds once, so an answer arriving now is not also refused.
                if (now - entry.getValue().deadline() > 0 && pending.remove(entry.getKey(), entry.getValue())) {
                    entry.getValue().refuse().accept(network.versionMismatch("?"));
                }
            }
        }

        /** Stores the play type; the channel is registered with the payload handlers. */
        @Override
        public void added(VChannel<?> channel) {
            types.put(channel.id(), VPayload.type(channel.id()));
            declared.add(channel);
        }

        @Override
        public void sendTo(ServerPlayer player, VChannel<?> channel, byte[] bytes) {
            PacketDistributor.sendToPlayer(player, new VPayload(types.get(channel.id()), bytes));
        }

        @Override
        public void sendToServer(VChannel<?> channel, byte[] bytes) {
            if (client) {
                ClientHalf.send(new VPayload(types.get(channel.id()), bytes));
            }
        }

        /** The client connection's registries; {@code null} without one. */
        @Override
        public RegistryAccess clientRegistries() {
            return client ? VersionBridge.registries() : null;
        }

        @Override
        public boolean serverHasMod() {
            if (!client) {
                return false;
            }
            Connection current = VersionBridge.connection();
            return current != null && current == helloFrom.get();
        }

        @Override
        public void disconnectFromServer(Component reason) {
            if (client) {
                ClientHalf.disconnect(reason);
            }
        }

        /**
         * A hello sent and not yet answered: its challenge, the tick it expires at, and how to
         * disconnect its connection then.
         */
        private record Pending(UUID challenge, int deadline, Consumer<Component> refuse) {}

        /** Sends the challenge as the task's only action. */
        private final class HelloTask implements ICustomConfigurationTask {

            private final Object listener;
            private final Consumer<Component> refuse;

            HelloTask(Object listener, Consumer<Component> refuse) {
                this.listener = listener;
                this.refuse = refuse;
            }

            @Override
            public ConfigurationTask.Type type() {
                return taskType;
            }

            @Override
            public void run(Consumer<CustomPacketPayload> sender) {
                // A fresh random challenge for every hello; only this listener may answer it.
                UUID challenge = UUID.randomUUID();
                pending.put(listener, new Pending(challenge, ticks + ANSWER_TICKS, refuse));
                sender.accept(new VPayload(hello, network.serverHello(challenge).encode()));
            }
        }
    }

    /** The client-only sends; loaded only in the client distribution. */
    private static final class ClientHalf {

        private ClientHalf() {}

        static void send(CustomPacketPayload payload) {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            if (listener != null) {
                listener.send(new ServerboundCustomPayloadPacket(payload));
            }
        }

        static void disconnect(Component reason) {
            Connection connection = VersionBridge.connection();
            if (connection != null) {
                connection.disconnect(reason);
            }
        }
    }
}
