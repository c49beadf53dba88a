// Stand-in for Forge's net.minecraftforge.event.network.CustomPayloadEvent (not served by any registry).
package net.minecraftforge.event.network;

import net.minecraft.network.Connection;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

/** A payload that arrived on a channel: its bytes and where it came from. */
public final class CustomPayloadEvent extends Event {
    private final FriendlyByteBuf payload;
    private final Context source;

    public CustomPayloadEvent(FriendlyByteBuf payload, Context source) {
        this.payload = payload;
        this.source = source;
    }

    public FriendlyByteBuf getPayload() {
        return payload;
    }

    public Context getSource() {
        return source;
    }

    /** The connection it arrived on, and the player who sent it (null when it arrived on the client). */
    public static final class Context {
        private final Connection connection;
        private final ServerPlayer sender;

        public Context(Connection connection, ServerPlayer sender) {
            this.connection = connection;
            this.sender = sender;
        }

        public Connection getConnection() {
            return connection;
        }

        public ServerPlayer getSender() {
            return sender;
        }
    }
}
