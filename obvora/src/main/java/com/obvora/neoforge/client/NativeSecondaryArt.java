/*
 * Draws resizable panels and three small icons from one UI atlas that holds two 32-unit nine-slice
 * skins. panel cuts a skin into 4-unit borders and a 24-unit centre, tiling each slice across its
 * destination, and blit doubles every atlas coordinate against the 256×128 texture.
 */
package com.obvora.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Preview-only mapping from the generated nine-slice secondary UI atlas. */
final class NativeSecondaryArt {
  static final boolean ENABLED = Boolean.getBoolean("obvora.artPreview");
  private static final Identifier UI = Identifier.fromNamespaceAndPath(
    "obvora", "textures/gui/secondary_ui.png");
  private static final int TEXTURE_W = 256, TEXTURE_H = 128, SCALE = 2, SKIN_SIZE = 32;
  private static final int ICON_SOURCE = 24;

  private NativeSecondaryArt() {}

  static void panel(GuiGraphicsExtractor g, int x, int y, int w, int h, boolean paper) {
    if (w <= 0 || h <= 0) return;
    // paper picks the skin starting at x 0; otherwise the skin at x 32 is used.
    int sourceX = paper ? 0 : SKIN_SIZE;
    // Shrink the border so no destination slice is larger than the requested
    // rectangle; small panels would otherwise invert their borders.
    int edge = Math.min(4, Math.min(w, h) / 2);
    int[] destW = {edge, w - edge * 2, edge}, destH = {edge, h - edge * 2, edge};
    // The 32-unit skin splits into slices of 4, 24 and 4.
    int[] source = {0, 4, SKIN_SIZE - 4}, sourceSize = {4, SKIN_SIZE - 8, 4};
    int dy = y;
    for (int row = 0; row < 3; row++) {
      int dx = x;
      for (int col = 0; col < 3; col++) {
        if (destW[col] > 0 && destH[row] > 0) {
          // The centre tiles a 24×24 region 4 units inside the skin.
          if (row == 1 && col == 1) tile(g, dx, dy, destW[col], destH[row],
            sourceX + 4, 4, ICON_SOURCE, ICON_SOURCE);
          else tile(g, dx, dy, destW[col], destH[row],
            sourceX + source[col], source[row], sourceSize[col], sourceSize[row]);
        }
        dx += destW[col];
      }
      dy += destH[row];
    }
  }

  static void icon(GuiGraphicsExtractor g, int icon, int x, int y, int size) {
    // Only icons 0 to 2 exist; icon 1 starts at x 26, row 34.
    if (icon < 0 || icon > 2 || size <= 0) return;
    blit(g, x, y, size, size, 2 + icon * ICON_SOURCE, 34,
      ICON_SOURCE, ICON_SOURCE);
  }

  private static void tile(GuiGraphicsExtractor g, int x, int y, int w, int h,
    int u, int v, int sw, int sh) {
    // Tiles repeat at source size, and the last one is trimmed: a width of 50 with 24-unit tiles
    // gives 24, 24 and 2.
    for (int iy = 0; iy < h; iy += sh) for (int ix = 0; ix < w; ix += sw) {
      int tw = Math.min(sw, w - ix), th = Math.min(sh, h - iy);
      blit(g, x + ix, y + iy, tw, th, u, v, tw, th);
    }
  }

  private static void blit(GuiGraphicsExtractor g, int x, int y, int w, int h,
      int u, int v, int sw, int sh) {
    GuiArt.blit(g, UI, x, y, w, h, u * SCALE, v * SCALE,
      sw * SCALE, sh * SCALE, TEXTURE_W, TEXTURE_H);
  }
}
