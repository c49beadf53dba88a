/*
 * Keeps the game time at which each player last logged out, in saved data held by the overworld
 * whatever level get is passed. get loads or creates the data and prunes it. A stored time is
 * always at least 1, so 0 from lastLogout means no record.
 */
package com.obvora.neoforge.block;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Logout ticks per player, stored with the overworld. Entries older
 * than 12000 ticks are pruned, at most once every 100 ticks.
 */
public final class SeatOfflineTimes extends SavedData {
    private final Map<UUID, Long> logouts = new HashMap<>();
    /**
     * Game time of the last prune run; -1 means it has never run.
     */
    private long lastPruned = -1L;
    public static SeatOfflineTimes get(ServerLevel level) {
        ServerLevel overworld = level.getServer().overworld();
        // Persists through load and save with null registries, which neither method reads.
        SavedDataType<SeatOfflineTimes> type = new SavedDataType<>(
                Identifier.withDefaultNamespace("obvora_seat_offline_times"),
                SeatOfflineTimes::new,
                CompoundTag.CODEC.xmap(tag -> load(tag, null),
                        value -> value.save(new CompoundTag(), null)),
                null);
        SeatOfflineTimes times = overworld.getDataStorage().computeIfAbsent(type);
        times.prune(Math.max(1, overworld.getGameTime()));
        return times;
    }

    public void recordLogout(UUID player, long tick) {
        // Clamped to 1 so a real logout never reads as the 0 no-record value.
        logouts.put(player, Math.max(1, tick));
        setDirty();
    }

    public long lastLogout(UUID player) {
        return logouts.getOrDefault(player, 0L);
    }

    public void prune(long now) {
        // Runs at most once per 100 ticks: with lastPruned 500, now 550 is skipped and 600 runs. A
        // clock that went backwards also runs.
        if (lastPruned < 0 || now < lastPruned || now - lastPruned >= 100) {
            lastPruned = now;
            // Marks dirty only when an entry was actually removed.
            if (logouts.entrySet().removeIf(entry -> now - entry.getValue() >= GameTableBlockEntity.SEAT_TIMEOUT_TICKS)) {
                setDirty();
            }
        }
    }

    public static SeatOfflineTimes load(CompoundTag tag,
            HolderLookup.Provider registries) {
        SeatOfflineTimes times = new SeatOfflineTimes();
        CompoundTag saved = tag.getCompoundOrEmpty("Logouts");
        for (String id : saved.keySet()) {
            try {
                long tick = saved.getLongOr(id, 0L);
                // Non-positive ticks are dropped, and keys that are not UUIDs make fromString
                // throw and are skipped.
                if (tick > 0L) times.logouts.put(UUID.fromString(id), tick);
            } catch (IllegalArgumentException ignored) {}
        }
        return times;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag saved = new CompoundTag();
        logouts.forEach((id, tick) -> saved.putLong(id.toString(), tick));
        tag.put("Logouts", saved);
        return tag;
    }

}
