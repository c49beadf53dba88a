package com.obvora.vlib.fabric.network.client;

import com.obvora.vlib.fabric.network.VFabricNetwork;
import com.obvora.vlib.network.VChannel;
import com.obvora.vlib.network.VNetwork;
import com.obvora.vlib.network.VPayload;

import java.lang.ref.WeakReference;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The client half of {@link VFabricNetwork.Transport}: answers the server's hello while the
 * connection configures, receives the client-bound play channels, and sends on the
 * server-bound ones. Made only in the client environment.
 */
public final class VFabricNetworkClient {

    private final VNetwork network;

    /** The connection whose server sent this network's hello; cleared with it. */
    private volatile WeakReference<Connection> helloFrom = new WeakReference<>(null);

    /**
     * Registers the hello receiver. The transport has already registered the hello type in both
     * configuration directions.
     */
    public VFabricNetworkClient(VNetwork network, VFabricNetwork.Transport transport) {
        this.network = network;
        ClientConfigurationNetworking.registerGlobalReceiver(transport.hello(), (payload, context) -> {
            // This connection's server has the mod; its play channels may be used.
            helloFrom = new WeakReference<>(context.networkHandler().getConnection());
            // Even an unreadable hello is answered, so the player sees the server's refusal.
            context.responseSender().sendPacket(
                new VPayload(transport.hello(), network.clientAnswer(payload.bytes())));
        });
    }

    /**
     * A client-bound channel was declared and its play type registered: payloads on it go to
     * the network, which decodes them against this connection's registries.
     */
    public void added(VChannel<?> channel, CustomPacketPayload.Type<VPayload> type) {
        Identifier id = channel.id();
        ClientPlayNetworking.registerGlobalReceiver(type,
            (payload, context) -> network.receivedFromServer(id, payload.bytes()));
    }

    /** Sends on a server-bound channel; without a play connection nothing is sent. */
    public void send(VPayload payload) {
        if (listener() != null) {
            ClientPlayNetworking.send(payload);
        }
    }

    /** The play connection's registries; {@code null} without one. */
    public RegistryAccess registries() {
        ClientPacketListener listener = listener();
        return listener == null ? null : listener.registryAccess();
    }

    /** Whether the server of the current play connection sent this network's hello. */
    public boolean serverHasMod() {
        ClientPacketListener listener = listener();
        return listener != null && listener.getConnection() == helloFrom.get();
    }

    /** Closes the play connection, if any, with the reason shown to the player. */
    public void disconnect(Component reason) {
        ClientPacketListener listener = listener();
        if (listener != null) {
            listener.getConnection().disconnect(reason);
        }
    }

    private static ClientPacketListener listener() {
        Minecraft minecraft = Minecraft.getInstance();
        return minecraft == null ? null : minecraft.getConnection();
    }
}
