// Stand-in for the game's net.minecraft.world.level.storage.loot.parameters.LootContextParamSets (not served by any registry).
package net.minecraft.world.level.storage.loot.parameters;

/** The loot kinds the mod generates tables for. */
public final class LootContextParamSets {
    public static final LootContextParamSet BLOCK = new LootContextParamSet("minecraft:block");

    private LootContextParamSets() {}
}
