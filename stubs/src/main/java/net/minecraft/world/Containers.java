// Stand-in for the game's net.minecraft.world.Containers (not served by any registry).
package net.minecraft.world;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Drops container contents into the world. */
public final class Containers {
    private Containers() {
    }

    /** Drops the stack as item entities of at most a max stack each, inside the block holding the point. */
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        while (!stack.isEmpty()) {
            ItemStack part = stack.split(Math.max(1, Math.min(stack.getMaxStackSize(), stack.getCount())));
            double dx = (level.getRandom().nextDouble() - 0.5) * 0.5;
            double dz = (level.getRandom().nextDouble() - 0.5) * 0.5;
            ItemEntity entity = new ItemEntity(level, Math.floor(x) + 0.5 + dx, Math.floor(y) + 0.5, Math.floor(z) + 0.5 + dz, part);
            level.addFreshEntity(entity);
        }
    }
}
