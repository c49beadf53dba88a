// Stand-in for the game's net.minecraft.world.flag.FeatureFlagRegistry (not served by any registry).
package net.minecraft.world.flag;

import java.util.Set;

/** The known feature flags. */
public final class FeatureFlagRegistry {
    private final FeatureFlagSet all;

    FeatureFlagRegistry(Set<String> names) {
        this.all = new FeatureFlagSet(names);
    }

    public FeatureFlagSet allFlags() {
        return all;
    }
}
