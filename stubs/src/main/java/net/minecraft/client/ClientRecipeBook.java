// Stand-in for the game's net.minecraft.client.ClientRecipeBook (not served by any registry).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.recipebook.RecipeCollection;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

/** The recipes the server told this player about. */
public final class ClientRecipeBook {
    private final List<RecipeDisplayEntry> known = new ArrayList<>();

    public void add(RecipeDisplayEntry entry) {
        known.add(entry);
    }

    /** The known recipes, one collection each, in the order they were added. */
    public List<RecipeCollection> getCollections() {
        List<RecipeCollection> collections = new ArrayList<>();
        for (RecipeDisplayEntry entry : known) {
            collections.add(new RecipeCollection(List.of(entry)));
        }
        return collections;
    }
}
