// Stand-in for the game's net.minecraft.data.recipes.RecipeProvider (not served by any registry).
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderLookup;
import net.minecraft.data.CachedOutput;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/**
 * Generates recipes: {@link #buildRecipes} declares them, {@link #run} writes each to
 * data/&lt;namespace&gt;/recipe/ and its unlocking advancement to data/&lt;namespace&gt;/advancement/recipes/.
 */
public class RecipeProvider implements DataProvider {
    private final PackOutput.PathProvider recipePaths;
    private final PackOutput.PathProvider advancementPaths;
    private final CompletableFuture<HolderLookup.Provider> registries;

    public RecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        this.recipePaths = output.createPathProvider(PackOutput.Target.DATA_PACK, "recipe");
        this.advancementPaths = output.createPathProvider(PackOutput.Target.DATA_PACK, "advancement");
        this.registries = registries;
    }

    protected void buildRecipes(RecipeOutput output) {
    }

    @Override
    public CompletableFuture<?> run(CachedOutput cache) {
        return registries.thenCompose(lookup -> {
            Map<Identifier, Boolean> seen = new LinkedHashMap<>();
            List<CompletableFuture<?>> writes = new ArrayList<>();
            buildRecipes((id, recipe, category, advancement) -> {
                if (seen.putIfAbsent(id, Boolean.TRUE) != null) throw new IllegalStateException("Duplicate recipe " + id);
                writes.add(DataProvider.saveStable(cache, recipe, recipePaths.json(id)));
                if (advancement != null) {
                    Identifier advancementId = id.withPrefix("recipes/" + category.getFolderName() + "/");
                    writes.add(DataProvider.saveStable(cache, advancement, advancementPaths.json(advancementId)));
                }
            });
            return CompletableFuture.allOf(writes.toArray(CompletableFuture[]::new));
        });
    }

    /** Unlocks when the player's inventory holds an item of the tag. */
    protected static Criterion has(TagKey<Item> tag) {
        return inventoryChanged("#" + tag.location());
    }

    /** Unlocks when the player's inventory holds the item. */
    protected static Criterion has(ItemLike item) {
        return inventoryChanged(ShapedRecipeBuilder.itemId(item).toString());
    }

    private static Criterion inventoryChanged(String items) {
        JsonObject predicate = new JsonObject();
        predicate.addProperty("items", items);
        JsonArray predicates = new JsonArray();
        predicates.add(predicate);
        JsonObject conditions = new JsonObject();
        conditions.add("items", predicates);
        return new Criterion("minecraft:inventory_changed", conditions);
    }

    @Override
    public String getName() {
        return "Recipes";
    }
}
