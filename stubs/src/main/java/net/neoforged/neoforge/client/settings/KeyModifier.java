// Stand-in for NeoForge's net.neoforged.neoforge.client.settings.KeyModifier (not served by any registry).
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;

/** The modifier key a mapping needs held, read from the keys the window has down. */
public enum KeyModifier {
    CONTROL(GLFW.GLFW_KEY_LEFT_CONTROL, GLFW.GLFW_KEY_RIGHT_CONTROL),
    SHIFT(GLFW.GLFW_KEY_LEFT_SHIFT, GLFW.GLFW_KEY_RIGHT_SHIFT),
    ALT(GLFW.GLFW_KEY_LEFT_ALT, GLFW.GLFW_KEY_RIGHT_ALT),
    NONE();

    private final int[] keys;

    KeyModifier(int... keys) {
        this.keys = keys;
    }

    /** Whether the modifier is held (NONE always is) while the context is live. */
    public boolean isActive(IKeyConflictContext context) {
        if (context != null && !context.isActive()) {
            return false;
        }
        if (keys.length == 0) {
            return true;
        }
        for (int key : keys) {
            if (Minecraft.getInstance().getWindow().isKeyDown(key)) {
                return true;
            }
        }
        return false;
    }
}
