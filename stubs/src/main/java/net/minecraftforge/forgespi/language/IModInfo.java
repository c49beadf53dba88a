// Stand-in for Forge's net.minecraftforge.forgespi.language.IModInfo (not served by any registry).
package net.minecraftforge.forgespi.language;

/** What a mod declares about itself in its mods.toml. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The version; its toString() is the version text. */
    Object getVersion();
}
