/*
 * Skinning helpers for table screens, switched on by ENABLED, that draw nine-slice panels, icons
 * and board squares from a UI preview atlas and expose texture ids for chess, checkers and
 * reversi. region doubles every coordinate against a 512×256 texture. A patch keeps 5-unit borders
 * around a 14-unit centre. The face at source (64, 0) gets a layered centre and corner overlays,
 * and faces on source row 96 stretch their centre instead of tiling it.
 */
package com.obvora.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Preview-only skinning helpers, enabled with {@code -Dobvora.artPreview=true}. */
final class NativeTableArt {
  static final boolean ENABLED = Boolean.getBoolean("obvora.artPreview");
  static final Identifier UI = Identifier.fromNamespaceAndPath(
      "obvora", "textures/gui/table_ui_preview.png");
  static final Identifier CHESS = Identifier.fromNamespaceAndPath(
      "obvora", "textures/gui/chess_rhos_preview.png");
  static final Identifier CHECKERS = Identifier.fromNamespaceAndPath(
      "obvora", "textures/gui/checkers_preview.png");
  static final Identifier REVERSI = Identifier.fromNamespaceAndPath(
      "obvora", "textures/gui/reversi_preview.png");
  static final Identifier REVERSI_SURFACE = Identifier.fromNamespaceAndPath(
      "obvora", "textures/gui/reversi_surface_preview.png");

  private NativeTableArt() {}

  static void patch(GuiGraphicsExtractor g, int sourceX, int x, int y, int w, int h) {
    // The short form always reads from source row 0.
    patch(g, sourceX, 0, x, y, w, h);
  }

  static void patch(GuiGraphicsExtractor g, int sourceX, int sourceY, int x, int y, int w, int h) {
    // Nine-slice: the edges keep their size, only the center expands.
    int edge = Math.min(5, Math.min(w, h) / 2);
    int[] destW = {edge, w - 2 * edge, edge}, destH = {edge, h - 2 * edge, edge};
    // A 24-unit face splits into slices of 5, 14 and 5.
    int[] src = {0, 5, 19}, srcSize = {5, 14, 5};
    int dy = y;
    for (int row = 0; row < 3; row++) {
      int dx = x;
      for (int col = 0; col < 3; col++) {
        if (destW[col] > 0 && destH[row] > 0) {
          if (row == 1 && col == 1 && sourceX == 64 && sourceY == 0) {
            // The rim band is at most 7 wide, or half the smaller centre side.
            int w0 = destW[col], h0 = destH[row], band = Math.min(7, Math.min(w0, h0) / 2);
            // Fill the center from a single source pixel, then tile four rims around it.
            region(g, dx, dy, w0, h0, sourceX + 12, 12, 1, 1);
            tile(g, dx, dy, w0, band, sourceX + 5, 5);
            tile(g, dx, dy + h0 - band, w0, band, sourceX + 5, 5);
            tile(g, dx, dy + band, band, h0 - 2 * band, sourceX + 5, 5);
            tile(g, dx + w0 - band, dy + band, band, h0 - 2 * band, sourceX + 5, 5);
          } else if (row == 1 && col == 1 && sourceY == 96) {
            region(g, dx, dy, destW[col], destH[row],
                sourceX + src[col], sourceY + src[row], srcSize[col], srcSize[row]);
          } else for (int ty = 0; ty < destH[row]; ty += srcSize[row]) {
            for (int tx = 0; tx < destW[col]; tx += srcSize[col]) {
              int tw = Math.min(srcSize[col], destW[col] - tx);
              int th = Math.min(srcSize[row], destH[row] - ty);
              region(g, dx + tx, dy + ty, tw, th, sourceX + src[col], sourceY + src[row], tw, th);
            }
          }
        }
        dx += destW[col];
      }
      dy += destH[row];
    }
    // Corner overlays for this face.
    if (sourceX == 64 && sourceY == 0 && w >= 24 && h >= 24) for (int i = 0; i < 4; i++) {
      region(g, x + (i % 2 == 0 ? 0 : w - 12), y + (i < 2 ? 0 : h - 12),
          12, 12, 224 + i % 2 * 12, i / 2 * 12, 12, 12);
    }
  }

  private static void region(GuiGraphicsExtractor g, int x, int y, int w, int h,
      int u, int v, int sw, int sh) {
    GuiArt.blit(g, UI, x, y, w, h, u * 2, v * 2, sw * 2, sh * 2, 512, 256);
  }

  private static void tile(GuiGraphicsExtractor g, int x, int y, int w, int h, int u, int v) {
    // The 14-unit step matches the centre slice width.
    for (int iy = 0; iy < h; iy += 14) for (int ix = 0; ix < w; ix += 14) {
      int tw = Math.min(14, w - ix), th = Math.min(14, h - iy);
      region(g, x + ix, y + iy, tw, th, u, v, tw, th);
    }
  }

  static void icon(GuiGraphicsExtractor g, int icon, int x, int y, int size) {
    if (icon == 4) { // rematch icon has its own texture
      GuiArt.blit(g, Identifier.fromNamespaceAndPath(
          "obvora", "textures/gui/rematch.png"), x, y, size, size, 0.0F, 0.0F, 32, 32, 32, 32);
      return;
    }
    // Sixteen 16-unit icons per row from y 64; icon 17 reads from (16, 80).
    region(g, x, y, size, size, icon % 16 * 16, 64 + icon / 16 * 16, 16, 16);
  }

  static void square(GuiGraphicsExtractor g, boolean dark, int x, int y, int size) {
    // Light squares read from u 0 and dark ones from u 32, each 32×32.
    region(g, x, y, size, size, dark ? 32 : 0, 0, 32, 32);
  }
}
