// Stand-in for NeoForge's net.neoforged.api.distmarker.Dist (not served by any registry).
package net.neoforged.api.distmarker;

/** The two sides a game can run as. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }

    public boolean isDedicatedServer() {
        return this == DEDICATED_SERVER;
    }
}
