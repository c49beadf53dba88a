package com.obvora.vlib.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

/**
 * A client-side command tree, built once against the loader's command source
 * type. {@link CommandSupport} hands back the loader-specific argument reads.
 */
public interface ClientCommandTree {

    /** Builds the {@code /name} literal and everything under it. */
    <S> LiteralArgumentBuilder<S> build(CommandSupport<S> support);
}
