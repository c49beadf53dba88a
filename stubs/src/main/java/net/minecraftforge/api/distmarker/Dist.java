// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (not served by any registry).
package net.minecraftforge.api.distmarker;

/** The two distributions the game ships as: the client and the dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
