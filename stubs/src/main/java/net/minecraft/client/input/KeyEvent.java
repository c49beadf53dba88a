// Stand-in for the game's net.minecraft.client.input.KeyEvent (not served by any registry).
package net.minecraft.client.input;

import org.lwjgl.glfw.GLFW;

/** A key press: the GLFW key code, its scan code and the modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    /** Enter, keypad Enter or Space: the keys that press a focused widget. */
    public boolean isSelection() {
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER || key == GLFW.GLFW_KEY_SPACE;
    }

    public boolean isEscape() {
        return key == GLFW.GLFW_KEY_ESCAPE;
    }
}
