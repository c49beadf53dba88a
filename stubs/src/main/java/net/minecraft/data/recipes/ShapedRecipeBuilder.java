// Stand-in for the game's net.minecraft.data.recipes.ShapedRecipeBuilder (not served by any registry).
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.advancements.Criterion;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

/** Builds one shaped crafting recipe: rows of symbols, what each symbol stands for, and what unlocks it. */
public final class ShapedRecipeBuilder {
    private final RecipeCategory category;
    private final Item result;
    private final int count;
    private final List<String> rows = new ArrayList<>();
    private final Map<Character, String> key = new LinkedHashMap<>();
    private final Map<String, Criterion> criteria = new LinkedHashMap<>();

    private ShapedRecipeBuilder(RecipeCategory category, ItemLike result, int count) {
        this.category = category;
        this.result = result.asItem();
        this.count = count;
    }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result) {
        return shaped(category, result, 1);
    }

    public static ShapedRecipeBuilder shaped(RecipeCategory category, ItemLike result, int count) {
        return new ShapedRecipeBuilder(category, result, count);
    }

    public ShapedRecipeBuilder define(Character symbol, TagKey<Item> tag) {
        return define(symbol, "#" + tag.location());
    }

    public ShapedRecipeBuilder define(Character symbol, ItemLike item) {
        return define(symbol, itemId(item).toString());
    }

    private ShapedRecipeBuilder define(Character symbol, String ingredient) {
        if (key.containsKey(symbol)) throw new IllegalArgumentException("Symbol '" + symbol + "' is already defined!");
        if (symbol == ' ') throw new IllegalArgumentException("Symbol ' ' (whitespace) is reserved and cannot be defined");
        key.put(symbol, ingredient);
        return this;
    }

    /**
     * Neither the row count nor the width is limited here; the game's shaped recipe format allows
     * at most three rows of at most three symbols, so a larger pattern fails when the game loads
     * the recipe.
     */
    public ShapedRecipeBuilder pattern(String row) {
        if (!rows.isEmpty() && row.length() != rows.getFirst().length())
            throw new IllegalArgumentException("Pattern must be the same width on every line!");
        rows.add(row);
        return this;
    }

    public ShapedRecipeBuilder unlockedBy(String name, Criterion criterion) {
        criteria.put(name, criterion);
        return this;
    }

    /** Saves the recipe under the result item's id. */
    public void save(RecipeOutput output) {
        save(output, itemId(result));
    }

    public void save(RecipeOutput output, Identifier id) {
        validate(id);
        output.accept(id, recipeJson(), category, advancementJson(id));
    }

    private void validate(Identifier id) {
        if (rows.isEmpty()) throw new IllegalStateException("No pattern is defined for shaped recipe " + id + "!");
        Set<Character> unused = new LinkedHashSet<>(key.keySet());
        for (String row : rows) {
            for (char symbol : row.toCharArray()) {
                if (symbol == ' ') continue;
                if (!key.containsKey(symbol))
                    throw new IllegalStateException("Pattern in recipe " + id + " uses undefined symbol '" + symbol + "'");
                unused.remove(symbol);
            }
        }
        if (!unused.isEmpty())
            throw new IllegalStateException("Ingredients are defined but not used in pattern for recipe " + id);
        if (criteria.isEmpty()) throw new IllegalStateException("No way of obtaining recipe " + id);
    }

    private JsonObject recipeJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shaped");
        json.addProperty("category", category.craftingCategory());
        JsonObject keyJson = new JsonObject();
        key.forEach((symbol, ingredient) -> keyJson.addProperty(String.valueOf(symbol), ingredient));
        json.add("key", keyJson);
        JsonArray pattern = new JsonArray();
        rows.forEach(pattern::add);
        json.add("pattern", pattern);
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("count", count);
        resultJson.addProperty("id", itemId(result).toString());
        json.add("result", resultJson);
        return json;
    }

    private JsonObject advancementJson(Identifier id) {
        JsonObject criteriaJson = new JsonObject();
        JsonObject unlocked = new JsonObject();
        unlocked.addProperty("recipe", id.toString());
        criteriaJson.add("has_the_recipe", new Criterion("minecraft:recipe_unlocked", unlocked).toJson());
        JsonArray anyOf = new JsonArray();
        anyOf.add("has_the_recipe");
        criteria.forEach((name, criterion) -> {
            criteriaJson.add(name, criterion.toJson());
            anyOf.add(name);
        });
        JsonArray requirements = new JsonArray();
        requirements.add(anyOf);
        JsonArray recipes = new JsonArray();
        recipes.add(id.toString());
        JsonObject rewards = new JsonObject();
        rewards.add("recipes", recipes);
        JsonObject json = new JsonObject();
        json.addProperty("parent", "minecraft:recipes/root");
        json.add("criteria", criteriaJson);
        json.add("requirements", requirements);
        json.add("rewards", rewards);
        return json;
    }

    /** The registry id of an item; fails for an item that is not registered. */
    static Identifier itemId(ItemLike item) {
        Identifier id = BuiltInRegistries.ITEM.getKey(item.asItem());
        if (id == null) throw new IllegalStateException("Item " + item.asItem() + " is not registered");
        return id;
    }
}
