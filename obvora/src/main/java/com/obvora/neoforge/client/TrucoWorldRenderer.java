/*
 * Draws a Truco table on the game table block: the insert mesh, then, for each seat rotated to its
 * side, a centered row of face-down hand cards and a row of that seat's played cards. The deck
 * back and the muestra are drawn last. Every card is a flat quad at one height. The static layer
 * counter raises each later quad slightly, so render and renderItem both reset it before drawing.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/** Renders the Truco table with face-down hands, played cards, the deck and the muestra. */
final class TrucoWorldRenderer {
  private TrucoWorldRenderer() {}

  /**
   * The card height keeps a 48 by 68 ratio, about 0.0992.
   */
  private static final float CARD_W = .07F, CARD_H = .07F * 68F / 48F;
  private static int layer;

  static void render(
      GameTableBlockEntity t, GameState s, PoseStack p, GeometryBuffers b, int l, float a) {
    final TrucoState truco = (TrucoState) t.publicState();
    layer = 0;
    // This push is matched by the pop at the end, around all table drawing.
    BoardFittingAnimation.push(t, p, a);
    // A large table scales only X and Z, so the card plane keeps its height.
    final float table = t.isLarge() ? 2.6F : 1F;
    p.pushPose();
    p.scale(table, 1F, table);
    TabletopMesh.get("truco_insert").draw(p, b, l);
    for (int i = 0; i < truco.players(); i++) {
      final Player seat = Player.of(i);
      p.pushPose();
      p.rotate(Axis.YP.rotationDegrees(PhysicalSeatLayout.worldDegrees(seat)));
      final int n = truco.handSize(seat);
      // Row width is (n - 1) * step + CARD_W, and x0 centers it. For n = 3 the width is 0.17, so
      // cards start at -0.085, -0.035 and 0.015.
      final float step = .05F, x0 = -((n - 1) * step + CARD_W) / 2F;
      for (int j = 0; j < n; j++) card(p, b, null, x0 + j * step, .245F, l);
      int at = 0;
      // Played cards sit in parallel seat and card lists. at counts only this seat's cards, which
      // places them left to right 0.085 apart from -0.12.
      for (int j = 0; j < truco.playSeats().size(); j++) {
        if (truco.playSeats().get(j) != seat) continue;
        card(p, b, truco.playCards().get(j), -.12F + at * .085F, 4.8F / 48F, l);
        at++;
      }
      p.popPose();
    }
    // The deck back and the muestra are drawn outside any seat rotation, at a fixed spot on the
    // table.
    card(p, b, null, -.085F, -2.38F / 48F, l);
    if (truco.muestra() != null) card(p, b, truco.muestra(), .015F, -2.38F / 48F, l);
    p.popPose();
    BoardFittingAnimation.pop(p);
  }

  static void renderItem(PoseStack p, GeometryBuffers b, int l) {
    layer = 0;
    // The item icon uses the top-left quarter of the table texture over a 0.75-wide square, with
    // three card faces on top.
    quad(p, b, NativeSpanishArt.TABLE, -.375F, -.375F, .375F, .375F, 0F, 0F, .5F, .5F, l);
    final int[] iconIndexes = {20, 30, 26};
    for (int i = 0; i < iconIndexes.length; i++) {
      final var c = SpanishCard.of(iconIndexes[i]);
      final float x = -.26F + i * .18F, w = .16F;
      // Height is w * 136 / 96, which keeps the face art's proportions.
      quad(p, b, NativeSpanishArt.FACES, x, -.13F, x + w, -.13F + w * 136F / 96F,
          NativeSpanishArt.u0(c), NativeSpanishArt.v0(c), NativeSpanishArt.u1(c), NativeSpanishArt.v1(c), l);
    }
  }

  /** Draws a card back when the card is null, otherwise its face. */
  private static void card(
      PoseStack p, GeometryBuffers b, SpanishCard c, float x, float z, int l) {
    if (c == null)
      quad(p, b, NativeSpanishArt.TABLE, x, z, x + CARD_W, z + CARD_H, .515625F, 0F, .609375F, .1328125F, l);
    else
      quad(p, b, NativeSpanishArt.FACES, x, z, x + CARD_W, z + CARD_H,
          NativeSpanishArt.u0(c), NativeSpanishArt.v0(c), NativeSpanishArt.u1(c), NativeSpanishArt.v1(c), l);
  }

  private static void quad(
      PoseStack p, GeometryBuffers b, Identifier tex,
      float x0, float z0, float x1, float z1, float u0, float v0, float u1, float v1, int l) {
    final VertexConsumer out = b.getBuffer(RenderTypes.entityCutout(tex));
    // Each quad sits a little higher than the previous one so overlaps do not flicker.
    final float y = .98875F + layer++ * .00001F;
    // The vertices go x0z0, x0z1, x1z1, x1z0, all with an upward normal.
    for (float[] v : new float[][] {{x0,y,z0,u0,v0},{x0,y,z1,u0,v1},{x1,y,z1,u1,v1},{x1,y,z0,u1,v0}}) {
      out.addVertex(p.last(), v[0], v[1], v[2]).setColor(-1)
          .setUv(v[3], v[4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(l).setNormal(p.last(), 0F, 1F, 0F);
    }
  }
}
