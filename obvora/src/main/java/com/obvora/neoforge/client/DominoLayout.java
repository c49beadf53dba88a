/*
 * Lays a dominoes chain out as a snaking line of rectangles and fits it into a target box. fit
 * places tiles along a row up to 504 units wide. The tile that would overflow is turned crosswise
 * below the previous one, and the next row runs the other way. The whole layout is then scaled and
 * centred.
 */
package com.obvora.neoforge.client;

import com.obvora.core.dominoes.DominoesState;

import java.util.ArrayList;
import java.util.List;

final class DominoLayout {
    record Tile(int id, double x, double y, double width, double height, int turn) {
    }

    static List<Tile> fit(List<DominoesState.OrientedTile> chain, double x, double y, double width, double height) {
        // Plain tiles lie 56 by 28 along the row; doubles stand 28 by 56 across it.
        final double length = 56, thickness = 28, limit = 504;
        List<Tile> tiles = new ArrayList<>();
        double cursor = 0, cy = thickness, rowBottom = 2 * thickness;
        int direction = 1;
        for (int i = 0; i < chain.size(); i++) {
            DominoesState.OrientedTile tile = chain.get(i);
            boolean doubled = tile.left() == tile.right();
            double w = doubled ? thickness : length, h = doubled ? length : thickness;
            int turn = doubled ? 0 : direction == 1 ? 3 : 1;
            double left = direction == 1 ? cursor : cursor - w, top = cy - h / 2;
            // Example: nine plain tiles fill x 0 to 504, so the tenth turns. It stands upright at
            // x 476 and top 42, directly below the ninth, and the next row runs leftward from x
            // 504 with its centre line at 112.
            if (!tiles.isEmpty() && (direction == 1 ? cursor + w > limit : cursor - w < 0)) {
                Tile prev = tiles.getLast();
                w = doubled ? length : thickness;
                h = doubled ? thickness : length;
                left = direction == 1 ? prev.x() + prev.width() - w : prev.x();
                top = prev.y() + prev.height();
                turn = doubled ? 1 : 0;
                direction = -direction;
                cursor = direction == 1 ? left : left + w;
                double nextHeight = i + 1 < chain.size() && chain.get(i + 1).left() == chain.get(i + 1).right()
                        ? length : thickness;
                cy = top + h + nextHeight / 2;
                rowBottom = cy + thickness;
            } else {
                cursor += direction * w;
                rowBottom = Math.max(rowBottom, top + h);
            }
            // A tile whose left value exceeds its right is turned two steps further, modulo 4.
            if (tile.left() > tile.right()) turn = (turn + 2) % 4;
            tiles.add(new Tile(tile.id(), left, top, w, h, turn));
        }
        if (tiles.isEmpty()) return List.of();
        double minX = tiles.stream().mapToDouble(Tile::x).min().orElse(0);
        double minY = tiles.stream().mapToDouble(Tile::y).min().orElse(0);
        double spanX = tiles.stream().mapToDouble(t -> t.x() + t.width()).max().orElse(0) - minX;
        double spanY = tiles.stream().mapToDouble(t -> t.y() + t.height()).max().orElse(0) - minY;
        // Scale never exceeds 1, so a small chain keeps its size and is only centred.
        double scale = Math.min(1, Math.min(width / spanX, height / spanY));
        double ox = x + (width - spanX * scale) / 2 - minX * scale;
        double oy = y + (height - spanY * scale) / 2 - minY * scale;
        return tiles.stream().map(t -> new Tile(t.id(), ox + t.x() * scale, oy + t.y() * scale,
                t.width() * scale, t.height() * scale, t.turn())).toList();
    }

}
