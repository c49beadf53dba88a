// Stand-in for the game's net.minecraft.data.loot.BlockLootSubProvider (not served by any registry).
package net.minecraft.data.loot;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Generates block loot tables: {@link #generate()} declares one table per block, and every block
 * of {@link #getKnownBlocks()} must get exactly one.
 */
public abstract class BlockLootSubProvider {
    protected final Set<Item> explosionResistant;
    protected final FeatureFlagSet enabledFeatures;
    protected final HolderLookup.Provider registries;
    private final Map<Block, Table> tables = new LinkedHashMap<>();

    protected BlockLootSubProvider(Set<Item> explosionResistant, FeatureFlagSet enabledFeatures,
                                   HolderLookup.Provider registries) {
        this.explosionResistant = explosionResistant;
        this.enabledFeatures = enabledFeatures;
        this.registries = registries;
    }

    protected abstract void generate();

    protected abstract Iterable<Block> getKnownBlocks();

    /** The block drops its own item, once, when it survives the explosion that broke it (unless explosion resistant). */
    protected void dropSelf(Block block) {
        put(block, new Table(block.asItem(), null));
    }

    /** The block gets the given table. */
    protected void add(Block block, LootTable.Builder builder) {
        put(block, new Table(null, builder));
    }

    private void put(Block block, Table table) {
        if (tables.putIfAbsent(block, table) != null)
            throw new IllegalStateException("Duplicate loot table for block " + blockId(block));
    }

    /**
     * Runs {@link #generate()} and hands each table to the output as the JSON it is written as,
     * under blocks/&lt;block path&gt; in the block's namespace. Fails when a known block has no
     * table or a table's block is not known.
     */
    public void generate(BiConsumer<Identifier, JsonObject> output) {
        tables.clear();
        generate();
        Set<Block> missing = new LinkedHashSet<>();
        Map<Block, Table> unlisted = new LinkedHashMap<>(tables);
        for (Block block : getKnownBlocks()) {
            if (unlisted.remove(block) == null) missing.add(block);
        }
        if (!missing.isEmpty()) throw new IllegalStateException("Missing loot table for " + ids(missing));
        if (!unlisted.isEmpty()) throw new IllegalStateException("Created block loot tables for non-blocks: " + ids(unlisted.keySet()));
        tables.forEach((block, table) -> {
            Identifier blockId = blockId(block);
            Identifier tableId = blockId.withPrefix("blocks/");
            output.accept(tableId, table.toJson(tableId, explosionResistant));
        });
    }

    private static Identifier blockId(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        if (id == null) throw new IllegalStateException("Block " + block + " is not registered");
        return id;
    }

    private static String ids(Set<Block> blocks) {
        return blocks.stream().map(block -> blockId(block).toString()).toList().toString();
    }

    /**
     * One declared table: the block's own item, or a builder. The builders of these stand-ins
     * hold no pools, so a builder table is written as a table with none.
     */
    private record Table(Item selfDrop, LootTable.Builder builder) {
        JsonObject toJson(Identifier tableId, Set<Item> explosionResistant) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "minecraft:block");
            if (selfDrop != null) {
                JsonObject entry = new JsonObject();
                entry.addProperty("type", "minecraft:item");
                entry.addProperty("name", BuiltInRegistries.ITEM.getKey(selfDrop).toString());
                JsonArray entries = new JsonArray();
                entries.add(entry);
                JsonObject pool = new JsonObject();
                pool.addProperty("bonus_rolls", 0.0);
                if (!explosionResistant.contains(selfDrop)) {
                    JsonObject survives = new JsonObject();
                    survives.addProperty("condition", "minecraft:survives_explosion");
                    JsonArray conditions = new JsonArray();
                    conditions.add(survives);
                    pool.add("conditions", conditions);
                }
                pool.add("entries", entries);
                pool.addProperty("rolls", 1.0);
                JsonArray pools = new JsonArray();
                pools.add(pool);
                json.add("pools", pools);
            }
            json.addProperty("random_sequence", tableId.toString());
            return json;
        }
    }
}
