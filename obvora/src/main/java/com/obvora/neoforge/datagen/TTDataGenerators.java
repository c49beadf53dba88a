package com.obvora.neoforge.datagen;

import java.util.List;
import java.util.Set;

import net.minecraft.data.DataGenerator;
import net.minecraft.data.PackOutput;
import net.minecraft.data.loot.LootTableProvider;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.neoforged.neoforge.data.event.GatherDataEvent;

/** Adds the mod's data providers when NeoForge gathers data; their JSON ships in src/generated/resources. */
public final class TTDataGenerators {

    private TTDataGenerators() {}

    public static void gather(GatherDataEvent event) {
        DataGenerator generator = event.getGenerator();
        PackOutput output = generator.getPackOutput();
        var lookup = event.getLookupProvider();
        var files = event.getExistingFileHelper();
        generator.addProvider(event.includeServer(), new TTRecipeProvider(output, lookup));
        generator.addProvider(event.includeServer(), new LootTableProvider(output, Set.of(),
                List.of(new LootTableProvider.SubProviderEntry(TTBlockLoot::new, LootContextParamSets.BLOCK)), lookup));
        // The item tags take the block tags' contents, so the block tags are added first.
        TTBlockTagsProvider blockTags = generator.addProvider(event.includeServer(),
                new TTBlockTagsProvider(output, lookup, files));
        generator.addProvider(event.includeServer(),
                new TTItemTagsProvider(output, lookup, blockTags.contentsGetter(), files));
    }
}
