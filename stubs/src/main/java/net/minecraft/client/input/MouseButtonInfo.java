// Stand-in for the game's net.minecraft.client.input.MouseButtonInfo (not served by any registry).
package net.minecraft.client.input;

/** Which mouse button, and the modifier bits held with it. */
public record MouseButtonInfo(int button, int modifiers) implements InputWithModifiers {
}
