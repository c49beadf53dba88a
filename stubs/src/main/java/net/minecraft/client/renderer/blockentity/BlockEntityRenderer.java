// Stand-in for the game's net.minecraft.client.renderer.blockentity.BlockEntityRenderer (not served by any registry).
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a kind of block entity in two steps: extract copies what a frame needs into a render
 * state, submit hands that state's geometry to the collector.
 */
public interface BlockEntityRenderer<T extends BlockEntity, S extends BlockEntityRenderState> {
    S createRenderState();

    /** Fills the common part of the state: position, block, type, light and break progress. */
    default void extractRenderState(T blockEntity, S state, float partialTick, Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay) {
        state.blockPos = blockEntity.getBlockPos();
        state.blockState = blockEntity.getBlockState();
        state.blockEntityType = blockEntity.getType();
        Level level = blockEntity.getLevel();
        // Without a level, full block and sky light (15 and 15, packed).
        state.lightCoords = level == null ? 0xF000F0
                : LightCoordsUtil.getLightCoords(level, blockEntity.getBlockPos());
        state.breakProgress = crumblingOverlay;
    }

    void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera);

    default boolean shouldRenderOffScreen() {
        return false;
    }
}
