/*
 * Sets up the mod's network channels through VNetwork and routes each payload in this package onto
 * its channel. create must run before any send, since the channel fields stay null until then, and
 * a second call throws. Serverbound table and practice actions are handed to TTNetwork and
 * PracticeSessions, while clientbound views and open requests go to ClientTableHandlers.
 * sendToPlayer and sendToServer pick the channel from the payload's runtime type, and unwrap turns
 * a channel's raw bytes back into a typed payload by matching its id.
 */
package com.obvora.neoforge.network;

import com.obvora.neoforge.client.ClientTableHandlers;
import com.obvora.vlib.network.VChannel;
import com.obvora.vlib.network.VNetwork;
import com.obvora.vlib.network.VPayload;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.EncoderException;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TTWire {
/**
 * Passed to VNetwork.create as the protocol string; each payload id carries the matching v9
 * suffix.
 */
public static final String PROTOCOL = "9";
private static final Logger LOG = LoggerFactory.getLogger(TTWire.class);
private static VChannel<TableActionPayload> tableAction;
private static VChannel<PracticeActionPayload> practiceAction;
private static VChannel<OpenTablePayload> openTable;
private static VChannel<TableViewPayload> tableView;
private static VChannel<PracticeViewPayload> practiceView;
/**
 * volatile so that once one sending thread sets this flag, the others see it.
 */
private static volatile boolean tooBigLogged;

private TTWire() {}

/** Registers all channels once; client handlers are only reached through lambdas. */
public static synchronized void create() {
    // tableAction is the first channel assigned, so a non-null value means create already ran.
    if (tableAction != null) throw new IllegalStateException("ObvoRa's network was already created");
    VNetwork network = VNetwork.create("obvora", PROTOCOL);
    // Each channel is named by the path of its payload's id, for example table_action_v9, under
    // the obvora namespace given to VNetwork.
    tableAction = network.playToServer(TableActionPayload.TYPE.id().getPath(),
            TableActionPayload.STREAM_CODEC::encode, TableActionPayload.STREAM_CODEC::decode,
            TTNetwork::handleActionForPlayer);
    practiceAction = network.playToServer(PracticeActionPayload.TYPE.id().getPath(),
            PracticeActionPayload.STREAM_CODEC::encode, PracticeActionPayload.STREAM_CODEC::decode,
            PracticeSessions::handleForPlayer);
    practiceView = network.playToClient(PracticeViewPayload.TYPE.id().getPath(),
            PracticeViewPayload.STREAM_CODEC::encode, PracticeViewPayload.STREAM_CODEC::decode);
    practiceView.receive(payload -> ClientTableHandlers.receivePractice(payload));
    openTable = network.playToClient(OpenTablePayload.TYPE.id().getPath(),
            OpenTablePayload.STREAM_CODEC::encode, OpenTablePayload.STREAM_CODEC::decode);
    openTable.receive(payload -> ClientTableHandlers.openTable(payload));
    tableView = network.playToClient(TableViewPayload.TYPE.id().getPath(),
            TableViewPayload.STREAM_CODEC::encode, TableViewPayload.STREAM_CODEC::decode);
    tableView.receive(payload -> ClientTableHandlers.receiveView(payload));
}

/** Send one already-shaped clientbound payload to its one player. */
public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
    // A payload of any other type throws instead of being dropped, so a serverbound payload passed
    // here fails at once.
    if (payload instanceof OpenTablePayload open) openTable.sendTo(player, open);
    else if (payload instanceof TableViewPayload view) tableView.sendTo(player, view);
    else if (payload instanceof PracticeViewPayload view) practiceView.sendTo(player, view);
    else throw new IllegalArgumentException(payload.type().id() + " is not a clientbound payload");
}

/** Send one already-shaped serverbound payload. */
public static void sendToServer(CustomPacketPayload payload) {
    try {
        // An unknown payload type throws IllegalStateException, which the catch below does not
        // handle, so it reaches the caller.
        if (payload instanceof TableActionPayload action) tableAction.sendToServer(action);
        else if (payload instanceof PracticeActionPayload action) practiceAction.sendToServer(action);
        else throw new IllegalStateException(payload.type().id() + " is not a serverbound payload");
    }
    // An oversized send throws EncoderException; it is logged once.
    catch (EncoderException tooBig) {
        // After the first oversized send, later ones return silently; either way the
        // EncoderException never reaches the caller.
        if (tooBigLogged) return;
        tooBigLogged = true;
        LOG.error("Block & Board did not send {}: it does not fit its limits (logged once)", payload.type().id(), tooBig);
    }
}

/**
 * The clientbound payload a channel's raw bytes carry on the wire (a VPayload named by the
 * payload's id), decoded with its codec; any other payload comes back as it is.
 */
public static CustomPacketPayload unwrap(CustomPacketPayload payload) {
    // A VPayload with null bytes, or any payload that is not a VPayload, is returned unchanged.
    if (!(payload instanceof VPayload raw) || raw.bytes() == null) return payload;
    Identifier id = raw.type().id();
    // wrappedBuffer shares the array rather than copying it, and decoding reads from its start.
    ByteBuf bytes = Unpooled.wrappedBuffer(raw.bytes());
    // These are the same codecs the channels use, so a PracticeViewPayload with a bad stage throws
    // here too; an id that matches none of the three falls through and is returned raw.
    if (id.equals(OpenTablePayload.TYPE.id())) return OpenTablePayload.STREAM_CODEC.decode(bytes);
    if (id.equals(TableViewPayload.TYPE.id())) return TableViewPayload.STREAM_CODEC.decode(bytes);
    if (id.equals(PracticeViewPayload.TYPE.id())) return PracticeViewPayload.STREAM_CODEC.decode(bytes);
    return payload;
}
}
