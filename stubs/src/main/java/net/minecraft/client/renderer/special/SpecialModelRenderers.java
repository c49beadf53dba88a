// Stand-in for the game's net.minecraft.client.renderer.special.SpecialModelRenderers (not served by any registry).
package net.minecraft.client.renderer.special;

import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/** The special item model types, by id, that item model files may name. */
public final class SpecialModelRenderers {
    public static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER =
            new ExtraCodecs.LateBoundIdMapper<>();

    private SpecialModelRenderers() {
    }
}
