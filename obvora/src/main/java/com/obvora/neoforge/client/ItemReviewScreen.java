/*
 * Shows a screen that does not pause the game and draws each given item identifier with the native
 * inventory item renderer, at four times scale and again at normal size, in a six-column grid of
 * labelled tiles. The identifier list is copied on construction, and each frame builds a fresh
 * stack from the item registry for every entry.
 */
package com.obvora.neoforge.client;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

final class ItemReviewScreen extends PortScreen {
    private final List<String> items;

    ItemReviewScreen(List<String> items) {
        super(Component.literal("Native inventory item review"));
        this.items = List.copyOf(items);
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF202727);
        graphics.centeredText(font, "Native Minecraft inventory renders - 1x and 4x", width / 2, 12, 0xFFF1E1BC);

        int columns = 6;
        // Tiles are at most 150 wide and 146 tall; the row height lets three rows fit below the
        // 34-pixel header, so entries past the third row fall below that space.
        int cell = Math.min(150, (width - 24) / columns);
        int row = Math.min(146, (height - 52) / 3);
        int startX = (width - columns * cell) / 2;
        for (int index = 0; index < items.size(); index++) {
            int x = startX + (index % columns) * cell;
            int y = 34 + (index / columns) * row;
            String id = items.get(index);
            ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse(id)));
            graphics.fill(x + 2, y + 2, x + cell - 2, y + row - 2, 0xFFB8B8AE);
            // Keeps the text after the first colon with underscores as spaces; an id without a
            // colon keeps all of its text, since indexOf gives -1.
            String shortName = id.substring(id.indexOf(':') + 1).replace('_', ' ');
            graphics.centeredText(font, shortName, x + cell / 2, y + 7, 0xFF172621);

            // Each item is drawn at 4x, then again at normal size below it.
            graphics.pose().pushMatrix();
            // Centres the 64-pixel scaled item, 16 pixels at 4x, across the tile; in a 150-wide
            // tile it starts 43 pixels in.
            graphics.pose().translate(x + (cell - 64) / 2.0f, y + 24);
            graphics.pose().scale(4.0f, 4.0f);
            graphics.item(stack, 0, 0);
            graphics.pose().popMatrix();
            graphics.item(stack, x + cell / 2 - 8, y + row - 27);
        }
    }

    public boolean isPauseScreen() {
        return false;
    }
}
