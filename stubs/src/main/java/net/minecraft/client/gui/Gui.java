// Stand-in for the game's net.minecraft.client.gui.Gui (not served by any registry).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

/** The in-game overlay: the HUD, the toasts, and the open screen. */
public final class Gui {
    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return minecraft.screen;
    }

    public void setScreen(Screen screen) {
        minecraft.setScreen(screen);
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    /** Whether the HUD is drawn; it is the options' hide-GUI setting. */
    public final class Hud {
        public boolean isHidden() {
            return minecraft.options.hideGui;
        }

        public void toggle() {
            minecraft.options.hideGui = !minecraft.options.hideGui;
        }
    }
}
