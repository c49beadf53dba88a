/*
 * Routes table payloads into client state: practice views go to an open practice screen, open
 * requests show a table screen, and table views are stored on the matching block entity.
 */
package com.obvora.neoforge.client;

import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.network.TableViewPayload;

import net.minecraft.client.Minecraft;

/** Client-side handlers for table network payloads. */
public final class ClientTableHandlers {
  private ClientTableHandlers() {}

  public static void receivePractice(PracticeViewPayload payload) {
    // A view that arrives while any other screen is open is dropped.
    if (Minecraft.getInstance().gui.screen() instanceof PracticeScreen practice) practice.receive(payload);
  }

  public static void openTable(OpenTablePayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    // The request is ignored unless a level is loaded and the block at that position is a playable
    // table.
    if (minecraft.level != null && minecraft.level.getBlockEntity(
        payload.pos()) instanceof GameTableBlockEntity table && table.isPlayable()) {
      minecraft.gui.setScreen(new GameTableScreen(payload.pos()));
    }
  }

  public static void receiveView(TableViewPayload payload) {
    Minecraft minecraft = Minecraft.getInstance();
    if (minecraft.level != null && minecraft.level.getBlockEntity(
        payload.pos()) instanceof GameTableBlockEntity table) table.setClientView(payload.view());
  }
}
