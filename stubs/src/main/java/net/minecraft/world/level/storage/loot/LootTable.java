// Stand-in for the game's net.minecraft.world.level.storage.loot.LootTable (not served by any registry).
package net.minecraft.world.level.storage.loot;

/** What a block drops; the stand-in tables hold no pools. */
public final class LootTable {
    public static Builder lootTable() {
        return new Builder();
    }

    /** Builds a loot table. */
    public static final class Builder {
        public LootTable build() {
            return new LootTable();
        }
    }
}
