/*
 * Names mahjong tiles and draws them from a sheet laid out 18 per row in 32 × 44 cells. Selectable
 * tiles are drawn through SelectionOutline.blitTurned, and others are painted by rotating the
 * pose.
 */
package com.obvora.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Mahjong tile sheet drawing and tile names. */
final class NativeMahjongArt {
    static final Identifier TILES = Identifier.fromNamespaceAndPath(
            "obvora", "textures/gui/riichi_tiles.png");

    private NativeMahjongArt() {
    }

    static String name(final int tile) {
        // 34 is the face-down tile
        if (tile < 0 || tile == 34) return "Hidden tile";
        // Indexes 0 to 26 are three suits of nine in order; 10 gives "2 bamboo". Indexes 27 to 33
        // are the winds and then the dragons.
        if (tile < 27) {
            return tile % 9 + 1 + " " + new String[] {"dots", "bamboo", "characters"}[tile / 9];
        }
        return new String[] {
                "East wind", "South wind", "West wind", "North wind",
                "White dragon", "Green dragon", "Red dragon",
        }[tile - 27];
    }

    static void tile(
            final GuiGraphicsExtractor g,
            final int type,
            final int x,
            final int y,
            final int width,
            final int height,
            final int turn,
            final boolean selectable
    ) {
        // A negative type is drawn as the face-down tile, 34. For example, tile 20 reads its cell
        // from 64, 44.
        final int t = type < 0 ? 34 : type;
        if (selectable) {
            SelectionOutline.blitTurned(
                    g, TILES, x, y, width, height,
                    t % 18 * 32, t / 18 * 44, 32, 44, 576, 88, turn);
            return;
        }
        SelectionOutline.paint(g, () -> {
            // On odd quarter turns the box's width and height swap, so the rotated tile still fits
            // the box it is centred in.
            final int w = (turn & 1) == 0 ? width : height;
            final int h = (turn & 1) == 0 ? height : width;
            g.pose().pushMatrix();
            g.pose().translate(x + w / 2F, y + h / 2F);
            g.pose().rotate((float) Math.toRadians(turn * 90));
            g.pose().translate(-width / 2F, -height / 2F);
            GuiArt.blit(
                    g, TILES, 0, 0, width, height,
                    t % 18 * 32, t / 18 * 44, 32, 44, 576, 88);
            g.pose().popMatrix();
        });
    }
}
