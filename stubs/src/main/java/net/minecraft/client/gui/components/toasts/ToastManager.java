// Stand-in for the game's net.minecraft.client.gui.components.toasts.ToastManager (not served by any registry).
package net.minecraft.client.gui.components.toasts;

/** The corner pop-ups. None are ever shown here, so clearing has nothing to remove. */
public final class ToastManager {
    public void clear() {
    }
}
