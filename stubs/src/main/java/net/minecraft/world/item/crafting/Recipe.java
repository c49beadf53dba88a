// Stand-in for the game's net.minecraft.world.item.crafting.Recipe (not served by any registry).
package net.minecraft.world.item.crafting;

/** A recipe over some kind of input; the stand-ins hold no recipes. */
public interface Recipe<T> {
}
