// Stand-in for the game's net.minecraft.data.recipes.RecipeOutput (not served by any registry).
package net.minecraft.data.recipes;

import com.google.gson.JsonObject;

import net.minecraft.resources.Identifier;

/** Receives the recipes a provider builds, as the JSON they are written as, with their unlocking advancement. */
public interface RecipeOutput {
    void accept(Identifier id, JsonObject recipe, RecipeCategory category, JsonObject advancement);
}
