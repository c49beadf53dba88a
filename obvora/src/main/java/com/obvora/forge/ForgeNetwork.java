/*
 * Sets up one Forge SimpleChannel that carries five payload types between client and server. Each
 * payload gets a fixed id, a direction, its own encode and decode methods, and a handler.
 * Server-bound actions go to the shared table or practice logic along with the sending player, and
 * client-bound views go to the client table handlers. register must run before any of these
 * payloads is sent.
 */
package com.obvora.forge;

import com.obvora.neoforge.client.ClientTableHandlers;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.network.PracticeActionPayload;
import com.obvora.neoforge.network.PracticeSessions;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.network.TTNetwork;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.network.TableViewPayload;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * Forge networking: the table and practice payloads over one SimpleChannel.
 * Client and server must agree on the protocol version.
 */
public final class ForgeNetwork {
    /**
     * Both sides advertise protocol version "7" and accept only that exact string from the peer,
     * so builds with different values refuse to connect.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("obvora", "main"),
            () -> "7",
            given -> "7".equals(given),
            given -> "7".equals(given));

    private ForgeNetwork() {
    }

    public static void register() {
        // Ids are given explicitly, so they, not the order of these calls, set each message's
        // discriminator; ids 0 to 4 are each used once and must match on the peer.
        CHANNEL.messageBuilder(PracticeActionPayload.class, 3, NetworkDirection.PLAY_TO_SERVER)
                .encoder(PracticeActionPayload::encode)
                .decoder(PracticeActionPayload::decode)
                .consumerMainThread((payload, context) -> {
                    // getSender is null when no server player sent the packet; the action is then
                    // dropped but still marked handled.
                    ServerPlayer sender = context.get().getSender();
                    if (sender != null) {
                        PracticeSessions.handleForPlayer(payload, sender);
                    }
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(PracticeViewPayload.class, 4, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(PracticeViewPayload::encode)
                .decoder(PracticeViewPayload::decode)
                .consumerMainThread((payload, context) -> {
                    // Client-bound handlers need no sender check, and because consumerMainThread
                    // runs them on the main thread they can touch client state without extra
                    // synchronisation.
                    ClientTableHandlers.receivePractice(payload);
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(TableActionPayload.class, 0, NetworkDirection.PLAY_TO_SERVER)
                .encoder(TableActionPayload::encode)
                .decoder(TableActionPayload::decode)
                .consumerMainThread((payload, context) -> {
                    ServerPlayer sender = context.get().getSender();
                    if (sender != null) {
                        TTNetwork.handleActionForPlayer(payload, sender);
                    }
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(OpenTablePayload.class, 1, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(OpenTablePayload::encode)
                .decoder(OpenTablePayload::decode)
                .consumerMainThread((payload, context) -> {
                    ClientTableHandlers.openTable(payload);
                    context.get().setPacketHandled(true);
                })
                .add();
        CHANNEL.messageBuilder(TableViewPayload.class, 2, NetworkDirection.PLAY_TO_CLIENT)
                .encoder(TableViewPayload::encode)
                .decoder(TableViewPayload::decode)
                .consumerMainThread((payload, context) -> {
                    ClientTableHandlers.receiveView(payload);
                    context.get().setPacketHandled(true);
                })
                .add();
    }
}
