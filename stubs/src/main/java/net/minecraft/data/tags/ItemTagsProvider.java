// Stand-in for the game's net.minecraft.data.tags.ItemTagsProvider (not served by any registry).
package net.minecraft.data.tags;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.data.PackOutput;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

/** Generates item tags; the block tags are given so item tags can mirror them. */
public abstract class ItemTagsProvider extends IntrinsicHolderTagsProvider<Item> {
    /**
     * Nothing in this stub reads blockTags; the game's provider offers copy(), which writes a
     * block tag's entries into an item tag.
     */
    protected final CompletableFuture<TagsProvider.TagLookup<Block>> blockTags;

    public ItemTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider,
                            CompletableFuture<TagsProvider.TagLookup<Block>> blockTags, String modId,
                            ExistingFileHelper existingFileHelper) {
        super(output, Registries.ITEM, lookupProvider,
                item -> BuiltInRegistries.ITEM.getResourceKey(item)
                        .orElseThrow(() -> new IllegalStateException("Item " + item + " is not registered")),
                modId, existingFileHelper);
        this.blockTags = blockTags;
    }
}
