/*
 * Registers the game table's block entity type, bound to both the large and the small game table
 * blocks, through a platform registration for block entity types. The empty register() makes
 * callers load the class, so the static fields run.
 */
package com.obvora.neoforge.registry;

import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.platform.RegistryRef;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;

public final class TTBlockEntities {
    private TTBlockEntities() {}

    public static final Platform.Registration<BlockEntityType<?>> BLOCK_ENTITIES = Platform.registry(Registries.BLOCK_ENTITY_TYPE);

    /**
     * One type serves both table sizes, so code that gets a GameTableBlockEntity must handle
     * either block.
     */
    public static final RegistryRef<BlockEntityType<GameTableBlockEntity>> GAME_TABLE = BLOCK_ENTITIES.register("game_table", () -> Platform.tableType(TTBlocks.LARGE_GAME_TABLE.get(), TTBlocks.SMALL_GAME_TABLE.get()));

    public static void register() {}
}
