// Stand-in for NeoForge's net.neoforged.fml.ModContainer (not served by any registry).
package net.neoforged.fml;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforgespi.language.IModInfo;

/** One loaded mod: what it declares, its own event bus and the extensions it registered. */
public class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

    public ModContainer(String modId, String displayName, String version, IEventBus eventBus) {
        Objects.requireNonNull(modId, "modId");
        Objects.requireNonNull(displayName, "displayName");
        Objects.requireNonNull(version, "version");
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }

            @Override
            public Object getVersion() {
                return version;
            }
        };
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /** The mod's own bus, or null for a mod that has none. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Keeps one extension per type; a later registration replaces an earlier one. */
    public <T> void registerExtensionPoint(Class<? super T> point, T extension) {
        extensions.put(Objects.requireNonNull(point, "point"), Objects.requireNonNull(extension, "extension"));
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        return Optional.ofNullable(point.cast(extensions.get(point)));
    }

    @Override
    public String toString() {
        return "ModContainer[" + getModId() + "]";
    }
}
