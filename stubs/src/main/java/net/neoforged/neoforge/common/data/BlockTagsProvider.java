// Stand-in for NeoForge's net.neoforged.neoforge.common.data.BlockTagsProvider (not served by any registry).
package net.neoforged.neoforge.common.data;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.IntrinsicHolderTagsProvider;
import net.minecraft.world.level.block.Block;

/** Generates block tags, entries given as the blocks themselves. */
public abstract class BlockTagsProvider extends IntrinsicHolderTagsProvider<Block> {
    public BlockTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider, String modId,
                             ExistingFileHelper existingFileHelper) {
        super(output, Registries.BLOCK, lookupProvider,
                block -> BuiltInRegistries.BLOCK.getResourceKey(block)
                        .orElseThrow(() -> new IllegalStateException("Block " + block + " is not registered")),
                modId, existingFileHelper);
    }
}
