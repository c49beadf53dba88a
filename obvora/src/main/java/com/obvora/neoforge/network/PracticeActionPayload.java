/*
 * Defines the client-to-server message for a Practice action and its hand-written byte layout. The
 * fields go in this order: dimension id, block position, session id, revision, action ordinal as
 * one unsigned byte, from, to and a capped choice text. readValue and writeValue must keep that
 * order, since the bytes carry no field tags. The package-visible UUID helpers are reused by
 * PracticeViewPayload, so both payloads write session ids the same way.
 */
package com.obvora.neoforge.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A Practice action sent from the client to the server. */
public record PracticeActionPayload(Identifier dimension, BlockPos pos, UUID session, int revision,
        Action action, int from, int to, String choice) implements CustomPacketPayload {
    public static final Type<PracticeActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("obvora", "practice_action_v9"));
    public static final StreamCodec<ByteBuf, PracticeActionPayload> STREAM_CODEC =
            StreamCodec.of(PracticeActionPayload::writeValue, PracticeActionPayload::readValue);

    /**
     * The ordinal is the wire value, so the order of these constants is part of the format;
     * reordering them changes what a sent byte means on the other side.
     */
    public enum Action { START, MOVE, HINT, RESET, CLOSE, NEXT, PREVIOUS }

    /**
     * Written as two longs, 16 bytes in all, most significant first; readId reads them back in the
     * same order.
     */
    static void writeId(ByteBuf buffer, UUID id) {
        buffer.writeLong(id.getMostSignificantBits()); buffer.writeLong(id.getLeastSignificantBits());
    }
    static UUID readId(ByteBuf buffer) {
        return new UUID(buffer.readLong(), buffer.readLong());
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    private static PracticeActionPayload readValue(ByteBuf buffer) {
        Identifier dimension = PayloadCaps.DIMENSION_CODEC.decode(buffer); BlockPos pos = BlockPos.STREAM_CODEC.decode(buffer);
        UUID session = readId(buffer); int revision = buffer.readInt(); int action = buffer.readUnsignedByte();
        // An unsigned byte ranges 0 to 255 but only seven actions exist; for example, 7 is
        // rejected here instead of failing as an array index below.
        if (action >= Action.values().length) throw new IllegalArgumentException("Unknown practice action");
        // from, to and choice are decoded inside the argument list; Java evaluates arguments left
        // to right, so they come off the buffer in the order writeValue puts them on.
        return new PracticeActionPayload(dimension, pos, session, revision, Action.values()[action],
                buffer.readInt(), buffer.readInt(), PayloadCaps.TEXT_CODEC.decode(buffer));
    }
    private static void writeValue(ByteBuf buffer, PracticeActionPayload payload) {
        PayloadCaps.DIMENSION_CODEC.encode(buffer, payload.dimension()); BlockPos.STREAM_CODEC.encode(buffer, payload.pos());
        writeId(buffer, payload.session()); buffer.writeInt(payload.revision()); buffer.writeByte(payload.action().ordinal());
        buffer.writeInt(payload.from()); buffer.writeInt(payload.to()); PayloadCaps.TEXT_CODEC.encode(buffer, payload.choice());
    }
}
