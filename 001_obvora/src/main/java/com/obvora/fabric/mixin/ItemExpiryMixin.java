package com.obvora.fabric.mixin;

import com.obvora.fabric.FabricBoardLifecycle;

import net.minecraft.class_1542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1542.class)
public abstract class ItemExpiryMixin {
    /**
     * Fires just before every call to method_31472 inside method_5773, so the hook sees the entity
     * before that call runs.
     */
    @Inject(method = "method_5773", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_1542;method_31472()V"))
    private void obvora$beforeDiscard(CallbackInfo callback) {
        FabricBoardLifecycle.beforeDiscard((class_1542) (Object) this);
    }
}
