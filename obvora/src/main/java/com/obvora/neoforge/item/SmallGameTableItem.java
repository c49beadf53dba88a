/*
 * Block item that refuses to place when its stack carries a preset block state or block entity
 * data, and otherwise places its block as a normal block item does.
 */
package com.obvora.neoforge.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;

public class SmallGameTableItem extends BlockItem {
    public SmallGameTableItem(Block block, Item.Properties properties) {
        super(block, properties);
    }

    @Override
    public InteractionResult place(BlockPlaceContext context) {
        // Stacks carrying either of these components are not placed.
        if (context.getItemInHand().has(DataComponents.BLOCK_STATE)
                || context.getItemInHand().has(DataComponents.BLOCK_ENTITY_DATA)) {
            // FAIL is returned before the base placement runs, so no block is set and the stack is
            // not consumed.
            return InteractionResult.FAIL;
        }
        return super.place(context);
    }
}
