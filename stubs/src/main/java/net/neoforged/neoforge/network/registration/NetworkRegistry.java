// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry (not served by any registry).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Every payload type registered by every mod, looked up by phase and id when payloads are sent and received. */
public final class NetworkRegistry {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkRegistry.class);
    private static final Map<PayloadRegistration.Phase, Map<Identifier, PayloadRegistration<?>>> BY_PHASE =
            new ConcurrentHashMap<>();

    private NetworkRegistry() {
    }

    static void register(PayloadRegistration<?> registration) {
        Identifier id = registration.type().id();
        for (PayloadRegistration.Phase phase : registration.phases()) {
            Map<Identifier, PayloadRegistration<?>> ofPhase =
                    BY_PHASE.computeIfAbsent(phase, ignored -> new ConcurrentHashMap<>());
            if (ofPhase.putIfAbsent(id, registration) != null)
                throw new IllegalStateException("Payload " + id + " is already registered for " + phase);
        }
    }

    public static Optional<PayloadRegistration<?>> get(PayloadRegistration.Phase phase, Identifier id) {
        return Optional.ofNullable(BY_PHASE.getOrDefault(phase, Map.of()).get(id));
    }

    /** The ids registered for a phase: the channels this side announces to the other. */
    public static Set<Identifier> ids(PayloadRegistration.Phase phase) {
        return Set.copyOf(BY_PHASE.getOrDefault(phase, Map.of()).keySet());
    }

    /**
     * Receives a mod payload: it is written to bytes and read back with its registered codec (as
     * it would cross the wire), then its handler runs on the receiving side's main thread. A
     * payload with no registration for this phase and direction, or one its codec cannot read
     * back whole, is dropped and logged.
     */
    public static void handleModdedPayload(Receiver receiver, PayloadRegistration.Phase phase, PacketFlow flow,
            CustomPacketPayload payload) {
        Route other = route;
        if (other != null && other.handle(receiver, phase, flow, payload)) return;
        Identifier id = payload.type().id();
        PayloadRegistration<?> registration = get(phase, id).orElse(null);
        if (registration == null || !registration.allows(flow)) {
            LOGGER.warn("Dropped payload {}: not registered for {} {}", id, phase, flow);
            return;
        }
        RegistryAccess registries = receiver.registryAccess();
        FriendlyByteBuf buffer = phase == PayloadRegistration.Phase.PLAY && registries != null
                ? new RegistryFriendlyByteBuf(Unpooled.buffer(), registries)
                : new FriendlyByteBuf(Unpooled.buffer());
        CustomPacketPayload decoded;
        try {
            registration.encode(buffer, payload);
            decoded = registration.decode(buffer);
            if (buffer.isReadable()) {
                throw new IllegalStateException(buffer.readableBytes() + " bytes left unread");
            }
        } catch (RuntimeException unreadable) {
            LOGGER.warn("Dropped payload {}: it does not survive its codec", id, unreadable);
            return;
        } finally {
            buffer.release();
        }
        Context context = new Context(receiver, flow);
        receiver.mainThread().execute(() -> registration.handle(decoded, context));
    }

    private static volatile Route route;

    /**
     * The stand-in host of another loader (Fabric, Forge) hands the payloads of its own network
     * API to it here; what the route does not take goes on as above.
     */
    public static void setRoute(Route handler) {
        route = handler;
    }

    /** Takes a payload that arrived at a receiver; true when it took it. */
    @FunctionalInterface
    public interface Route {
        boolean handle(Receiver receiver, PayloadRegistration.Phase phase, PacketFlow flow, CustomPacketPayload payload);
    }

    /** Forgets every registration, for a game started again in the same process. */
    public static void clear() {
        BY_PHASE.clear();
    }

    /** The receiving end of a connection, as a payload's context needs it. */
    public interface Receiver extends ICommonPacketListener {
        Connection getConnection();

        /** The player on the receiving side, or null (while configuring). */
        Player payloadPlayer();

        /** The registries play payloads are read with; null while configuring. */
        RegistryAccess registryAccess();

        /** Runs work on the receiving side's main thread. */
        Executor mainThread();

        /** Ends the running configuration task of the given type; only a configuring server end can. */
        default void finishCurrentTask(ConfigurationTask.Type type) {
            throw new UnsupportedOperationException("Only a configuring server connection has configuration tasks");
        }
    }

    /** What a handler knows about the payload it handles. */
    private record Context(Receiver receiver, PacketFlow flow) implements IPayloadContext {
        @Override
        public ICommonPacketListener listener() {
            return receiver;
        }

        @Override
        public Connection connection() {
            return receiver.getConnection();
        }

        @Override
        public Player player() {
            return receiver.payloadPlayer();
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            connection().send(flow == PacketFlow.SERVERBOUND
                    ? new ClientboundCustomPayloadPacket(payload)
                    : new ServerboundCustomPayloadPacket(payload));
        }

        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            return CompletableFuture.runAsync(work, receiver.mainThread());
        }

        @Override
        public void finishCurrentTask(ConfigurationTask.Type type) {
            receiver.finishCurrentTask(type);
        }

        @Override
        public void disconnect(Component reason) {
            receiver.disconnect(reason);
        }
    }
}
