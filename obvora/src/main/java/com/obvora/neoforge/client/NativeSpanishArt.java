/*
 * Maps Spanish-deck cards and Truco table elements to regions of several texture atlases. A card's
 * cell comes from its column and suit ordinal, given either as UV fractions of a 10×4 grid or as
 * pixel offsets into the 1920×1088 face sheet of 192×272 cells. The other helpers draw fixed
 * regions of the table, UI and chip textures through SelectionOutline.
 */
package com.obvora.neoforge.client;

import com.obvora.core.spanish.SpanishCard;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Generated-art resources and atlas addressing shared by Truco screens. */
final class NativeSpanishArt {
  static final Identifier FACES = texture("spanish_faces.png");
  static final Identifier TABLE = texture("truco_table.png");
  static final Identifier UI = texture("truco_ui.png");
  static final Identifier CHIPS = texture("final_chips.png");
  private static final int UI_W = 256, UI_H = 640, CARD_W = 192, CARD_H = 272;
  private static final int FACES_W = 1920, FACES_H = 1088, SHEET = 1024;

  private NativeSpanishArt() {}
  static int column(SpanishCard card) { return card.column(); }
  /**
   * Sheet rows follow the suit enum's declaration order.
   */
  static int row(SpanishCard card) { return card.suit().ordinal(); }
  /**
   * Column 3, row 2 gives u from 0.3 to 0.4 and v from 0.5 to 0.75.
   */
  static float u0(SpanishCard card) { return column(card) / 10F; }
  static float v0(SpanishCard card) { return row(card) / 4F; }
  static float u1(SpanishCard card) { return (column(card) + 1) / 10F; }
  static float v1(SpanishCard card) { return (row(card) + 1) / 4F; }

  private static Identifier texture(String name) {
    return Identifier.fromNamespaceAndPath("obvora", "textures/gui/" + name);
  }

  static void card(GuiGraphicsExtractor g, SpanishCard card, int x, int y, int w, int h) {
    if (w <= 0 || h <= 0) return;
    // Without a card, a fixed 96×136 region of the table texture is drawn in its place.
    if (card == null) SelectionOutline.blit(g, TABLE, x, y, w, h, 528, 0, 96, 136, SHEET, SHEET);
    else SelectionOutline.blit(g, FACES, x, y, w, h, column(card) * CARD_W, row(card) * CARD_H,
      CARD_W, CARD_H, FACES_W, FACES_H);
  }

  /**
   * Same regions as card, with turn passed through to the turned blit.
   */
  static void cardTurned(GuiGraphicsExtractor g, SpanishCard card, int x, int y, int w, int h, int turn) {
    if (w <= 0 || h <= 0) return;
    if (card == null) SelectionOutline.blitTurned(g, TABLE, x, y, w, h, 528, 0, 96, 136, SHEET, SHEET, turn);
    else SelectionOutline.blitTurned(g, FACES, x, y, w, h, column(card) * CARD_W, row(card) * CARD_H,
      CARD_W, CARD_H, FACES_W, FACES_H, turn);
  }

  static void scorePanel(GuiGraphicsExtractor g, int x, int y, int w, int h) {
    SelectionOutline.blit(g, TABLE, x, y, w, h, 0, 888, 384, 104, SHEET, SHEET);
  }

  static void matches(GuiGraphicsExtractor g, int count, int x, int y, int size) {
    if (count <= 0) return;
    // The count is capped at 5 and each step moves 48 pixels; 3 matches read from x 624.
    int source = 528 + (Math.min(5, count) - 1) * 48;
    SelectionOutline.blit(g, TABLE, x, y, size, size, source, 288, 40, 40, SHEET, SHEET);
  }

  static void stone(GuiGraphicsExtractor g, int variant, int x, int y, int size) {
    // floorMod keeps any variant in 0..2, so −1 reads from x 896.
    SelectionOutline.blit(g, TABLE, x, y, size, size, 848 + Math.floorMod(variant, 3) * 24,
      208, 16, 16, SHEET, SHEET);
  }

  static void cama(GuiGraphicsExtractor g, boolean won, int x, int y, int size) {
    SelectionOutline.blit(g, TABLE, x, y, size, size, won ? 880 : 848, 240, 24, 24, SHEET, SHEET);
  }

  static void pip(GuiGraphicsExtractor g, int outcome, int row, int x, int y, int size) {
    if (size <= 0) return;
    // outcome picks the 24-pixel column and row picks the 24-pixel row, and only the top-left
    // 14×14 of that cell is drawn.
    SelectionOutline.blit(g, UI, x, y, size, size, outcome * 24, row * 24, 14, 14, UI_W, UI_H);
  }

  static void mano(GuiGraphicsExtractor g, int x, int y, int size) {
    if (size > 0) SelectionOutline.blit(g, UI, x, y, size, size, 112, 0, 24, 24, UI_W, UI_H);
  }

  static void chip(GuiGraphicsExtractor g, int x, int y, int size) {
    // Uses the first 32×32 frame of the 160×32 chip strip.
    if (size > 0) SelectionOutline.blit(g, CHIPS, x, y, size, size, 0, 0, 32, 32, 160, 32);
  }
}
