// Stand-in for the game's net.minecraft.network.Connection (not served by any registry).
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;

/**
 * One end of a connection. Two ends joined with {@link #connectInMemory} hand each sent packet to the
 * other end's listener in the same process. As a netty handler it can also sit on a channel (for
 * example an EmbeddedChannel): packets read from the channel go to the listener, and sends without a
 * joined end are written to the channel.
 */
public class Connection extends SimpleChannelInboundHandler<Packet<?>> {
    private final PacketFlow receiving;
    private PacketListener packetListener;
    private Connection peer;
    private Channel channel;
    private boolean connected = true;
    private Component disconnectedReason;

    public Connection(PacketFlow receiving) {
        this.receiving = receiving;
    }

    /** Joins a client end and a server end. */
    public static void connectInMemory(Connection client, Connection server) {
        client.peer = server;
        server.peer = client;
    }

    @Override
    public void handlerAdded(ChannelHandlerContext context) {
        this.channel = context.channel();
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        this.channel = context.channel();
    }

    @Override
    public void channelInactive(ChannelHandlerContext context) {
        disconnect(Component.translatableWithFallback("disconnect.endOfStream", "The connection ended"));
    }

    @Override
    protected void channelRead0(ChannelHandlerContext context, Packet<?> packet) {
        receive(packet);
    }

    public Channel channel() {
        return channel;
    }

    public PacketFlow getReceiving() {
        return receiving;
    }

    public PacketFlow getSending() {
        return receiving.getOpposite();
    }

    public void setListener(PacketListener listener) {
        this.packetListener = listener;
    }

    public PacketListener getPacketListener() {
        return packetListener;
    }

    public boolean isConnected() {
        return connected && (channel == null || channel.isOpen());
    }

    public boolean isMemoryConnection() {
        return true;
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }

    public void send(Packet<?> packet) {
        send(packet, null);
    }

    /**
     * Hands the packet to the joined end's listener, or else writes it to the channel; with
     * neither, or when closed, it is dropped and the listener told of the failure.
     */
    public void send(Packet<?> packet, PacketSendListener listener) {
        try {
            if (!isConnected()) {
                throw new IllegalStateException("Connection is closed");
            }
            if (peer != null) {
                if (!peer.isConnected()) throw new IllegalStateException("Connection is closed");
                peer.receive(packet);
            } else if (channel != null) {
                channel.writeAndFlush(packet);
            } else {
                throw new IllegalStateException("Connection has no other end");
            }
        } catch (IllegalStateException e) {
            if (listener != null) listener.onFailure(e);
            return;
        }
        if (listener != null) listener.onSuccess();
    }

    /** Lets this end's listener handle an arriving packet. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void receive(Packet<?> packet) {
        if (packetListener == null || !packetListener.isAcceptingMessages()) return;
        ((Packet) packet).handle(packetListener);
    }

    public void disconnect(Component reason) {
        if (!connected) return;
        connected = false;
        disconnectedReason = reason;
        if (packetListener != null) packetListener.onDisconnect(reason);
        if (peer != null && peer.connected) peer.disconnect(reason);
        if (channel != null && channel.isOpen()) channel.close();
    }
}
