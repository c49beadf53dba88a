/*
 * Draws the table-top view of shogi, gomoku, dots and boxes, dominoes, ludo, sea battle, farkle,
 * klondike and the cribbage, gin rummy and spades card games, and sends every other supported game
 * id to its own renderer. Each render call picks or creates a per-table move animation, then
 * writes the frame's animation values into static fields (progress, previous state, lifted square
 * or piece, lift height, layer counter). The per-game drawing methods read those fields, and
 * render resets them at the end, so they only hold meaning during one call. All geometry ends in
 * quad, which writes one upward-facing textured rectangle and bumps a layer counter so later quads
 * sit a hair above earlier ones. renderItem draws fixed sample layouts for item previews, with no
 * animation.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.CardSheet;
import com.obvora.core.cards.Suit;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.dominoes.DominoesState;
import com.obvora.core.farkle.FarkleState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.ginrummy.GinRummyState;
import com.obvora.core.klondike.KlondikeState;
import com.obvora.core.ludo.LudoState;
import com.obvora.core.seabattle.SeaBattleState;
import com.obvora.core.shogi.ShogiState;
import com.obvora.core.spades.SpadesState;
import com.obvora.core.ui.PublicAnimation;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/** Draws the expansion games on the table insert and as item previews. */
final class ExpansionWorldRenderer {
  /**
   * Reference height for flat: TOP plus 0.004 equals quad's base height of 0.988375, so flat can
   * place a sprite at an absolute y.
   */
  private static final float TOP = 0.984375F;
  private static final Identifier CARD_FACES =
      texture("cards_table_faces.png");
  private static final Identifier CARD_BACK = texture("cards_v1_back.png");
  private static final Identifier CARD_MAT =
      texture("cards_mat_v1_surface.png");
  /**
   * Card size in board units before the fit scale is applied; every card layout and every
   * flight-centre calculation below offsets by these.
   */
  private static final float CARD_WIDTH = 0.075F;
  private static final float CARD_HEIGHT = 0.10625001F;
  private static final Identifier WOOD = texture("go_v1_board.png");
  /**
   * List position doubles as the shogi sheet cell: column index % 8, row index / 8, so "horse"
   * (12) is column 4, row 1. The first seven entries are also the hand types counted in shogi().
   */
  private static final List<String> SHOGI_TYPES =
      List.of("pawn", "lance", "knight", "silver", "gold", "bishop", "rook",
              "king", "tokin", "promoted_lance", "promoted_knight",
              "promoted_silver", "horse", "dragon");
  private static final Identifier SHOGI =
      texture("expansion_shogi_pieces.png");
  private static final Identifier DOMINO =
      texture("expansion_dominoes.png");
  private static final Identifier LUDO = texture("chance_ludo_board.png");
  private static final Identifier SEA =
      texture("expansion_sea_board_v2.png");
  private static final Identifier FELT =
      texture("expansion_farkle_tray_v2.png");
  private static final Identifier WHITE =
      texture("expansion_white.png");
  private static final Identifier FARKLE =
      texture("chance_farkle_dice.png");
  /**
   * Target board radius: render scales by frameScale * FIT / authoredRadius, so every game fills
   * the same area whatever radius its layout was written for.
   */
  private static final double FIT = 0.375D;
  private static final long MOVE_ANIMATION_MS = 520L;
  /**
   * Peak lift of the newly placed piece; the lift falls off as RAISE * (1 - progress)^2, so at
   * half progress it is 0.065 * 0.25 = 0.01625.
   */
  private static final float RAISE = 0.065F;
  /**
   * One animation record per table, with weak keys, so an entry goes away once nothing else holds
   * on to its table entity.
   */
  private static final Map<GameTableBlockEntity, MoveAnimation> MOVE_ANIMATIONS =
      new WeakHashMap<>();
  /**
   * Frame state shared with the drawing helpers; -1 means no square or piece is animated, and
   * render restores these defaults after drawing.
   */
  private static int animatedSquare = -1;
  private static int animatedPiece = -1;
  private static float animatedLift;
  private static float moveProgress = 1F;
  private static GameState previousState;
  private static int drawLayer;
  /**
   * moveCount and position identify which public state the record was made for; previous is null
   * unless the record started from the move just before it, which is the only case that animates.
   */
  private record MoveAnimation(int moveCount, long startedAt,
                               GameState current, GameState previous,
                               String position) {}

  private ExpansionWorldRenderer() {
  }

  /**
   * True for ids drawn here and for ids passed on to the other renderers in render and renderItem.
   */
  static boolean supports(String id) {
    return FinalCardWorldRenderer.supports(id)
        || FinalBettingWorldRenderer.supports(id)
        || FinalBoardWorldRenderer.supports(id)
        || id.equals("mahjong") || id.equals("truco")
        || switch (id) {
            case "shogi", "gomoku", "dots_boxes", "dominoes", "ludo",
                    "sea_battle", "farkle", "cribbage", "gin_rummy",
                    "spades", "klondike" -> true;
            default -> false;
        };
  }

  static void render(GameTableBlockEntity table, GameState received,
      PoseStack poses, GeometryBuffers buffers, int light, float partialTick) {
    // The id comes from the received state, and the delegated renderers are checked first, so an
    // id one of them supports never reaches the drawing code below.
    String id = received.rules().id();
    if (FinalCardWorldRenderer.supports(id)) {
      FinalCardWorldRenderer.render(
          table, received, poses, buffers, light, partialTick);
      return;
    }
    if (FinalBettingWorldRenderer.supports(id)) {
      FinalBettingWorldRenderer.render(
          table, received, poses, buffers, light, partialTick);
      return;
    }
    if (FinalBoardWorldRenderer.supports(id)) {
      FinalBoardWorldRenderer.render(
          table, received, poses, buffers, light, partialTick);
      return;
    }
    if (id.equals("mahjong")) {
      MahjongWorldRenderer.render(
          table, received, poses, buffers, light, partialTick);
      return;
    }
    if (id.equals("truco")) {
      TrucoWorldRenderer.render(
          table, received, poses, buffers, light, partialTick);
      return;
    }
    // For the games drawn here, the table's public state is what gets drawn, not the received
    // state.
    GameState state = table.publicState();
    drawLayer = 0;
    boolean large = table.isLarge();
    MoveAnimation animation = MOVE_ANIMATIONS.get(table);
    // A new record is made when the move count or the public state key changes, so a stable
    // position reuses its record and keeps animating.
    if (animation == null || animation.moveCount() != table.moveCount()
        || !animation.position().equals(table.publicStateKey())) {
      // Only a state exactly one move after the last one, in the same game, animates; for ludo the
      // old and new states must also pass LudoAnimation.follows.
      boolean consecutive = animation != null
          && animation.current().rules().id().equals(id)
          && table.moveCount() == animation.moveCount() + 1;
      if (consecutive && state instanceof LudoState current) {
        consecutive = animation.current() instanceof LudoState old
            && LudoAnimation.follows(old, current);
      }
      // A non-consecutive change backdates the start by the full duration, so elapsed is already
      // 520 ms, progress is 1 and nothing animates.
      animation = new MoveAnimation(table.moveCount(),
          Util.getMillis() - (consecutive ? 0 : MOVE_ANIMATION_MS),
          state, consecutive ? animation.current() : null,
          table.publicStateKey());
      MOVE_ANIMATIONS.put(table, animation);
    }
    long elapsed = Util.getMillis() - animation.startedAt();
    moveProgress = Math.min(1F, elapsed / (float) MOVE_ANIMATION_MS);
    previousState = animation.previous();
    // The lifted square is the move's target square when the rules expose endpoints; otherwise it
    // is the target PublicAnimation finds added between the previous and current states; once the
    // animation ends it is -1.
    animatedSquare = elapsed < MOVE_ANIMATION_MS
        ? (PublicAnimation.exposesEndpoints(state.rules())
            ? table.lastTo() : PublicAnimation.addedTarget(
            previousState, state))
        : -1;
    // Only ludo hops a whole token, identified by lastFrom and matched in ludo() as side * 4 +
    // token.
    animatedPiece = elapsed < MOVE_ANIMATION_MS
        && "ludo".equals(id) ? table.lastFrom() : -1;
    animatedLift = animatedSquare < 0 ? 0F : RAISE
        * (1F - moveProgress) * (1F - moveProgress);
    // Paired with BoardFittingAnimation.pop near the end, so every transform pushed between them
    // is inside that fitting transform.
    BoardFittingAnimation.push(table, poses, partialTick);
    // Large tables scale the insert and the game by 2.6 in x and z only; the height stays 1 so
    // layer offsets don't stretch.
    float frameScale = large ? 2.6F : 1F;
    // The insert mesh gets its own push and pop so the per-game fit scale below does not apply to
    // it.
    poses.pushPose();
    poses.scale(frameScale, 1, frameScale);
    TabletopMesh.get("expansion_insert").draw(poses, buffers, light);
    poses.popPose();
    // Radius each layout was written for; for example, ludo on a small table gives fit = 0.375 /
    // 0.445 ≈ 0.843.
    float authoredRadius = switch (state.rules().id()) {
      case "ludo", "shogi", "gomoku"
          -> 0.445F;
      case "farkle" -> 0.360F;
      case "dominoes" -> 0.430F;
      default -> 0.400F;
    };
    float fit = frameScale * (float) FIT / authoredRadius;
    poses.scale(fit, 1, fit);
    switch (state.rules().id()) {
      case "shogi" -> shogi((ShogiState) state, poses, buffers, light);
      case "gomoku" -> gomoku(state, poses, buffers, light);
      case "dots_boxes" -> dots(state, poses, buffers, light);
      case "dominoes" -> dominoes((DominoesState) state, poses, buffers, light);
      case "ludo" -> ludo((LudoState) state, poses, buffers, light);
      case "sea_battle" -> sea((SeaBattleState) state, poses, buffers, light);
      case "farkle" -> farkle((FarkleState) state, poses, buffers, light);
      case "klondike" -> klondike((KlondikeState) state, poses, buffers, light);
      // Cribbage, gin rummy and spades reach this branch and rely on their states being
      // CardGameState.
      default -> cards((CardGameState) state, poses, buffers, light);
    }
    BoardFittingAnimation.pop(poses);
    // Restores the frame defaults so helpers used by renderItem or later calls never see stale
    // lift or animation data.
    animatedSquare = -1;
    animatedPiece = -1;
    animatedLift = 0F;
    previousState = null;
    moveProgress = 1F;
  }

  static void renderItem(String game, PoseStack poses,
      GeometryBuffers buffers, int light) {
    if (FinalCardWorldRenderer.supports(game)) {
      FinalCardWorldRenderer.renderItem(game, poses, buffers, light);
      return;
    }
    if (FinalBettingWorldRenderer.supports(game)) {
      FinalBettingWorldRenderer.renderItem(game, poses, buffers, light);
      return;
    }
    if (FinalBoardWorldRenderer.supports(game)) {
      FinalBoardWorldRenderer.renderItem(game, poses, buffers, light);
      return;
    }
    if (game.equals("mahjong")) {
      MahjongWorldRenderer.renderItem(poses, buffers, light);
      return;
    }
    if (game.equals("truco")) {
      TrucoWorldRenderer.renderItem(poses, buffers, light);
      return;
    }
    // Resets the layer counter so each preview starts at the base height.
    drawLayer = 0;
    switch (game) {
      case "ludo" -> textureQuad(poses, buffers, LUDO,
          -0.43F, -0.43F, 0.43F, 0.43F, 0, 0, 1, 1, light);
      case "sea_battle" -> textureQuad(poses, buffers, SEA,
          -0.43F, -0.43F, 0.43F, 0.43F, 0, 0, 1, 1, light);
      case "farkle" -> {
        solid(poses, buffers, -0.43F, -0.33F, 0.43F, 0.33F,
            0xFF234A3C, light);
        // Lays six dice in a 3x2 grid (i % 3 column, i / 3 row), each showing sheet cell i, the
        // same cell ludo() uses for die value i + 1.
        for (int i = 0; i < 6; i++) {
          float x = -0.32F + i % 3 * 0.24F;
          float z = -0.24F + i / 3 * 0.26F;
          quad(poses, buffers, FARKLE, x, z, x + 0.16F, z + 0.16F,
              i / 6F, 0, (i + 1) / 6F, 1, 0xFFFFFFFF, light);
        }
      }
      case "dominoes" -> {
        solid(poses, buffers, -0.43F, -0.33F, 0.43F, 0.33F,
            0xFF254B3D, light);
        // sprite treats col as a domino tile id here: 12 is sheet column 12 in row 0, while 17 and
        // 22 are columns 3 and 8 in row 1.
        for (int i = 0; i < 3; i++) {
          sprite(buffers, poses, -0.29F + i * 0.22F, -0.18F,
              -0.13F + i * 0.22F, 0.18F, 12 + i * 5, 0, light, DOMINO);
        }
      }
      case "shogi" -> itemShogi(poses, buffers, light);
      case "gomoku" -> itemGomoku(poses, buffers, light);
      case "dots_boxes" -> itemDots(poses, buffers, light);
      case "cribbage", "gin_rummy", "spades", "klondike" -> {
        cardMat(poses, buffers, light);
        // Sample rank per game: 5 for cribbage, 7 for gin rummy, 1 for spades, 13 for anything
        // else in this case (klondike).
        int rank = game.equals("cribbage") ? 5 : game.equals("gin_rummy") ? 7
            : game.equals("spades") ? 1 : 13;
        // The three cards use the first three entries of Suit.values().
        for (int i = 0; i < 3; i++) {
          card(buffers, poses, -0.22F + i * 0.14F, -0.14F,
              -0.04F + i * 0.14F, 0.14F, new Card(rank, Suit.values()[i]), light);
        }
      }
      default -> flat(poses, buffers, -0.44F, -0.44F, 0.44F, 0.44F,
          TOP, PieceSprites.paletteU(4), PieceSprites.paletteV(), light);
    }
  }

  private static void itemShogi(PoseStack poses, GeometryBuffers buffers,
      int light) {
    grid(poses, buffers, 9, 9, light);
    // Squares on the diagonal of a 9x9 board (i % 9 column, i / 9 row); 10 is column 1, row 1,
    // drawn at x = z = center(9, 1) = -3/9, all with sheet cell 0, 0.
    for (int i : new int[] {10, 20, 40, 60, 70}) {
      float x = center(9, i % 9);
      float z = center(9, i / 9);
      sprite(buffers, poses, x - 0.035F, z - 0.035F,
          x + 0.035F, z + 0.035F, 0, 0, light, SHOGI);
    }
  }

  private static void itemGomoku(PoseStack poses, GeometryBuffers buffers,
      int light) {
    grid(poses, buffers, 15, 15, light);
  }

  private static void itemDots(PoseStack poses, GeometryBuffers buffers,
      int light) {
    textureQuad(poses, buffers, WOOD,
        -0.40F, -0.40F, 0.40F, 0.40F, 0, 0, 1, 1, light);
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 5; col++) {
        disc(poses, buffers, -0.32F + col * 0.16F,
            -0.32F + row * 0.16F, 0.012F, 0xFF2B2924, light);
      }
    }
  }

  /**
   * Draws a 9x9 shogi board with pieces from the state and each player's hand along a side edge.
   */
  private static void shogi(ShogiState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, WOOD,
        -0.445F, -0.445F, 0.445F, 0.445F, 0, 0, 1, 1, light);
    // Ten lines per direction bound nine cells of 0.76 / 9 ≈ 0.0844 across the 0.76 square.
    for (int n = 0; n <= 9; n++) {
      float v = -0.38F + n * 0.76F / 9F;
      solid(poses, buffers, v - 0.0018F, -0.38F, v + 0.0018F,
          0.38F, 0xFF58402B, light);
      solid(poses, buffers, -0.38F, v - 0.0018F, 0.38F,
          v + 0.0018F, 0xFF58402B, light);
    }
    for (int i = 0; i < 81; i++) {
      if (state.pieceAt(i) == null) {
        continue;
      }
      Piece piece = state.pieceAt(i);
      int index = SHOGI_TYPES.indexOf(piece.type());
      // Square i sits at column i % 9 and row i / 9, with row 0 at the +z edge; square 0 centres
      // at about (-0.338, 0.338).
      float x = -0.38F + (i % 9 + 0.5F) * 0.76F / 9F;
      float z = 0.38F - (i / 9 + 0.5F) * 0.76F / 9F;
      // Player two's pieces are turned 180 degrees about their own centre, and the piece on the
      // lifted square rises with the move.
      spriteFacingAnimated(buffers, poses, x - 0.038F, z - 0.038F,
          x + 0.038F, z + 0.038F, index % 8, index / 8, light, SHOGI,
          piece.owner() == Player.TWO, i);
    }
    // Hand pieces: player one on the +x edge, player two on -x, one row per hand type 0.105 apart,
    // and each extra piece of a type stacked 0.002 higher.
    for (Player side : new Player[] {Player.ONE, Player.TWO}) {
      for (int type = 0; type < 7; type++) {
        int count = state.handCount(side, SHOGI_TYPES.get(type));
        float x = side == Player.ONE ? 0.416F : -0.416F;
        float z = -0.33F + type * 0.105F;
        for (int n = 0; n < count; n++) {
          poses.pushPose();
          poses.translate(0, n * 0.002F, 0);
          spriteFacing(buffers, poses, x - 0.024F, z - 0.032F,
              x + 0.024F, z + 0.032F, type, 0, light, SHOGI, side == Player.TWO);
          poses.popPose();
        }
      }
    }
  }

  /**
   * Draws a 15x15 gomoku grid and a stone on each occupied intersection, with player one dark and
   * the other player light.
   */
  private static void gomoku(GameState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, WOOD,
        -0.445F, -0.445F, 0.445F, 0.445F, 0, 0, 1, 1, light);
    for (int n = 0; n < 15; n++) {
      float v = -0.42F + n * 0.06F;
      originalInk(poses, buffers, v - 0.0015F, -0.42F,
          v + 0.0015F, 0.42F, 0xFF58402B, light);
      originalInk(poses, buffers, -0.42F, v - 0.0015F,
          0.42F, v + 0.0015F, 0xFF58402B, light);
    }
    for (int i = 0; i < 225; i++) {
      if (state.pieceAt(i) != null) {
        // Point i is column i % 15, row i / 15, with row 0 at z = +0.42.
        discAnimated(poses, buffers, -0.42F + i % 15 * 0.06F,
            0.42F - i / 15 * 0.06F, 0.023F,
            state.pieceAt(i).owner() == Player.ONE ? 0xFF302B29
                                                      : 0xFFF5E4BA, light,
            i);
      }
    }
  }

  /**
   * Draws a 5x5 dot dots-and-boxes board, reading edges and boxes from a state grid nine cells
   * wide in which dots, edges and boxes alternate.
   */
  private static void dots(GameState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, WOOD,
        -0.40F, -0.40F, 0.40F, 0.40F, 0, 0, 1, 1, light);
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 5; col++) {
        float x = -0.32F + col * 0.16F;
        float z = -0.32F + row * 0.16F;
        disc(poses, buffers, x, z, 0.012F, 0xFF2B2924, light);
      }
    }
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 4; col++) {
        // Horizontal edges lie on even grid rows at odd columns: row * 18 is grid row 2 * row, so
        // the first edge of row 0 is index 1.
        int index = row * 18 + 2 * col + 1;
        Piece edge = state.pieceAt(index);
        if (edge != null) {
          // Each edge spans 0.14 between two dots 0.16 apart, leaving a 0.01 gap at each end, and
          // is 0.015 thick.
          edge(poses, buffers, -0.31F + col * 0.16F,
            -0.32F + row * 0.16F, -0.17F + col * 0.16F,
            -0.305F + row * 0.16F, edge.owner(), index, light);
        }
      }
    }
    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 5; col++) {
        // Vertical edges lie on odd grid rows at even columns, so row 0, column 0 is index 9.
        int index = (2 * row + 1) * 9 + 2 * col;
        Piece edge = state.pieceAt(index);
        if (edge != null) {
          edge(poses, buffers, -0.32F + col * 0.16F,
            -0.31F + row * 0.16F, -0.305F + col * 0.16F,
            -0.17F + row * 0.16F, edge.owner(), index, light);
        }
      }
    }
    for (int row = 0; row < 4; row++) {
      for (int col = 0; col < 4; col++) {
        // Boxes lie at odd row and odd column, so the top-left box is index 10, and each fills the
        // space inside its four edges.
        int index = (row * 2 + 1) * 9 + col * 2 + 1;
        Piece box = state.pieceAt(index);
        if (box == null) {
          continue;
        }
        int colour = box.owner() == Player.ONE ? 0xFF7EADBB
                                                  : 0xFFD09371;
        flatAnimated(poses, buffers, -0.305F + col * 0.16F,
            -0.305F + row * 0.16F, -0.175F + col * 0.16F,
            -0.175F + row * 0.16F, colour, light, index);
      }
    }
  }

  /**
   * Colours an edge by owner (blue for player one, red otherwise) and lifts it when its index is
   * the animated square.
   */
  private static void edge(PoseStack poses, GeometryBuffers buffers,
                           float x0, float z0, float x1, float z1,
                           Player owner, int index, int light) {
    int colour = owner == Player.ONE ? 0xFF4083A8 : 0xFFAD543E;
    flatAnimated(poses, buffers, x0, z0, x1, z1, colour, light, index);
  }

  /**
   * Draws the domino chain on a felt tray and one face-down block per tile in each player's hand,
   * sliding and turning tiles that moved in the layout since the previous state.
   */
  private static void dominoes(DominoesState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, FELT,
        -0.43F, -0.43F, 0.43F, 0.43F, 0, 0, 1, 1, light);
    // The previous chain is laid out in the same rectangle so each tile id can be matched with
    // where it was drawn before.
    HashMap<Integer, DominoLayout.Tile> oldTiles = new HashMap<>();
    if (previousState instanceof DominoesState old) {
      for (DominoLayout.Tile tile
          : DominoLayout.fit(old.chain(), -0.37, -0.26, 0.74, 0.51)) {
        oldTiles.put(tile.id(), tile);
      }
    }
    // Smoothstep easing: 3p^2 - 2p^3, so half progress gives 0.5, with zero speed at both ends.
    float eased = moveProgress * moveProgress * (3F - 2F * moveProgress);
    for (DominoLayout.Tile tile
        : DominoLayout.fit(state.chain(), -0.37, -0.26, 0.74, 0.51)) {
      // Width and height swap for odd quarter turns because the tile is drawn unrotated and then
      // turned by angle.
      float width = (float) ((tile.turn() & 1) == 0
          ? tile.width() : tile.height());
      float height = (float) ((tile.turn() & 1) == 0
          ? tile.height() : tile.width());
      double cx = tile.x() + tile.width() / 2D;
      double cz = tile.y() + tile.height() / 2D;
      float angle = tile.turn() * 90F;
      DominoLayout.Tile oldTile = oldTiles.get(tile.id());
      if (oldTile != null && moveProgress < 1F) {
        cx = oldTile.x() + oldTile.width() / 2D
            + (cx - oldTile.x() - oldTile.width() / 2D) * eased;
        cz = oldTile.y() + oldTile.height() / 2D
            + (cz - oldTile.y() - oldTile.height() / 2D) * eased;
        float oldWidth = (float) ((oldTile.turn() & 1) == 0
            ? oldTile.width() : oldTile.height());
        float oldHeight = (float) ((oldTile.turn() & 1) == 0
            ? oldTile.height() : oldTile.width());
        width = oldWidth + (width - oldWidth) * eased;
        height = oldHeight + (height - oldHeight) * eased;
        angle = oldTile.turn() * 90F;
        // Turns the shortest way: (target - start + 540) % 360 - 180 is the signed difference in
        // [-180, 180), so from 270 to 0 it turns +90.
        angle += ((tile.turn() * 90F - angle + 540F) % 360F - 180F) * eased;
      }
      poses.pushPose();
      poses.translate(cx, 0, cz);
      poses.mulPose(Axis.YP.rotationDegrees(-angle));
      int id = tile.id();
      // Sheet of 448x128 pixels with 14 columns of 32 px and 2 rows of 64 px, inset by 2 px per
      // edge; id 20 is column 6, row 1. A colour of -1 is opaque white.
      quadAnimated(poses, buffers, DOMINO,
          -width / 2F, -height / 2F, width / 2F, height / 2F,
          (id % 14 * 32F + 2F) / 448F, (id / 14 * 64F + 2F) / 128F,
          (id % 14 * 32F + 30F) / 448F, (id / 14 * 64F + 61F) / 128F,
          -1, light, tile.id());
      poses.popPose();
    }
    for (int seat = 0; seat < state.players(); seat++) {
      int count = state.handSize(Player.of(seat));
      // Hand spacing shrinks to fit 0.6 once the count passes 15; for example 20 tiles gives a
      // 0.03 step.
      float step = Math.min(0.038F, 0.6F / Math.max(1, count));
      poses.pushPose();
      // With two players the second hand is opposite at 180 degrees; with more, seats are 90
      // degrees apart.
      poses.mulPose(Axis.YP.rotationDegrees(seat
          * (state.players() == 2 ? 180 : 90)));
      for (int n = 0; n < count; n++) {
        float x = -(count - 1) * step / 2F + n * step;
        solid(poses, buffers, x - 0.018F, 0.34F,
            x + 0.018F, 0.42F, 0xFFCDB78E, light);
      }
      poses.popPose();
    }
  }

  /**
   * Draws the ludo board, the four tokens of each seated player, and the die while it shows a
   * value.
   */
  private static void ludo(LudoState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, LUDO,
        -0.445F, -0.445F, 0.445F, 0.445F, 0, 0, 1, 1, light);
    for (Player side : Player.values()) {
      // Seats beyond the player count are skipped, so a two-player game draws only two colours.
      if (side.ordinal() >= state.players()) {
        continue;
      }
      for (int t = 0; t < 4; t++) {
        int progress = state.tokenProgress(side, t);
        int[] at = LudoGeometry.position(side, t, progress);
        // Converts a board cell to table units: the 512 px texture has a 46 px margin and 28 px
        // cells and is drawn 0.89 wide, so cell 0 centres at -0.445 + 60 / 512 * 0.89 ≈ -0.341.
        float x = -0.445F + (46F + (at[0] + 0.5F) * 28F) / 512F * 0.89F;
        float z = -0.445F + (46F + (at[1] + 0.5F) * 28F) / 512F * 0.89F;
        if (previousState instanceof LudoState old
            && side.ordinal() < old.players()
            && moveProgress < 1F) {
          int[] before = LudoGeometry.position(
              side, t, old.tokenProgress(side, t));
          // Ease-out 1 - (1 - p)^2 slides every token from its old cell to its new one, fast at
          // first.
          float ease = 1F - (1F - moveProgress) * (1F - moveProgress);
          float oldX = -0.445F
              + (46F + (before[0] + 0.5F) * 28F) / 512F * 0.89F;
          float oldZ = -0.445F
              + (46F + (before[1] + 0.5F) * 28F) / 512F * 0.89F;
          x = oldX + (x - oldX) * ease;
          z = oldZ + (z - oldZ) * ease;
        }
        // The token that made the move also hops on a half sine, 0.028 at its peak midway.
        boolean moving = animatedPiece == (side.ordinal() * 4 + t)
            && moveProgress < 1F;
        if (moving) {
          poses.pushPose();
          poses.translate(0, 0.028F * (float) Math.sin(moveProgress * Math.PI),
              0);
          disc(poses, buffers, x, z, 0.026F,
              new int[] {0xFFD9574D, 0xFF5EA8D8, 0xFF72C080,
                  0xFFE4BD50}[side.ordinal()], light);
          poses.popPose();
        } else {
          disc(poses, buffers, x, z, 0.026F,
              new int[] {0xFFD9574D, 0xFF5EA8D8, 0xFF72C080,
                  0xFFE4BD50}[side.ordinal()], light);
        }
      }
    }
    if (state.die() > 0) {
      // The die tumbles only when the previous state had no value showing (die 0), which marks a
      // fresh roll.
      boolean rolling = previousState instanceof LudoState old
          && old.die() == 0 && moveProgress < 1F;
      float left = 1F - moveProgress;
      // While rolling, the face cycles through the six cells, such as (int)(0.5 * 20) % 6 = 4 at
      // half progress; afterwards it shows die - 1.
      int face = rolling ? (int) (moveProgress * 20F) % 6
          : state.die() - 1;
      poses.pushPose();
      poses.translate(0.360F, rolling
          ? 0.060F * (float) Math.sin(moveProgress * Math.PI) * left : 0,
          -0.360F);
      if (rolling) {
        // Spin slows as it settles: 360 * (1 - p)^2 degrees, a full turn at the start and none at
        // the end.
        poses.mulPose(Axis.YP.rotationDegrees(360F * left * left));
      }
      quad(poses, buffers, FARKLE, -0.033F, -0.033F, 0.033F, 0.033F,
          face / 6F, 0, (face + 1) / 6F, 1, -1, light);
      poses.popPose();
    }
  }

  /**
   * Draws each shot of both players on the sea-battle board as a small disc, red for hits and pale
   * for misses.
   */
  private static void sea(SeaBattleState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, SEA,
        -0.40F, -0.40F, 0.40F, 0.40F, 0, 0, 1, 1, light);
    for (Player shooter : new Player[] {Player.ONE, Player.TWO}) {
      for (int i = 0; i < 100; i++) {
        if (!state.wasShot(shooter, i)) {
          continue;
        }
        // Each shooter's 10x10 grid starts at x 38 or 278 px and y 162 px of the 512 px texture,
        // with 20 px cells centred by +10; for player one, shot 23 is at pixel (108, 212), giving
        // x = -0.4 + 108 * 0.8 / 512 = -0.23125.
        float x = -0.40F
            + ((shooter == Player.ONE ? 38 : 278) + 10 + i % 10 * 20)
            * 0.80F / 512F;
        float z = -0.40F + (162 + 10 + i / 10 * 20) * 0.80F / 512F;
        int colour = state.isHit(shooter, i) ? 0xFFDB6954 : 0xFFDFE7D6;
        // Shots new since the previous state go through the animated path, which lifts only the
        // one whose index matches the animated square.
        if (previousState instanceof SeaBattleState before
            && !before.wasShot(shooter, i)) {
          discAnimated(poses, buffers, x, z, 0.011F, colour, light, i);
        } else {
          disc(poses, buffers, x, z, 0.011F, colour, light);
        }
      }
    }
  }

  /**
   * Draws a farkle tray and six physical dice in two rows of three.
   */
  private static void farkle(FarkleState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, FELT,
        -0.36F, -0.36F, 0.36F, 0.36F, 0, 0, 1, 1, light);
    int[] dice = state.dice();
    for (int i = 0; i < 6; i++) {
      float cx = -0.225F + i % 3 * 0.225F;
      float cz = -0.115F + i / 3 * 0.230F;
      // A die tumbles only when the old and new states form a valid roll, the die exists, and its
      // bit is set in the active dice mask.
      boolean rolling = previousState instanceof FarkleState old
          && PhysicalDiceMath.validFarkleRoll(old, state)
          && dice.length > i && moveProgress < 1F
          && (state.activeDiceMask() & (1 << i)) != 0;
      // Slots past the dice array's length show i + 1 and never tumble.
      int value = dice.length > i ? dice[i] : i + 1;
      // The given height, 0.988375, equals quad's base height.
      PhysicalDiceRenderer.draw(poses, buffers, cx, cz, 0.988375F,
          0.063F, value, rolling ? moveProgress : 1F, i, light);
    }
  }

  /**
   * Draws a card mat, face-down hands for every seat, and the table cards of spades, cribbage or a
   * draw and discard game; gin rummy goes to its own method.
   */
  private static void cards(CardGameState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    cardMat(poses, buffers, light);
    if (state instanceof GinRummyState gin) {
      gin(gin, poses, buffers, light);
      return;
    }
    for (int seat = 0; seat < state.players(); seat++) {
      int count = state.handSize(Player.of(seat));
      // Hands fan at up to 0.045 per card, squeezed to fit 0.55: 13 cards give min(0.045, 0.55 /
      // 12) = 0.045, a fan 12 * 0.045 + 0.075 = 0.615 wide that starts at -0.3075.
      float step = Math.min(0.045F, 0.55F / Math.max(1, count - 1));
      float left = -((count - 1) * step + CARD_WIDTH) / 2F;
      poses.pushPose();
      poses.mulPose(Axis.YP.rotationDegrees(
          PhysicalSeatLayout.worldDegrees(Player.of(seat))));
      for (int n = 0; n < count; n++) {
        cardBack(poses, buffers,
            left + n * step, 0.265F,
            left + n * step + CARD_WIDTH, 0.265F + CARD_HEIGHT,
            0, 0, 1, 1, light);
      }
      poses.popPose();
    }
    if (state instanceof SpadesState spades) {
      // Trick cards are drawn in play order, each in the frame of the seat that played it, found
      // by counting seats from the trick leader.
      for (int i = 0; i < spades.trick().size(); i++) {
        int seat = SpadesState.seatAfter(
            spades.trickLeader(), i).ordinal();
        poses.pushPose();
        poses.mulPose(Axis.YP.rotationDegrees(
            PhysicalSeatLayout.worldDegrees(Player.of(seat))));
        cardAnimated(buffers, poses, -0.0375F, 0.045F,
            0.0375F, 0.15125F, spades.trick().get(i), light,
            spades.trick().get(i).id());
        poses.popPose();
      }
    } else if (state instanceof CribbageState crib) {
      // The starter sits at the left, pegged cards overlap 0.04 apart, and the crib takes a 2x2
      // block on the right.
      if (!crib.starter().isEmpty()) {
        card(buffers, poses, -0.32F, -CARD_HEIGHT / 2F,
            -0.32F + CARD_WIDTH, CARD_HEIGHT / 2F, crib.starter().getFirst(), light);
      }
      for (int i = 0; i < crib.pegging().size(); i++) {
        Card card = crib.pegging().get(i);
        cardAnimated(buffers, poses, -0.16F + i * 0.04F, -CARD_HEIGHT / 2F,
            -0.16F + i * 0.04F + CARD_WIDTH, CARD_HEIGHT / 2F, card, light, card.id());
      }
      for (int i = 0; i < 4; i++) {
        float x = 0.22F + (i % 2) * 0.082F;
        float z = -0.13F + (i / 2) * 0.12F;
        // All four crib slots are always drawn: known crib cards face up, and the rest as backs.
        if (i < crib.crib().size()) {
          card(buffers, poses, x, z, x + CARD_WIDTH,
              z + CARD_HEIGHT, crib.crib().get(i), light);
        } else {
          cardBack(poses, buffers, x, z, x + CARD_WIDTH,
              z + CARD_HEIGHT, 0, 0, 1, 1, light);
        }
      }
    } else {
      if (state.drawPileSize() > 0) {
        cardBack(poses, buffers, -0.14F, -CARD_HEIGHT / 2F,
            -0.14F + CARD_WIDTH, CARD_HEIGHT / 2F, 0, 0, 1, 1, light);
      }
      if (state.discardTop() != null) {
        cardAnimated(buffers, poses, 0.065F, -CARD_HEIGHT / 2F,
            0.065F + CARD_WIDTH, CARD_HEIGHT / 2F,
            state.discardTop(), light, state.discardTop().id());
      }
    }
  }

  /**
   * Draws the two gin rummy hands, stock and discard, and flies the card moved by the last action
   * between a hand and a pile.
   */
  private static void gin(GinRummyState state, PoseStack poses,
                          GeometryBuffers buffers, int light) {
    GinRummyState old = previousState instanceof GinRummyState x ? x : null;
    Flight flight = moveProgress < 1F ? ginFlight(old, state) : null;
    for (int seat = 0; seat < state.players(); seat++) {
      int count = state.handSize(Player.of(seat));
      poses.pushPose();
      poses.mulPose(Axis.YP.rotationDegrees(seat * 180F));
      for (int i = 0; i < count; i++) {
        // The hand slot the flying card comes from or goes to is left empty so the card is not
        // drawn twice.
        if (flight != null && flight.seat() == seat
            && flight.slot() == i) {
          continue;
        }
        cardBack(poses, buffers, handLeft(count, i), 0.265F,
            handLeft(count, i) + CARD_WIDTH, 0.265F + CARD_HEIGHT,
            0, 0, 1, 1, light);
      }
      poses.popPose();
    }
    if (state.drawPileSize() > 0) {
      cardBack(poses, buffers, -0.14F, -CARD_HEIGHT / 2F,
          -0.14F + CARD_WIDTH, CARD_HEIGHT / 2F, 0, 0, 1, 1, light);
    }
    // While a discard is flying, the pile shows its old top card so the new card only appears
    // there when it lands.
    Card discard = flight != null && flight.destinationDiscard()
        ? old.discardTop() : state.discardTop();
    if (discard != null) {
      card(buffers, poses, 0.065F, -CARD_HEIGHT / 2F,
          0.065F + CARD_WIDTH, CARD_HEIGHT / 2F, discard, light);
    }
    if (flight != null && moveProgress < 1F) {
      flightCard(poses, buffers, flight, light);
    }
  }

  /**
   * A card travelling between two table points; a null card flies face down, and seat and slot
   * name the hand position to leave empty.
   */
  private record Flight(Card card, Point from, Point to, int seat,
                        int slot, boolean destinationDiscard) {}
  private record Point(float x, float z) {}

  /**
   * Works out which single action led from old to state: drawing from the stock, taking the
   * discard, or discarding. Any other change returns null, so nothing flies.
   */
  private static Flight ginFlight(GinRummyState old,
                                  GinRummyState state) {
    // A new deal, a change in the player count, a changed opponent hand or any score change rules
    // out a simple draw or discard.
    if (old == null || old.players() != state.players()
        || old.dealNumber() != state.dealNumber()) {
      return null;
    }
    Player actor = old.toMove();
    int seat = actor.ordinal();
    int before = old.handSize(actor);
    int after = state.handSize(actor);
    if (old.handSize(actor.other())
        != state.handSize(actor.other())) {
      return null;
    }
    for (Player player : new Player[] {Player.ONE, Player.TWO}) {
      if (old.score(player) != state.score(player)) {
        return null;
      }
    }
    // A draw grows the mover's hand by one, reaches phase 1 and keeps the same player to move; the
    // new card goes to the last slot.
    if (after == before + 1 && state.phase() == 1
        && state.toMove() == actor) {
      Point to = handPoint(state.players(), seat, after, after - 1);
      // Stock draw: one fewer stock card and an unchanged discard pile; it flies face down from
      // the stock centre, -0.14 + 0.075 / 2 = -0.1025.
      if ((old.phase() == 0 || old.phase() == 5)
          && state.drawPileSize() == old.drawPileSize() - 1
          && old.discardPile().equals(state.discardPile())) {
        return new Flight(null, new Point(-0.1025F, 0),
            to, seat, after - 1, false);
      }
      // Discard pickup: the stock is unchanged and the new pile equals the old pile without its
      // top, so that top card flies from the discard centre at 0.1025.
      if ((old.phase() == 0 || old.phase() == 3 || old.phase() == 4)
          && state.drawPileSize() == old.drawPileSize()
          && old.discardTop() != null
          && old.discardPile().subList(0, old.discardPile().size() - 1)
              .equals(state.discardPile())) {
        return new Flight(old.discardTop(),
            new Point(0.1025F, 0), to, seat, after - 1,
            false);
      }
    }
    // Discard: phase 1 back to 0, the turn passes on, the hand shrinks by one and the pile gains
    // one card on top of the old pile; that card flies from the last slot of the old hand.
    if (old.phase() == 1
        && state.phase() == 0
        && state.toMove() == actor.other() && after == before - 1
        && state.drawPileSize() == old.drawPileSize()
        && state.discardPile().size() == old.discardPile().size() + 1
        && state.discardPile().subList(0, old.discardPile().size())
            .equals(old.discardPile())) {
      return new Flight(state.discardTop(),
          handPoint(state.players(), seat, before, before - 1),
          new Point(0.1025F, 0), seat, before - 1, true);
    }
    return null;
  }

  /**
   * Same spacing rule as the fan in cards(), so flight endpoints match the drawn slots.
   */
  private static float handStep(int count) {
    return Math.min(0.045F, 0.55F / Math.max(1, count - 1));
  }

  /**
   * Left edge of a slot: the fan is centred on x = 0, then the slot is shifted by slot * step.
   */
  private static float handLeft(int count, int slot) {
    return -((count - 1) * handStep(count) + CARD_WIDTH) / 2F
        + slot * handStep(count);
  }

  /**
   * Centre of a hand slot, turned into table coordinates by the seat's rotation; with two players
   * seat 1 turns 180 degrees, mapping (x, z) to (-x, -z).
   */
  private static Point handPoint(int players, int seat, int count, int slot) {
    float x = handLeft(count, slot) + CARD_WIDTH / 2F;
    float z = 0.265F + CARD_HEIGHT / 2F;
    float angle = (float) Math.toRadians(seat
        * (players == 2 ? 180 : 90));
    return new Point(
        x * (float) Math.cos(angle) + z * (float) Math.sin(angle),
        z * (float) Math.cos(angle) - x * (float) Math.sin(angle));
  }

  /**
   * Moves the card along a smoothstep path and raises it on an arc up to 0.08 high at the
   * midpoint.
   */
  private static void flightCard(PoseStack poses, GeometryBuffers buffers,
                                 Flight f, int light) {
    float t = moveProgress;
    float e = t * t * (3F - 2F * t);
    Point from = f.from();
    Point to = f.to();
    float x = from.x() + (to.x() - from.x()) * e;
    float z = from.z() + (to.z() - from.z()) * e;
    Point position = new Point(x, z);
    poses.pushPose();
    poses.translate(0, 0.080F * (float) Math.sin(t * Math.PI), 0);
    if (f.card() == null) {
      cardBack(poses, buffers, position.x() - CARD_WIDTH / 2F,
          position.z() - CARD_HEIGHT / 2F, position.x() + CARD_WIDTH / 2F,
          position.z() + CARD_HEIGHT / 2F, 0, 0, 1, 1, light);
    } else {
      card(buffers, poses, position.x() - CARD_WIDTH / 2F,
          position.z() - CARD_HEIGHT / 2F, position.x() + CARD_WIDTH / 2F,
          position.z() + CARD_HEIGHT / 2F, f.card(), light);
    }
    poses.popPose();
  }

  /**
   * Draws klondike's stock, waste, seven tableau columns and four foundations, flying any card
   * whose place changed since the previous state.
   */
  private static void klondike(KlondikeState state, PoseStack poses,
      GeometryBuffers buffers, int light) {
    cardMat(poses, buffers, light);
    float width = CARD_WIDTH;
    float height = CARD_HEIGHT;
    KlondikeState old = previousState instanceof KlondikeState x ? x : null;
    Map<Integer, BoardFlight> flights = moveProgress < 1F
        ? klondikeFlights(old, state) : Map.of();
    if (state.stockSize() > 0) {
      cardBack(poses, buffers, -0.35F, -0.33F, -0.27499998F, -0.22375F,
          0, 0, 1, 1, light);
    }
    Card waste = state.waste().isEmpty() ? null
        : state.waste().getLast();
    // If the waste top is in flight, the old waste top is shown beneath it, or nothing if the old
    // waste was empty.
    if (waste != null && flights.containsKey(waste.id())) {
      waste = old.waste().isEmpty() ? null : old.waste().getLast();
    }
    if (waste != null) {
      card(buffers, poses, -0.245F, -0.33F,
          -0.17F, -0.22375F, waste, light);
    }
    for (int col = 0; col < 7; col++) {
      float x = -0.35F + col * 0.105F;
      int hidden = state.faceDownCount(col);
      List<Card> visible = state.tableau().get(col);
      int first = state.faceUpStart(col);
      // Face-down cards stack 0.009 apart down the column.
      for (int i = 0; i < hidden; i++) {
        float z = -0.13F + i * 0.009F;
        cardBack(poses, buffers, x, z, x + CARD_WIDTH, z + CARD_HEIGHT, 0, 0, 1, 1, light);
      }
      // Face-up spacing fits the rest of a 0.45 column: 6 hidden and 12 face-up give (0.45 - 0.054
      // - 0.10625) / 11 ≈ 0.0263, under the 0.028 cap.
      float step = Math.min(0.028F,
          (0.450F - hidden * 0.009F - CARD_HEIGHT)
          / Math.max(1, visible.size() - first - 1));
      for (int i = first; i < visible.size(); i++) {
        float z = -0.13F + hidden * 0.009F + (i - first) * step;
        // Cards in flight are left out here and drawn last, above everything else.
        if (!flights.containsKey(visible.get(i).id())) {
          cardAnimated(buffers, poses, x, z, x + CARD_WIDTH,
              z + CARD_HEIGHT, visible.get(i), light, visible.get(i).id());
        }
      }
    }
    for (int suit = 0; suit < 4; suit++) {
      Suit s = Suit.values()[suit];
      int rank = state.foundation(s);
      float x = -0.015F + suit * 0.095F;
      // If the top foundation card is flying in, the foundation shows its old rank until it lands.
      if (rank > 0 && flights.containsKey(new Card(rank, s).id())) {
        rank = old.foundation(s);
      }
      if (rank > 0) {
        card(buffers, poses, x, -0.33F, x + CARD_WIDTH, -0.22375F,
            new Card(rank, s), light);
      }
    }
    for (BoardFlight flight : flights.values()) {
      boardFlight(poses, buffers, flight, light);
    }
  }

  private record BoardFlight(Card card, Point from, Point to) {}

  /**
   * Pairs the placed cards of both states by card id and makes a flight for each card found in
   * both whose place changed. Cards placed in only one of the two states get no flight, except a
   * freshly drawn card.
   */
  private static Map<Integer, BoardFlight> klondikeFlights(
      KlondikeState old, KlondikeState state) {
    if (old == null) {
      return Map.of();
    }
    Map<Integer, Point> before = klondikePlaces(old);
    Map<Integer, Point> after = klondikePlaces(state);
    Map<Integer, BoardFlight> flights = new LinkedHashMap<>();
    // Insertion order of the linked map sets the drawing order of flights.
    for (Map.Entry<Integer, Point> entry : after.entrySet()) {
      Point source = before.get(entry.getKey());
      if (source != null && !source.equals(entry.getValue())) {
        flights.put(entry.getKey(), new BoardFlight(
            Card.of(entry.getKey()), source, entry.getValue()));
      }
    }
    if (klondikeDraw(old, state)) {
      Card drawn = state.waste().getLast();
      float y = -0.33F + CARD_HEIGHT / 2F;
      // A freshly drawn card flies from the stock pile to the waste pile.
      flights.put(drawn.id(), new BoardFlight(
          drawn, new Point(-0.35F + CARD_WIDTH / 2F, y),
          after.get(drawn.id())));
    }
    return flights;
  }

  /**
   * A draw is exactly one card from stock onto the waste, with the old waste kept as a prefix, all
   * seven columns and their face-down counts unchanged, and every foundation unchanged.
   */
  private static boolean klondikeDraw(KlondikeState old,
                                       KlondikeState state) {
    if (state.stockSize() != old.stockSize() - 1
        || state.waste().size() != old.waste().size() + 1
        || !state.waste().subList(0, old.waste().size())
            .equals(old.waste())) {
      return false;
    }
    for (int col = 0; col < 7; col++) {
      if (state.faceDownCount(col) != old.faceDownCount(col)
          || !state.tableau().get(col).equals(old.tableau().get(col))) {
        return false;
      }
    }
    for (Suit suit : Suit.values()) {
      if (state.foundation(suit) != old.foundation(suit)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Centre point of every card whose position is shown: the waste top, each face-up tableau card
   * and each foundation's top card, using the same layout maths as klondike().
   */
  private static Map<Integer, Point> klondikePlaces(KlondikeState state) {
    Map<Integer, Point> out = new LinkedHashMap<>();
    float y = -0.33F + CARD_HEIGHT / 2F;
    if (!state.waste().isEmpty()) {
      out.put(state.waste().getLast().id(),
          new Point(-0.245F + CARD_WIDTH / 2F, y));
    }
    for (int col = 0; col < 7; col++) {
      int hidden = state.faceDownCount(col);
      int first = state.faceUpStart(col);
      List<Card> visible = state.tableau().get(col);
      float step = Math.min(0.028F,
          (0.450F - hidden * 0.009F - CARD_HEIGHT)
          / Math.max(1, visible.size() - first - 1));
      for (int i = first; i < visible.size(); i++) {
        out.put(visible.get(i).id(), new Point(
            -0.35F + col * 0.105F + CARD_WIDTH / 2F,
            -0.13F + hidden * 0.009F + (i - first) * step
                + CARD_HEIGHT / 2F));
      }
    }
    for (int suit = 0; suit < 4; suit++) {
      int rank = state.foundation(Suit.values()[suit]);
      if (rank > 0) {
        out.put(new Card(rank, Suit.values()[suit]).id(),
            new Point(-0.015F + suit * 0.095F + CARD_WIDTH / 2F, y));
      }
    }
    return out;
  }

  /**
   * Same smoothstep glide and 0.08 arc as flightCard, for a face-up card.
   */
  private static void boardFlight(PoseStack poses, GeometryBuffers buffers,
                                  BoardFlight f, int light) {
    float t = moveProgress;
    float e = t * t * (3F - 2F * t);
    float x = f.from().x() + (f.to().x() - f.from().x()) * e;
    float z = f.from().z() + (f.to().z() - f.from().z()) * e;
    poses.pushPose();
    poses.translate(0, 0.080F * (float) Math.sin(t * Math.PI), 0);
    card(buffers, poses, x - CARD_WIDTH / 2F, z - CARD_HEIGHT / 2F,
        x + CARD_WIDTH / 2F, z + CARD_HEIGHT / 2F, f.card(), light);
    poses.popPose();
  }

  private static void card(GeometryBuffers buffers, PoseStack poses,
                           float x0, float z0, float x1, float z1,
                           Card card, int light) {
    poses.pushPose();
    // Cards rise 0.0005 per quad already drawn, far more than quad's own 0.00001 step, so each
    // card clearly sits on those drawn before it.
    poses.translate(0, drawLayer * 0.0005F, 0);
    quad(poses, buffers, CARD_FACES, x0, z0, x1, z1, CardSheet.u0(card),
        CardSheet.v0(card), CardSheet.u1(card), CardSheet.v1(card),
        0xFFFFFFFF, light);
    poses.popPose();
  }

  private static void cardBack(PoseStack poses, GeometryBuffers buffers,
                               float x0, float z0, float x1, float z1,
                               float u0, float v0, float u1, float v1, int light) {
    poses.pushPose();
    poses.translate(0, drawLayer * 0.0005F, 0);
    quad(poses, buffers, CARD_BACK, x0, z0, x1, z1, u0, v0, u1, v1, 0xFFFFFFFF, light);
    poses.popPose();
  }

  private static void cardMat(PoseStack poses, GeometryBuffers buffers, int light) {
    textureQuad(poses, buffers, CARD_MAT, -0.400F, -0.400F, 0.400F, 0.400F,
        0, 0, 1, 1, light);
  }

  /**
   * The square argument is matched against animatedSquare, so the card whose id equals it is
   * raised by the current lift.
   */
  private static void cardAnimated(GeometryBuffers buffers,
      PoseStack poses, float x0, float z0, float x1, float z1,
      Card card, int light, int square) {
    poses.pushPose();
    if (square == animatedSquare) {
      poses.translate(0, animatedLift, 0);
    }
    card(buffers, poses, x0, z0, x1, z1, card, light);
    poses.popPose();
  }

  /**
   * Solid coloured line made from a single palette texel (u0 equals u1) tinted by colour, drawn
   * 0.003 below the base height.
   */
  private static void originalInk(PoseStack poses, GeometryBuffers buffers,
      float x0, float z0, float x1, float z1, int colour, int light) {
    poses.pushPose();
    poses.translate(0, -0.003F, 0);
    quad(poses, buffers, PieceSprites.SHEET, x0, z0, x1, z1,
        PieceSprites.paletteU(0), PieceSprites.paletteV(),
        PieceSprites.paletteU(0), PieceSprites.paletteV(), colour, light);
    poses.popPose();
  }

  /**
   * Tints the centre texel of a white texture to get a flat colour, 0.003 below the base height so
   * it sits under pieces but above backgrounds.
   */
  private static void solid(PoseStack poses, GeometryBuffers buffers,
      float x0, float z0, float x1, float z1, int colour, int light) {
    poses.pushPose();
    poses.translate(0, -0.003F, 0);
    quad(poses, buffers, WHITE, x0, z0, x1, z1,
        0.5F, 0.5F, 0.5F, 0.5F, colour, light);
    poses.popPose();
  }

  private static int pieceColumn(Piece piece) {
    return switch (piece.type()) {
      case "pawn", "tokin", "promoted_lance", "promoted_knight",
              "promoted_silver" -> 0;
      case "lance" -> 1;
      case "knight" -> 2;
      case "silver" -> 3;
      case "gold" -> 4;
      case "bishop", "horse" -> 5;
      case "rook", "dragon" -> 6;
      default -> 7;
    };
  }

  /**
   * Centre of cell at on a board of size cells, as a fraction of its width; size 9, at 1 gives (1
   * - 4) / 9 = -0.333.
   */
  private static float center(int size, int at) {
    return (at - (size - 1) / 2F) / size;
  }

  private static void grid(PoseStack poses, GeometryBuffers buffers,
      int w, int h, int light) {
    flat(poses, buffers, -0.45F, -0.45F, 0.45F, 0.45F,
        TOP, PieceSprites.paletteU(4), PieceSprites.paletteV(), light);
    for (int i = 0; i <= w; i++) {
      float x = -0.45F + i * 0.9F / w;
      flat(poses, buffers, x - 0.001F, -0.45F, x + 0.001F,
          0.45F, TOP + 0.0005F, PieceSprites.paletteU(5),
          PieceSprites.paletteV(), light);
    }
    for (int i = 0; i <= h; i++) {
      float z = -0.45F + i * 0.9F / h;
      flat(poses, buffers, -0.45F, z - 0.001F, 0.45F, z + 0.001F,
          TOP + 0.0005F, PieceSprites.paletteU(5),
          PieceSprites.paletteV(), light);
    }
  }

  /**
   * Draws a round sprite of radius r centred at x, z, tinted by colour.
   */
  private static void disc(PoseStack poses, GeometryBuffers buffers,
                           float x, float z, float r, int colour, int light) {
    quad(poses, buffers, PieceSprites.SHEET, x - r, z - r, x + r, z + r,
        PieceSprites.u0(8), PieceSprites.v0(0), PieceSprites.u1(8), PieceSprites.v1(0),
        colour, light);
  }

  /**
   * Raises the disc only while its square is the animated one and the lift is still above zero.
   */
  private static void discAnimated(PoseStack poses, GeometryBuffers buffers,
      float x, float z, float r, int colour, int light, int square) {
    if (square == animatedSquare && animatedLift != 0F) {
      poses.pushPose();
      poses.translate(0, animatedLift, 0);
      disc(poses, buffers, x, z, r, colour, light);
      poses.popPose();
      return;
    }
    disc(poses, buffers, x, z, r, colour, light);
  }

  private static void flat(PoseStack poses, GeometryBuffers buffers,
                           float x0, float z0, float x1, float z1,
                           float y, float u, float v, int light) {
    poses.pushPose();
    // Cancels the base layer height of quad() so the sprite lands at y.
    poses.translate(0, y - TOP - 0.004F, 0);
    quad(poses, buffers, PieceSprites.SHEET, x0, z0, x1, z1,
        u, v, u, v, 0xFFFFFFFF, light);
    poses.popPose();
  }

  private static void flatAnimated(PoseStack poses,
      GeometryBuffers buffers, float x0, float z0, float x1, float z1,
      int colour, int light, int square) {
    if (square == animatedSquare && animatedLift != 0F) {
      poses.pushPose();
      poses.translate(0, animatedLift, 0);
      quad(poses, buffers, WHITE, x0, z0, x1, z1,
          0.5F, 0.5F, 0.5F, 0.5F, colour, light);
      poses.popPose();
      return;
    }
    quad(poses, buffers, WHITE, x0, z0, x1, z1,
        0.5F, 0.5F, 0.5F, 0.5F, colour, light);
  }

  /**
   * Chooses UVs by which sheet the identifier is: the SHOGI sheet has 8x2 cells, the DOMINO sheet
   * treats col as a tile id over 14x2 cells and ignores row, and any other non-piece texture is
   * drawn whole.
   */
  private static void sprite(GeometryBuffers buffers, PoseStack poses,
                             float x0, float z0, float x1, float z1,
                             int col, int row, int light, Identifier tex) {
    if (tex == PieceSprites.SHEET) {
      quad(poses, buffers, tex, x0, z0, x1, z1,
          PieceSprites.u0(col), PieceSprites.v0(row),
          PieceSprites.u1(col), PieceSprites.v1(row), 0xFFFFFFFF, light);
    } else if (tex == SHOGI) {
      quad(poses, buffers, tex, x0, z0, x1, z1,
          (col % 8) / 8F, (row % 2) / 2F, (col % 8 + 1) / 8F,
          (row % 2 + 1) / 2F, 0xFFFFFFFF, light);
    } else if (tex == DOMINO) {
      quad(poses, buffers, tex, x0, z0, x1, z1,
          (col % 14) / 14F, (col / 14) / 2F,
          (col % 14 + 1) / 14F, (col / 14 + 1) / 2F,
          0xFFFFFFFF, light);
    } else {
      quad(poses, buffers, tex, x0, z0, x1, z1, 0, 0, 1, 1, 0xFFFFFFFF, light);
    }
  }

  private static void spriteFacing(GeometryBuffers buffers, PoseStack poses,
      float x0, float z0, float x1, float z1, int col, int row,
      int light, Identifier tex, boolean flip) {
    if (!flip) {
      sprite(buffers, poses, x0, z0, x1, z1, col, row, light, tex);
      return;
    }
    // Turns 180 degrees about the sprite's own centre by moving it to the origin, rotating, then
    // moving it back.
    float cx = (x0 + x1) / 2F;
    float cz = (z0 + z1) / 2F;
    poses.pushPose();
    poses.translate(cx, 0, cz);
    poses.mulPose(Axis.YP.rotationDegrees(180F));
    poses.translate(-cx, 0, -cz);
    sprite(buffers, poses, x0, z0, x1, z1, col, row, light, tex);
    poses.popPose();
  }

  private static void spriteFacingAnimated(GeometryBuffers buffers,
      PoseStack poses, float x0, float z0, float x1, float z1,
      int col, int row, int light, Identifier tex, boolean flip, int square) {
    if (square == animatedSquare && animatedLift != 0F) {
      poses.pushPose();
      poses.translate(0, animatedLift, 0);
      spriteFacing(buffers, poses, x0, z0, x1, z1, col, row, light, tex, flip);
      poses.popPose();
      return;
    }
    spriteFacing(buffers, poses, x0, z0, x1, z1, col, row, light, tex, flip);
  }

  private static void spriteAnimated(GeometryBuffers buffers,
      PoseStack poses, float x0, float z0, float x1, float z1,
      int col, int row, int light, Identifier tex, int square) {
    if (square >= 0 && square == animatedSquare && animatedLift != 0F) {
      poses.pushPose();
      poses.translate(0, animatedLift, 0);
      sprite(buffers, poses, x0, z0, x1, z1, col, row, light, tex);
      poses.popPose();
      return;
    }
    sprite(buffers, poses, x0, z0, x1, z1, col, row, light, tex);
  }

  private static void spriteDomino(GeometryBuffers buffers, PoseStack poses,
      float x0, float z0, float x1, float z1, int id, int left, int right,
      int light) {
    int tile = Math.max(0, Math.min(27, id));
    float u0 = (tile % 14) / 14F;
    float u1 = (tile % 14 + 1) / 14F;
    float v0 = (tile / 14) / 2F;
    float v1 = (tile / 14 + 1) / 2F;
    if (left > right) {
      float v = v0;
      v0 = v1;
      v1 = v;
    }
    quad(poses, buffers, DOMINO, x0, z0, x1, z1, u0, v0, u1, v1,
        0xFFFFFFFF, light);
  }

  private static void spriteDominoAnimated(GeometryBuffers buffers,
      PoseStack poses, float x0, float z0, float x1, float z1, int id,
      int left, int right, int light, int square) {
    if (square == animatedSquare && animatedLift != 0F) {
      poses.pushPose();
      poses.translate(0, animatedLift, 0);
      spriteDomino(buffers, poses, x0, z0, x1, z1, id, left, right, light);
      poses.popPose();
      return;
    }
    spriteDomino(buffers, poses, x0, z0, x1, z1, id, left, right, light);
  }

  private static void quad(PoseStack poses, GeometryBuffers buffers, Identifier tex,
                           float x0, float z0, float x1, float z1,
                           float u0, float v0, float u1, float v1,
                           int colour, int light) {
    // Post-increment gives every quad its own height: the tenth quad of a frame sits at 0.988375 +
    // 9 * 0.00001, which keeps overlapping quads in a stable order.
    float layerY = 0.988375F + drawLayer++ * 0.00001F;
    VertexConsumer consumer = buffers.getBuffer(
        RenderTypes.entityCutout(tex));
    // Colour is ARGB; the unsigned shift keeps alpha at 0 to 255 even when the top bit is set.
    int red = (colour >> 16) & 255;
    int green = (colour >> 8) & 255;
    int blue = colour & 255;
    int alpha = colour >>> 24;
    // Corners go (x0, z0), (x0, z1), (x1, z1), (x1, z0), with normals pointing straight up.
    for (float[] q : new float[][] {
        {x0, layerY, z0, u0, v0}, {x0, layerY, z1, u0, v1},
        {x1, layerY, z1, u1, v1}, {x1, layerY, z0, u1, v0}}) {
      consumer.addVertex(poses.last(), q[0], q[1], q[2])
          .setColor(red, green, blue, alpha).setUv(q[3], q[4])
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(light).setNormal(poses.last(), 0, 1, 0);
    }
  }

  private static void quadAnimated(PoseStack poses, GeometryBuffers buffers,
      Identifier tex, float x0, float z0, float x1, float z1, float u0,
      float v0, float u1, float v1, int colour, int light, int square) {
    if (square == animatedSquare && animatedLift != 0F) {
      poses.pushPose();
      poses.translate(0, animatedLift, 0);
      quad(poses, buffers, tex, x0, z0, x1, z1, u0, v0, u1, v1, colour, light);
      poses.popPose();
      return;
    }
    quad(poses, buffers, tex, x0, z0, x1, z1, u0, v0, u1, v1, colour, light);
  }

  /**
   * Backgrounds drop 0.0034, just below solid's 0.003, so boards and mats stay under coloured bars
   * and pieces.
   */
  private static void textureQuad(PoseStack poses, GeometryBuffers buffers,
      Identifier tex, float x0, float z0, float x1, float z1,
      float u0, float v0, float u1, float v1, int light) {
    poses.pushPose();
    poses.translate(0, -0.0034F, 0);
    quad(poses, buffers, tex, x0, z0, x1, z1, u0, v0, u1, v1,
        0xFFFFFFFF, light);
    poses.popPose();
  }

  private static Identifier texture(String name) {
    // This resolves to obvora:textures/gui/<name>.
    return Identifier.fromNamespaceAndPath(
        "obvora", "textures/gui/" + name);
  }
}
