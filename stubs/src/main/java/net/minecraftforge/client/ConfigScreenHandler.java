// Stand-in for Forge's net.minecraftforge.client.ConfigScreenHandler (not served by any registry).
package net.minecraftforge.client;

import java.util.function.BiFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Where a mod's config screen comes from: the extension a mod registers on its container. */
public final class ConfigScreenHandler {
    private ConfigScreenHandler() {
    }

    /** Makes the mod's config screen over the given parent screen. */
    public record ConfigScreenFactory(BiFunction<Minecraft, Screen, Screen> screenFunction) {
    }
}
