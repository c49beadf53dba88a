// Stand-in for the game's net.minecraft.client.input.InputWithModifiers (not served by any registry).
package net.minecraft.client.input;

/** An input that carries the GLFW modifier bits held with it. */
public interface InputWithModifiers {
    int modifiers();
}
