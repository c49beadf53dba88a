/*
 * Draws the card table mat: a stretched 512-square surface texture, rounded zone outlines with a
 * tinted fill, and eight 32-pixel icons from a single strip. zone traces its rounded border row by
 * row using roundedInset for both the outer and inner edge, then places an icon in the top-left
 * corner. zoneTurned rotates the pose around the zone's centre, calls zone at the origin and then
 * restores the pose. emblem picks an icon from a game id and centres it on a point.
 */
package com.obvora.neoforge.client;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Card table mat surface, zone outlines and zone icons.
 */
final class NativeCardMatArt {
    /**
     * Icon indexes into the icon strip; CARDS shares index 0 with DECK.
     */
    static final int DECK = 0, DISCARD = 1, EIGHTS = 2, FISH = 3,
            BOOK = 4, HEARTS = 5, PASS = 6, TRICK = 7, CARDS = 0;

    private static final Identifier SURFACE = Identifier.fromNamespaceAndPath(
            "obvora", "textures/gui/cards_mat_v1_surface.png");
    private static final Identifier ICONS = Identifier.fromNamespaceAndPath(
            "obvora", "textures/gui/cards_mat_v1_icons.png");
    private static final int SURFACE_SOURCE = 512, ICON_SOURCE = 32, ICON_COUNT = 8;
    private NativeCardMatArt() {}

    static void background(GuiGraphicsExtractor g, int x, int y, int width,
                           int height) {
        if (width <= 0 || height <= 0) return;
        GuiArt.blit(g, SURFACE, x, y, width, height,
                0, 0, SURFACE_SOURCE, SURFACE_SOURCE, SURFACE_SOURCE, SURFACE_SOURCE);
    }

    static void zone(GuiGraphicsExtractor g, int x, int y, int width,
                     int height, int icon) {
        // Zones smaller than 8 pixels on either side are skipped, which keeps radius-1 and the
        // inner border at least one pixel in from the outside.
        if (width < 8 || height < 8) return;
        int edge = 0x88bfa267, wash = 0x242b604e;
        // The corner radius is a ninth of the shorter side but never below 3, so a 90 by 60 zone
        // gets radius 6.
        int radius = Math.max(3, Math.min(width, height) / 9);
        for (int row = 0; row < height; row++) {
            int outer = roundedInset(row, height, radius);
            if (row == 0 || row == height - 1) {
                g.fill(x + outer, y + row,
                        x + width - outer, y + row + 1, edge);
            } else {
                // The inner edge is the outer curve of a box one pixel smaller on every side, so
                // the border stays one pixel thick around the corners.
                int inner = 1 + roundedInset(row - 1, height - 2,
                        radius - 1);
                g.fill(x + outer, y + row, x + inner, y + row + 1, edge);
                g.fill(x + width - inner, y + row,
                        x + width - outer, y + row + 1, edge);
                g.fill(x + inner, y + row, x + width - inner, y + row + 1, wash);
            }
        }
        if (icon >= 0) {
            // The icon sits radius pixels in from the top-left and is at most 18 pixels; icon
            // skips it when the remaining space is zero or negative.
            icon(g, icon, x + radius, y + radius,
                    Math.min(18, Math.min(width, height) - 2 * radius));
        }
    }

    /**
     * Draws a zone at {@code 0/90/180/270} degrees inside its own bounds.
     */
    static void zoneTurned(GuiGraphicsExtractor g, int x, int y, int w,
                           int h, int icon, int turn) {
        // On odd turns the on-screen box is h wide and w tall, so the rotation is centred on that
        // swapped box.
        int bw = (turn & 1) == 0 ? w : h;
        int bh = (turn & 1) == 0 ? h : w;
        // The push must stay paired with the pop below, or the rotation would leak into everything
        // drawn afterwards.
        g.pose().pushMatrix();
        g.pose().translate(x + bw / 2.0F, y + bh / 2.0F);
        g.pose().rotate((float) Math.toRadians(turn * 90.0F));
        g.pose().translate(-w / 2.0F, -h / 2.0F);
        zone(g, 0, 0, w, h, icon);
        g.pose().popMatrix();
    }

    /** Horizontal inset of a rounded corner for the given row. */
    private static int roundedInset(int row, int height, int radius) {
        // dy is the distance from the corner circle's centre to this row's middle. With radius 3,
        // row 0 gives dy = 2.5 and an inset of ceil(0.84) = 1, while rows 1 and beyond round to 0.
        double dy = Math.max(0,
                radius - Math.min(row, height - 1 - row) - 0.5);
        return Math.max(0, (int) Math.ceil(
                radius - Math.sqrt(radius * radius - dy * dy) - 0.5));
    }

    static void icon(GuiGraphicsExtractor g, int icon, int x, int y, int size) {
        if (icon < 0 || icon >= ICON_COUNT || size <= 0) return;
        // Icons are laid out side by side in a strip 256 pixels wide, so icon 3 reads from u=96.
        GuiArt.blit(g, ICONS, x, y, size, size, icon * ICON_SOURCE, 0,
                ICON_SOURCE, ICON_SOURCE, ICON_SOURCE * ICON_COUNT, ICON_SOURCE);
    }

    /** Draws the icon matching a card game id, centred on the given point. */
    static void emblem(GuiGraphicsExtractor g, String gameId, int centreX,
                       int centreY, int size) {
        if (gameId == null || size <= 0) return;
        int mark;
        // Any id containing "crazy" gets the eights icon, only the exact ids go_fish and hearts
        // get their own icons, and every other id falls back to the book icon.
        if (gameId.contains("crazy")) mark = EIGHTS;
        else if (gameId.equals("go_fish")) mark = FISH;
        else if (gameId.equals("hearts")) mark = HEARTS;
        else mark = BOOK;
        icon(g, mark, centreX - size / 2, centreY - size / 2, size);
    }
}
