// Stand-in for the game's net.minecraft.world.item.crafting.display.RecipeDisplayEntry (not served by any registry).
package net.minecraft.world.item.crafting.display;

/** A recipe as a recipe book lists it. */
public record RecipeDisplayEntry(RecipeDisplayId id, RecipeDisplay display) {
}
