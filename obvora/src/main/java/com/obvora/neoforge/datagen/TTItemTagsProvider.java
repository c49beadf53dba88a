/*
 * Writes the item tag TTTags.STAKES during data generation, listing the items that count as
 * stakes: six optional chip items from the highrollers namespace, then the vanilla emerald. The
 * block tag lookup goes only to the base constructor, and addTags copies no block tags.
 */
package com.obvora.neoforge.datagen;

import com.obvora.neoforge.registry.TTTags;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.data.tags.IntrinsicHolderTagsProvider;
import net.minecraft.data.tags.ItemTagsProvider;
import net.minecraft.data.tags.TagsProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.data.ExistingFileHelper;

import org.jetbrains.annotations.Nullable;

/** Item tags: the {@code stakes} bet tag. */
public class TTItemTagsProvider extends ItemTagsProvider {

    private static final String HIGH_ROLLERS = "highrollers";
    // Chip colours of `highrollers:chip_<colour>`. They are added as optional entries, so
    // missing ones are ignored. Emerald is always a stake.
    private static final String[] CHIPS = {"white", "red", "green", "black", "purple", "orange"};

    public TTItemTagsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookup,
                              CompletableFuture<TagsProvider.TagLookup<Block>> blockTags,
                              @Nullable ExistingFileHelper existingFileHelper) {
        super(output, lookup, blockTags, "obvora", existingFileHelper);
    }

    @Override
    protected void addTags(HolderLookup.Provider provider) {
        IntrinsicHolderTagsProvider.IntrinsicTagAppender<Item> stakes = tag(TTTags.STAKES);
        // Each colour becomes one id, in array order; for example "orange" yields
        // highrollers:chip_orange. addOptional writes it as a non-required entry rather than an
        // item reference.
        for (String colour : CHIPS)
            stakes.addOptional(ResourceLocation.fromNamespaceAndPath(HIGH_ROLLERS, "chip_" + colour));
        // Added by direct item reference, so it is written as a required entry, unlike the six
        // chip ids.
        stakes.add(Items.EMERALD);
    }
}
