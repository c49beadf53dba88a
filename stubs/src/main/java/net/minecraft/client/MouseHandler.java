// Stand-in for the game's net.minecraft.client.MouseHandler (not served by any registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;

/**
 * Keeps the pointer position (in GUI pixels) and the held button, and routes presses, releases,
 * moves, drags and scrolls to the open screen; without a screen, buttons click their key mappings.
 */
public final class MouseHandler {
    private final Minecraft minecraft;
    private double x;
    private double y;
    private int heldButton = -1;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void press(int button) {
        heldButton = button;
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseClicked(event(button), false);
            return;
        }
        InputConstants.Key key = InputConstants.Type.MOUSE.getOrCreate(button);
        KeyMapping.set(key, true);
        KeyMapping.click(key);
    }

    public void release(int button) {
        if (heldButton == button) {
            heldButton = -1;
        }
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseReleased(event(button));
        }
        KeyMapping.set(InputConstants.Type.MOUSE.getOrCreate(button), false);
    }

    /** Moves the pointer; with a button held, the screen also hears a drag by the distance moved. */
    public void move(double toX, double toY) {
        double dragX = toX - x;
        double dragY = toY - y;
        x = toX;
        y = toY;
        Screen screen = minecraft.screen;
        if (screen == null) {
            return;
        }
        screen.mouseMoved(x, y);
        if (heldButton >= 0) {
            screen.mouseDragged(event(heldButton), dragX, dragY);
        }
    }

    private MouseButtonEvent event(int button) {
        int modifiers = minecraft.hasControlDown() ? GLFW.GLFW_MOD_CONTROL : 0;
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, modifiers));
    }

    public void scroll(double scrollX, double scrollY) {
        Screen screen = minecraft.screen;
        if (screen != null) {
            screen.mouseScrolled(x, y, scrollX, scrollY);
        }
    }
}
