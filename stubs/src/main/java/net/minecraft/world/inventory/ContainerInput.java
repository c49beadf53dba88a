// Stand-in for the game's net.minecraft.world.inventory.ContainerInput (not served by any registry).
package net.minecraft.world.inventory;

/** How a player clicks a slot. */
public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
