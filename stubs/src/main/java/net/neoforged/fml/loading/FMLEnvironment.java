// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment (not served by any registry).
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

/** The side the game runs as and whether it runs from a released build; set by the loader at start. */
public final class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;

    private FMLEnvironment() {
    }
}
