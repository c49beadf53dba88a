// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket (not served by any registry).
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** Sends a block entity's update tag to the client. */
public final class ClientboundBlockEntityDataPacket implements Packet<ClientGamePacketListener> {
    /**
     * The stub keeps this data only as plain fields with getters, while the game's packet also
     * writes and reads these values over the network.
     */
    private final BlockPos pos;
    private final BlockEntityType<?> type;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, BlockEntityType<?> type, CompoundTag tag) {
        this.pos = pos;
        this.type = type;
        this.tag = tag;
    }

    /** Carries the block entity's update tag (getUpdateTag with its level's registries). */
    public static ClientboundBlockEntityDataPacket create(BlockEntity blockEntity) {
        return create(blockEntity, BlockEntity::getUpdateTag);
    }

    public static <T extends BlockEntity> ClientboundBlockEntityDataPacket create(T blockEntity,
            BiFunction<T, RegistryAccess, CompoundTag> tagGetter) {
        // A block entity with no level gets the empty registry access here, whereas the game's
        // packet reads the level's registry access directly and so needs a block entity that sits
        // in a level.
        RegistryAccess registries = blockEntity.getLevel() != null ? blockEntity.getLevel().registryAccess() : RegistryAccess.EMPTY;
        return new ClientboundBlockEntityDataPacket(blockEntity.getBlockPos(), blockEntity.getType(),
                tagGetter.apply(blockEntity, registries));
    }

    @Override
    public void handle(ClientGamePacketListener listener) {
        listener.handleBlockEntityData(this);
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockEntityType<?> getType() {
        return type;
    }

    public CompoundTag getTag() {
        return tag;
    }
}
