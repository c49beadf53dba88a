// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyConflictContext (not served by any registry).
package net.neoforged.neoforge.client.settings;

/** The standard key contexts; a universal mapping is live everywhere. */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL;

    @Override
    public boolean isActive() {
        return true;
    }
}
