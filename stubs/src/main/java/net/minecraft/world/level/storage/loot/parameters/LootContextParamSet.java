// Stand-in for the game's net.minecraft.world.level.storage.loot.parameters.LootContextParamSet (not served by any registry).
package net.minecraft.world.level.storage.loot.parameters;

/** The kind of loot a table is rolled for, named as its JSON "type". */
public record LootContextParamSet(String type) {
}
