// Stand-in for the game's net.minecraft.world.InteractionHand (not served by any registry).
package net.minecraft.world;

/** The hand an action uses. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
