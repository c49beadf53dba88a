// Stand-in for the Create mod's com.simibubi.create.content.contraptions.Contraption (not served by any registry).
package com.simibubi.create.content.contraptions;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** Blocks lifted out of a level and carried by an entity, keyed by their offset from the anchor. */
public class Contraption {
    /** Where the contraption was assembled; blocks are keyed relative to it. */
    public BlockPos anchor;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<UUID, BlockPos> seated = new HashMap<>();

    public Map<BlockPos, BlockState> getBlocks() {
        return blocks;
    }

    /** The local position of the seat the passenger sits on, or null. */
    public BlockPos getSeatOf(UUID passenger) {
        return seated.get(passenger);
    }

    /** Seats a passenger on the seat block at a local position. */
    public void seat(UUID passenger, BlockPos local) {
        seated.put(passenger, local);
    }
}
