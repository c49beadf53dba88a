/*
 * Lets a compound tag sit flat inside an enclosing map rather than under its own key. Decode
 * gathers the map's entries into a new map and parses it as a compound. Encode writes the tag's
 * entries straight into the enclosing record builder.
 */
package com.obvora.neoforge.block;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.MapLike;
import com.mojang.serialization.RecordBuilder;

import java.util.stream.Stream;

import net.minecraft.nbt.CompoundTag;

/** Map codec that inlines a compound tag's entries into the surrounding map. */
final class NbtState {
    private NbtState() {}

    static final MapCodec<CompoundTag> CODEC = new MapCodec<>() {
        @Override
        public <T> DataResult<CompoundTag> decode(DynamicOps<T> ops, MapLike<T> input) {
            return CompoundTag.CODEC.parse(ops, ops.createMap(input.entries()));
        }

        @Override
        public <T> RecordBuilder<T> encode(CompoundTag input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            DataResult<Stream<Pair<T, T>>> entries =
                    CompoundTag.CODEC.encodeStart(ops, input).flatMap(ops::getMapValues);
            // If encoding fails, nothing is added, and withErrorsFrom carries the error onto the
            // builder.
            entries.result().ifPresent(values -> values.forEach(entry ->
                    prefix.add(entry.getFirst(), entry.getSecond())));
            return prefix.withErrorsFrom(entries);
        }

        // The tag's keys are arbitrary, so no fixed keys are declared.
        @Override
        public <T> Stream<T> keys(DynamicOps<T> ops) { return Stream.empty(); }
    };
}
