/*
 * Defines the server-to-client Practice view for one player. It carries a session id, revision,
 * game, view and feedback strings, an outcome byte, hinted and closed flags and an exercise stage.
 * The canonical constructor rejects a stage outside 0 to 2, so the check runs both when the server
 * builds a view and when the client decodes one. The codec reuses PracticeActionPayload's UUID
 * helpers and sets string limits inline: 32 for game and feedback, 4096 for the view.
 */
package com.obvora.neoforge.network;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** A per-player Practice view sent from the server to the client. */
public record PracticeViewPayload(UUID session, int revision, String game, String view,
        String feedback, int outcome, boolean hinted, boolean closed, int stage) implements CustomPacketPayload {
    public static final Type<PracticeViewPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("obvora", "practice_view_v9"));
    public static final StreamCodec<ByteBuf, PracticeViewPayload> STREAM_CODEC =
            StreamCodec.of(PracticeViewPayload::writeValue, PracticeViewPayload::readValue);

    /** Defaults to the first exercise (stage 0). */
    public PracticeViewPayload(UUID session, int revision, String game, String view,
            String feedback, int outcome, boolean hinted, boolean closed) {
        this(session, revision, game, view, feedback, outcome, hinted, closed, 0);
    }
    public PracticeViewPayload(UUID session, int revision, String game, String view,
            String feedback, int outcome, boolean hinted, boolean closed, int stage) {
        // Stage must be 0, 1 or 2; a decoded stage byte of 3 throws here, so the bad value fails
        // during decoding.
        if (stage < 0 || stage >= 3) throw new IllegalArgumentException("Unknown exercise");
        this.session = session; this.revision = revision; this.game = game; this.view = view;
        this.feedback = feedback; this.outcome = outcome; this.hinted = hinted; this.closed = closed;
        this.stage = stage;
    }
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    private static PracticeViewPayload readValue(ByteBuf buffer) {
        // Arguments are decoded left to right, which matches writeValue's field order.
        return new PracticeViewPayload(PracticeActionPayload.readId(buffer), buffer.readInt(),
                ByteBufCodecs.stringUtf8(32).decode(buffer), ByteBufCodecs.stringUtf8(4096).decode(buffer),
                ByteBufCodecs.stringUtf8(32).decode(buffer), buffer.readUnsignedByte(),
                buffer.readBoolean(), buffer.readBoolean(), buffer.readUnsignedByte());
    }
    private static void writeValue(ByteBuf buffer, PracticeViewPayload payload) {
        PracticeActionPayload.writeId(buffer, payload.session()); buffer.writeInt(payload.revision());
        ByteBufCodecs.stringUtf8(32).encode(buffer, payload.game());
        // The view is the one large field; a view over its 4096 limit makes the encode throw.
        ByteBufCodecs.stringUtf8(4096).encode(buffer, payload.view());
        ByteBufCodecs.stringUtf8(32).encode(buffer, payload.feedback()); buffer.writeByte(payload.outcome());
        buffer.writeBoolean(payload.hinted()); buffer.writeBoolean(payload.closed());
        buffer.writeByte(payload.stage());
    }
}
