/*
 * Draws chess, checkers and reversi tables in the world: a tray mesh, pieces on an 8x8 grid, a
 * short animation of the latest move, outlines on the last move's squares and a bar showing whose
 * turn it is or who won. Each table's last seen state, move count and animation clock are kept in
 * a map keyed by its block entity. On every frame, render compares the current state with that
 * record and restarts the 280 ms animation when they differ. All drawing sits between
 * BoardFittingAnimation.push and pop, so the pose stack is left balanced. clearCaches empties this
 * map together with the sibling renderers' caches and the mesh cache.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Util;

/** Native renderer for chess, checkers and reversi tables. */
final class NativeTabletopArt {
    /**
     * Width of one square in block units; eight squares span 0.75.
     */
    private static final float CELL = 0.09375F;
    /**
     * Height of the board top; pieces and markers add small offsets above it so they do not sit
     * exactly on the surface.
     */
    private static final float SURFACE = 0.984375F;
    private static final long MOVE_MS = 280;
    /**
     * Weak keys let an entry disappear once its block entity is no longer reachable elsewhere.
     */
    private static final Map<GameTableBlockEntity, View> VIEWS = new WeakHashMap<>();

    /**
     * Per-table record of the last state seen, its game id, move count, animation start time and
     * the motions being played.
     */
    private static final class View {
        GameState state;
        String game;
        int moves;
        long start;
        /**
         * An empty list means nothing is animating, so every piece is drawn at rest.
         */
        List<WorldMoveAnimation.Motion> motions = List.of();
    }

    static void clearCaches() {
        VIEWS.clear();
        NativeSecondTabletopArt.clearCaches();
        NativeCountedTabletopArt.clearCaches();
        NativeCardTabletopArt.clearCaches();
        TabletopMesh.clearCache();
    }

    static boolean supports(String game) {
        // The game id must be non-null, since equals is called on it.
        return game.equals("chess") || game.equals("checkers") || game.equals("reversi");
    }

    static void render(
        GameTableBlockEntity table,
        GameState state,
        PoseStack poses,
        GeometryBuffers buffers,
        int light,
        float partialTick
    ) {
        var game = state.rules().id();
        BoardFittingAnimation.push(table, poses, partialTick);
        poses.pushPose();
        poses.translate(0, 0.875F, 0);
        // Reversi has its own tray mesh; chess and checkers share one.
        TabletopMesh.get(game.equals("reversi") ? "reversi_tray" : "chess_tray").draw(poses, buffers, light);
        poses.popPose();

        long now = Util.getMillis();
        var view = VIEWS.computeIfAbsent(table, ignored -> new View());
        // A first frame, a new move count or an unequal state all reset the record.
        if (view.state == null || view.moves != table.moveCount() || !view.state.equals(state)) {
            // Only a single move from the previously seen state of the same game is animated;
            // any other change is shown at once.
            var consecutive = view.state != null && game.equals(view.game)
                && table.moveCount() == view.moves + 1 && table.lastTo() >= 0;
            view.motions = consecutive
                ? WorldMoveAnimation.between(view.state, state, table.lastFrom(), table.lastTo())
                : List.of();
            view.state = state;
            view.game = game;
            view.moves = table.moveCount();
            // The clock restarts even when no motions were built, which only delays nothing.
            view.start = now;
        }
        // Linear progress clamped to 1; for example, 140 ms after the start gives 0.5.
        var t = Math.min(1F, (now - view.start) / (float) MOVE_MS);
        if (t >= 1F) {
            // Finished motions are dropped so the state loop below draws every piece at rest.
            view.motions = List.of();
        }
        // Smoothstep easing: t 0.25 gives 0.15625, and t 0.5 gives 0.5.
        var eased = t * t * (3F - 2F * t);

        for (var square = 0; square < 64; square++) {
            var piece = state.pieceAt(square);
            if (piece != null) {
                int index = square;
                // Skips a resting piece whose square is the destination of any non-REMOVE motion,
                // so only the animated copy appears there.
                if (!view.motions.stream()
                    .anyMatch(m -> m.kind() != WorldMoveAnimation.Kind.REMOVE && m.to() == index)) {
                    piece(poses, buffers, game, piece, cx(square), cz(square), 1F, 0F, 0F, light);
                }
            }
        }
        for (var motion : view.motions) {
            switch (motion.kind()) {
                case MOVE -> {
                    // The piece's look switches from before to after at eased 0.75, late in the
                    // slide, while a hop peaking at 0.012 follows the linear t.
                    var shown = eased < 0.75F ? motion.before() : motion.after();
                    piece(
                        poses,
                        buffers,
                        game,
                        shown,
                        lerp(cx(motion.from()), cx(motion.to()), eased),
                        lerp(cz(motion.from()), cz(motion.to()), eased),
                        1F,
                        (float) Math.sin(t * Math.PI) * 0.012F,
                        0F,
                        light
                    );
                }
                case REMOVE -> {
                    // Size stays 1 until eased 0.45, then shrinks linearly to 0; eased 0.725 gives
                    // 0.5. The floor of 0.001 keeps the scale above zero.
                    var remaining = 1F - Math.max(0F, (eased - 0.45F) / 0.55F);
                    piece(
                        poses,
                        buffers,
                        game,
                        motion.before(),
                        cx(motion.from()),
                        cz(motion.from()),
                        Math.max(0.001F, remaining),
                        0F,
                        0F,
                        light
                    );
                }
                // A placed piece grows from 0.3 to full size while dropping from 0.025 above the
                // surface.
                case PLACE -> piece(
                    poses,
                    buffers,
                    game,
                    motion.after(),
                    cx(motion.to()),
                    cz(motion.to()),
                    0.3F + 0.7F * eased,
                    0.025F * (1F - eased),
                    0F,
                    light
                );
                // Rotates the before piece 180 degrees about X over the motion, rising up to
                // 0.6/16 = 0.0375 at the midpoint.
                case FLIP -> piece(
                    poses,
                    buffers,
                    game,
                    motion.before(),
                    cx(motion.to()),
                    cz(motion.to()),
                    1F,
                    (float) Math.sin(eased * Math.PI) * 0.6F / 16F,
                    180F * eased,
                    light
                );
                // The appearance swaps at eased 0.5 in place, with the same small hop as a move.
                case CHANGE -> piece(
                    poses,
                    buffers,
                    game,
                    eased < 0.5F ? motion.before() : motion.after(),
                    cx(motion.to()),
                    cz(motion.to()),
                    1F,
                    (float) Math.sin(t * Math.PI) * 0.012F,
                    0F,
                    light
                );
                default -> {
                }
            }
        }

        // A negative square means no last move, and the range check skips it.
        for (var square : new int[] { table.lastFrom(), table.lastTo() }) {
            if (square >= 0 && square < 64) {
                marker(poses, buffers, cx(square), cz(square), light);
            }
        }
        // After the game ends, the bar marks the winner; an empty winner yields null and no bar is
        // drawn.
        var turn = table.status().isOver()
            ? table.status().winner().orElse(null)
            : state.toMove();
        if (turn != null) {
            // Player ONE's bar sits at positive z, the side where square 0 lies according to cz.
            var z = turn == Player.ONE ? 0.46F : -0.46F;
            flat(poses, buffers, -0.08F, z - 0.012F, 0.08F, z + 0.012F, 1.001F, light);
        }
        BoardFittingAnimation.pop(poses);
    }

    private static float cx(int square) {
        // Column from square % 8, centred on the board; square 0 gives -3.5 × CELL ≈ -0.328, and
        // square 7 gives +0.328.
        return (square % 8 - 3.5F) * CELL;
    }

    private static float cz(int square) {
        // Integer division gives the row; row 0 maps to +0.328 z and row 7 to -0.328.
        return (3.5F - square / 8) * CELL;
    }

    private static float lerp(float a, float b, float t) {
        return a + (b - a) * t;
    }

    private static void piece(
        PoseStack poses,
        GeometryBuffers buffers,
        String game,
        Piece piece,
        float x,
        float z,
        float size,
        float lift,
        float flip,
        int light
    ) {
        // In reversi Player ONE is dark; in the other games Player TWO is.
        var dark = game.equals("reversi") ? piece.owner() == Player.ONE : piece.owner() == Player.TWO;
        // Mesh names look like "chess_knight_dark" or "reversi_light"; reversi omits the piece
        // type.
        var name = game + (game.equals("reversi") ? "" : "_" + piece.type()) + (dark ? "_dark" : "_light");
        poses.pushPose();
        poses.translate(x, SURFACE + 0.0008F + lift, z);
        // Only Player ONE's chess pieces are turned half a turn about the vertical axis.
        if (game.equals("chess") && piece.owner() == Player.ONE) {
            poses.mulPose(Axis.YP.rotationDegrees(180F));
        }
        // Translating up by CELL/12, rotating and translating back flips the piece about an axis
        // above its base rather than at it.
        if (flip != 0) {
            poses.translate(0, CELL / 12F, 0);
            poses.mulPose(Axis.XP.rotationDegrees(flip));
            poses.translate(0, -CELL / 12F, 0);
        }
        // Scaling comes after the translation, so pieces grow or shrink about their own base
        // point.
        poses.scale(size, size, size);
        TabletopMesh.get(name).draw(poses, buffers, light);
        poses.popPose();
    }

    private static void marker(PoseStack poses, GeometryBuffers buffers, float x, float z, int light) {
        // Outline half-width is 0.47 of a cell, drawn as four strips 0.0016 wide: top edge, bottom
        // edge, then the two sides between them so that corners do not overlap.
        var r = CELL * 0.47F;
        var w = 0.0016F;
        var y = SURFACE + 0.0004F;
        flat(poses, buffers, x - r, z - r, x + r, z - r + w, y, light);
        flat(poses, buffers, x - r, z + r - w, x + r, z + r, y, light);
        flat(poses, buffers, x - r, z - r + w, x - r + w, z + r - w, y, light);
        flat(poses, buffers, x + r - w, z - r + w, x + r, z + r - w, y, light);
    }

    private static void flat(
        PoseStack poses,
        GeometryBuffers buffers,
        float x0,
        float z0,
        float x1,
        float z1,
        float y,
        int light
    ) {
        // Builds one upward-facing quad whose four vertices all sample the centre of a single
        // palette cell, so it shows one solid colour from the sprite sheet.
        var buffer = buffers.getBuffer(RenderTypes.entityCutout(PieceSprites.SHEET));
        var u = PieceSprites.paletteU(PieceSprites.PALETTE_LIGHT_LAST_MOVE);
        var v = PieceSprites.paletteV();
        float[][] points = { { x0, y, z0 }, { x0, y, z1 }, { x1, y, z1 }, { x1, y, z0 } };
        for (var point : points) {
            buffer.addVertex(poses.last(), point[0], point[1], point[2])
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(poses.last(), 0F, 1F, 0F);
        }
    }
}
