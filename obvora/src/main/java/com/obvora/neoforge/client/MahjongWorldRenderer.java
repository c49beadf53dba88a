/*
 * Renders the mahjong table as flat textured quads on a game table block: each seat's hand,
 * two-high wall, river, melds and riichi stick, plus the indicator tiles at the centre. Each table
 * has a Motion record that keeps the state from before the last visible change, so newly discarded
 * tiles can drop in from the hand row. Every quad sits slightly higher than the one before it,
 * counted by the shared layer, which both render and renderItem reset before drawing.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.mahjong.MahjongState;
import com.obvora.core.mahjong.RiichiHand;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

final class MahjongWorldRenderer {
    private static final Identifier MAT = Identifier.fromNamespaceAndPath("obvora", "textures/gui/cards_mat_v1_surface.png");
    private static final Identifier WHITE = Identifier.fromNamespaceAndPath("obvora", "textures/gui/expansion_white.png");
    /**
     * Weak keys let a table's motion entry be dropped once the block entity is no longer
     * referenced elsewhere.
     */
    private static final Map<GameTableBlockEntity, Motion> MOTION = new WeakHashMap<>();
    private record Motion(String visual, long started, MahjongState current, MahjongState previous) {}
    /**
     * Counts the quads drawn since the last reset; each quad is raised by 0.00001 per count, so
     * coplanar quads stack in draw order.
     */
    private static int layer;
    private MahjongWorldRenderer() {}

    static void render(GameTableBlockEntity table, GameState received, PoseStack p, GeometryBuffers b, int light, float partial) {
        MahjongState s = (MahjongState) table.publicState();
        // The stamp covers round, wall count and rivers; a change starts a new Motion with the old
        // current as previous.
        String stamp = s.round() + ":" + s.wallRemaining()
            + ":" + s.river(Player.ONE) + s.river(Player.TWO) + s.river(Player.THREE) + s.river(Player.FOUR);
        Motion motion = MOTION.get(table);
        if (motion == null || !motion.visual.equals(stamp)) {
            // Remember the prior state so newly discarded tiles can animate in.
            motion = new Motion(stamp, Util.getMillis(), s, motion == null ? null : motion.current);
            MOTION.put(table, motion);
        }
        // Animation progress runs from 0 to 1 over 400 ms and then holds at 1.
        float age = Math.min(1f, (Util.getMillis() - motion.started) / 400f);
        layer = 0;
        BoardFittingAnimation.push(table, p, partial);
        // Large tables scale 2.6 times in x and z only, leaving the surface height unchanged.
        float scale = table.isLarge() ? 2.6f : 1f;
        p.pushPose();
        p.scale(scale, 1f, scale);
        TabletopMesh.get("expansion_insert").draw(p, b, light);
        mat(p, b, light);

        // The wall is drawn as four rows of 34, filled in seat order. For example, wallRemaining
        // 70 gives 84 wallTiles: 34, 34, 16 and 0.
        int wallTiles = s.wallRemaining() + 14;
        for (int turn = 0; turn < 4; turn++) {
            Player player = Player.of(turn);
            p.pushPose();
            p.mulPose(Axis.YP.rotationDegrees(PhysicalSeatLayout.worldDegrees(player)));
            List<Integer> tiles = s.hand(player);
            int count = s.handSize(player);
            float width = 0.047f;
            // The hand is centred on the seat and shifted 0.04 to one side; 13 tiles span 13 *
            // 0.047 = 0.611, so they start at -0.3055 - 0.04.
            float handStart = -((count - 1) * width + 0.047f) / 2f - 0.04f;
            for (int i = 0; i < count; i++) tile(p, b, tiles.isEmpty() ? -1 : tiles.get(i), handStart + i * width, 0.305f, width, light);

            // Each seat takes up to 34 wall tiles from what remains, and one column holds two
            // tiles.
            int wall = Math.clamp(wallTiles - turn * 34, 0, 34);
            // An odd count leaves the last column one tile high: 5 tiles give three columns, with
            // tops on the first two.
            for (int i = 0; i < (wall + 1) / 2; i++) {
                float x = -0.225f + i * 0.025f;
                tile(p, b, -1, x, 0.213f, 0.024f, light);
                if (i * 2 + 1 < wall) {
                    p.pushPose();
                    // The upper tile sits slightly higher and nearer the centre.
                    p.translate(0f, 0.002f, -0.004f);
                    tile(p, b, -1, x, 0.213f, 0.024f, light);
                    p.popPose();
                }
            }

            List<Integer> river = s.river(player);
            int rows = Math.max(3, (river.size() + 5) / 6);
            // The width shrinks so that rows times tile height stay within 0.126; with three rows
            // it is 0.126 / 3 * 32 / 44, about 0.0305.
            float riverWidth = Math.min(0.032f, 0.126f / rows * 32f / 44f);
            for (int i = 0; i < river.size(); i++) {
                float x = -0.145f + (i % 6) * riverWidth;
                float z = 0.075f + (i / 6) * riverWidth * 44f / 32f;
                // A new tile starts at the hand row, at x 0 and lifted 0.04, and eases into its
                // slot as age reaches 1.
                if (motion.previous != null && i >= motion.previous.river(player).size()) {
                    float ease = (1f - age) * (1f - age);
                    x *= (1f - ease);
                    z += (0.305f - z) * ease;
                    p.pushPose();
                    p.translate(0f, 0.04f * ease, 0f);
                    tile(p, b, river.get(i), x, z, riverWidth, light);
                    p.popPose();
                } else tile(p, b, river.get(i), x, z, riverWidth, light);
            }

            int callSlot = 0;
            for (RiichiHand.Meld group : s.melds(player)) {
                for (int i = 0; i < group.tiles().size(); i++) {
                    // Kind 3 melds hide their end tiles.
                    int tile = group.kind() == 3 && (i == 0 || i == group.tiles().size() - 1) ? -1 : group.tiles().get(i);
                    tile(p, b, tile, -0.320f + callSlot * 0.033f, 0.259f, 0.030f, light);
                    callSlot++;
                }
                // An empty slot separates consecutive melds.
                callSlot++;
            }
            // The riichi stick is a pale bar with a red centre mark, drawn just inside the wall
            // row.
            if (s.riichi(player)) {
                quad(p, b, WHITE, -0.08f, 0.203f, 0.08f, 0.211f, 0.5f, 0.5f, 0.5f, 0.5f, 0xFFEEE3C7, light);
                quad(p, b, WHITE, -0.009f, 0.205f, 0.009f, 0.209f, 0.5f, 0.5f, 0.5f, 0.5f, 0xFFAD4538, light);
            }
            p.popPose();
        }

        // Indicators are spaced 0.026 apart and centred on the table at z -0.018.
        float indicatorStart = -(s.indicators().size() * 0.026f - 0.002f) / 2f;
        for (int i = 0; i < s.indicators().size(); i++) tile(p, b, s.indicators().get(i), indicatorStart + i * 0.026f, -0.018f, 0.024f, light);
        p.popPose();
        BoardFittingAnimation.pop(p);
    }

    static void renderItem(PoseStack p, GeometryBuffers b, int light) {
        layer = 0;
        mat(p, b, light);
        // The item view shows three fixed tiles over the mat.
        for (int i = 0; i < 3; i++) tile(p, b, new int[] {4, 11, 33}[i], -0.24f + i * 0.17f, -0.12f, 0.15f, light);
    }

    private static void mat(PoseStack p, GeometryBuffers b, int light) {
        quad(p, b, MAT, -0.375f, -0.375f, 0.375f, 0.375f, 0f, 0f, 1f, 1f, 0xFFFFFFFF, light);
    }

    private static void tile(PoseStack p, GeometryBuffers b, int tile, float x, float z, float width, int light) {
        // Index 34 is the face-down tile back.
        int index = tile < 0 ? 34 : tile;
        // The atlas is 18 columns by 2 rows: index 20 maps to column 2 and row 1, so u runs from
        // 2/18 to 3/18 and v from 0.5 to 1. Each tile keeps a 32:44 aspect in depth.
        quad(p, b, NativeMahjongArt.TILES, x, z, x + width, z + width * 44f / 32f,
            (index % 18) / 18f, (index / 18) / 2f, ((index % 18) + 1) / 18f, ((index / 18) + 1) / 2f, 0xFFFFFFFF, light);
    }

    private static void quad(PoseStack p, GeometryBuffers b, Identifier texture, float x0, float z0, float x1, float z1,
            float u0, float v0, float u1, float v1, int color, int light) {
        VertexConsumer out = b.getBuffer(RenderTypes.entityCutout(texture));
        float y = 0.98875f + layer++ * 0.00001f;
        for (float[] v : new float[][] {{x0, z0, u0, v0}, {x0, z1, u0, v1}, {x1, z1, u1, v1}, {x1, z0, u1, v0}}) {
            // The color is ARGB, with alpha read from the top byte by an unsigned shift; the
            // normal points straight up for lighting.
            out.addVertex(p.last(), v[0], y, v[1]).setColor((color >> 16) & 255, (color >> 8) & 255, color & 255, color >>> 24)
                .setUv(v[2], v[3]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(p.last(), 0f, 1f, 0f);
        }
    }
}
