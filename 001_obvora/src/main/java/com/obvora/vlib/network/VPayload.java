package com.obvora.vlib.network;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

/** Custom payload carrying raw bytes. */
public record VPayload(class_8710.class_9154<VPayload> type, byte[] bytes) implements class_8710 {
    public static class_8710.class_9154<VPayload> type(class_2960 id) {
        return new class_8710.class_9154(id);
    }

    /** Read/write codec, bounded by maxBytes on the reading side. */
    public static class_9139<class_2540, VPayload> codec(class_8710.class_9154<VPayload> type, int maxBytes) {
        return new class_9139<class_2540, VPayload>() {
            @Override
            public VPayload decode(class_2540 buf) {
                byte[] bytes;
                try {
                    bytes = buf.method_10803(maxBytes);
                    // Any leftover readable byte rejects the frame.
                    if (buf.isReadable()) bytes = null;
                } catch (RuntimeException malformedPrefix) {
                    // A malformed prefix yields a null payload rather than letting the exception
                    // escape decode.
                    bytes = null;
                }
                // Drain whatever remains in every case, so the buffer ends fully consumed even
                // when the frame is rejected.
                buf.method_52994(buf.readableBytes());
                // bytes is null for any rejected frame; receivers must check it before use.
                return new VPayload(type, bytes);
            }

            @Override
            public void encode(class_2540 buf, VPayload payload) {
                buf.method_10813(payload.bytes());
            }
        };
    }

    @Override
    public class_8710.class_9154<VPayload> method_56479() {
        return type;
    }
}
