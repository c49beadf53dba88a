// Stand-in for the Fabric loader's net.fabricmc.loader.api.metadata.ModMetadata (not served by any registry).
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

/** What a loaded mod says of itself: its id, display name and version. */
public final class ModMetadata {
    private final String id;
    private final String name;
    private final Version version;

    public ModMetadata(String id, String name, Version version) {
        this.id = id;
        this.name = name;
        this.version = version;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }
}
