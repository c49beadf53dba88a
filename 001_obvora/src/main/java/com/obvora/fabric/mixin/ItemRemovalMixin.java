package com.obvora.fabric.mixin;

import com.obvora.fabric.FabricBoardLifecycle;

import net.minecraft.class_1297;
import net.minecraft.class_1542;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1297.class)
public abstract class ItemRemovalMixin {
    /**
     * Fires only when method_5650 returns normally, after its work; an exception skips the hook.
     */
    @Inject(method = "method_5650", at = @At("RETURN"))
    private void obvora$afterRemoval(class_1297.class_5529 reason, CallbackInfo callback) {
        // Injected into class_1297, so only class_1542 instances are passed on.
        if ((Object) this instanceof class_1542 item) {
            FabricBoardLifecycle.removed(item, reason);
        }
    }
}
