// Stand-in for Forge's net.minecraftforge.fml.ModContainer (not served by any registry).
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.forgespi.language.IModInfo;

/** One loaded mod: what it declares, its own event bus and the extensions it registered. */
public final class ModContainer {
    private final IModInfo modInfo;
    private final IEventBus eventBus;
    private final Map<Class<?>, Supplier<?>> extensions = new ConcurrentHashMap<>();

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
                // Gives back the plain String passed in, where Forge's IModInfo returns an
                // ArtifactVersion.
                return version;
            }
        };
        this.eventBus = Objects.requireNonNull(eventBus, "eventBus");
    }

    public String getModId() {
        return modInfo.getModId();
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Keeps one extension per type; a later registration replaces an earlier one. */
    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> extension) {
        extensions.put(Objects.requireNonNull(point, "point"), Objects.requireNonNull(extension, "extension"));
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> extension = extensions.get(point);
        // A supplier that returns null makes this throw, whereas Forge gives an empty Optional.
        return extension == null ? Optional.empty() : Optional.of(point.cast(extension.get()));
    }

    @Override
    public String toString() {
        return "ModContainer[" + getModId() + "]";
    }
}
