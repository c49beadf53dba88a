// Stand-in for the game's net.minecraft.server.network.ServerCommonPacketListenerImpl (not served by any registry).
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executor;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.ServerCommonPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

/**
 * The server's end of a connection, shared by configuration and play: sends packets through the
 * connection, and hands arriving mod payloads to their registered handlers on the server thread.
 */
public abstract class ServerCommonPacketListenerImpl implements ServerCommonPacketListener, NetworkRegistry.Receiver {
    protected final MinecraftServer server;
    protected final Connection connection;
    private final GameProfile profile;
    private final Set<Identifier> channels = new HashSet<>();

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection, CommonListenerCookie cookie) {
        this.server = server;
        this.connection = connection;
        this.profile = cookie.gameProfile();
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    public GameProfile getOwner() {
        return profile;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    public void send(Packet<?> packet, PacketSendListener listener) {
        if (connection != null) connection.send(packet, listener);
    }

    @Override
    public void disconnect(Component reason) {
        if (connection != null) connection.disconnect(reason);
    }

    /** Records the payload ids the other side said it takes. */
    public void addChannels(Set<Identifier> ids) {
        channels.addAll(ids);
    }

    @Override
    public boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return channels.contains(type.id());
    }

    /** A mod payload arrived: it is decoded now and handled on the server thread. */
    @Override
    public void handleCustomPayload(ServerboundCustomPayloadPacket packet) {
        PayloadRegistration.Phase phase = protocol() == ConnectionProtocol.CONFIGURATION
                ? PayloadRegistration.Phase.CONFIGURATION : PayloadRegistration.Phase.PLAY;
        NetworkRegistry.handleModdedPayload(this, phase, PacketFlow.SERVERBOUND, packet.payload());
    }

    /** The sending player, once playing; null while configuring. */
    @Override
    public Player payloadPlayer() {
        return null;
    }

    @Override
    public RegistryAccess registryAccess() {
        return server.registryAccess();
    }

    @Override
    public Executor mainThread() {
        return server::execute;
    }

    @Override
    public boolean isAcceptingMessages() {
        return connection == null || connection.isConnected();
    }
}
