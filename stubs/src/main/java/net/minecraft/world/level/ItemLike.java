// Stand-in for the game's net.minecraft.world.level.ItemLike (not served by any registry).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

/** Something that has an item form. */
public interface ItemLike {
    Item asItem();
}
