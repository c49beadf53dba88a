// Stand-in for the game's net.minecraft.server.packs.PackType (not served by any registry).
package net.minecraft.server.packs;

/** Client assets or server data. */
public enum PackType {
    CLIENT_RESOURCES,
    SERVER_DATA
}
