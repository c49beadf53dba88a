/*
 * Carries one player's table view from server to client as a block position and a view string;
 * TTWire sends it on its own channel and decodes it again from raw bytes by this type's id.
 */
package com.obvora.neoforge.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

// server -> client: the table view for one player
public record TableViewPayload(BlockPos pos, String view) implements CustomPacketPayload {
    public static final Type<TableViewPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("obvora", "table_view_v9"));
    /**
     * composite writes pos and then view, and builds the record from them in that order;
     * STRING_UTF8 uses the library's default length limit, not the PayloadCaps limits.
     */
    public static final StreamCodec<ByteBuf, TableViewPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, TableViewPayload::pos,
            ByteBufCodecs.STRING_UTF8, TableViewPayload::view,
            TableViewPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
