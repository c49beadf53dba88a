// Stand-in for the Fabric loader's net.fabricmc.api.ModInitializer (not served by any registry).
package net.fabricmc.api;

/** A mod's main entrypoint, called once by the loader on both sides. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
