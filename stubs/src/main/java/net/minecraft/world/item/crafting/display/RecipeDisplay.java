// Stand-in for the game's net.minecraft.world.item.crafting.display.RecipeDisplay (not served by any registry).
package net.minecraft.world.item.crafting.display;

/** How a recipe is shown: at least its result. */
public interface RecipeDisplay {
    SlotDisplay result();
}
