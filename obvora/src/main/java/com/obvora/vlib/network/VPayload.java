/*
 * Wraps a raw byte array as a custom network payload, with a codec that writes it as a
 * length-prefixed array and reads it back capped at maxBytes. Decoding never passes a read failure
 * on: malformed, oversized or trailing-data frames become a payload whose bytes are null.
 */
package com.obvora.vlib.network;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Custom payload carrying raw bytes. */
public record VPayload(CustomPacketPayload.Type<VPayload> type, byte[] bytes) implements CustomPacketPayload {
    public static CustomPacketPayload.Type<VPayload> type(Identifier id) {
        return new CustomPacketPayload.Type<>(id);
    }

    /** Read/write codec, bounded by maxBytes on the reading side. */
    public static StreamCodec<FriendlyByteBuf, VPayload> codec(CustomPacketPayload.Type<VPayload> type, int maxBytes) {
        return new StreamCodec<FriendlyByteBuf, VPayload>() {
            @Override
            public VPayload decode(FriendlyByteBuf buf) {
                byte[] bytes;
                try {
                    bytes = buf.readByteArray(maxBytes);
                    // Any leftover readable byte rejects the frame.
                    if (buf.isReadable()) bytes = null;
                } catch (RuntimeException malformedPrefix) {
                    bytes = null;
                }
                // Drains whatever remains, so the buffer ends fully consumed on every path,
                // rejected frames included.
                buf.skipBytes(buf.readableBytes());
                // Consumers must treat null bytes as a rejected frame.
                return new VPayload(type, bytes);
            }

            @Override
            public void encode(FriendlyByteBuf buf, VPayload payload) {
                // The maxBytes limit is not checked when writing.
                buf.writeByteArray(payload.bytes());
            }
        };
    }

    @Override
    public CustomPacketPayload.Type<VPayload> type() {
        return type;
    }
}
