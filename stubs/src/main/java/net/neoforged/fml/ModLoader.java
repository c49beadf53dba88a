// Stand-in for NeoForge's net.neoforged.fml.ModLoader (not served by any registry).
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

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

    /** Forgets the recorded errors, for a loader started again in the same process. */
    public static void clearErrors() {
        ERRORS.clear();
    }
}
