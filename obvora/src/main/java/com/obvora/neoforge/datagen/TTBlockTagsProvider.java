/*
 * Writes block tags during data generation, under the obvora mod id. Its one entry puts the chair
 * and both game tables into the vanilla axe-mineable tag, so axes are their effective tool.
 */
package com.obvora.neoforge.datagen;

import com.obvora.neoforge.registry.TTBlocks;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.BlockTagsProvider;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

import org.jetbrains.annotations.Nullable;

public class TTBlockTagsProvider extends BlockTagsProvider {

    public TTBlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup,
                               @Nullable ExistingFileHelper existingFileHelper) {
        super(output, lookup, "obvora", existingFileHelper);
    }

    @Override
    protected void addTags(HolderLookup.Provider provider) {
        // The appender adds to the vanilla tag rather than replacing it, so blocks that other
        // sources add to this tag keep their entries.
        tag(BlockTags.MINEABLE_WITH_AXE)
            .add(TTBlocks.GAME_CHAIR.get())
            .add(TTBlocks.LARGE_GAME_TABLE.get())
            .add(TTBlocks.SMALL_GAME_TABLE.get());
    }
}
