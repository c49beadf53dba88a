package com.obvora.fabric;

import com.obvora.neoforge.block.BoardSaveLifecycle;
import com.obvora.neoforge.item.BoardInsertItem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;

/** Tracks dropped board items that expire by age so their saves can be released. */
public final class FabricBoardLifecycle {
	/**
	 * Queued items wait here until the end-of-tick pass or a server stop removes them. One set
	 * serves every server, so both of those filter by server.
	 */
	private static final Set<ItemEntity> EXPIRING = new HashSet<>();

	private FabricBoardLifecycle() {}

	// 6000 ticks is the age at which a dropped item despawns.
	public static void beforeDiscard(ItemEntity entity) {
		if (!entity.level().isClientSide() && entity.getAge() >= 6000
				&& entity.getItem().getItem() instanceof BoardInsertItem) {
			EXPIRING.add(entity);
		}
	}

	public static void removed(ItemEntity entity, Entity.RemovalReason reason) {
		if (entity.level().isClientSide() || !entity.isRemoved()) return;
		// The entry stays queued only for a DISCARDED removal with a non-empty stack. Any other
		// removal reason dequeues it.
		if (entity.getItem().isEmpty() || reason != Entity.RemovalReason.DISCARDED) EXPIRING.remove(entity);
		// A KILLED removal releases at once. A DISCARDED removal releases here only below
		// getMinY() minus 64. Otherwise afterTick decides.
		if (reason == Entity.RemovalReason.KILLED || reason == Entity.RemovalReason.DISCARDED
				&& entity.getY() < entity.level().getMinY() - 64) {
			BoardSaveLifecycle.release(entity);
		}
	}

	public static void afterTick(MinecraftServer server) {
		var it = EXPIRING.iterator();
		while (it.hasNext()) {
			ItemEntity entity = it.next();
			if (entity.level().getServer() != server) continue;
			// Every entry for this server is dequeued whether or not it is released, so each is
			// checked once.
			it.remove();
			if (entity.isRemoved() && entity.getRemovalReason() == Entity.RemovalReason.DISCARDED && entity.getAge() >= 6000) {
				BoardSaveLifecycle.release(entity);
			}
		}
	}

	public static void stopped(MinecraftServer server) {
		EXPIRING.removeIf(entity -> entity.level().getServer() == server);
	}
}
