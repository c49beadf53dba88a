package com.obvora.fabric.mixin;

import com.obvora.fabric.FabricBoardLifecycle;

import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
public abstract class ItemExpiryMixin {
    /**
     * Fires just before every call to discard inside tick, so the hook sees the entity
     * before that call runs.
     */
    @Inject(method = "tick", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/item/ItemEntity;discard()V"))
    private void obvora$beforeDiscard(CallbackInfo callback) {
        FabricBoardLifecycle.beforeDiscard((ItemEntity) (Object) this);
    }
}
