// Stand-in for the game's net.minecraft.client.input.MouseButtonEvent (not served by any registry).
package net.minecraft.client.input;

/** A mouse button press or release at a GUI position. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() {
        return buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return buttonInfo.modifiers();
    }
}
