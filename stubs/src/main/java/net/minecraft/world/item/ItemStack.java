// Stand-in for the game's net.minecraft.world.item.ItemStack (not served by any registry).
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

/** A count of one item with its data components. */
public final class ItemStack {
    /** The saved components: each present, persistent component under its type id. */
    private static final Codec<Map<DataComponentType<?>, Object>> COMPONENTS_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Object> input, DynamicOps<T> ops, T prefix) {
            Map<T, T> entries = new LinkedHashMap<>();
            for (Map.Entry<DataComponentType<?>, Object> entry : input.entrySet()) {
                DataResult<T> value = encodeComponent(entry.getKey(), entry.getValue(), ops);
                if (value == null) continue;
                if (value.error().isPresent()) return DataResult.error(value.error().get().messageSupplier());
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(entry.getKey());
                entries.put(ops.createString(id.toString()), value.getOrThrow());
            }
            return ops.mergeToMap(prefix, entries);
        }

        @Override
        public <T> DataResult<Pair<Map<DataComponentType<?>, Object>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(stream -> {
                Map<DataComponentType<?>, Object> result = new LinkedHashMap<>();
                for (Pair<T, T> entry : (Iterable<Pair<T, T>>) stream::iterator) {
                    DataResult<String> key = ops.getStringValue(entry.getFirst());
                    if (key.error().isPresent()) return DataResult.error(key.error().get().messageSupplier());
                    DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(key.getOrThrow()));
                    if (type == null || type.codec() == null) {
                        return DataResult.error(() -> "Unknown data component " + key.getOrThrow());
                    }
                    DataResult<?> value = type.codec().parse(ops, entry.getSecond());
                    if (value.error().isPresent()) return DataResult.error(value.error().get().messageSupplier());
                    result.put(type, value.getOrThrow());
                }
                return DataResult.success(Pair.of(result, input));
            });
        }
    };

    public static final MapCodec<ItemStack> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BuiltInRegistries.ITEM.byNameCodec().fieldOf("id").forGetter(ItemStack::getItem),
            Codec.intRange(1, 99).optionalFieldOf("count", 1).forGetter(ItemStack::getCount),
            COMPONENTS_CODEC.optionalFieldOf("components", Map.of()).forGetter(ItemStack::savedComponents)
    ).apply(instance, ItemStack::new));
    public static final Codec<ItemStack> CODEC = MAP_CODEC.codec();

    public static final ItemStack EMPTY = new ItemStack((Void) null);

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        // A null item gives an empty stack here, whereas the game fails when it is handed a null
        // item.
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this(item, count);
        this.components.putAll(components);
    }

    private ItemStack(Void empty) {
        this.item = null;
        this.count = 0;
    }

    @SuppressWarnings("unchecked")
    private static <V, T> DataResult<T> encodeComponent(DataComponentType<V> type, Object value, DynamicOps<T> ops) {
        return type.codec() == null ? null : type.codec().encodeStart(ops, (V) value);
    }

    private Map<DataComponentType<?>, Object> savedComponents() {
        Map<DataComponentType<?>, Object> saved = new LinkedHashMap<>();
        components.forEach((type, value) -> {
            if (type.codec() != null) saved.put(type, value);
        });
        return saved;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /**
     * Only the item's default limit is read, so a max-stack-size component set on this stack is
     * ignored here; the game takes the limit from that component.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return getItem().isIn(tag);
    }

    /** Takes up to amount off this stack into a new one. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack part = copyWithCount(taken);
        shrink(taken);
        return part;
    }

    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, components);
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = copy();
        copy.setCount(newCount);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        return this == EMPTY ? null : (T) components.remove(type);
    }

    /**
     * Uses the stack's item on a block. On the server, blocks set meanwhile are captured; a
     * successful use posts the place event (the multi-place event when several blocks were set),
     * and a cancelled event puts the blocks back, leaves the stack as it was and fails.
     */
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        if (level.isClientSide()) return getItem().useOn(context);
        int countBefore = getCount();
        level.captureBlockSnapshots = true;
        InteractionResult result;
        try {
            result = getItem().useOn(context);
        } catch (RuntimeException | Error e) {
            level.finishBlockSnapshots(false);
            throw e;
        }
        level.captureBlockSnapshots = false;
        List<BlockPos> placed = level.capturedPositions();
        if (!result.consumesAction() || placed.isEmpty()) {
            level.finishBlockSnapshots(true);
            return result;
        }
        BlockState against = level.getBlockState(context.getClickedPos());
        BlockState placedState = level.getBlockState(placed.getFirst());
        BlockEvent.EntityPlaceEvent event = placed.size() > 1
                ? new BlockEvent.EntityMultiPlaceEvent(level, placed, placedState, against, context.getPlayer())
                : new BlockEvent.EntityPlaceEvent(level, placed.getFirst(), placedState, against, context.getPlayer());
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) {
            level.finishBlockSnapshots(false);
            setCount(countBefore);
            return InteractionResult.FAIL;
        }
        level.finishBlockSnapshots(true);
        return result;
    }

    /** The custom name if set, else the item's name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        return custom != null ? custom : getItem().getName(this);
    }

    public static boolean isSameItemSameComponents(ItemStack first, ItemStack second) {
        if (!first.is(second.getItem())) return false;
        if (first.isEmpty() && second.isEmpty()) return true;
        return first.components.equals(second.components);
    }

    public static boolean matches(ItemStack first, ItemStack second) {
        return first == second || first.getCount() == second.getCount() && isSameItemSameComponents(first, second);
    }

    /** The stack as a tag; fails for an empty stack, as the game does. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        return CODEC.encodeStart(registries == null ? NbtOps.INSTANCE
                : registries.createSerializationContext(NbtOps.INSTANCE), this).getOrThrow();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
