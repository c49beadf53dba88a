// Stand-in for the game's net.minecraft.data.recipes.RecipeCategory (not served by any registry).
package net.minecraft.data.recipes;

/** The recipe book group a generated recipe and its unlocking advancement are filed under. */
public enum RecipeCategory {
    BUILDING_BLOCKS("building_blocks", "building"),
    DECORATIONS("decorations", "misc"),
    REDSTONE("redstone", "redstone"),
    TRANSPORTATION("transportation", "misc"),
    TOOLS("tools", "equipment"),
    COMBAT("combat", "equipment"),
    FOOD("food", "misc"),
    BREWING("brewing", "misc"),
    MISC("misc", "misc");

    private final String folderName;
    private final String craftingCategory;

    RecipeCategory(String folderName, String craftingCategory) {
        this.folderName = folderName;
        this.craftingCategory = craftingCategory;
    }

    /** The folder below advancement/recipes/ the unlocking advancement goes to. */
    public String getFolderName() {
        return folderName;
    }

    /** The crafting book category written into a crafting recipe. */
    String craftingCategory() {
        return craftingCategory;
    }
}
