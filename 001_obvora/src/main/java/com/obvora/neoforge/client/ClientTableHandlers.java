package com.obvora.neoforge.client;

import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.network.TableViewPayload;

import net.minecraft.class_310;

/** Client-side handlers for table network payloads. */
public final class ClientTableHandlers {
  private ClientTableHandlers() {}

  public static void receivePractice(PracticeViewPayload payload) {
    // Ignored unless the practice screen is open.
    if (class_310.method_1551().field_1755 instanceof PracticeScreen practice) practice.receive(payload);
  }

  public static void openTable(OpenTablePayload payload) {
    class_310 minecraft = class_310.method_1551();
    // The screen opens only when the loaded world has a playable table at the payload's position.
    if (minecraft.field_1687 != null && minecraft.field_1687.method_8321(
        payload.pos()) instanceof GameTableBlockEntity table && table.isPlayable()) {
      minecraft.method_1507(new GameTableScreen(payload.pos()));
    }
  }

  public static void receiveView(TableViewPayload payload) {
    class_310 minecraft = class_310.method_1551();
    // A view for a position without a table is dropped.
    if (minecraft.field_1687 != null && minecraft.field_1687.method_8321(
        payload.pos()) instanceof GameTableBlockEntity table) table.setClientView(payload.view());
  }
}
