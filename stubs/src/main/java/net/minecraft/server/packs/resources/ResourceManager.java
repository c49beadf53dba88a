// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManager (not served by any registry).
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Gives the resources of the loaded packs by id. */
public interface ResourceManager {
    /** An empty manager: it has no resources. */
    ResourceManager EMPTY = id -> Optional.empty();

    Optional<Resource> getResource(Identifier id);

    /** Opens a resource; fails when there is none. */
    default InputStream open(Identifier id) throws IOException {
        Resource resource = getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
        return resource.open();
    }

    /** One resource's contents. */
    @FunctionalInterface
    interface Resource {
        InputStream open() throws IOException;
    }
}
