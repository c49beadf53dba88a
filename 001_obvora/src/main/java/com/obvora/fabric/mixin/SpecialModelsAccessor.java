package com.obvora.fabric.mixin;

import com.mojang.serialization.MapCodec;

import net.minecraft.class_10515;
import net.minecraft.class_10517;
import net.minecraft.class_2960;
import net.minecraft.class_5699;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the static special-model type map so types can be added at runtime. */
@Mixin(class_10517.class)
public interface SpecialModelsAccessor {
    /**
     * Mixin generates the real body from the named field; the throw is reached only if this mixin
     * was not applied.
     */
    @Accessor("field_55453")
    static class_5699.class_10388<class_2960, MapCodec<? extends class_10515.class_10516>> obvora$types() {
        throw new AssertionError("Mixin not applied");
    }
}
