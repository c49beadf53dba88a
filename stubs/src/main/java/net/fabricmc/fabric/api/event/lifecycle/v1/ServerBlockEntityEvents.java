// Stand-in for the Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerBlockEntityEvents (not served by any registry).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;

/** A block entity being loaded into a server level. */
public final class ServerBlockEntityEvents {
    private ServerBlockEntityEvents() {
    }

    public static final Event<Load> BLOCK_ENTITY_LOAD = EventFactory.createArrayBacked(Load.class,
            callbacks -> (blockEntity, level) -> {
                for (Load callback : callbacks) {
                    callback.onLoad(blockEntity, level);
                }
            });

    @FunctionalInterface
    public interface Load {
        void onLoad(BlockEntity blockEntity, ServerLevel level);
    }
}
