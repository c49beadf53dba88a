// Stand-in for the Fabric loader's net.fabricmc.api.ClientModInitializer (not served by any registry).
package net.fabricmc.api;

/** A mod's client entrypoint, called once by the loader on the client, after the main entrypoints. */
@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
