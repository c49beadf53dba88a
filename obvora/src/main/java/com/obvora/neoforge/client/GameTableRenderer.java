package com.obvora.neoforge.client;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;
import com.obvora.core.morris.MorrisRules;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a table top from the game's own rules and state, without a baked model for every arrangement.
 *
 * The surface takes its shape from {@link com.obvora.core.game.BoardStyle}, so every style renders
 * through one routine. Pieces are textured sprites taken from the pieces sheet; {@link PieceSprites}
 * holds where each slot sits on it.
 */
public class GameTableRenderer implements BlockEntityRenderer<GameTableBlockEntity, GameTableRenderer.State> {
    /** Gap between the board edge and the table rim, in blocks. */
    private static final float RIM = 0.0625f; // one pixel

    /** Size of the playing surface, in blocks. */
    private static final float BOARD = 0.875f;

    // The table top sits at this height; markings a hair above it to avoid z-fighting.
    private static final float TOP = 1.004f;

    /**
     * The layers must keep rising in this order (surface 1.004, lines, last-move marker, flat
     * pieces 1.006) so that each draws over the one below it.
     */
    private static final float LINES_LAYER = 1.0048f;
    private static final float MARKER_LAYER = 1.0054f;
    /** Flat pieces rest a little above the board so they read on top of it. */
    private static final float FLAT_PIECE_LAYER = 1.0059999f;

    /**
     * The context is not needed; every drawing input comes from the block entity at extraction
     * time.
     */
    public GameTableRenderer(BlockEntityRendererProvider.Context ctx) {}

    /**
     * Carries the geometry recorded during extraction to the submit step, which replays it with
     * the real pose.
     */
    public static final class State extends BlockEntityRenderState {
        private TableGeometry geometry;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(
            GameTableBlockEntity blockEntity,
            State state,
            float partialTicks,
            Vec3 cameraPosition,
            ModelFeatureRenderer.CrumblingOverlay crumblingOverlay
    ) {
        // This runs first so that state.lightCoords is filled before it is passed to render below.
        BlockEntityRenderer.super.extractRenderState(
                blockEntity, state, partialTicks, cameraPosition, crumblingOverlay
        );
        // A new geometry is built on every extraction, so a frame never replays the previous
        // frame's quads. The fresh identity PoseStack records positions relative to the block, and
        // submit applies the real pose later.
        state.geometry = new TableGeometry();
        render(
                blockEntity, partialTicks, new PoseStack(), state.geometry,
                state.lightCoords, 0
        );
    }

    @Override
    public void submit(
            State state,
            PoseStack poseStack,
            SubmitNodeCollector submitNodeCollector,
            CameraRenderState camera
    ) {
        // Geometry is null until an extraction has run for this state.
        if (state.geometry != null) {
            state.geometry.submit(poseStack, submitNodeCollector, -1);
        }
    }

    /**
     * Draws a table top at the block's origin, rotated so it follows
     * {@link GameTableBlockEntity#facing()}.
     */
    public void render(
            GameTableBlockEntity table,
            float partialTick,
            PoseStack pose,
            GeometryBuffers buffers,
            int packedLight,
            int packedOverlay
    ) {
        // Counts one call per table drawn, including calls that leave early.
        CaptureMetrics.tableRendered();
        GameRules rules = table.rules();
        GameState state = table.publicState();
        Level level = table.getLevel();
        // Light is sampled at the block above because the top sits at y≈1.004, inside that block.
        // Without a level, the light passed in is used.
        int light = level == null
                ? packedLight
                : LightCoordsUtil.getLightCoords(level, table.getBlockPos().above());

        // Every return below must pop this push, so the stack stays balanced for the caller.
        pose.pushPose();
        // Rotation pivots on the block's centre, and all coordinates after this are centred on it.
        // The 0.875 board spans -0.4375 to 0.4375.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-table.facing().toYRot()));
        if (table.isPhysicalTable()) {
            if (table.isLarge()) {
                TabletopMesh.get("large_table_runtime").draw(pose, buffers, light);
            } else {
                TabletopMesh.get("small_table_runtime").draw(pose, buffers, light);
            }
            // While the board is hidden by the fitting animation, only the table mesh is drawn.
            if (!BoardFittingAnimation.showsBoard(table, partialTick)) {
                pose.popPose();
                return;
            }
        }
        // The art renderers are tried in this order, and the first one that supports the id draws
        // the whole top. A game claimed by several goes to the earliest.
        if (NativeTableArt.ENABLED || table.isPhysicalTable()) {
            if (ExpansionWorldRenderer.supports(rules.id())) {
                ExpansionWorldRenderer.render(table, state, pose, buffers, light, partialTick);
                pose.popPose();
                return;
            }
            // A card id whose state is not a CardGameState falls through to the next renderer.
            if (NativeCardTabletopArt.supports(rules.id())
                    && state instanceof CardGameState card) {
                NativeCardTabletopArt.render(table, card, pose, buffers, light, partialTick);
                pose.popPose();
                return;
            }
            if (NativeCountedTabletopArt.supports(rules.id())) {
                NativeCountedTabletopArt.render(table, state, pose, buffers, light, partialTick);
                pose.popPose();
                return;
            }
            if (NativeSecondTabletopArt.supports(rules.id())) {
                NativeSecondTabletopArt.render(table, state, pose, buffers, light, partialTick);
                pose.popPose();
                return;
            }
            if (NativeTabletopArt.supports(rules.id())) {
                NativeTabletopArt.render(table, state, pose, buffers, light, partialTick);
                pose.popPose();
                return;
            }
        }
        // Paired with BoardFittingAnimation.pop, which must run before every popPose below.
        BoardFittingAnimation.push(table, pose, partialTick);

        // Taken after the animation push, so every quad below includes that transform.
        PoseStack.Pose last = pose.last();
        // Palette colours and piece sprites share PieceSprites.SHEET, so one cutout buffer serves
        // the whole board.
        VertexConsumer white = buffers.getBuffer(RenderTypes.entityCutout(PieceSprites.SHEET));

        // A TABLE style has no surface or pieces of its own here.
        if (rules.boardStyle() == BoardStyle.TABLE) {
            BoardFittingAnimation.pop(pose);
            pose.popPose();
            return;
        }
        if (rules.boardStyle() == BoardStyle.POINTS) {
            drawBackgammon(white, last, state, light);
            BoardFittingAnimation.pop(pose);
            pose.popPose();
            return;
        }

        // The longer side sets the square size so any board fits inside BOARD. An 8×8 board gives
        // 0.109375, and a 9×10 board gives 0.0875.
        float square = BOARD / Math.max(rules.width(), rules.height());
        // The board is centred on the block: with 8 files, originX is -0.4375.
        float originX = -rules.width() * square / 2f;
        float originZ = rules.height() * square / 2f;

        Frame frame = new Frame(rules, originX, originZ, square);
        BoardStyle style = rules.boardStyle();

        drawSurface(white, last, frame, style, light);

        // The last move is marked on every style but the checkered one.
        if (style != BoardStyle.CHECKERED) {
            // If from equals to, the same marker is drawn twice in one spot.
            for (int cell : new int[]{table.lastFrom(), table.lastTo()}) {
                // Skip endpoints that are unset or off the board.
                if (cell < 0 || cell >= rules.squareCount()) {
                    continue;
                }
                // m is half the marker's side, so the marker covers 60% of the square. On an 8×8
                // board m ≈ 0.0328.
                float m = square * 0.30f;
                flat(white, last,
                        frame.cx(cell) - m, frame.cz(cell) - m,
                        frame.cx(cell) + m, frame.cz(cell) + m,
                        MARKER_LAYER, PieceSprites.paletteU(2), PieceSprites.paletteV(), light);
            }
        }

        for (int cell = 0; cell < rules.squareCount(); cell++) {
            Piece piece = state.pieceAt(cell);
            if (piece == null) {
                continue;
            }
            // A negative column means no sprite exists for this piece. The row is only looked up
            // once a column is found.
            int art = PieceSprites.column(rules.id(), piece);
            if (art < 0) {
                continue; // no sprite drawn yet; leave the square blank
            }
            int shape = PieceSprites.row(rules.id(), piece);

            if (style == BoardStyle.PITS) {
                drawHeap(white, last, frame, cell, state.countAt(cell), art, shape, square, light);
            } else if (style == BoardStyle.CHECKERED) {
                // Lying flat, then standing upright so it is legible from any side of the table.
                float size = square * 0.80f;
                // The flat sprite and the upright piece are both drawn, so the piece reads from
                // above and from the side.
                sprite(white, last,
                        frame.cx(cell) - size / 2f, frame.cz(cell) - size / 2f,
                        frame.cx(cell) + size / 2f, frame.cz(cell) + size / 2f,
                        FLAT_PIECE_LAYER, art, shape, light);
                uprightPiece(white, last, frame.cx(cell), frame.cz(cell), square, art, shape, light);
            } else {
                // Lying flat on the surface, slightly smaller than its square so the grid shows.
                float size = square * 0.84f;
                sprite(white, last,
                        frame.cx(cell) - size / 2f, frame.cz(cell) - size / 2f,
                        frame.cx(cell) + size / 2f, frame.cz(cell) + size / 2f,
                        FLAT_PIECE_LAYER, art, shape, light);
            }
        }

        BoardFittingAnimation.pop(pose);
        pose.popPose();
    }

    /** Keeps the table drawn even when its block is outside the view. */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * The stones in a pit, laid out two across. The stores (cells 7 and 8) show up to eight in a
     * column centred on the board; other pits show up to four. Only as many as fit are drawn.
     */
    private static void drawHeap(
            VertexConsumer white, PoseStack.Pose last, Frame frame,
            int cell, int count, int art, int shape, float square, int light
    ) {
        // Cells 7 and 8 are the stores here and in drawSurface's PITS case; the two must agree.
        boolean store = cell == 7 || cell == 8;
        int across = 2;
        int down = store ? 4 : 2;
        // Stores show at most 8 stones and pits at most 4. A count of zero or less draws nothing.
        int shown = Math.min(count, across * down);
        float stone = square * (store ? 0.26f : 0.34f);
        // The 12% step leaves a gap between neighbouring stones.
        float step = stone * 1.12f;
        float cz = store ? 0f : frame.cz(cell); // stores span the whole depth, so centre them
        // This centres the 2-wide grid on the cell: the two columns sit at ±step/2.
        float originX = frame.cx(cell) - (across - 1) * step / 2f;
        float originZ = cz - (down - 1) * step / 2f;

        for (int i = 0; i < shown; i++) {
            // Stones fill row by row, two per row.
            float x = originX + i % across * step;
            float z = originZ + i / across * step;
            sprite(white, last,
                    x - stone / 2f, z - stone / 2f, x + stone / 2f, z + stone / 2f,
                    FLAT_PIECE_LAYER, art, shape, light);
        }
    }

    // Backgammon's points are not a grid, so it is drawn on its own: two rows of fourteen columns,
    // the near row for cells 0-13 and the far row for cells 14-27.
    private static void drawBackgammon(
            VertexConsumer white, PoseStack.Pose last, GameState state, int light
    ) {
        // Half the board, 0.4375. Each of the 14 columns is 0.0625 wide.
        float field = BOARD / 2f;
        float col = field / 7f;  // 14 columns abreast
        float v = PieceSprites.paletteV();

        // Base field.
        flat(white, last, -field, -field, field, field, TOP, PieceSprites.paletteU(4), v, light);
        // Cells 0-13 fill the near half (z 0 to field) and cells 14-27 fill the far half, one
        // column per cell % 14.
        for (int cell = 0; cell < 28; cell++) {
            int file = cell % 14;
            boolean near = cell < 14; // near half, toward +z
            float x0 = -field + file * col;
            float z0 = near ? 0f : -field;
            float z1 = near ? field : 0f;
            int point = com.obvora.core.backgammon.BackgammonState.pointOf(cell);
            if (point < 0) {
                // Columns that are not points get a plain strip.
                flat(white, last, x0 + col * 0.08f, z0, x0 + col * 0.92f, z1, LINES_LAYER,
                        PieceSprites.paletteU(5), v, light);
                continue;
            }
            // Adjacent points alternate between palette colours 0 and 1.
            int hue = point % 2 == 0 ? 0 : 1;
            float base = (z1 - z0) * 0.86f; // points run from the outer edge most of the way in
            // Each point is anchored at its half's outer edge and reaches 86% of the way toward
            // the centre line.
            float tip = near ? z1 - base : z0;
            flat(white, last, x0 + col * 0.08f, tip, x0 + col * 0.92f, tip + base, LINES_LAYER,
                    PieceSprites.paletteU(hue), v, light);
        }
        // Checkers: at most five shown per point, so the stacks stay in frame.
        float disc = col * 0.86f;
        // The disc is 0.05375 across, so five stacked span about 0.269, which stays inside a
        // 0.4375 half.
        for (int cell = 0; cell < 28; cell++) {
            Piece piece = state.pieceAt(cell);
            if (piece == null) {
                continue;
            }
            int art = PieceSprites.column("backgammon", piece);
            int shape = PieceSprites.row("backgammon", piece);
            int shown = Math.min(state.countAt(cell), 5);
            int file = cell % 14;
            boolean near = cell < 14;
            float cx = -field + (file + 0.5f) * col;
            for (int i = 0; i < shown; i++) {
                // Stacks grow inward from the outer edge, inset by 0.01.
                float cz = near ? field - disc * (i + 0.5f) - 0.01f : -field + disc * (i + 0.5f) + 0.01f;
                sprite(white, last, cx - disc / 2f, cz - disc / 2f, cx + disc / 2f, cz + disc / 2f,
                        FLAT_PIECE_LAYER, art, shape, light);
            }
        }
    }

    /**
     * One square's geometry, so callers just ask which cell they mean.
     *
     * {@code originX} is the board's -x edge and {@code originZ} its +z edge; {@code z} decreases
     * with rank.
     */
    private record Frame(GameRules rules, float originX, float originZ, float square) {
        /**
         * x0 is the cell's -x edge and z1 its +z edge; cx and cz are its centre.
         */
        float x0(int cell) { return originX + rules.file(cell) * square; }
        float z1(int cell) { return originZ - rules.rank(cell) * square; }
        float cx(int cell) { return x0(cell) + square / 2f; }
        float cz(int cell) { return z1(cell) - square / 2f; }
    }

    private static void drawSurface(
            VertexConsumer white, PoseStack.Pose last, Frame frame, BoardStyle style, int light
    ) {
        GameRules rules = frame.rules();
        float sq = frame.square();
        float v = PieceSprites.paletteV();
        float left = frame.originX();
        float right = left + rules.width() * sq;
        float far = frame.originZ() - rules.height() * sq;
        float near = frame.originZ();
        // Half a line's width, never thinner than a hair.
        float lw = Math.max(0.0015f, sq * 0.04f);

        switch (style) {
            case CHECKERED -> {
                // Every cell a face, so there is no base to draw.
                for (int cell = 0; cell < rules.squareCount(); cell++) {
                    // The cell at file 0, rank 0 is dark.
                    boolean dark = (rules.file(cell) + rules.rank(cell)) % 2 == 0;
                    int u = dark ? 1 : 0;
                    float x0 = frame.x0(cell);
                    float z1 = frame.z1(cell);
                    flat(white, last, x0, z1 - sq, x0 + sq, z1, TOP, PieceSprites.paletteU(u), v, light);
                }
            }
            case PITS -> {
                // Base field, then a hole for every store and playable pit.
                float half = BOARD / 2f;
                // The PITS base covers the full BOARD square, not just the rules' width and
                // height.
                flat(white, last, -half, -half, half, half, TOP, PieceSprites.paletteU(4), v, light);
                float hole = PieceSprites.paletteU(1);
                float inset = sq * 0.12f;

                // The two stores, as one long well each.
                for (int store : new int[]{7, 8}) {
                    float x0 = frame.x0(store);
                    flat(white, last, x0 + inset, far + inset, x0 + sq - inset, near - inset,
                            LINES_LAYER, hole, v, light);
                }
                for (int cell = 0; cell < rules.squareCount(); cell++) {
                    // Playable pits only; unused cells draw nothing.
                    if (!rules.isPlayable(cell) || cell == 7 || cell == 8) {
                        continue;
                    }
                    float x0 = frame.x0(cell);
                    float z1 = frame.z1(cell);
                    flat(white, last, x0 + inset, z1 - sq + inset, x0 + sq - inset, z1 - inset,
                            LINES_LAYER, hole, v, light);
                }
            }
            case LINES -> {
                flat(white, last, left, far, right, near, TOP, PieceSprites.paletteU(4), v, light);
                float line = PieceSprites.paletteU(5);
                // Lines run between the centres of the end cells, not to the field edge.
                float x0 = left + sq / 2f;
                float x1 = right - sq / 2f;
                float z0 = far + sq / 2f;
                float z1 = near - sq / 2f;
                // One line per file and per rank passes through cell centres, so pieces sit on the
                // intersections.
                for (int file = 0; file < rules.width(); file++) {
                    float x = left + file * sq + sq / 2f;
                    flat(white, last, x - lw, z0, x + lw, z1, LINES_LAYER, line, v, light);
                }
                for (int rank = 0; rank < rules.height(); rank++) {
                    float z = far + rank * sq + sq / 2f;
                    flat(white, last, x0, z - lw, x1, z + lw, LINES_LAYER, line, v, light);
                }
            }
            case CELLS -> {
                flat(white, last, left, far, right, near, TOP, PieceSprites.paletteU(6), v, light);
                float line = PieceSprites.paletteU(5);
                // Only inner dividers are drawn; the outer edge is left to the base colour.
                for (int f = 1; f < rules.width(); f++) {
                    float x = left + f * sq;
                    flat(white, last, x - lw, far, x + lw, near, LINES_LAYER, line, v, light);
                }
                for (int rank = 1; rank < rules.height(); rank++) {
                    float z = far + rank * sq;
                    flat(white, last, left, z - lw, right, z + lw, LINES_LAYER, line, v, light);
                }
            }
            case FRAME -> {
                // A frame surface with an inset panel for every cell.
                flat(white, last, left, far, right, near, TOP, PieceSprites.paletteU(7), v, light);
                float cell = PieceSprites.paletteU(8);
                float inset = sq * 0.15f;
                for (int index = 0; index < rules.squareCount(); index++) {
                    float x0 = frame.x0(index);
                    float z1 = frame.z1(index);
                    flat(white, last, x0 + inset, z1 - sq + inset, x0 + sq - inset, z1 - inset,
                            LINES_LAYER, cell, v, light);
                }
            }
            case MORRIS -> {
                // Base, the lines between points, and a dot on every point.
                flat(white, last, left, far, right, near, TOP, PieceSprites.paletteU(4), v, light);
                float line = PieceSprites.paletteU(5);
                // Each line spans its first and last point, whichever order they come in.
                for (int[] end : com.obvora.core.morris.MorrisRules.LINES) {
                    float ax = Math.min(frame.cx(end[0]), frame.cx(end[2]));
                    float bx = Math.max(frame.cx(end[0]), frame.cx(end[2]));
                    float az = Math.min(frame.cz(end[0]), frame.cz(end[2]));
                    float bz = Math.max(frame.cz(end[0]), frame.cz(end[2]));
                    flat(white, last, ax - lw, az - lw, bx + lw, bz + lw, LINES_LAYER, line, v, light);
                }
                // Point dots are 2.5 times the line's half-width.
                float blob = lw * 2.5f;
                for (int point : com.obvora.core.morris.MorrisRules.POINTS) {
                    flat(white, last, frame.cx(point) - blob, frame.cz(point) - blob,
                            frame.cx(point) + blob, frame.cz(point) + blob, LINES_LAYER, line, v, light);
                }
            }
            default -> {
                // POINTS and TABLE are handled before the surface is drawn.
            }
        }
    }

    /** A single upward face filled with one palette colour. */
    private static void flat(
            VertexConsumer buffer, PoseStack.Pose pose,
            float x0, float z0, float x1, float z1, float y,
            float u, float v, int light
    ) {
        // u and v are fixed, so the whole face samples one palette texel.
        vertex(buffer, pose, x0, y, z0, u, v, light, 0f, 1f, 0f);
        vertex(buffer, pose, x0, y, z1, u, v, light, 0f, 1f, 0f);
        vertex(buffer, pose, x1, y, z1, u, v, light, 0f, 1f, 0f);
        vertex(buffer, pose, x1, y, z0, u, v, light, 0f, 1f, 0f);
    }

    /** A textured face lying flat, oriented upward. */
    private static void sprite(
            VertexConsumer buffer, PoseStack.Pose pose,
            float x0, float z0, float x1, float z1, float y,
            int column, int row, int light
    ) {
        float u0 = PieceSprites.u0(column), u1 = PieceSprites.u1(column);
        float v0 = PieceSprites.v0(row), v1 = PieceSprites.v1(row);
        vertex(buffer, pose, x0, y, z0, u0, v0, light, 0f, 1f, 0f);
        vertex(buffer, pose, x0, y, z1, u0, v1, light, 0f, 1f, 0f);
        vertex(buffer, pose, x1, y, z1, u1, v1, light, 0f, 1f, 0f);
        vertex(buffer, pose, x1, y, z0, u1, v0, light, 0f, 1f, 0f);
    }

    /**
     * A piece standing up on its square as two crossed quads, so it reads from the side of the
     * table as well as from above.
     */
    private static void uprightPiece(
            VertexConsumer buffer, PoseStack.Pose pose, float cx, float cz,
            float size, int column, int row, int light
    ) {
        // The piece stands as tall as the size passed in; the caller passes one full square.
        float half = size / 2f;
        float y0 = TOP;
        float y1 = TOP + size;
        float u0 = PieceSprites.u0(column), u1 = PieceSprites.u1(column);
        float v0 = PieceSprites.v0(row), v1 = PieceSprites.v1(row);

        // The first quad lies in the x-y plane facing +z, and the second in the z-y plane facing
        // +x. v1 is at the bottom, so the sprite stands upright.
        vertex(buffer, pose, cx - half, y0, cz, u0, v1, light, 0f, 0f, 1f);
        vertex(buffer, pose, cx + half, y0, cz, u1, v1, light, 0f, 0f, 1f);
        vertex(buffer, pose, cx + half, y1, cz, u1, v0, light, 0f, 0f, 1f);
        vertex(buffer, pose, cx - half, y1, cz, u0, v0, light, 0f, 0f, 1f);

        vertex(buffer, pose, cx, y0, cz + half, u0, v1, light, 1f, 0f, 0f);
        vertex(buffer, pose, cx, y0, cz - half, u1, v1, light, 1f, 0f, 0f);
        vertex(buffer, pose, cx, y1, cz - half, u1, v0, light, 1f, 0f, 0f);
        vertex(buffer, pose, cx, y1, cz + half, u0, v0, light, 1f, 0f, 0f);
    }

    private static void vertex(
            VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
            float u, float v, int light, float nx, float ny, float nz
    ) {
        // White vertex colour leaves the texture's own colours unchanged.
        buffer.addVertex(pose, x, y, z)
                .setColor(255, 255, 255, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }
}
