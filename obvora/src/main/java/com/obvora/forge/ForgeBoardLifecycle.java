package com.obvora.forge;

import com.obvora.neoforge.block.BoardSaveLifecycle;
import com.obvora.neoforge.item.BoardInsertItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;

/**
 * Releases a saved board when the item entity carrying it dies. A board that was killed, or
 * discarded far below the level's minimum build height, is released when it leaves the level. An
 * expiring board is only marked and checked after the server tick: it is released only if it is
 * then still discarded and still past its lifespan.
 */
public final class ForgeBoardLifecycle {
    /**
     * Marks between onExpire and afterTick, shared by every server in this JVM; that is why
     * afterTick and onStopped filter by server. Being a set, marking the same entity twice keeps
     * one entry.
     */
    private static final Set<ItemEntity> EXPIRING = new HashSet<>();

    private ForgeBoardLifecycle() {}

    /** Mark an expiring board; the verdict waits for {@link #afterTick}. */
    public static void onExpire(ItemExpireEvent event) {
        if (event.getEntity().isRemoved()) return;
        if (!(event.getEntity().getItem().getItem() instanceof BoardInsertItem)) return;
        EXPIRING.add(event.getEntity());
    }

    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity item)) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Entity.RemovalReason reason = item.getRemovalReason();
        // Only a discard of a non-empty stack keeps the pending expiry check.
        if (item.getItem().isEmpty() || reason != Entity.RemovalReason.DISCARDED) {
            // Any other removal cancels the mark. A KILLED board is released below and cannot then
            // be released again by afterTick.
            EXPIRING.remove(item);
        }
        // With a minimum build height of -64 the limit is -128, so a discard at y -100 does not
        // release the board.
        if (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED && item.getY() < level.getMinY() - 64) {
            BoardSaveLifecycle.release(item);
        }
    }

    public static void afterTick(MinecraftServer server) {
        Iterator<ItemEntity> expiring = EXPIRING.iterator();
        while (expiring.hasNext()) {
            ItemEntity item = expiring.next();
            // Entries of another server stay for that server's own tick.
            if (item.level().getServer() != server) continue;
            // Dropped before the check, so each mark is judged once whether or not it releases.
            expiring.remove();
            if (item.isRemoved() && item.getRemovalReason() == Entity.RemovalReason.DISCARDED
                    && item.getAge() >= item.lifespan) {
                BoardSaveLifecycle.release(item);
            }
        }
    }

    /** Forgets the pending boards of a stopped server. */
    public static void onStopped(MinecraftServer server) {
        // Otherwise a stopped server's entries would never match a later server in afterTick and
        // would stay in the set.
        EXPIRING.removeIf(e -> e.level().getServer() == server);
    }
}
