// Stand-in for the game's net.minecraft.world.item.crafting.RecipeHolder (not served by any registry).
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceKey;

/** A recipe with its id. */
public record RecipeHolder<T extends Recipe<?>>(ResourceKey<Recipe<?>> id, T value) {
}
