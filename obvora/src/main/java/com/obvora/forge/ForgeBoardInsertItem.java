/*
 * Subclasses the shared board-insert item so Forge can give the client a custom item renderer,
 * passing the game name and size straight to the parent.
 */
package com.obvora.forge;

import com.obvora.neoforge.client.BoardInsertRenderer;
import com.obvora.neoforge.item.BoardInsertItem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

/**
 * Forge side of the board-insert item: the custom renderer is supplied
 * through the client-extension hook.
 */
public final class ForgeBoardInsertItem extends BoardInsertItem {
    public ForgeBoardInsertItem(String game, int size) {
        super(game, size);
    }

    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(new IClientItemExtensions() {
            private BoardInsertRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                // The renderer is built on the first request and then reused, so the client's
                // block-entity dispatcher and entity models are fetched at first render rather
                // than when the item is constructed.
                if (renderer == null) {
                    Minecraft client = Minecraft.getInstance();
                    renderer = new BoardInsertRenderer(client.getBlockEntityRenderDispatcher(),
                            client.getEntityModels());
                }
                return renderer;
            }
        });
    }
}
