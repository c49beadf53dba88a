// Stand-in for NeoForge's net.neoforged.fml.ModLoader (not served by any registry).
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Keeps the errors raised while mods load. */
public final class ModLoader {
    private static final List<Throwable> ERRORS = new CopyOnWriteArrayList<>();

    private ModLoader() {
    }

    /** Whether loading raised an error. */
    public static boolean hasErrors() {
        return !ERRORS.isEmpty();
    }

    /** Records an error raised while loading a mod. */
    public static void addError(Throwable error) {
        ERRORS.add(error);
    }

    /** Posts a mod-bus event on every loaded mod's bus, in load order. */
    public static <T extends Event & IModBusEvent> void postEvent(T event) {
        ModList.get().forEachModContainer((id, container) -> {
            if (container.getEventBus() != null) container.getEventBus().post(event);
        });
    }

    /** Forgets the recorded errors, for a loader started again in the same process. */
    public static void clearErrors() {
        ERRORS.clear();
    }
}
