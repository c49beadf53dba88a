/*
 * Registers a client command, "bb report", that asks the player to confirm before opening the
 * issue tracker address in the system browser.
 */
package com.obvora.neoforge.client;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.util.Util;

/** The in-game route back to the project's issue tracker. */
public final class IssueReport {
    static final String URL = "https://tracker.example/issues";

    private IssueReport() {
    }

    public static <S> LiteralArgumentBuilder<S> command() {
        return LiteralArgumentBuilder.<S>literal("bb")
                .then(LiteralArgumentBuilder.<S>literal("report")
                        .executes(context -> {
                            open();
                            return 1;
                        }));
    }

    static void open() {
        Minecraft client = Minecraft.getInstance();
        // The screen change is scheduled on the client rather than made inside the command
        // callback, and the confirm screen closes back to no screen whether or not the player
        // accepts.
        client.schedule(() -> client.gui.setScreen(new ConfirmLinkScreen(accepted -> {
            if (accepted) {
                Util.getPlatform().openUri(URL);
            }
            client.gui.setScreen(null);
        }, URL, true)));
    }
}
