// Stand-in for the game's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider (not served by any registry).
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes a block entity renderer once the client's rendering is set up. */
@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    /** What renderers are made with. Nothing in it is read here. */
    final class Context {
    }
}
