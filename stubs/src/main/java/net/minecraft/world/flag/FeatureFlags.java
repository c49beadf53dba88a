// Stand-in for the game's net.minecraft.world.flag.FeatureFlags (not served by any registry).
package net.minecraft.world.flag;

import java.util.Set;

/** The game's feature flags. */
public final class FeatureFlags {
    public static final FeatureFlagRegistry REGISTRY = new FeatureFlagRegistry(Set.of("minecraft:vanilla"));

    private FeatureFlags() {
    }
}
