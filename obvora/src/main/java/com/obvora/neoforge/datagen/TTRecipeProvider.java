/*
 * Generates shaped crafting recipes during data generation: three furniture recipes written
 * inline, then one call to board per game id. board applies one shared grid, with a surface and an
 * accent ingredient chosen per game. Every recipe unlocks in the recipe book once a player holds
 * any planks, and each is saved under the id of its result item, so two recipes for one item would
 * clash.
 */
package com.obvora.neoforge.datagen;

import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.recipes.RecipeCategory;
import net.minecraft.data.recipes.RecipeOutput;
import net.minecraft.data.recipes.RecipeProvider;
import net.minecraft.data.recipes.ShapedRecipeBuilder;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

public class TTRecipeProvider extends RecipeProvider {

    public TTRecipeProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> registries) {
        super(output, registries);
    }

    @Override
    protected void buildRecipes(RecipeOutput output) {
        // Furniture
        ShapedRecipeBuilder.shaped(RecipeCategory.DECORATIONS, TTItems.GAME_CHAIR.get())
            .pattern("P  ").pattern("PPP").pattern("S S")
            .define('P', ItemTags.PLANKS).define('S', Items.STICK)
            .unlockedBy("has_planks", has(ItemTags.PLANKS))
            .save(output);
        // Needs four planks, two sticks, and one each of green and brown wool. The space in the
        // last row is an empty slot, not an ingredient.
        ShapedRecipeBuilder.shaped(RecipeCategory.DECORATIONS, TTItems.SMALL_GAME_TABLE.get())
            .pattern("WPB").pattern("PPP").pattern("S S")
            .define('W', Items.GREEN_WOOL).define('B', Items.BROWN_WOOL)
            .define('P', ItemTags.PLANKS).define('S', Items.STICK)
            .unlockedBy("has_planks", has(ItemTags.PLANKS))
            .save(output);
        // Eight planks around one iron ingot. No board grid can match this, since a board's top
        // centre is always wool, never a plank.
        ShapedRecipeBuilder.shaped(RecipeCategory.DECORATIONS, TTItems.LARGE_GAME_TABLE.get())
            .pattern("PPP").pattern("PIP").pattern("PPP")
            .define('P', ItemTags.PLANKS).define('I', Items.IRON_INGOT)
            .unlockedBy("has_planks", has(ItemTags.PLANKS))
            .save(output);

        // Game boards: each gets its own surface/accent pair.
        board(output, "chess", Items.WHITE_WOOL, Items.BLACK_WOOL);
        // A new board needs an unused surface/accent pair: two boards with the same pair would
        // give identical grids, and the crafting match would be ambiguous. For example, green wool
        // with redstone is ludo, and blue wool with redstone is connect_four.
        board(output, "checkers", Items.RED_WOOL, Items.BLACK_WOOL);
        board(output, "reversi", Items.WHITE_WOOL, Items.BLACK_DYE);
        board(output, "connect_four", Items.BLUE_WOOL, Items.REDSTONE);
        board(output, "go", Items.GREEN_WOOL, Items.BLACK_DYE);
        board(output, "go_13", Items.GREEN_WOOL, Items.GOLD_NUGGET);
        board(output, "go_19", Items.GREEN_WOOL, Items.DIAMOND);
        board(output, "morris", Items.PURPLE_WOOL, Items.STRING);
        board(output, "mancala", Items.BROWN_WOOL, Items.CLAY_BALL);
        board(output, "backgammon", Items.BROWN_WOOL, Items.LEATHER);
        board(output, "crazy_eights", Items.RED_WOOL, Items.PAPER);
        board(output, "go_fish", Items.CYAN_WOOL, Items.COD);
        board(output, "hearts", Items.RED_WOOL, Items.FEATHER);
        board(output, "dominoes", Items.WHITE_WOOL, Items.BONE_MEAL);
        board(output, "ludo", Items.GREEN_WOOL, Items.REDSTONE);
        board(output, "gin_rummy", Items.GREEN_WOOL, Items.PAPER);
        board(output, "cribbage", Items.BROWN_WOOL, Items.IRON_NUGGET);
        board(output, "spades", Items.BLUE_WOOL, Items.PAPER);
        board(output, "gomoku", Items.ORANGE_WOOL, Items.BLACK_DYE);
        board(output, "sea_battle", Items.BLUE_WOOL, Items.IRON_INGOT);
        board(output, "farkle", Items.LIME_WOOL, Items.BONE_MEAL);
        board(output, "klondike", Items.LIME_WOOL, Items.PAPER);
        board(output, "shogi", Items.YELLOW_WOOL, Items.GOLD_NUGGET);
        board(output, "dots_boxes", Items.WHITE_WOOL, Items.BLUE_DYE);
        board(output, "poker", Items.BLACK_WOOL, Items.GOLD_NUGGET);
        board(output, "blackjack", Items.BLACK_WOOL, Items.PAPER);
        board(output, "yahtzee", Items.WHITE_WOOL, Items.QUARTZ);
        board(output, "spider", Items.PURPLE_WOOL, Items.PAPER);
        board(output, "chinese_checkers", Items.MAGENTA_WOOL, Items.CLAY_BALL);
        board(output, "president", Items.YELLOW_WOOL, Items.PAPER);
        board(output, "mahjong", Items.WHITE_WOOL, Items.BAMBOO);
        board(output, "carrom", Items.BROWN_WOOL, Items.SLIME_BALL);
        board(output, "truco", Items.GREEN_WOOL, Items.STICK);
    }

    /**
     * Builds one board recipe: the surface sits in the top centre, the accent in the bottom
     * centre, and planks fill the other seven slots. For example, chess is white wool above and
     * black wool below, in a plank frame. gameId is passed straight to TTBoardItems.item to pick
     * the result item, and that item's id names the saved recipe.
     */
    private void board(RecipeOutput output, String gameId, ItemLike surface, ItemLike accent) {
        ShapedRecipeBuilder.shaped(RecipeCategory.DECORATIONS, TTBoardItems.item(gameId).get())
            .pattern("PSP").pattern("PPP").pattern("PAP")
            .define('P', ItemTags.PLANKS).define('S', surface).define('A', accent)
            .unlockedBy("has_planks", has(ItemTags.PLANKS))
            .save(output);
    }
}
