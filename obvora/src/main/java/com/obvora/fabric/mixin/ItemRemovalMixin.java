package com.obvora.fabric.mixin;

import com.obvora.fabric.FabricBoardLifecycle;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class ItemRemovalMixin {
    /**
     * Fires only when remove returns normally, after its work; an exception skips the hook.
     */
    @Inject(method = "remove", at = @At("RETURN"))
    private void obvora$afterRemoval(Entity.RemovalReason reason, CallbackInfo callback) {
        // Injected into Entity, so only ItemEntity instances are passed on.
        if ((Object) this instanceof ItemEntity item) {
            FabricBoardLifecycle.removed(item, reason);
        }
    }
}
