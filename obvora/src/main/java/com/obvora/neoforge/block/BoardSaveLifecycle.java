package com.obvora.neoforge.block;

import com.obvora.neoforge.item.BoardInsertItem;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.component.CustomData;

/**
 * Drops a board piece's saved game when its item entity leaves the world.
 *
 * A board piece stores its save id in the item's custom data as
 * {@code BoardSave}.
 */
public final class BoardSaveLifecycle {

    private BoardSaveLifecycle() {}

    /** An item entity has left the world */
    public static void release(ItemEntity entity) {
        // Client copies, empty stacks and non-board items are ignored.
        if (!(entity.level() instanceof ServerLevel level)
                || entity.getItem().isEmpty()
                || !(entity.getItem().getItem() instanceof BoardInsertItem board)) return;
        CompoundTag tag = entity.getItem()
                .getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag();
        // No BoardSave id, or one that fails to decode: nothing to release.
        if (tag.read("BoardSave", UUIDUtil.CODEC).isEmpty()) return;
        // Only consume a save the piece could actually have produced, i.e. the id is known and matches its own game.
        BoardGameSaves saves = BoardGameSaves.get(level);
        UUID id = tag.read("BoardSave", UUIDUtil.CODEC).orElseThrow();
        BoardGameSaves.Summary saved = saves.summary(id);
        // consume only marks the saves dirty; it does not flush them.
        if (saved != null && saved.game().equals(board.gameId())) saves.consume(id);
    }
}
