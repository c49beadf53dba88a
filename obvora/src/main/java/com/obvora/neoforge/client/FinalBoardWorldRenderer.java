/*
 * Draws the Chinese checkers and carrom board faces as flat textured quads stacked just above the
 * table insert, both for placed tables and for item icons. render reads the table's public state,
 * scales the pose for large tables, and hands off to chinese or carrom. Each of those keeps a
 * per-table replay record keyed by the table's public state key, so a change in that key starts a
 * short client-side animation from the earlier state. Every quad lifts itself by the shared layer
 * counter, so render and renderItem reset it before drawing and later quads sit slightly higher
 * than earlier ones.
 */
package com.obvora.neoforge.client;

import com.obvora.core.carrom.CarromState;
import com.obvora.core.chinesecheckers.ChineseCheckersState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.List;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Util;

/** Draws the Chinese checkers and carrom boards on game tables and as items. */
final class FinalBoardWorldRenderer {
    private static final net.minecraft.resources.Identifier WHITE =
            texture("expansion_white.png");
    private static final net.minecraft.resources.Identifier GOBAN =
            texture("go_v1_board.png");
    /**
     * One texture holds both board faces side by side: mat samples u 0 to 0.5 and matCarrom
     * samples u 0.5 to 1.
     */
    private static final net.minecraft.resources.Identifier SURF =
            texture("final_board_surfaces_v2.png");
    /**
     * The piece sheet is split into eight equal columns. Indices 0 to 3 are used for player
     * ordinals, 4 for white discs, 5 for other discs, 6 for the queen and 7 for the striker.
     */
    private static final net.minecraft.resources.Identifier PIECES =
            texture("final_board_pieces.png");

    /** Short-lived visual memory; these never affect real authoritative state. */
    private static final java.util.Map<GameTableBlockEntity, Replay> REPLAYS =
            new java.util.WeakHashMap<>();
    /**
     * Same weak keying as REPLAYS; each entry holds the last two Chinese checkers states seen for
     * one table.
     */
    private static final java.util.Map<GameTableBlockEntity, ChineseReplay> CHINESE_REPLAYS =
            new java.util.WeakHashMap<>();
    /**
     * Base height of the board surface; each drawn quad adds 0.0005 per layer step above it so
     * overlapping flat quads do not fight for the same depth.
     */
    private static final float TOP = 0.995f;
    /**
     * Static counter shared by every table and item drawn, so it is reset at the start of render
     * and renderItem rather than per quad.
     */
    private static int layer;

    /**
     * stamp is the public state key the entry was made for. previous is the carrom state received
     * with it and is the start point if the next shot must be re-simulated. frames is the
     * animation to play and started is the client clock in milliseconds when playback began.
     */
    private record Replay(String stamp, CarromState previous,
            List<CarromState.ReplayFrame> frames, long started) {
    }

    /**
     * previous is the state shown before the latest key change and is null for the first state
     * seen; current is the state that arrived with stamp.
     */
    private record ChineseReplay(String stamp, ChineseCheckersState previous,
            ChineseCheckersState current, long started) {
    }

    private FinalBoardWorldRenderer() {
    }

    /**
     * Resolves a file name under textures/gui in the obvora namespace.
     */
    private static net.minecraft.resources.Identifier texture(String name) {
        return net.minecraft.resources.Identifier.fromNamespaceAndPath(
                "obvora", "textures/gui/" + name);
    }

    /**
     * Only these two game ids are drawn; render and renderItem both return without drawing
     * anything for any other id.
     */
    static boolean supports(String id) {
        return "chinese_checkers".equals(id) || "carrom".equals(id);
    }

    /**
     * The received state's rules id only decides whether to draw at all; what is drawn comes from
     * table.publicState().
     */
    static void render(GameTableBlockEntity table, GameState received,
            PoseStack poses, GeometryBuffers buffers, int light,
            float partialTick) {
        if (!supports(received.rules().id())) {
            return;
        }
        GameState state = table.publicState();
        // Reset so this table's first quad sits at TOP regardless of what was drawn before it.
        layer = 0;
        boolean large = table.isLarge();
        // Must stay paired with BoardFittingAnimation.pop at the end, with the inner pushPose and
        // popPose nested between them, or later rendering inherits these transforms.
        BoardFittingAnimation.push(table, poses, partialTick);
        poses.pushPose();
        // Large tables stretch the board 2.55 times across x and z but keep its height.
        poses.scale(large ? 2.55f : 1.0f, 1.0f, large ? 2.55f : 1.0f);
        TabletopMesh.get("expansion_insert").draw(poses, buffers, light);
        // Shrinks the ±0.44 board quads to ±0.375 inside the insert: 0.44 × 0.375 / 0.44 = 0.375.
        poses.scale(0.375f / 0.44f, 1.0f, 0.375f / 0.44f);
        if (state instanceof ChineseCheckersState cc) {
            ChineseReplay old = CHINESE_REPLAYS.get(table);
            // A new entry is made when none exists or the key changed. The old current state
            // becomes previous, so the move animates from what was last shown.
            if (old == null || !old.stamp().equals(table.publicStateKey())) {
                CHINESE_REPLAYS.put(table, new ChineseReplay(
                        table.publicStateKey(),
                        old == null ? null : old.current(), cc,
                        Util.getMillis()));
                old = CHINESE_REPLAYS.get(table);
            }
            // With no previous state there is nothing to animate, so progress starts at 1.
            // Otherwise it rises linearly over 650 ms; for example, 325 ms after the change gives
            // 0.5.
            float progress = old.previous() == null ? 1.0f :
                    Math.min(1.0f, (Util.getMillis() - old.started()) / 650f);
            // Smoothstep easing, 3p² − 2p³: p = 0.25 gives 0.15625, p = 0.5 gives 0.5, and p = 1
            // stays 1.
            float eased = progress * progress * (3.0f - 2.0f * progress);
            chinese(cc, old.previous(), eased, poses, buffers, light);
        }
        else if (state instanceof CarromState carrom) {
            carrom(table, carrom, poses, buffers, light);
        }
        poses.popPose();
        BoardFittingAnimation.pop(poses);
    }

    /**
     * Draws a fixed sample layout for the item form, not a live game, using the same layer counter
     * as render.
     */
    static void renderItem(String game, PoseStack poses,
            GeometryBuffers buffers, int light) {
        if (!supports(game)) {
            return;
        }
        layer = 0;
        if ("chinese_checkers".equals(game)) {
            mat(poses, buffers, light, 0xFF9A633F);
            // Two rows of five sprites cycling through the four player colours. For example, i = 7
            // lands at x = −0.28 + 2 × 0.14 = 0.0 and z = −0.18 + 0.18 = 0.0, with sprite 3.
            for (int i = 0; i < 10; i++) {
                sprite(poses, buffers, -0.28f + (i % 5) * 0.14f,
                        -0.18f + (i / 5) * 0.18f, 0.021f, i % 4, light);
            }
        }
        else {
            matCarrom(poses, buffers, light);
            // Four white discs in a row along x, then the larger striker sprite at z 0.12.
            for (float x : new float[] {-0.25f, -0.08f, 0.08f, 0.25f}) {
                sprite(poses, buffers, x, 0.0f, 0.021f, 4, light);
            }
            sprite(poses, buffers, 0.0f, 0.12f, 0.027f, 7, light);
        }
    }

    /**
     * progress is the eased value from render. The moved piece is found by comparing the two
     * states cell by cell over every board position.
     */
    private static void chinese(ChineseCheckersState s,
            ChineseCheckersState previous, float progress, PoseStack p,
            GeometryBuffers b, int light) {
        mat(p, b, light, 0xFF9A633F);
        int from = -1;
        int to = -1;
        Player moving = null;
        // from ends as the last cell that emptied, because the loop does not stop early, and
        // moving is the owner of the piece that was there.
        if (previous != null) {
            for (int i = 0;
                    i < ChineseCheckersState.boardPositionGeometry().size();
                    i++) {
                Piece prevPiece = previous.pieceAt(i);
                Piece currPiece = s.pieceAt(i);
                if (prevPiece != null && currPiece == null) {
                    from = i;
                    moving = prevPiece.owner();
                }
            }
            // to is the first cell that was empty before and now holds a piece of the moving
            // owner.
            for (int i = 0;
                    i < ChineseCheckersState.boardPositionGeometry().size();
                    i++) {
                Piece currPiece = s.pieceAt(i);
                if (previous.pieceAt(i) == null
                        && currPiece != null
                        && currPiece.owner() == moving) {
                    to = i;
                    break;
                }
            }
        }
        for (int i = 0; i < ChineseCheckersState.boardPositionGeometry().size();
                i++) {
            ChineseCheckersState.Position pos =
                    ChineseCheckersState.position(i);
            // Axial hex coordinates become board space: x = (q + r/2) × 0.0446875 and z = r ×
            // 0.0387005, which is 0.0446875 × √3/2, so rows stay evenly spaced. For q = 1 and r =
            // 2 this gives x = 0.089375 and z ≈ 0.0774.
            float px = (float) ((pos.q() + pos.r() / 2.0)
                    * 0.0446875);
            float pz = (float) (pos.r() * 0.038700510234375);
            Piece pc = s.pieceAt(i);
            // While the move animates, the destination piece is skipped so it is not drawn twice;
            // the origin is already empty in the new state.
            if (pc != null && (i != to || progress >= 1.0f)) {
                sprite(p, b, px, pz, 0.021f, pc.owner().ordinal(), light);
            }
        }
        // Only runs when both ends of the move were found and the easing has not finished.
        if (from >= 0 && to >= 0 && moving != null && progress < 1.0f) {
            ChineseCheckersState.Position fromPos =
                    ChineseCheckersState.position(from);
            ChineseCheckersState.Position toPos =
                    ChineseCheckersState.position(to);
            float ax = (float) ((fromPos.q() + fromPos.r() / 2.0)
                    * 0.0446875);
            float az = (float) (fromPos.r() * 0.038700510234375);
            float bx = (float) ((toPos.q() + toPos.r() / 2.0)
                    * 0.0446875);
            float bz = (float) (toPos.r() * 0.038700510234375);
            p.pushPose();
            // The lift follows half a sine wave: 0 at both ends and 0.018 at progress 0.5, which
            // gives the piece a hop.
            p.translate(0, 0.018f * (float) Math.sin(progress * Math.PI), 0);
            // The position interpolates linearly between the two cell centres using the eased
            // progress.
            sprite(p, b, ax + (bx - ax) * progress,
                    az + (bz - az) * progress, 0.021f,
                    moving.ordinal(), light);
            p.popPose();
        }
    }

    private static int campColour(ChineseCheckersState s,
            ChineseCheckersState.Position position) {
        for (int i = 0; i < s.players(); i++) {
            Player p = Player.of(i);
            if (s.homeCamp(p).contains(position)) {
                return switch (p) {
                case ONE -> 0xFF8A6A4A;
                case TWO -> 0xFF5F7180;
                case THREE -> 0xFF765D84;
                case FOUR -> 0xFF80613D;
                };
            }
        }
        return 0xFFB89467;
    }

    private static void carrom(GameTableBlockEntity table,
            CarromState s, PoseStack p, GeometryBuffers b, int light) {
        matCarrom(p, b, light);
        List<CarromState.Disc> ds = s.discs();
        CarromReplay.Sample frame = null;
        long now = Util.getMillis();
        Replay old = REPLAYS.get(table);
        String stamp = table.publicStateKey();
        // A changed key starts a new replay from the frames the received state carries.
        if (old == null || !old.stamp().equals(stamp)) {
            List<CarromState.ReplayFrame> frames = s.replayFrames();
            // Applies only when a prior entry exists and the state records its shot. Frames from
            // the re-run are kept only if its encoding equals the received state's exactly, and a
            // runtime failure leaves the list empty so the discs just appear at their final
            // positions.
            if ((frames == null || frames.isEmpty()) && old != null
                    && s.lastShotParameters() != null) {
                // Rebuild the animation locally when the state arrived without frames.
                try {
                    CarromState simulated =
                            old.previous()
                                    .submitShot(s.lastShotParameters());
                    if (simulated.encode().equals(s.encode())) {
                        frames = simulated.replayFrames();
                    }
                }
                catch (RuntimeException ignored) {
                }
            }
            // s is stored as previous so the next shot can be re-simulated from it. A null frame
            // list becomes empty, so the later check needs no null test.
            REPLAYS.put(table, new Replay(stamp, s,
                    frames == null ? List.of() : frames, now));
            old = REPLAYS.get(table);
        }
        // Frames play from started until their total duration has passed; after that, frame stays
        // null and the state's resting discs are drawn.
        if (old != null && !old.frames().isEmpty()) {
            long duration = CarromReplay.duration(old.frames());
            long elapsed = now - old.started();
            if (elapsed < duration) {
                frame = CarromReplay.sample(old.frames(), elapsed);
            }
        }
        // The striker is drawn only during playback, and while a frame plays the disc positions
        // come from the sample instead of the state.
        if (frame != null) {
            ds = frame.discs();
            sprite(p, b, (float) frame.strikerX()
                            * 0.37125f,
                    -(float) frame.strikerY()
                            * 0.37125f,
                    0.027f, 7, light);
        }
        // Board units scale by 0.37125 and y flips onto −z, so a disc at (1, 1) draws at (0.37125,
        // −0.37125).
        for (CarromState.Disc d : ds) {
            sprite(p, b, (float) d.x() * 0.37125f,
                    -(float) d.y() * 0.37125f, 0.021f,
                    "queen".equals(d.kind()) ? 6
                            : "white".equals(d.kind()) ? 4 : 5,
                    light);
        }
    }

    private static int colour(Player p) {
        return switch (p) {
        case ONE -> 0xFF4F8A62;
        case TWO -> 0xFF467FA3;
        case THREE -> 0xFFA9473C;
        case FOUR -> 0xFFE1B14B;
        };
    }


    /**
     * Covers −0.44 to 0.44 with the left half of the surfaces texture; colour −1 leaves it
     * untinted.
     */
    private static void mat(PoseStack p, GeometryBuffers b, int light, int colour) {
        quadUv(p, b, SURF, -0.44f, -0.44f, 0.44f, 0.44f, 0f, 0f,
                0.5f, 1f, -1, light);
    }


    private static void matCarrom(PoseStack p, GeometryBuffers b, int light) {
        quadUv(p, b, SURF, -0.44f, -0.44f, 0.44f, 0.44f, 0.5f, 0f,
                1f, 1f, -1, light);
    }

    private static void marble(PoseStack p, GeometryBuffers b, float x, float z, float r, int colour, int light) {
        disc(p, b, x, z, r * 0.98f, colour == 0xFF2B2928 ? 0xFF161616 : 0xFF664B3C, light);
        disc(p, b, x - r * 0.12f, z - r * 0.15f, r * 0.78f, colour, light);
        disc(p, b, x - r * 0.27f, z - r * 0.33f, r * 0.16f, 0x66FFFFFF, light);
    }


    private static void disc(PoseStack p, GeometryBuffers b, float x, float z,
            float r, int colour, int light) {
        int n = 16;
        float y = TOP + (layer++) * 0.0005f;
        VertexConsumer c = b.getBuffer(RenderTypes.entitySolid(WHITE));
        int cr = colour >> 16 & 255;
        int cg = colour >> 8 & 255;
        int cb = colour & 255;
        int ca = colour >>> 24;
        for (int i = 0; i < n; i++) {
            double a = Math.PI * 2 * i / n;
            double na = Math.PI * 2 * (i + 1) / n;
            for (int j = 0; j < 4; j++) {
                float vx = j == 0 || j == 3 ? x : x + (float) Math.cos(j == 1 ? a : na) * r;
                float vz = j == 0 || j == 3 ? z : z + (float) Math.sin(j == 1 ? a : na) * r;
                c.addVertex(p.last(), vx, y, vz).setColor(cr, cg, cb, ca).setUv(.5f, .5f)
                        .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                        .setNormal(p.last(), 0f, 1f, 0f);
            }
        }
    }


    /**
     * Draws a square of half-size r centred on (x, z) from column index of the piece sheet; for
     * example, index 7 samples u 0.875 to 1. The extra layer step here plus the one in quadUv
     * raises each sprite two steps.
     */
    private static void sprite(PoseStack p,GeometryBuffers b,float x,float z,
            float r,int index,int light) {
        layer++;
        quadUv(p,b,PIECES,x-r,z-r,x+r,z+r,index/8f,0f,(index+1)/8f,1f,-1,light);
    }

    private static void quad(PoseStack p, GeometryBuffers b, net.minecraft.resources.Identifier tex,
            float x0, float z0, float x1, float z1, int colour, int light) {
        float y = TOP + (layer++) * 0.0005f;
        VertexConsumer c = b.getBuffer(RenderTypes.entitySolid(tex));
        int cr = colour >> 16 & 255;
        int cg = colour >> 8 & 255;
        int cb = colour & 255;
        int ca = colour >>> 24;
        for (float[] v : new float[][] {{x0, y, z0, 0f, 0f}, {x0, y, z1, 0f, 1f},
                {x1, y, z1, 1f, 1f}, {x1, y, z0, 1f, 0f}}) {
            c.addVertex(p.last(), v[0], v[1], v[2]).setColor(cr, cg, cb, ca).setUv(v[3], v[4])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p.last(), 0f, 1f, 0f);
        }
    }

    /**
     * Builds a flat cutout quad, so transparent texels drop out. Corners run (x0,z0), (x0,z1),
     * (x1,z1), (x1,z0) with matching UVs. Colour −1 unpacks to 255 on all four channels, so the
     * texture is drawn as is.
     */
    private static void quadUv(PoseStack p, GeometryBuffers b, net.minecraft.resources.Identifier tex,float x0,float z0,
            float x1,float z1,float u0,float v0,float u1,float v1,int colour, int light) {
        // Each call raises the next quad by 0.0005; for example, layer 2 draws at 0.995 + 0.001 =
        // 0.996.
        float y=TOP+(layer++)*.0005f;
        VertexConsumer c=b.getBuffer(RenderTypes.entityCutout(tex));
        int cr=colour>>16&255;
        int cg=colour>>8&255,cb=colour&255,ca=colour>>>24;
        for(float[]v:new float[][]{{x0,y,z0,u0,v0},{x0,y,z1,u0,v1},{x1,y,z1,u1,v1},{x1,y,z0,u1,v0}}){
            c.addVertex(p.last(),v[0],v[1],v[2]).setColor(cr,cg,cb,ca).setUv(v[3],v[4])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(p.last(),0,1,0);
        }
    }
}
