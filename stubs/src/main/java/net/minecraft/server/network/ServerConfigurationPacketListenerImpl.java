// Stand-in for the game's net.minecraft.server.network.ServerConfigurationPacketListenerImpl (not served by any registry).
package net.minecraft.server.network;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import net.minecraft.network.Connection;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.MinecraftServer;
import net.neoforged.neoforge.network.configuration.ICustomConfigurationTask;

/** The server's end of a configuring connection: runs its tasks one after another. */
public final class ServerConfigurationPacketListenerImpl extends ServerCommonPacketListenerImpl {
    private final Queue<ConfigurationTask> tasks = new ArrayDeque<>();
    private ConfigurationTask current;

    public ServerConfigurationPacketListenerImpl(MinecraftServer server, Connection connection,
            CommonListenerCookie cookie) {
        super(server, connection, cookie);
        if (connection != null) connection.setListener(this);
    }

    @Override
    public ConnectionProtocol protocol() {
        return ConnectionProtocol.CONFIGURATION;
    }

    /** Queues one task, to run after those already queued (before the configuration starts). */
    public void addTask(ConfigurationTask task) {
        tasks.add(task);
    }

    /** Queues the tasks and starts the first. */
    public void startConfiguration(List<ConfigurationTask> queued) {
        tasks.addAll(queued);
        startNextTask();
    }

    /** The running task, or null once all are done. */
    public ConfigurationTask currentTask() {
        return current;
    }

    /** A payload handler finished the running task. */
    @Override
    public void finishCurrentTask(ConfigurationTask.Type type) {
        completeTask(type);
    }

    /** Ends the running task, which must be of the given type, and starts the next. */
    public void completeTask(ConfigurationTask.Type type) {
        if (current == null || !current.type().equals(type)) {
            throw new IllegalStateException("Unexpected request for task finish, current task: "
                    + (current == null ? null : current.type()) + ", requested: " + type);
        }
        current = null;
        startNextTask();
    }

    private void startNextTask() {
        if (current != null) return;
        current = tasks.poll();
        if (current instanceof ICustomConfigurationTask custom) {
            custom.run(payload -> send(new ClientboundCustomPayloadPacket(payload)));
        } else if (current != null) {
            current.start(this::send);
        }
    }
}
