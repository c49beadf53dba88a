/*
 * Defines the client-to-server message for one action at a game table, the static factories that
 * build each action, and its wire codec. Every action fills the same slots: dimension id, block
 * position, action, the ints from and to, a text and a deal number. Each factory decides what
 * those slots mean, and TTNetwork reads them back the same way, for example a seat index in from
 * or key=value in text. Fields are written as var-ints and capped strings in a fixed order that
 * readValue must mirror.
 */
package com.obvora.neoforge.network;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.game.Player;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

// client -> server: one action at a table
public record TableActionPayload(Identifier dimension, BlockPos pos, Action action,
                                 int from, int to, String text, int deal) implements CustomPacketPayload {
    public static final Type<TableActionPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("obvora", "table_action_v9"));
    public static final StreamCodec<ByteBuf, TableActionPayload> STREAM_CODEC =
            StreamCodec.of(TableActionPayload::writeValue, TableActionPayload::readValue);

    /**
     * Table actions; sent on the wire by ordinal.
    **/
    public enum Action {
        /**
         * The ordinal is the wire value, so both sides must share this order; adding a constant at
         * the end leaves the ordinals already in use unchanged.
         */
        SIT, STAND, MOVE, NEW_GAME, KICK, WATCH, UNSTAKE, SOLO, FORFEIT,
        SET_OPTION, BOT;

        /**
         * Cached so that each decode does not clone the array, as values() would.
         */
        private static final Action[] VALUES = values();
        /** A crafted varint must fail as an ordinary malformed action, not as an array error. */
        static Action byOrdinal(int ordinal) {
            // A var-int can carry any int, negatives included, so both ends are checked; with
            // eleven constants, 11 and -1 both throw.
            if (ordinal < 0 || ordinal >= VALUES.length) {
                throw new IllegalArgumentException("Bad table action " + ordinal);
            }
            return VALUES[ordinal];
        }
    }

    /** Without a deal (-1), the action is not bound to any deal. */
    public TableActionPayload(Identifier dimension, BlockPos pos, Action action, int from, int to, String text) {
        this(dimension, pos, action, from, to, text, -1);
    }

    public static TableActionPayload sit(Identifier dimension, BlockPos pos, Player seat) {
        // The seat goes in from as its ordinal, and TTNetwork accepts only 0 to 3 there.
        return new TableActionPayload(dimension, pos, Action.SIT, seat.ordinal(), 0, "");
    }

    public static TableActionPayload stand(Identifier dimension, BlockPos pos) {
        return new TableActionPayload(dimension, pos, Action.STAND, 0, 0, "");
    }

    public static TableActionPayload kick(Identifier dimension, BlockPos pos, Player seat) {
        return new TableActionPayload(dimension, pos, Action.KICK, seat.ordinal(), 0, "");
    }

    public static TableActionPayload watch(Identifier dimension, BlockPos pos, boolean open) {
        // Booleans travel as 1 or 0 in from; the server treats any nonzero from as true.
        return new TableActionPayload(dimension, pos, Action.WATCH, open ? 1 : 0, 0, "");
    }

    public static TableActionPayload unstake(Identifier dimension, BlockPos pos) {
        return new TableActionPayload(dimension, pos, Action.UNSTAKE, 0, 0, "");
    }

    public static TableActionPayload forfeit(Identifier dimension, BlockPos pos) {
        return new TableActionPayload(dimension, pos, Action.FORFEIT, 0, 0, "");
    }

    public static TableActionPayload solo(Identifier dimension, BlockPos pos, boolean on) {
        return new TableActionPayload(dimension, pos, Action.SOLO, on ? 1 : 0, 0, "");
    }

    /** Turns solo on with the given seat count. */
    public static TableActionPayload soloSeats(Identifier dimension, BlockPos pos, int seats) {
        // The seat count rides in to; solo(on) leaves it at 0.
        return new TableActionPayload(dimension, pos, Action.SOLO, 1, seats, "");
    }

    public static TableActionPayload move(Identifier dimension, BlockPos pos, int from, int to, String promotion) {
        // A null promotion is sent as empty text, and the server turns empty text back into null
        // before calling move.
        return new TableActionPayload(dimension, pos, Action.MOVE, from, to, promotion == null ? "" : promotion);
    }

    public static TableActionPayload pass(Identifier dimension, BlockPos pos) {
        // A pass is a move with -1 for both squares and no text; draw differs only by carrying the
        // text "draw".
        return move(dimension, pos, -1, -1, null);
    }

    public static TableActionPayload draw(Identifier dimension, BlockPos pos) {
        return move(dimension, pos, -1, -1, "draw");
    }

    public static TableActionPayload newGame(Identifier dimension, BlockPos pos, String gameId) {
        return new TableActionPayload(dimension, pos, Action.NEW_GAME, 0, 0, gameId);
    }

    public static TableActionPayload setOption(Identifier dimension, BlockPos pos, String key, String value) {
        // The server splits at the first '=' and refuses an empty key, so "a=b=c" arrives as key a
        // with value b=c.
        return new TableActionPayload(dimension, pos, Action.SET_OPTION, 0, 0, key + "=" + value);
    }

    /** A null level is sent as 0 (no bot); otherwise as ordinal + 1. */
    public static TableActionPayload bot(Identifier dimension, BlockPos pos, Player seat, @Nullable BotLevel level) {
        // For example, the first BotLevel constant goes as 1; the server accepts 0 up to the
        // number of levels and subtracts 1 to get the level back.
        return new TableActionPayload(dimension, pos, Action.BOT, seat.ordinal(),
                level == null ? 0 : level.ordinal() + 1, "");
    }

    public TableActionPayload withDeal(int deal) {
        // Returns a copy bound to the given deal with every other slot kept, so any factory result
        // can be bound; TTNetwork checks the deal for MOVE and SET_OPTION.
        return new TableActionPayload(dimension, pos, action, from, to, text, deal);
    }

    // ---------------------------------------------------------------- wire

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Arguments are evaluated left to right, in writeValue's order; an unknown ordinal throws from
     * byOrdinal before from, to, text and deal are read.
     */
    private static TableActionPayload readValue(ByteBuf buf) {
        return new TableActionPayload(
                PayloadCaps.DIMENSION_CODEC.decode(buf),
                BlockPos.STREAM_CODEC.decode(buf),
                Action.byOrdinal(ByteBufCodecs.VAR_INT.decode(buf)),
                ByteBufCodecs.VAR_INT.decode(buf), ByteBufCodecs.VAR_INT.decode(buf),
                PayloadCaps.TEXT_CODEC.decode(buf),
                ByteBufCodecs.VAR_INT.decode(buf));
    }

    private static void writeValue(ByteBuf buf, TableActionPayload payload) {
        PayloadCaps.DIMENSION_CODEC.encode(buf, payload.dimension());
        BlockPos.STREAM_CODEC.encode(buf, payload.pos());
        ByteBufCodecs.VAR_INT.encode(buf, payload.action().ordinal());
        // A var-int takes 1 byte for 0 to 127 but 5 for any negative, so -1 in from or to costs 5
        // bytes.
        ByteBufCodecs.VAR_INT.encode(buf, payload.from());
        ByteBufCodecs.VAR_INT.encode(buf, payload.to());
        PayloadCaps.TEXT_CODEC.encode(buf, payload.text());
        // The deal is written last; an unbound action's -1 takes the full 5 bytes, like any
        // negative.
        ByteBufCodecs.VAR_INT.encode(buf, payload.deal());
    }
}
