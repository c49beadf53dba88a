// Stand-in for the game's net.minecraft.world.item.component.BlockItemStateProperties (not served by any registry).
package net.minecraft.world.item.component;

import java.util.Map;

/** Block state property values a block item places its block with, by property name. */
public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public BlockItemStateProperties {
        properties = Map.copyOf(properties);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
