/*
 * Declares the mod's three furniture blocks and registers each one under its name. Each block is
 * built lazily from a supplier, so construction waits until the registry asks for it. The fields
 * follow Java's textual static initialization order: BLOCKS is set first and then each register
 * call runs. Calling register() from outside is what triggers that initialization.
 */
package com.obvora.neoforge.registry;

import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.block.SmallGameTableBlock;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.platform.RegistryRef;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;

/**
 * All blocks of the mod.
 */
public final class TTBlocks {
    private TTBlocks() {}

    public static final Platform.Registration<Block> BLOCKS = Platform.registry(Registries.BLOCK);

    /** Shared wooden furniture properties, keyed with the block's id. */
    private static BlockBehaviour.Properties properties(String name) {
        // Returns a new builder on each call, so the push reaction added to a table never reaches
        // the chair. Strength 2.0 is the destroy time and 3.0 the explosion resistance, and
        // noOcclusion stops the block hiding its neighbours' faces.
        return BlockBehaviour.Properties.of()
                .setId(ResourceKey.create(Registries.BLOCK, Platform.id(name)))
                .mapColor(MapColor.WOOD)
                .strength(2.0F, 3.0F)
                .sound(SoundType.WOOD)
                .noOcclusion();
    }

    public static final RegistryRef<GameChairBlock> GAME_CHAIR = BLOCKS.register(
            "game_chair", () -> new GameChairBlock(properties("game_chair")));

    /**
     * BLOCK keeps pistons from pushing or pulling either table. The chair keeps the default
     * push reaction.
     */
    public static final RegistryRef<LargeGameTableBlock> LARGE_GAME_TABLE = BLOCKS.register(
            "large_game_table",
            () -> new LargeGameTableBlock(properties("large_game_table")
                    .pushReaction(PushReaction.BLOCK)));

    public static final RegistryRef<SmallGameTableBlock> SMALL_GAME_TABLE = BLOCKS.register(
            "small_game_table",
            () -> new SmallGameTableBlock(properties("small_game_table")
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * The empty body is enough, because calling any static method forces the class to initialize,
     * which runs the field registrations above.
     */
    public static void register() {}
}
