package com.obvora.neoforge.block;

import com.obvora.neoforge.item.BoardInsertItem;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

/** Releases saved boards whose items despawn or are destroyed. */
public final class NeoBoardLifecycle {

    // Board items seen expiring; checked on the next tick, once their removal reason is set.
    private static final Set<ItemEntity> EXPIRING = new HashSet<>();

    private NeoBoardLifecycle() {}

    /** Held for the following tick, when the discard value exists. */
    public static void onExpire(ItemExpireEvent event) {
        // Entities already removed when the event fires are ignored.
        if (!event.getEntity().isRemoved() && event.getEntity().getItem().getItem() instanceof BoardInsertItem)
            EXPIRING.add(event.getEntity());
    }

    /**
     * Stops tracking an item that left for any reason but a discard, and releases the board of an
     * item that was killed or discarded far below the world.
     */
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity item) || !(event.getLevel() instanceof ServerLevel level)) return;

        Entity.RemovalReason reason = item.getRemovalReason();
        // Only discarded items stay tracked, so afterTick can tell a despawn from other discards.
        if (item.getItem().isEmpty() || reason != Entity.RemovalReason.DISCARDED) {
            EXPIRING.remove(item);
        }
        if (reason == Entity.RemovalReason.KILLED
                || reason == Entity.RemovalReason.DISCARDED && item.getY() < level.getMinY() - 64) {
            BoardSaveLifecycle.release(item);
        }
    }

    /** The deferred half of despawn detection: the {@link #onExpire} marks' following tick. */
    public static void afterTick(MinecraftServer server) {
        Iterator<ItemEntity> items = EXPIRING.iterator();
        while (items.hasNext()) {
            ItemEntity item = items.next();
            // Items from another server instance are left for that server's tick.
            if (item.level().getServer() != server) continue;
            // Each marked item is checked once and then dropped, whether or not its board is
            // released.
            items.remove();

            if (item.isRemoved() && item.getRemovalReason() == Entity.RemovalReason.DISCARDED
                    && item.getAge() >= item.lifespan) {
                BoardSaveLifecycle.release(item);
            }
        }
    }

    public static void onStopped(MinecraftServer server) {
        // Marks for a stopped server are cleared so they are never checked later.
        EXPIRING.removeIf(item -> item.level().getServer() == server);
    }
}
