// Stand-in for the game's net.minecraft.world.item.crafting.RecipeManager (not served by any registry).
package net.minecraft.world.item.crafting;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;

/** The server's recipes by id, as loaded from data. */
public final class RecipeManager {
    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(byKey.get(key));
    }

    /** Replaces the known recipes (done when data is loaded). */
    public void replaceRecipes(Collection<RecipeHolder<?>> recipes) {
        byKey.clear();
        for (RecipeHolder<?> recipe : recipes) byKey.put(recipe.id(), recipe);
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return byKey.values();
    }
}
