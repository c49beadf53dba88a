// Stand-in for Forge's net.minecraftforge.fml.loading.FMLPaths (not served by any registry).
package net.minecraftforge.fml.loading;

import java.nio.file.Path;

/** The game's folders, relative to the game directory. */
public enum FMLPaths {
    CONFIGDIR("config");

    /** The game directory; the loader may set it before mods are constructed. */
    public static Path gameDir = Path.of(".");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return gameDir.resolve(relative).toAbsolutePath().normalize();
    }
}
