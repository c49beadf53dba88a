// Stand-in for NeoForge's net.neoforged.neoforge.event.EventHooks (not served by any registry).
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** The places where the game posts NeoForge's events and acts on the answers. */
public final class EventHooks {
    private EventHooks() {
    }

    /**
     * Posted after one placement set blocks at several positions (the first one being the
     * clicked one): true when a listener cancelled it, so the caller must put the old blocks
     * back.
     */
    public static boolean onMultiBlockPlace(Entity entity, Level level, List<BlockPos> positions,
                                            BlockState placed, BlockState placedAgainst) {
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityMultiPlaceEvent(level, positions, placed,
                placedAgainst, entity)).isCanceled();
    }
}
