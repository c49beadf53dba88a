// Stand-in for the game's net.minecraft.network.Utf8String (not served by any registry).
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

/** Strings on the wire: a VarInt byte count, then UTF-8 bytes. maxLength counts characters. */
public final class Utf8String {
    private Utf8String() {
    }

    public static void write(ByteBuf buffer, CharSequence text, int maxLength) {
        if (text.length() > maxLength) {
            throw VarInt.encoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        int maxBytes = maxEncodedBytes(maxLength);
        if (bytes.length > maxBytes) {
            throw VarInt.encoderException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
        }
        VarInt.write(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }

    public static String read(ByteBuf buffer, int maxLength) {
        int maxBytes = maxEncodedBytes(maxLength);
        int length = VarInt.read(buffer);
        if (length > maxBytes) {
            throw VarInt.decoderException("The received encoded string buffer length is longer than maximum allowed ("
                    + length + " > " + maxBytes + ")");
        }
        if (length < 0) throw VarInt.decoderException("The received encoded string buffer length is less than zero! Weird string!");
        int readable = buffer.readableBytes();
        if (length > readable) {
            throw VarInt.decoderException("Not enough bytes in buffer, expected " + length + ", but got " + readable);
        }
        String text = buffer.toString(buffer.readerIndex(), length, StandardCharsets.UTF_8);
        buffer.readerIndex(buffer.readerIndex() + length);
        if (text.length() > maxLength) {
            throw VarInt.decoderException("The received string length is longer than maximum allowed ("
                    + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    private static int maxEncodedBytes(int maxLength) {
        return (int) Math.min((long) maxLength * 3, Integer.MAX_VALUE);
    }
}
