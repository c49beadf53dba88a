/*
 * Registers the mod's main creative tab, with a translated title and the small game table as its
 * icon. A supplier builds its contents: the chair, the large table, the small table, then every
 * board insert. The empty register() makes callers load the class.
 */
package com.obvora.neoforge.registry;

import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.platform.RegistryRef;

import java.util.ArrayList;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;

public final class TTCreativeTabs {
    private TTCreativeTabs() {}

    public static final Platform.Registration<CreativeModeTab> TABS = Platform.registry(Registries.CREATIVE_MODE_TAB);

    public static final RegistryRef<CreativeModeTab> MAIN = TABS.register("main", () -> Platform.creativeTab(
            Component.translatable("itemGroup.obvora.main"),
            () -> TTItems.SMALL_GAME_TABLE.get().getDefaultInstance(),
            () -> {
                ArrayList<ItemStack> items = new ArrayList<>();
                items.add(TTItems.GAME_CHAIR.get().getDefaultInstance());
                items.add(TTItems.LARGE_GAME_TABLE.get().getDefaultInstance());
                items.add(TTItems.SMALL_GAME_TABLE.get().getDefaultInstance());
                // all() runs board registration first if it has not run yet, and yields boards in
                // the order they were added.
                TTBoardItems.all().forEach(board -> items.add(board.get().getDefaultInstance()));
                return items;
            }));

    public static void register() {}
}
