// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry (not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** The HUD layers mods add, by id, drawn in order after the game's own. */
public final class HudElementRegistry {
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    private HudElementRegistry() {
    }

    /** Adds the element after every element added so far; each id once. */
    public static synchronized void addLast(Identifier id, HudElement element) {
        if (ELEMENTS.putIfAbsent(id, element) != null) {
            throw new IllegalArgumentException("A HUD element " + id + " is already registered");
        }
    }

    /** Draws every added element in order (called by whoever draws the HUD). */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
        HudElement[] elements;
        synchronized (HudElementRegistry.class) {
            elements = ELEMENTS.values().toArray(new HudElement[0]);
        }
        for (HudElement element : elements) {
            element.render(graphics, deltaTracker);
        }
    }
}
