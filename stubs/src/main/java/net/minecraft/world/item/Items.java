// Stand-in for the game's net.minecraft.world.item.Items (not served by any registry).
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The game's own items that the mod names. */
public final class Items {
    public static final Item AIR = register("air");
    public static final Item BAMBOO = register("bamboo");
    public static final Item BLACK_DYE = register("black_dye");
    public static final Item BLACK_WOOL = register("black_wool");
    public static final Item BLUE_DYE = register("blue_dye");
    public static final Item BLUE_WOOL = register("blue_wool");
    public static final Item BONE_MEAL = register("bone_meal");
    public static final Item BROWN_WOOL = register("brown_wool");
    public static final Item CLAY_BALL = register("clay_ball");
    public static final Item COD = register("cod");
    public static final Item CYAN_WOOL = register("cyan_wool");
    public static final Item DIAMOND = register("diamond");
    public static final Item DIRT = register("dirt");
    public static final Item EMERALD = register("emerald");
    public static final Item FEATHER = register("feather");
    public static final Item GOLD_NUGGET = register("gold_nugget");
    public static final Item GREEN_WOOL = register("green_wool");
    public static final Item IRON_INGOT = register("iron_ingot");
    public static final Item IRON_NUGGET = register("iron_nugget");
    public static final Item LEATHER = register("leather");
    public static final Item LIME_WOOL = register("lime_wool");
    public static final Item MAGENTA_WOOL = register("magenta_wool");
    public static final Item ORANGE_WOOL = register("orange_wool");
    public static final Item PAPER = register("paper");
    public static final Item PURPLE_WOOL = register("purple_wool");
    public static final Item QUARTZ = register("quartz");
    public static final Item REDSTONE = register("redstone");
    public static final Item RED_WOOL = register("red_wool");
    public static final Item SLIME_BALL = register("slime_ball");
    public static final Item STICK = register("stick");
    public static final Item STRING = register("string");
    public static final Item WHITE_WOOL = register("white_wool");
    public static final Item YELLOW_WOOL = register("yellow_wool");

    private Items() {
    }

    private static Item register(String name) {
        ResourceKey<Item> key = ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
        // Every entry is made as a plain item with default properties, whereas in the game the
        // block forms listed here, such as air, dirt, bamboo and the wools, are block items tied
        // to their blocks.
        return Registry.register(BuiltInRegistries.ITEM, key, new Item(new Item.Properties().setId(key)));
    }
}
