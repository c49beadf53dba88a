// Stand-in for the game's net.minecraft.network.VarInt (not served by any registry).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

/** Variable-length ints: 7 bits a byte, high bit set while more bytes follow (at most 5 bytes). */
public final class VarInt {
    public static final int MAX_VARINT_SIZE = 5;

    private VarInt() {
    }

    public static ByteBuf write(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }

    public static int read(ByteBuf buffer) {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            shift += 7;
            // Throws netty's DecoderException here, while the game's VarInt throws a plain
            // RuntimeException, so a caller that catches only DecoderException behaves
            // differently.
            if (shift > 7 * MAX_VARINT_SIZE) throw decoderException("VarInt too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf writeLong(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return buffer;
    }

    public static long readLong(ByteBuf buffer) {
        long value = 0;
        int shift = 0;
        byte b;
        do {
            b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            shift += 7;
            if (shift > 70) throw decoderException("VarLong too big");
        } while ((b & 0x80) != 0);
        return value;
    }

    static RuntimeException encoderException(String message) {
        return new EncoderException(message);
    }

    static RuntimeException decoderException(String message) {
        return new DecoderException(message);
    }
}
