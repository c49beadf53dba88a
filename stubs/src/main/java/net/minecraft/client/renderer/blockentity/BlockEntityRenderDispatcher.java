// Stand-in for the game's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher (not served by any registry).
package net.minecraft.client.renderer.blockentity;

import java.util.HashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

/** Holds a renderer per block entity type and draws block entities with them. */
public final class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** Makes the renderers from the registered providers, replacing any made before. */
    public void setRenderers(Map<BlockEntityType<?>, BlockEntityRendererProvider<?, ?>> providers) {
        renderers.clear();
        BlockEntityRendererProvider.Context context = new BlockEntityRendererProvider.Context();
        providers.forEach((type, provider) -> renderers.put(type, provider.create(context)));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> BlockEntityRenderer<T, ?> getRenderer(T blockEntity) {
        return (BlockEntityRenderer<T, ?>) renderers.get(blockEntity.getType());
    }

    /**
     * Extracts the block entity's state and submits it, moved to the block's place relative to the
     * camera; false when its type has no renderer.
     */
    public <T extends BlockEntity> boolean submit(T blockEntity, float partialTick, Vec3 camera,
            SubmitNodeCollector collector) {
        BlockEntityRenderer<T, ?> renderer = getRenderer(blockEntity);
        if (renderer == null) {
            return false;
        }
        submit(renderer, blockEntity, partialTick, camera, collector);
        return true;
    }

    private static <T extends BlockEntity, S extends BlockEntityRenderState> void submit(
            BlockEntityRenderer<T, S> renderer, T blockEntity, float partialTick, Vec3 camera,
            SubmitNodeCollector collector) {
        S state = renderer.createRenderState();
        renderer.extractRenderState(blockEntity, state, partialTick, camera, null);
        PoseStack poseStack = new PoseStack();
        BlockPos pos = blockEntity.getBlockPos();
        poseStack.translate(pos.getX() - camera.x, pos.getY() - camera.y, pos.getZ() - camera.z);
        renderer.submit(state, poseStack, collector, new CameraRenderState());
    }
}
