/*
 * Mixin accessor that gives static access to the identifier-to-codec mapper held by
 * SpecialModelRenderers, through which unbaked special model renderer codecs are looked up by
 * identifier.
 */
package com.obvora.fabric.mixin;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the static special-model type map so types can be added at runtime. */
@Mixin(SpecialModelRenderers.class)
public interface SpecialModelsAccessor {
    @Accessor("ID_MAPPER")
    static ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> obvora$types() {
        // Mixin replaces this body with the field getter when it applies the accessor, so this
        // throw only runs if it was not applied.
        throw new AssertionError("Mixin not applied");
    }
}
