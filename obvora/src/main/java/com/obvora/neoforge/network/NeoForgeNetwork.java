/*
 * Declares the mod's network channel under one version and binds five payload types to their
 * codecs and handlers. The two play-to-server actions reach the server-side handlers only when the
 * context carries a ServerPlayer, so other senders are dropped silently. The three play-to-client
 * payloads go straight to the client table handlers.
 */
package com.obvora.neoforge.network;

import com.obvora.neoforge.client.ClientTableHandlers;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Registers NeoForge payload types. "7" is the wire version. */
public final class NeoForgeNetwork {
    public static void register(RegisterPayloadHandlersEvent event) {
        PayloadRegistrar registrar = event.registrar("7");
        registrar.playToServer(TableActionPayload.TYPE, TableActionPayload.STREAM_CODEC,
                NeoForgeNetwork::handleAction);
        registrar.playToServer(PracticeActionPayload.TYPE, PracticeActionPayload.STREAM_CODEC,
                (payload, context) -> {
            // Uses the same sender guard as handleAction, so practice requests without a server
            // player are ignored.
            if (context.player() instanceof ServerPlayer player) {
                PracticeSessions.handleForPlayer(payload, player);
            }
        });
        registrar.playToClient(PracticeViewPayload.TYPE, PracticeViewPayload.STREAM_CODEC,
                (payload, context) -> ClientTableHandlers.receivePractice(payload));
        registrar.playToClient(OpenTablePayload.TYPE, OpenTablePayload.STREAM_CODEC,
                (payload, context) -> ClientTableHandlers.openTable(payload));
        registrar.playToClient(TableViewPayload.TYPE, TableViewPayload.STREAM_CODEC,
                (payload, context) -> ClientTableHandlers.receiveView(payload));
    }

    /**
     * Table actions are forwarded to TTNetwork only when the sender is a ServerPlayer.
     */
    private static void handleAction(TableActionPayload payload, IPayloadContext context) {
        if (context.player() instanceof ServerPlayer player) {
            TTNetwork.handleActionForPlayer(payload, player);
        }
    }
}
