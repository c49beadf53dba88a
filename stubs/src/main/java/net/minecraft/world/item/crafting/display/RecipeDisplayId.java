// Stand-in for the game's net.minecraft.world.item.crafting.display.RecipeDisplayId (not served by any registry).
package net.minecraft.world.item.crafting.display;

/** The number a recipe is shown under in a recipe book. */
public record RecipeDisplayId(int index) {
}
