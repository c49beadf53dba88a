// Stand-in for NeoForge's net.neoforged.neoforge.network.configuration.ICustomConfigurationTask (not served by any registry).
package net.neoforged.neoforge.network.configuration;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.network.ConfigurationTask;

/**
 * A configuration task that talks to the client in payloads. It stays current until a handler
 * calls {@code finishCurrentTask} with its type.
 */
public interface ICustomConfigurationTask extends ConfigurationTask {
    /** Starts the task; the sender sends payloads to the configuring client. */
    void run(Consumer<CustomPacketPayload> sender);

    /** Packet-level start is not how these tasks run: the connection calls {@link #run} instead. */
    @Override
    default void start(Consumer<Packet<?>> sender) {
        throw new UnsupportedOperationException("Custom configuration tasks are started with run(Consumer<CustomPacketPayload>)");
    }
}
