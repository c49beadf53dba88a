package com.obvora.vlib.client;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.world.phys.Vec3;

/**
 * Loader-specific command-context work a {@link ClientCommandTree} needs.
 */
@FunctionalInterface
public interface CommandSupport<S> {

    /** Reads the named position argument from the given context. */
    Vec3 position(CommandContext<S> context, String argument) throws CommandSyntaxException;
}
