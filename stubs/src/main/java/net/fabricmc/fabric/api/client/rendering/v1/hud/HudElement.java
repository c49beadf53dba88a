// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement (not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** One layer of the in-game HUD. */
@FunctionalInterface
public interface HudElement {
    void render(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
