/*
 * Draws a tabletop game board and its pieces in the world for Go variants, Morris and Connect
 * Four, animating only the most recent move. A View kept per table in a weak map remembers the
 * last state, move count and start time. When a table advances by exactly one move in the same
 * game, WorldMoveAnimation supplies motions between the old and new states. render draws the board
 * mesh, the still pieces, the motions, markers on the last move's squares and a turn bar, all
 * between BoardFittingAnimation push and pop, while x, y and z map a square index to table
 * coordinates.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Util;

/** Three-dimensional secondary-game world renderer with one-shot motion. */
final class NativeSecondTabletopArt {
  private static final float SURFACE = 0.984375F;
  /**
   * Weak keys let a table's View be dropped once the block entity is no longer referenced
   * elsewhere; clearCaches empties the map outright.
   */
  private static final Map<GameTableBlockEntity, View> VIEWS = new WeakHashMap<>();

  /**
   * Animation memory for one table: the last state seen, its game id and move count, when that
   * change was detected, and the motions still playing.
   */
  private static final class View {
    GameState state;
    String game;
    int moves;
    long start;
    List<WorldMoveAnimation.Motion> motions = List.of();
  }

  static void clearCaches() { VIEWS.clear(); }

  /**
   * render does not check this list itself.
   */
  static boolean supports(String game) {
    return game.equals("go") || game.equals("go_13") || game.equals("go_19")
        || game.equals("morris") || game.equals("connect_four");
  }

  private static boolean go(GameState state) {
    return state.rules().id().equals("go") || state.rules().id().startsWith("go_");
  }
  private static boolean upright(GameState state) {
    return state.rules().id().equals("connect_four");
  }
  /**
   * Go boards wider than 9 squares are drawn 2.5 times larger; the factor scales the tray mesh and
   * also every x/z position and stone size.
   */
  private static float boardScale(GameState state) {
    return go(state) && state.rules().width() > 9 ? 2.5F : 1F;
  }

  static void render(GameTableBlockEntity table, GameState state,
    PoseStack poses, GeometryBuffers buffers, int light, float partialTick) {
    String game = state.rules().id();
    float boardScale = boardScale(state);
    // Everything up to the matching pop inherits the fitting transform, so the two calls must stay
    // paired.
    BoardFittingAnimation.push(table, poses, partialTick);
    poses.pushPose();
    poses.scale(boardScale, 1F, boardScale);
    // Connect Four uses an upright frame, while other games use a tray named after the id, with
    // plain "go" mapped to go_9; for example "go_13" gives batch2_go_13_tray.
    String board = upright(state) ? "batch2_connect_four_frame"
        : "batch2_" + (game.equals("go") ? "go_9" : game) + "_tray";
    TabletopMesh.get(board).draw(poses, buffers, light);
    poses.popPose();

    long now = Util.getMillis();
    View view = VIEWS.computeIfAbsent(table, ignored -> new View());
    if (view.state == null || view.moves != table.moveCount() || !view.state.equals(state)) {
      // Only a one-move step within the same game and with a valid destination is animated; a
      // reset, a jump of several moves or a game switch snaps straight to the new position.
      boolean consecutive = view.state != null && game.equals(view.game)
          && table.moveCount() == view.moves + 1 && table.lastTo() >= 0;
      view.motions = consecutive
          ? WorldMoveAnimation.between(view.state, state, table.lastFrom(), table.lastTo()) : List.of();
      view.state = state; view.game = game; view.moves = table.moveCount(); view.start = now;
    }
    long elapsed = now - view.start;
    // Flat placements wait 100 ms and then fall for 380 ms, so their motions stay alive until 480
    // ms instead of ending at duration.
    boolean floatingPlacement = !upright(state)
        && view.motions.stream().anyMatch(m -> m.kind() == WorldMoveAnimation.Kind.PLACE);
    float duration = upright(state) ? 420F : 300F;
    float t = Math.min(1F, elapsed / duration);
    // Smoothstep easing: t = 0.25 gives 0.15625, t = 0.5 gives 0.5, t = 1 gives 1.
    float eased = t * t * (3F - 2F * t);
    // After the motions are cleared, later frames draw every piece as a still piece.
    if (elapsed >= (floatingPlacement ? 480F : duration)) view.motions = List.of();

    for (int at = 0; at < state.rules().squareCount(); at++) {
      Piece piece = state.pieceAt(at);
      if (piece == null) continue;
      int square = at;
      // Squares that a non-REMOVE motion lands on are skipped here, because the motion loop draws
      // the arriving piece there.
      if (view.motions.stream().anyMatch(m -> m.kind() != WorldMoveAnimation.Kind.REMOVE
          && m.to() == square)) continue;
      piece(poses, buffers, state, piece, x(state, at), y(state, at), z(state, at), 1F, light);
    }

    for (WorldMoveAnimation.Motion motion : view.motions) {
      switch (motion.kind()) {
        // The piece slides between squares with eased x/z and hops by sin(t·π)·0.018, which peaks
        // halfway through the move.
        case MOVE -> piece(poses, buffers, state, motion.after(),
            lerp(x(state, motion.from()), x(state, motion.to()), eased),
            y(state, motion.to()) + (float) Math.sin(t * Math.PI) * 0.018F,
            lerp(z(state, motion.from()), z(state, motion.to()), eased), 1F, light);
        case PLACE -> {
          // fall stays 0 for the first 100 ms and reaches 1 at 480 ms; an upright disc instead
          // drops from height 1.7625 over 420 ms using 1 − t².
          float fall = Math.max(0F, Math.min(1F, (elapsed - 100L) / 380F));
          float drop = upright(state)
              ? (1.7625F - y(state, motion.to())) * (1F - t * t)
              : 0.16F * stoneScale(state) * (1F - fall * fall);
          piece(poses, buffers, state, motion.after(), x(state, motion.to()),
              y(state, motion.to()) + drop, z(state, motion.to()), 1F, light);
        }
        // A captured piece rises 0.025 while it shrinks by 1 − eased; the 0.001 floor keeps the
        // scale above zero.
        case REMOVE -> piece(poses, buffers, state, motion.before(), x(state, motion.from()),
            y(state, motion.from()) + 0.025F * eased, z(state, motion.from()), Math.max(.001F, 1F - eased), light);
        default -> piece(poses, buffers, state, motion.after(), x(state, motion.to()),
            y(state, motion.to()), z(state, motion.to()), 1F, light);
      }
    }

    // distinct avoids drawing one square twice, and the filter drops negative or out-of-range
    // indices.
    IntStream.of(table.lastFrom(), table.lastTo())
        .distinct().filter(index -> index >= 0 && index < state.rules().squareCount())
        .forEach(index -> marker(poses, buffers, state, index, light));

    // Once the game is over the bar marks the winner, and no bar is drawn when no winner is
    // present.
    Player turn = table.status().isOver() ? table.status().winner().orElse(null) : state.toMove();
    if (turn != null) {
      // Player ONE's bar sits on the +z edge, the same side as row 0 in z.
      float edge = (turn == Player.ONE ? 0.46F : -0.46F) * boardScale;
      quad(poses, buffers, new float[][] {
        {-.08F,1.001F,edge-.012F},{-.08F,1.001F,edge+.012F},
        {.08F,1.001F,edge+.012F},{.08F,1.001F,edge-.012F}}, false, light);
    }
    BoardFittingAnimation.pop(poses);
  }

  private static float x(GameState state, int at) {
    // Seven columns 1.7/16 apart; square 0 sits at (2.9 − 8)/16 = −0.31875.
    if (upright(state)) return (2.9F + at % 7 * 1.7F - 8F) / 16F;
    // The column is normalised to 0..1 and centred; on a 9-wide board column 0 gives −0.3375 and
    // column 8 gives 0.3375 before boardScale.
    return ((float) (at % state.rules().width()) / (state.rules().width()-1) - 0.5F) * 10.8F / 16F
        * boardScale(state);
  }
  private static float y(GameState state, int at) {
    // Upright rows rise 1.7/16 per row of seven squares, while flat boards keep every square at
    // one height.
    return upright(state) ? (17.1F + at / 7 * 1.7F) / 16F : 0.985375F;
  }
  private static float z(GameState state, int at) {
    // Row 0 maps to +0.3375·boardScale and the last row to the opposite edge.
    return upright(state) ? 0F : (0.5F - (float) (at / state.rules().width()) / (state.rules().height()-1)) * 10.8F / 16F
        * boardScale(state);
  }
  private static float lerp(float a, float b, float t) { return a + (b-a)*t; }
  private static float stoneScale(GameState state) {
    // Stone size follows the grid spacing: a 9-wide Go board gives 10.8/8 · 0.88/1.2 = 0.99, and
    // other games use 1.
    return go(state) ? (10.8F / (state.rules().width()-1)) * boardScale(state) * 0.88F / 1.2F : 1F;
  }

  private static void piece(PoseStack poses, GeometryBuffers buffers, GameState state, Piece piece,
      float x, float y, float z, float size, int light) {
    // Player ONE is red in Connect Four and dark in Go, but light in Morris.
    String model = upright(state)
        ? "batch2_connect_four_" + (piece.owner() == Player.ONE ? "red" : "gold")
        : go(state)
            ? "batch2_go_" + (piece.owner() == Player.ONE ? "dark" : "light")
            : "batch2_morris_" + (piece.owner() == Player.ONE ? "light" : "dark");
    float scale = stoneScale(state) * size;
    poses.pushPose();
    poses.translate(x, y, z);
    poses.scale(scale, scale, scale);
    TabletopMesh.get(model).draw(poses, buffers, light);
    poses.popPose();
  }

  private static void marker(PoseStack poses, GeometryBuffers buffers, GameState state,
      int at, int light) {
    float x = x(state, at), y = y(state, at), z = z(state, at);
    // Each marker is a square outline of half-width radius; upright boards draw it on both faces
    // at depth ±0.036.
    float radius = (upright(state) ? 0.7F : 0.67F * stoneScale(state)) / 16F;
    float thickness = 0.0015F;
    for (int side = 0; side < (upright(state) ? 2 : 1); side++) {
      float depth = side == 0 ? .036F : -.036F;
      for (int edge = 0; edge < 4; edge++) {
        float left = -radius, right = radius, low = -radius, high = radius;
        // Each edge strip keeps its full length along one axis and only 0.0015 thickness along the
        // other.
        if (edge == 0) high = low + thickness;
        else if (edge == 1) low = high - thickness;
        else if (edge == 2) right = left + thickness;
        else left = right - thickness;
        float[][] vertices = upright(state)
            ? new float[][] {{x+left,y+low,depth},{x+right,y+low,depth},{x+right,y+high,depth},{x+left,y+high,depth}}
            : new float[][] {{x+left,0.985075F,z+low},{x+left,0.985075F,z+high},
                {x+right,0.985075F,z+high},{x+right,0.985075F,z+low}};
        quad(poses, buffers, vertices, upright(state), light);
      }
    }
  }

  private static void quad(PoseStack poses, GeometryBuffers buffers, float[][] points,
      boolean vertical, int light) {
    // Every vertex samples one palette texel, so the quad has a single flat colour; its normal
    // points up for flat quads and along +z for vertical ones.
    VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityCutout(PieceSprites.SHEET));
    float u = PieceSprites.paletteU(2), v = PieceSprites.paletteV();
    for (float[] p : points) buffer.addVertex(poses.last(), p[0], p[1], p[2])
        .setColor(255,255,255,255).setUv(u,v).setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(light).setNormal(poses.last(), 0, vertical ? 0 : 1, vertical ? 1 : 0);
  }
}
