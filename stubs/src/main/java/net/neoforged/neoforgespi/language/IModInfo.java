// Stand-in for NeoForge's net.neoforged.neoforgespi.language.IModInfo (not served by any registry).
package net.neoforged.neoforgespi.language;

/** What a mod declares about itself: id, name shown to players, version. */
public interface IModInfo {
    String getModId();

    String getDisplayName();

    /** The mod's version; its toString() is the version text. */
    Object getVersion();
}
