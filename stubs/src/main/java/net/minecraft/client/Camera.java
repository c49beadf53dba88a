// Stand-in for the game's net.minecraft.client.Camera (not served by any registry).
package net.minecraft.client;

/** The view the level is drawn from. Drawing is inert, so nothing in it is read here. */
public final class Camera {
}
