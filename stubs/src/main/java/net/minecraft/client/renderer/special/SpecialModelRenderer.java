// Stand-in for the game's net.minecraft.client.renderer.special.SpecialModelRenderer (not served by any registry).
package net.minecraft.client.renderer.special;

import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;

/**
 * Draws an item model in code: extract takes what it needs from the stack, submit draws it.
 */
public interface SpecialModelRenderer<T> {
    T extractArgument(ItemStack stack);

    void submit(T argument, PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay,
            boolean foil, int outlineColor);

    /** Gives the corners of the space the model may cover. */
    void getExtents(Consumer<Vector3fc> output);

    /** The renderer as read from a model file, before it is baked. */
    interface Unbaked<T> {
        SpecialModelRenderer<T> bake(BakingContext context);

        MapCodec<? extends Unbaked<T>> type();
    }

    /** What baking is given. Nothing in it is read here. */
    final class BakingContext {
    }
}
