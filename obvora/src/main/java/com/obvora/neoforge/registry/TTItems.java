/*
 * Registers one block item per furniture block, each built lazily and tied to its block through
 * the block's RegistryRef. The block is read with get() inside the supplier, so an item can only
 * be made once its block exists. The id given to setId has to match the name the item is
 * registered under.
 */
package com.obvora.neoforge.registry;

import com.obvora.neoforge.item.LargeGameTableItem;
import com.obvora.neoforge.item.SmallGameTableItem;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.platform.RegistryRef;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/**
 * Item registration.
 *
 * <p>Each entry sets its own {@code Properties} id, built through
 * {@link Platform}.
 */
public final class TTItems {
    private TTItems() {}

    public static final Platform.Registration<Item> ITEMS = Platform.registry(Registries.ITEM);

    /**
     * useBlockDescriptionPrefix makes the item take its display name from the block's translation
     * key rather than from a key of its own.
     */
    public static final RegistryRef<BlockItem> GAME_CHAIR = ITEMS.register(
            "game_chair",
            () -> new BlockItem(TTBlocks.GAME_CHAIR.get(),
                    new Item.Properties()
                            .setId(ResourceKey.create(
                                    Registries.ITEM, Platform.id("game_chair")))
                            .useBlockDescriptionPrefix()));

    public static final RegistryRef<LargeGameTableItem> LARGE_GAME_TABLE = ITEMS.register(
            "large_game_table",
            () -> new LargeGameTableItem(TTBlocks.LARGE_GAME_TABLE.get(),
                    new Item.Properties()
                            .setId(ResourceKey.create(
                                    Registries.ITEM, Platform.id("large_game_table")))
                            .useBlockDescriptionPrefix()));

    public static final RegistryRef<SmallGameTableItem> SMALL_GAME_TABLE = ITEMS.register(
            "small_game_table",
            () -> new SmallGameTableItem(TTBlocks.SMALL_GAME_TABLE.get(),
                    new Item.Properties()
                            .setId(ResourceKey.create(
                                    Registries.ITEM, Platform.id("small_game_table")))
                            .useBlockDescriptionPrefix()));

    /**
     * Calling this initializes TTItems, which runs the registrations above. It then initializes
     * TTBoardItems through that class's own register call.
     */
    public static void register() {
        TTBoardItems.register();
    }
}
