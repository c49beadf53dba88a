// Stand-in for NeoForge's net.neoforged.fml.ModList (not served by any registry).
package net.neoforged.fml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

/** The mods the loader has loaded, by id. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = Collections.synchronizedMap(new LinkedHashMap<>());

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the loader for each mod it loads. */
    public void add(ModContainer container) {
        if (mods.putIfAbsent(container.getModId(), container) != null)
            throw new IllegalStateException("Mod " + container.getModId() + " is already loaded");
    }

    /** Called by the loader when it is shut down, so a new one can load again. */
    public void clear() {
        mods.clear();
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    /** Calls the action with each loaded mod's id and container, in load order. */
    public void forEachModContainer(BiConsumer<String, ModContainer> action) {
        List<ModContainer> loaded;
        synchronized (mods) {
            loaded = List.copyOf(mods.values());
        }
        for (ModContainer container : loaded) action.accept(container.getModId(), container);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }
}
