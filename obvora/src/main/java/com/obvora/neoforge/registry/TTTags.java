package com.obvora.neoforge.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;

public final class TTTags {
    private TTTags() {}

    /**
     * The item tag obvora:stakes. Its members are set by tag data files, not in code.
     */
    public static final TagKey<Item> STAKES = TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("obvora", "stakes"));
}
