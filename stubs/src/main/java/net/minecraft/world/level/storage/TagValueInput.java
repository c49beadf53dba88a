// Stand-in for the game's net.minecraft.world.level.storage.TagValueInput (not served by any registry).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** Reads saved data from a compound tag. */
public final class TagValueInput implements ValueInput {
    private final ProblemReporter reporter;
    private final HolderLookup.Provider registries;
    private final DynamicOps<Tag> ops;
    private final CompoundTag input;

    private TagValueInput(ProblemReporter reporter, HolderLookup.Provider registries, DynamicOps<Tag> ops, CompoundTag input) {
        this.reporter = reporter;
        this.registries = registries;
        this.ops = ops;
        this.input = input;
    }

    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) {
        return new TagValueInput(reporter, registries, registries == null ? NbtOps.INSTANCE
                : registries.createSerializationContext(NbtOps.INSTANCE), tag);
    }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag tag = input.get(key);
        // A stored value that fails to decode gives an empty result here and the reporter is never
        // used, whereas the game's TagValueInput passes the decoding error to its problem
        // reporter.
        return tag == null ? Optional.empty() : codec.parse(ops, tag).result();
    }

    @Override
    public <T> Optional<T> read(MapCodec<T> codec) {
        return input.read(codec, ops);
    }

    @Override
    public Optional<ValueInput> child(String key) {
        // Each child shares this input's reporter as it is, whereas the game gives every child a
        // reporter scoped to the child's key.
        return input.getCompound(key).map(tag -> new TagValueInput(reporter, registries, ops, tag));
    }

    @Override
    public ValueInput childOrEmpty(String key) {
        return child(key).orElseGet(() -> new TagValueInput(reporter, registries, ops, new CompoundTag()));
    }

    @Override
    public Optional<ValueInputList> childrenList(String key) {
        return input.getList(key).map(this::children);
    }

    @Override
    public ValueInputList childrenListOrEmpty(String key) {
        return childrenList(key).orElseGet(() -> children(new ListTag()));
    }

    private ValueInputList children(ListTag list) {
        List<ValueInput> children = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            Optional<CompoundTag> compound = list.get(i).asCompound();
            compound.ifPresent(tag -> children.add(new TagValueInput(reporter, registries, ops, tag)));
        }
        return new ValueInputList() {
            @Override
            public boolean isEmpty() {
                return children.isEmpty();
            }

            @Override
            public Stream<ValueInput> stream() {
                return children.stream();
            }

            @Override
            public Iterator<ValueInput> iterator() {
                return children.iterator();
            }
        };
    }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return input.getList(key).map(list -> typed(list, codec));
    }

    @Override
    public <T> TypedInputList<T> listOrEmpty(String key, Codec<T> codec) {
        return list(key, codec).orElseGet(() -> typed(new ListTag(), codec));
    }

    private <T> TypedInputList<T> typed(ListTag list, Codec<T> codec) {
        List<T> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) codec.parse(ops, list.get(i)).result().ifPresent(values::add);
        return new TypedInputList<>() {
            @Override
            public boolean isEmpty() {
                return values.isEmpty();
            }

            @Override
            public Stream<T> stream() {
                return values.stream();
            }

            @Override
            public Iterator<T> iterator() {
                return values.iterator();
            }
        };
    }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) {
        return input.getBooleanOr(key, fallback);
    }

    @Override
    public byte getByteOr(String key, byte fallback) {
        return input.getByteOr(key, fallback);
    }

    @Override
    public int getIntOr(String key, int fallback) {
        return input.getIntOr(key, fallback);
    }

    @Override
    public Optional<Integer> getInt(String key) {
        return Optional.ofNullable(input.get(key)).flatMap(Tag::asInt);
    }

    @Override
    public long getLongOr(String key, long fallback) {
        return input.getLongOr(key, fallback);
    }

    @Override
    public Optional<String> getString(String key) {
        return Optional.ofNullable(input.get(key)).flatMap(Tag::asString);
    }

    @Override
    public String getStringOr(String key, String fallback) {
        return input.getStringOr(key, fallback);
    }

    @Override
    public HolderLookup.Provider lookup() {
        return registries;
    }
}
