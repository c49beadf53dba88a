// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.IKeyConflictContext (not served by any registry).
package net.neoforged.neoforge.client.settings;

/** When a key mapping is live. */
public interface IKeyConflictContext {
    boolean isActive();
}
