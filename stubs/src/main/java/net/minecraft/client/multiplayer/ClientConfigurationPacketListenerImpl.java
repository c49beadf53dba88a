// Stand-in for the game's net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl (not served by any registry).
package net.minecraft.client.multiplayer;

import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ClientCommonPacketListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

/**
 * The client's side of a configuring connection: mod payloads go to their registered handlers on
 * the client's game thread (at its next tick).
 */
public final class ClientConfigurationPacketListenerImpl implements ClientCommonPacketListener, NetworkRegistry.Receiver {
    private final Connection connection;

    public ClientConfigurationPacketListenerImpl(Connection connection) {
        this.connection = connection;
        connection.setListener(this);
    }

    @Override
    public ConnectionProtocol protocol() {
        return ConnectionProtocol.CONFIGURATION;
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public void handleCustomPayload(ClientboundCustomPayloadPacket packet) {
        NetworkRegistry.handleModdedPayload(this, PayloadRegistration.Phase.CONFIGURATION, PacketFlow.CLIENTBOUND,
                packet.payload());
    }

    @Override
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return NetworkRegistry.ids(PayloadRegistration.Phase.CONFIGURATION).contains(type.id());
    }

    @Override
    public void disconnect(Component reason) {
        connection.disconnect(reason);
    }

    /** No player exists while configuring. */
    @Override
    public Player payloadPlayer() {
        return null;
    }

    /** Configuration payloads are read without registries. */
    @Override
    public RegistryAccess registryAccess() {
        return null;
    }

    @Override
    public Executor mainThread() {
        Minecraft minecraft = Minecraft.getInstance();
        // With no Minecraft instance the task runs at once on the calling thread; the game's
        // listener always schedules onto the running client.
        return minecraft == null ? Runnable::run : minecraft::schedule;
    }
}
