// Stand-in for the game's net.minecraft.server.network.ConfigurationTask (not served by any registry).
package net.minecraft.server.network;

import java.util.function.Consumer;
import net.minecraft.network.protocol.Packet;

/** A step a connection runs before the player joins. */
public interface ConfigurationTask {
    void start(Consumer<Packet<?>> sender);

    Type type();

    /** Names a kind of task. */
    record Type(String id) {
        @Override
        public String toString() {
            return id;
        }
    }
}
