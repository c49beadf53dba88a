// Stand-in for NeoForge's net.neoforged.fml.loading.FMLPaths (not served by any registry).
package net.neoforged.fml.loading;

import java.nio.file.Path;

/** The game's folders; GAMEDIR is set by the loader, the others lie inside it. */
public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static volatile Path gameDir = Path.of("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Sets the game folder the other paths are resolved in. */
    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath().normalize();
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }
}
