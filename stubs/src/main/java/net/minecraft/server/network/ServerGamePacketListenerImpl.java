// Stand-in for the game's net.minecraft.server.network.ServerGamePacketListenerImpl (not served by any registry).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The server's end of a playing player's connection. */
public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player,
            CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
        if (connection != null) connection.setListener(this);
    }

    @Override
    public ConnectionProtocol protocol() {
        return ConnectionProtocol.PLAY;
    }

    /** The connection closed: the player leaves the server. */
    @Override
    public void onDisconnect(Component reason) {
        player.disconnect();
        server.getPlayerList().remove(player);
    }

    @Override
    public ServerPlayer payloadPlayer() {
        return player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
