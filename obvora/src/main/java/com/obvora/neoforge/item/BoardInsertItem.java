package com.obvora.neoforge.item;

import com.obvora.neoforge.block.BoardSaveLifecycle;
import com.obvora.neoforge.platform.Platform;

import java.util.function.Consumer;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;

/**
 * The board insert for one game, fitting a table of size 1 or 3. A saved
 * board is carried in the stack's {@code BoardSave} custom data.
 */
public final class BoardInsertItem extends Item {
    private final String gameId;
    private final int tableSize;

    public BoardInsertItem(String gameId, int tableSize) {
        // The registry id is the game id followed by "_board". Each stack holds one insert.
        super(new Properties()
                .setId(net.minecraft.resources.ResourceKey.create(
                        net.minecraft.core.registries.Registries.ITEM,
                        Platform.id(gameId + "_board")))
                .stacksTo(1));
        // These checks run after super(), which Java requires to come first, so the id above is
        // built before a blank or null game id is rejected.
        if (gameId == null || gameId.isBlank()) throw new IllegalArgumentException("blank board game id");
        if (tableSize != 1 && tableSize != 3) {
            throw new IllegalArgumentException("board table size must be 1 or 3");
        }
        this.gameId = gameId;
        this.tableSize = tableSize;
    }

    public String gameId() {
        return gameId;
    }

    public int tableSize() {
        return tableSize;
    }

    public boolean large() {
        return tableSize == 3;
    }

    @Override
    public void onDestroyed(ItemEntity entity) {
        // A destroyed dropped insert releases its save.
        BoardSaveLifecycle.release(entity);
        super.onDestroyed(entity);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
            TooltipDisplay display, Consumer<Component> tooltip, TooltipFlag flag) {
        // Only a saved insert gets the saved line; the fit line tells which
        // table size it docks on.
        if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains("BoardSave")) {
            // A stack with no custom data counts as unsaved. The BoardSave check reads a copy of
            // the tag.
            tooltip.accept(Component.translatable("item.obvora.board_insert.saved"));
        }
        tooltip.accept(Component.translatable(large()
                ? "item.obvora.board_insert.fit_large"
                : "item.obvora.board_insert.fit_small"));
        tooltip.accept(Component.translatable("item.obvora.board_insert.remove"));
        tooltip.accept(Component.translatable("item.obvora.board_insert.owner"));
    }
}
