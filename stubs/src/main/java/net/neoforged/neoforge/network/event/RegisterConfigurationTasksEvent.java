// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterConfigurationTasksEvent (not served by any registry).
package net.neoforged.neoforge.network.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.network.ConfigurationTask;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.common.extensions.ICommonPacketListener;

/**
 * Posted on each mod bus for every connection that starts configuring; the tasks registered run
 * in order before the player joins.
 */
public final class RegisterConfigurationTasksEvent extends Event implements IModBusEvent {
    private final ICommonPacketListener listener;
    private final List<ConfigurationTask> tasks = new ArrayList<>();

    public RegisterConfigurationTasksEvent(ICommonPacketListener listener) {
        this.listener = listener;
    }

    public void register(ConfigurationTask task) {
        tasks.add(Objects.requireNonNull(task, "task"));
    }

    /** The configuring connection. */
    public ICommonPacketListener getListener() {
        return listener;
    }

    /** The tasks registered, in order, for the connection to run. */
    public List<ConfigurationTask> getConfigurationTasks() {
        return Collections.unmodifiableList(tasks);
    }
}
