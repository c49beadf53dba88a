/*
 * Holds string codecs shared by both serverbound action payloads, so each caps its dimension id
 * and its free text by the same limits.
 */
package com.obvora.neoforge.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * Byte limits for the strings carried by serverbound payloads.
 */
final class PayloadCaps {
    /**
     * A string longer than its limit makes the codec throw instead of truncating.
     */
    static final int TEXT = 976, DIMENSION = 9_000;
    static final StreamCodec<ByteBuf, Identifier> DIMENSION_CODEC =
            ByteBufCodecs.stringUtf8(DIMENSION).map(Identifier::parse, Identifier::toString);
    static final StreamCodec<ByteBuf, String> TEXT_CODEC = ByteBufCodecs.stringUtf8(TEXT);
    private PayloadCaps() {}
}
