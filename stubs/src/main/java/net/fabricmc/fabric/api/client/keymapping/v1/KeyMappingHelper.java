// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper (not served by any registry).
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

/** The key mappings mods add to the game's controls, and the key each is bound to. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> ADDED = new ArrayList<>();

    private KeyMappingHelper() {
    }

    /** Adds the mapping; the same mapping or another of the same name is refused. */
    public static synchronized KeyMapping registerKeyMapping(KeyMapping mapping) {
        for (KeyMapping added : ADDED) {
            if (added == mapping || added.getName().equals(mapping.getName())) {
                throw new IllegalArgumentException("Attempted to register a key mapping twice: " + mapping.getName());
            }
        }
        ADDED.add(mapping);
        return mapping;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.getKey();
    }
}
