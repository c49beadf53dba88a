// Stand-in for NeoForge's net.neoforged.fml.IExtensionPoint (not served by any registry).
package net.neoforged.fml;

/** Marker for the extensions a mod container can carry. */
public interface IExtensionPoint {
}
