/*
 * Eases each card's screen rectangle from where it was drawn under the previous state key to its
 * new target over 240 ms. begin must run before card in each frame: a new key turns the last
 * recorded rectangles into start points and restarts the clock. A card with no start point slides
 * in from 12 pixels above.
 */
package com.obvora.neoforge.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.util.Util;

/** Interpolates changes to stable card geometry without adding rules state. */
final class ExpansionCardAnimation {
    record Rect(int x, int y, int w, int h) {}

    private Map<Integer, Rect> previous = Map.of();
    private final Map<Integer, Rect> current = new HashMap<>();
    private String key = "";
    private long changed;

    void reset() { key = ""; previous = Map.of(); current.clear(); }

    void begin(String state) {
        if (key.equals(state)) return;
        previous = Map.copyOf(current);
        current.clear();
        key = state;
        changed = Util.getMillis();
    }

    Rect card(int id, Rect target) {
        current.put(id, target);
        float t = Math.clamp((Util.getMillis() - changed) / 240f, 0f, 1f);
        // Ease-out curve: 120 ms after a change t is 0.5 and becomes 0.75.
        t = 1f - (1f - t) * (1f - t);

        Rect from = previous.get(id);
        if (from == null) from = new Rect(target.x(), target.y() - 12, target.w(), target.h());
        return new Rect(lerp(from.x, target.x, t), lerp(from.y, target.y, t),
                lerp(from.w, target.w, t), lerp(from.h, target.h, t));
    }

    private static int lerp(int a, int b, float t) { return Math.round(a + (b - a) * t); }
}
