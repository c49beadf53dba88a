// Stand-in for the Fabric loader's net.fabricmc.api.EnvType (not served by any registry).
package net.fabricmc.api;

/** The side the loader runs: a game client or a dedicated server. */
public enum EnvType {
    CLIENT,
    SERVER
}
