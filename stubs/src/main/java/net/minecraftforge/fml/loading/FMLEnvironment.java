// Stand-in for Forge's net.minecraftforge.fml.loading.FMLEnvironment (not served by any registry).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** What the loader found at start: which distribution runs, and whether it is a production install. */
public final class FMLEnvironment {
    /** Set by the loader before any mod is constructed. */
    public static Dist dist = Dist.DEDICATED_SERVER;
    public static boolean production = true;

    private FMLEnvironment() {
    }
}
