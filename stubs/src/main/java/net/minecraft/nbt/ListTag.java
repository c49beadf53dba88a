// Stand-in for the game's net.minecraft.nbt.ListTag (not served by any registry).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of tags. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag tag : list) copy.add(tag.copy());
        return new ListTag(copy);
    }

    @Override
    public Optional<ListTag> asList() {
        return Optional.of(this);
    }

    /** The element id when all elements share it; 0 for an empty list; -1 when mixed. */
    byte elementType() {
        byte type = TAG_END;
        for (Tag tag : list) {
            if (type == TAG_END) type = tag.getId();
            else if (type != tag.getId()) return -1;
        }
        return type;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = elementType();
        if (type >= 0) {
            out.writeByte(type);
            out.writeInt(list.size());
            for (Tag tag : list) tag.write(out);
        } else {
            out.writeByte(TAG_COMPOUND);
            out.writeInt(list.size());
            for (Tag tag : list) {
                if (tag instanceof CompoundTag compound && !(compound.size() == 1 && compound.contains(""))) {
                    compound.write(out);
                } else {
                    CompoundTag wrapper = new CompoundTag();
                    wrapper.put("", tag);
                    wrapper.write(out);
                }
            }
        }
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, java.util.Objects.requireNonNull(tag));
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, java.util.Objects.requireNonNull(tag));
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? Optional.of(c) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<String> getString(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asString() : Optional.empty();
    }

    public String getStringOr(int index, String fallback) {
        return getString(index).orElse(fallback);
    }

    public Optional<Integer> getInt(int index) {
        return index >= 0 && index < list.size() ? list.get(index).asInt() : Optional.empty();
    }

    public int getIntOr(int index, int fallback) {
        return getInt(index).orElse(fallback);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        // This uses List.toString, so elements are separated by a comma and a space, unlike the
        // game's ListTag, which prints SNBT with bare commas, as in "[1,2]".
        return list.toString();
    }
}
