// Stand-in for the game's net.minecraft.commands.CommandBuildContext (not served by any registry).
package net.minecraft.commands;

import net.minecraft.core.HolderLookup;

/** The registries command arguments are built against. */
public interface CommandBuildContext extends HolderLookup.Provider {
}
