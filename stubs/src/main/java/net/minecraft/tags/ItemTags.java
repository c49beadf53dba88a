// Stand-in for the game's net.minecraft.tags.ItemTags (not served by any registry).
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Built-in item tags. */
public final class ItemTags {
    public static final TagKey<Item> PLANKS = create("planks");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
