/*
 * Carries a single block position from server to client; TTWire sends it on its own channel, and
 * TTWire.unwrap decodes it again from raw bytes by matching this type's id.
 */
package com.obvora.neoforge.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells one client to open the table at a block position.
 */
public record OpenTablePayload(BlockPos pos) implements CustomPacketPayload {
    public static final Type<OpenTablePayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("obvora", "open_table_v9"));
    /**
     * The position is the whole wire form, because mapping BlockPos's codec means no other field
     * is written or read.
     */
    public static final StreamCodec<ByteBuf, OpenTablePayload> STREAM_CODEC =
            BlockPos.STREAM_CODEC.map(OpenTablePayload::new, OpenTablePayload::pos);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
