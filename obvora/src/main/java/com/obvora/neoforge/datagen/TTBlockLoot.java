/*
 * Builds this mod's block loot tables during data generation. generate adds one table per block,
 * and getKnownBlocks names the same three blocks so that the base class can match the two.
 */
package com.obvora.neoforge.datagen;

import com.obvora.neoforge.registry.TTBlocks;

import java.util.List;
import java.util.Set;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.loot.BlockLootSubProvider;
import net.minecraft.world.flag.FeatureFlags;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Block loot: the chair and small table drop themselves; the large table gets an empty table.
 */
public class TTBlockLoot extends BlockLootSubProvider {

    public TTBlockLoot(HolderLookup.Provider registries) {
        // The empty set means no item is exempt from the explosion handling that dropSelf builds
        // into its tables.
        super(Set.of(), FeatureFlags.REGISTRY.allFlags(), registries);
    }

    @Override
    protected void generate() {
        dropSelf(TTBlocks.GAME_CHAIR.get());
        dropSelf(TTBlocks.SMALL_GAME_TABLE.get());
        add(TTBlocks.LARGE_GAME_TABLE.get(), LootTable.lootTable()); // empty table: drops nothing
    }

    @Override
    protected Iterable<Block> getKnownBlocks() {
        // Must list exactly the blocks that generate gives a table. The base class rejects a
        // listed block that has no table, and a table for a block not listed here.
        return List.of(TTBlocks.GAME_CHAIR.get(), TTBlocks.LARGE_GAME_TABLE.get(),
            TTBlocks.SMALL_GAME_TABLE.get());
    }
}
