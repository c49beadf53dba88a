// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (not served by any registry).
package net.minecraft.network.protocol.game;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** Sends a whole chunk to the client: its block states and its block entities' update tags. */
public final class ClientboundLevelChunkWithLightPacket implements Packet<ClientGamePacketListener> {
    private final int x;
    private final int z;
    /**
     * No light data is kept, though the game's packet also carries the chunk's light, and block
     * states are held here as a position map rather than as the game's encoded chunk section data.
     */
    private final Map<BlockPos, BlockState> blockStates;
    private final Map<BlockPos, CompoundTag> blockEntityTags = new LinkedHashMap<>();

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this.x = chunk.getPos().x;
        this.z = chunk.getPos().z;
        this.blockStates = Map.copyOf(chunk.blockStates());
        for (BlockEntity blockEntity : chunk.blockEntities()) {
            if (!blockEntity.isRemoved()) {
                blockEntityTags.put(blockEntity.getBlockPos(),
                        blockEntity.getUpdateTag(chunk.getLevel().registryAccess()));
            }
        }
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleLevelChunkWithLight(this);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public Map<BlockPos, BlockState> getBlockStates() {
        return blockStates;
    }

    public Map<BlockPos, CompoundTag> getBlockEntityTags() {
        return Map.copyOf(blockEntityTags);
    }
}
