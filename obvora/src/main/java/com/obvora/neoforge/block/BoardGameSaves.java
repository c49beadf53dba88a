package com.obvora.neoforge.block;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Board game saves held for the whole server, keyed by UUID.
 * Survives restarts via a SavedData.
 */
public final class BoardGameSaves extends SavedData {

    /** Max entries per page. */
    private static final int PAGE_SIZE = 10;

    /**
     * Snapshots go in and come out as copies, so outside edits never change stored data without
     * setDirty.
     */
    private final Map<UUID, CompoundTag> games = new HashMap<>();

    public static BoardGameSaves get(ServerLevel level) {
        // Always taken from the overworld's storage, so every dimension shares one set of saves.
        // The codec passes null registries, which load and save never read.
        return (BoardGameSaves) level.getServer().overworld().getDataStorage().computeIfAbsent(new SavedDataType(
                Identifier.withDefaultNamespace("obvora_board_games"),
                BoardGameSaves::new,
                CompoundTag.CODEC.xmap(tag -> BoardGameSaves.load(tag, null), value -> value.save(new CompoundTag(), null)),
                null));
    }

    /** Persist changes immediately. */
    public static void flush(ServerLevel level) {
        // Writes out the whole overworld data storage and waits for it.
        level.getServer().overworld().getDataStorage().saveAndJoin();
    }

    public UUID put(CompoundTag snapshot) {
        // Each call gets a fresh random id, so putting the same snapshot twice makes two entries.
        UUID id = UUID.randomUUID();
        games.put(id, snapshot.copy());
        setDirty();
        return id;
    }

    /** A copy of one saved game's board snapshot, or null if unknown. */
    public CompoundTag peek(UUID id) {
        CompoundTag tag = games.get(id);
        return tag == null ? null : tag.copy();
    }

    /** Erase a save. */
    public void consume(UUID id) {
        // Same as remove, with the found/unknown result dropped.
        remove(id);
    }

    public int size() {
        return games.size();
    }

    /** What a list entry shows without sending the whole snapshot. */
    public record Summary(UUID id, String game, int moves) {}

    /** @return the saved game's summary, or null if unknown. */
    public Summary summary(UUID id) {
        CompoundTag tag = games.get(id);
        // A missing "Game" reads as "" and a missing "Moves" as 0.
        return tag == null
                ? null : new Summary(id, tag.getStringOr("Game", ""), tag.getIntOr("Moves", 0));
    }

    /** A page of summaries, ordered by id so entries keep their place. */
    public List<Summary> page(int page) {
        if (page < 0) throw new IllegalArgumentException("Negative page");
        // Ids are sorted by UUID order. The cast to long keeps page * 10 from overflowing. Page 2
        // skips 20 ids and shows up to 10; a page past the end is empty.
        return games.keySet().stream()
                .sorted()
                .skip((long) page * PAGE_SIZE)
                .limit(PAGE_SIZE)
                .map(this::summary)
                .toList();
    }

    /** Deletes a saved game; false if unknown. */
    public boolean remove(UUID id) {
        // Only marks dirty when something was actually removed.
        if (games.remove(id) == null) return false;
        setDirty();
        return true;
    }

    public static BoardGameSaves load(CompoundTag tag, HolderLookup.Provider registries) {
        BoardGameSaves saves = new BoardGameSaves();
        // A tag without "Games" loads as an empty set.
        CompoundTag entries = tag.getCompoundOrEmpty("Games");
        for (String key : entries.keySet()) {
            try {
                saves.games.put(UUID.fromString(key), entries.getCompoundOrEmpty(key).copy());
            } catch (IllegalArgumentException ignored) {
            } // a corrupt entry is dropped instead of failing the whole load
        }
        return saves;
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        CompoundTag entries = new CompoundTag();
        // Keys are written with UUID.toString so load can parse them back with UUID.fromString.
        games.forEach((id, snapshot) -> entries.put(id.toString(), snapshot.copy()));
        tag.put("Games", entries);
        return tag;
    }
}
