// Stand-in for the game's net.minecraft.world.flag.FeatureFlagSet (not served by any registry).
package net.minecraft.world.flag;

import java.util.Set;

/** A set of enabled feature flags, by name. */
public final class FeatureFlagSet {
    private final Set<String> flags;

    FeatureFlagSet(Set<String> flags) {
        this.flags = Set.copyOf(flags);
    }

    public boolean contains(String flag) {
        return flags.contains(flag);
    }

    @Override
    public String toString() {
        return flags.toString();
    }
}
