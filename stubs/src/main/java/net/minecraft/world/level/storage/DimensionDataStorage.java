// Stand-in for the game's net.minecraft.world.level.storage.DimensionDataStorage (not served by any registry).
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * The saved data of a level. Saving encodes each dirty entry with its codec into the kept
 * storage; data not yet loaded is decoded from there.
 */
public final class DimensionDataStorage {
    private final Map<Identifier, SavedData> loaded = new HashMap<>();
    private final Map<Identifier, Tag> stored = new HashMap<>();
    private final Map<Identifier, SavedDataType<?>> codecs = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        SavedData present = loaded.get(type.id());
        if (present != null) return (T) present;
        Tag saved = stored.get(type.id());
        T data = saved == null ? null : type.codec().parse(NbtOps.INSTANCE, saved).result().orElse(null);
        if (data == null) {
            data = type.constructor().get();
            data.setDirty();
        }
        loaded.put(type.id(), data);
        codecs.put(type.id(), type);
        return data;
    }

    /** Writes every dirty entry and waits until done. */
    public void saveAndJoin() {
        loaded.forEach((id, data) -> {
            if (data.isDirty()) write(id, data);
        });
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void write(Identifier id, SavedData data) {
        SavedDataType<T> type = (SavedDataType<T>) codecs.get(id);
        type.codec().encodeStart(NbtOps.INSTANCE, (T) data).result().ifPresent(tag -> {
            stored.put(id, tag);
            data.setDirty(false);
        });
    }
}
