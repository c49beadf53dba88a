package com.obvora.fabric;

import com.obvora.neoforge.block.BoardSaveLifecycle;
import com.obvora.neoforge.item.BoardInsertItem;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.server.MinecraftServer;

/** Tracks dropped board items that expire by age so their saves can be released. */
public final class FabricBoardLifecycle {
	/**
	 * Queued items wait here until the end-of-tick pass or a server stop removes them. One set
	 * serves every server, so both of those filter by server.
	 */
	private static final Set<class_1542> EXPIRING = new HashSet<>();

	private FabricBoardLifecycle() {}

	// 6000 ticks is the age at which a dropped item despawns.
	public static void beforeDiscard(class_1542 entity) {
		if (!entity.method_37908().method_8608() && entity.method_6985() >= 6000
				&& entity.method_6983().method_7909() instanceof BoardInsertItem) {
			EXPIRING.add(entity);
		}
	}

	public static void removed(class_1542 entity, class_1297.class_5529 reason) {
		if (entity.method_37908().method_8608() || !entity.method_31481()) return;
		// The entry stays queued only for a field_26999 removal with a non-empty stack. Any other
		// removal reason dequeues it.
		if (entity.method_6983().method_7960() || reason != class_1297.class_5529.field_26999) EXPIRING.remove(entity);
		// A field_26998 removal releases at once. A field_26999 removal releases here only below
		// method_31607() minus 64. Otherwise afterTick decides.
		if (reason == class_1297.class_5529.field_26998 || reason == class_1297.class_5529.field_26999
				&& entity.method_23318() < entity.method_37908().method_31607() - 64) {
			BoardSaveLifecycle.release(entity);
		}
	}

	public static void afterTick(MinecraftServer server) {
		var it = EXPIRING.iterator();
		while (it.hasNext()) {
			class_1542 entity = it.next();
			if (entity.method_5682() != server) continue;
			// Every entry for this server is dequeued whether or not it is released, so each is
			// checked once.
			it.remove();
			if (entity.method_31481() && entity.method_35049() == class_1297.class_5529.field_26999 && entity.method_6985() >= 6000) {
				BoardSaveLifecycle.release(entity);
			}
		}
	}

	public static void stopped(MinecraftServer server) {
		EXPIRING.removeIf(entity -> entity.method_5682() == server);
	}
}
