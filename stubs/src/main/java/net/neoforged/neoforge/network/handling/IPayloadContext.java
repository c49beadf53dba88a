// Stand-in for NeoForge's net.neoforged.neoforge.network.handling.IPayloadContext (not served by any registry).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

/** What a payload handler knows about the connection the payload came in on; the connection implements it. */
public interface IPayloadContext {
    /** The listener of the receiving side of the connection. */
    ICommonPacketListener listener();

    Connection connection();

    /** The player on this side of the connection: the sender on the server, the local player on the client. */
    Player player();

    /** The direction the payload travelled. */
    PacketFlow flow();

    /** Sends a payload back over the same connection. */
    void reply(CustomPacketPayload payload);

    /** Runs work on the side's main thread. */
    CompletableFuture<Void> enqueueWork(Runnable work);

    /** Marks a configuration task of this connection as done, so configuration can go on. */
    void finishCurrentTask(ConfigurationTask.Type type);

    /** Closes the connection with a reason shown to the player. */
    void disconnect(Component reason);
}
