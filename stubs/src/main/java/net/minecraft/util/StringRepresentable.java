// Stand-in for the game's net.minecraft.util.StringRepresentable (not served by any registry).
package net.minecraft.util;

/** A value with a stable lower-case name (used for block state property values). */
public interface StringRepresentable {
    String getSerializedName();
}
