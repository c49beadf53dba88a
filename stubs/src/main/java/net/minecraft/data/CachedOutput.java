// Stand-in for the game's net.minecraft.data.CachedOutput (not served by any registry).
package net.minecraft.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Where data providers write their files. */
@FunctionalInterface
public interface CachedOutput {
    /** Writes each file, skipping the write when the file already holds the same bytes. */
    CachedOutput NO_CACHE = (path, data) -> {
        if (Files.isRegularFile(path) && Arrays.equals(Files.readAllBytes(path), data)) return;
        Path parent = path.getParent();
        if (parent != null) Files.createDirectories(parent);
        Files.write(path, data);
    };

    void writeIfNeeded(Path path, byte[] data) throws IOException;
}
