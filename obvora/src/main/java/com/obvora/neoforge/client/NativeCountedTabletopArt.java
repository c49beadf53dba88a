/*
 * Draws a mancala or backgammon table as 3D meshes: the tray first, then a token for every piece
 * on every square, then dice, last-move outlines and a turn bar, all between BoardFittingAnimation
 * push and pop. A per-table View remembers the last state drawn. When the table advances by
 * exactly one move under the same rules, the Transfer list from CountedWorldMoveAnimation is
 * replayed in timed phases. Piece counts start from the pre-move state and each transfer leaves
 * its source at its phase start and lands at its phase end, while the token in flight is drawn
 * arcing between slot positions. Mancala stone positions are computed once and cached in a shared
 * table.
 */
package com.obvora.neoforge.client;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.mancala.MancalaState;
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

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Mesh-based rendering for the counted-piece tables (mancala and backgammon). */
final class NativeCountedTabletopArt {
    /**
     * Keys are held weakly, so a view does not keep a removed table entity alive; clearCaches
     * drops every view at once.
     */
    private static final Map<GameTableBlockEntity, View> VIEWS = new WeakHashMap<>();
    /**
     * Cache of mancala stone positions indexed by square then slot; it is only filled for slots
     * below 48, and square indexes must be below 16.
     */
    private static final Pos[][] STONE_POSITIONS = new Pos[16][48];

    /**
     * state is the last state seen, before is the state that counts are taken from while
     * animating, moves is the table's move count at that time, start and diceStart are the
     * millisecond clock when the change and the dice roll were noticed.
     */
    private static final class View {
        GameState state;
        GameState before;
        int moves;
        long start;
        long diceStart;
        List<CountedWorldMoveAnimation.Transfer> transfers = List.of();
    }

    private record Pos(float x, float y, float z) {
    }

    static boolean supports(String game) {
        return game.equals("mancala") || game.equals("backgammon");
    }

    static void clearCaches() {
        VIEWS.clear();
    }

    static void render(
            final GameTableBlockEntity table,
            final GameState state,
            final PoseStack poses,
            final GeometryBuffers buffers,
            final int light,
            final float partialTick
    ) {
        final boolean mancala = state instanceof MancalaState;
        BoardFittingAnimation.push(table, poses, partialTick);
        TabletopMesh.get(mancala ? "batch3_mancala_tray" : "batch3_backgammon_tray").draw(poses, buffers, light);

        final long now = Util.getMillis();
        final View view = VIEWS.computeIfAbsent(table, ignored -> new View());
        // Refresh on first sight, on any move-count change, or when the state differs without a
        // new move.
        if (view.state == null || view.moves != table.moveCount() || !view.state.equals(state)) {
            // Animate only for a single step under the same rules id; a first view, a rules change
            // or a jump of several moves snaps straight to the new position.
            final boolean consecutive = view.state != null
                    && view.state.rules().id().equals(state.rules().id())
                    && table.moveCount() == view.moves + 1;
            view.transfers = consecutive
                    ? CountedWorldMoveAnimation.between(
                            view.state, state, table.lastFrom(), table.lastTo())
                    : List.of();
            // With no transfers there is nothing to replay, so the new state itself becomes the
            // base.
            view.before = view.transfers.isEmpty() ? state : view.state;
            // The dice tumble only when this one move turned an unrolled backgammon state into a
            // rolled one.
            final boolean rolled = consecutive
                    && view.state instanceof BackgammonState old
                    && state instanceof BackgammonState next
                    && !old.isRolled()
                    && next.isRolled();
            // Zero means no tumble, and dice() then draws the dice already at rest.
            view.diceStart = rolled ? now : 0L;
            view.state = state;
            view.moves = table.moveCount();
            view.start = now;
        }

        final int phaseMs = mancala ? 200 : 380;
        final long elapsed = now - view.start;
        // The phase count is the highest phase plus one, and 0 when there are no transfers. For
        // example, mancala transfers in phases 0 to 2 run for 3 × 200 = 600 ms.
        final int phases = view.transfers.stream()
                .mapToInt(CountedWorldMoveAnimation.Transfer::phase)
                .max()
                .orElse(-1) + 1;
        // Once every phase has finished, the transfers are dropped so that the board is drawn from
        // the real state again.
        if (elapsed >= phases * phaseMs) {
            view.transfers = List.of();
        }

        final GameState base = view.transfers.isEmpty() ? state : view.before;
        final int[] counts = new int[state.rules().squareCount()];
        final Player[] owners = new Player[counts.length];
        for (int at = 0; at < counts.length; at++) {
            counts[at] = base.countAt(at);
            owners[at] = base.pieceAt(at) == null ? null : base.pieceAt(at).owner();
        }
        // A transfer in phase 1 of a mancala move takes its piece off the source at 200 ms and
        // adds it to the target at 400 ms. Between those times the second loop below draws it in
        // flight.
        for (final CountedWorldMoveAnimation.Transfer transfer : view.transfers) {
            final long start = (long) transfer.phase() * phaseMs;
            if (elapsed >= start) {
                counts[transfer.from()]--;
                // An emptied square loses its owner, so a later landing sets the owner afresh.
                if (counts[transfer.from()] == 0) {
                    owners[transfer.from()] = null;
                }
            }
            if (elapsed >= start + phaseMs) {
                counts[transfer.to()]++;
                owners[transfer.to()] = transfer.owner();
            }
        }

        for (int at = 0; at < counts.length; at++) {
            for (int slot = 0; slot < counts[at]; slot++) {
                token(poses, buffers, mancala, owners[at], slot, position(mancala, at, slot), light);
            }
        }
        for (final CountedWorldMoveAnimation.Transfer transfer : view.transfers) {
            final long start = (long) transfer.phase() * phaseMs;
            if (elapsed >= start && elapsed < start + phaseMs) {
                final float t = (elapsed - start) / (float) phaseMs;
                // Smoothstep easing, 3t² − 2t³, starts and ends with zero speed.
                final float eased = t * t * (3 - 2 * t);
                final Pos from = position(mancala, transfer.from(), transfer.fromSlot());
                final Pos to = position(mancala, transfer.to(), transfer.toSlot());
                // The hop peaks halfway through the flight. At t = 0.5 a pebble is lifted 0.10
                // block and a checker 0.14 block.
                final float arc = (float) Math.sin(t * Math.PI) * (mancala ? 0.10F : 0.14F);
                final Pos moving = new Pos(
                        lerp(from.x, to.x, eased),
                        lerp(from.y, to.y, eased) + arc,
                        lerp(from.z, to.z, eased));
                // The pebble mesh is picked from toSlot, so the flying pebble looks like the one
                // it becomes on landing.
                token(poses, buffers, mancala, transfer.owner(), transfer.toSlot(), moving, light);
            }
        }
        if (state instanceof final BackgammonState bg) {
            dice(poses, buffers, bg, now, view.diceStart, light);
        }

        // Outlines go on the last move's source and target squares. distinct avoids drawing one
        // square twice, and the range filter drops negative or out-of-range indexes.
        IntStream.of(table.lastFrom(), table.lastTo())
                .distinct()
                .filter(square -> square >= 0 && square < counts.length)
                .forEach(square -> marker(poses, buffers, mancala, square, light));
        // After the game ends the bar marks the winner's side, and with no winner no bar is drawn.
        final Player turn = table.status().isOver()
                ? table.status().winner().orElse(null)
                : state.toMove();
        if (turn != null) {
            // Player ONE's bar sits at +0.46 and the other player's at −0.46. Backgammon scales
            // this by 2.5, giving ±1.15 block.
            final float edge = (turn == Player.ONE ? 0.46F : -0.46F) * (mancala ? 1F : 2.5F);
            flat(poses, buffers, -0.08F, edge - 0.012F, 0.08F, edge + 0.012F, 1.001F, light);
        }
        BoardFittingAnimation.pop(poses);
    }

    /**
     * Positions are worked out in sixteenths of a block with 8 as the centre, then mapped to block
     * units centred on 0. A mancala hit in the cache returns early.
     */
    private static Pos position(final boolean mancala, final int square, final int slot) {
        if (mancala && slot < 48 && STONE_POSITIONS[square][slot] != null) {
            return STONE_POSITIONS[square][slot];
        }
        float x;
        float z;
        final float y;
        if (mancala) {
            // Squares 7 and 8 are the stores, at x = 13 and x = 3. The other pits are spaced 1.36
            // apart, with squares below 8 in the z = 9.05 row. For example, square 3 lands at x =
            // 4.60 + 2 × 1.36 = 7.32.
            final boolean store = square == 7 || square == 8;
            x = store ? square == 7 ? 13F : 3F : 4.60F + (square % 8 - 1) * 1.36F;
            z = store ? 8F : square < 8 ? 9.05F : 6.95F;
            // A store layer holds a 2 × 6 grid of 12 stones spaced 0.44 apart, and a pit layer
            // holds a 2 × 2 grid of 4. Each further layer rises by 0.18.
            final int perLayer = store ? 12 : 4;
            final int within = slot % perLayer;
            float dx = (within & 1) == 0 ? -0.18F : 0.18F;
            float dz = store ? -1.10F + (within / 2) * 0.44F : within / 2 == 0 ? -0.18F : 0.18F;
            // This small jitter depends only on slot and square, so the same stone always gets the
            // same offset and the cached values stay valid.
            dx += (float) Math.sin(slot * 2.4D + square) * 0.016F;
            dz += (float) Math.cos(slot * 1.7D + square) * 0.016F;
            // The base height comes from the bowl surface under the pebble's offset position, so
            // pebbles rest on the curved floor.
            y = supportedPebbleBase(x, z, dx, dz, store)
                    + 0.012F + (slot / perLayer) * 0.18F;
            x += dx;
            z += dz;
        } else {
            // square % 14 picks the column, two units wide. Squares below 14 lie on the +z side
            // and the rest on the −z side.
            x = -6F + (square % 14 + 0.5F) * 2F;
            // Five checkers stack inward from 6.30 to 1.50 in steps of 1.20, and each further five
            // start a new layer 0.27 higher.
            final float distance = 6.30F - (slot % 5) * 1.20F;
            z = 8F + (square < 14 ? distance : -distance);
            y = 15.87F + (slot / 5) * 0.27F;
        }
        final Pos result = new Pos((x - 8F) / 16F, y / 16F, (z - 8F) / 16F);
        if (mancala && slot < 48) STONE_POSITIONS[square][slot] = result;
        return result;
    }

    /**
     * Samples 9 × 16 points on a 0.20-radius sphere around the pebble. For each point it finds how
     * high the base must sit for that point to clear the bowl floor, and returns the largest of
     * these, never below the 15.18 bowl bottom.
     */
    private static float supportedPebbleBase(
            final float cx,
            final float cz,
            final float dx,
            final float dz,
            final boolean store
    ) {
        float result = 15.18F;
        final float rx = store ? 0.76F : 0.57F;
        final float rz = store ? 1.65F : 0.57F;
        for (int row = 0; row <= 8; row++) {
            for (int col = 0; col < 16; col++) {
                final double theta = Math.PI * row / 8D;
                final double phi = Math.PI * 2D * col / 16D;
                final float x = cx + dx + 0.20F * (float) (Math.sin(theta) * Math.cos(phi));
                final float z = cz + dz + 0.20F * (float) (Math.sin(theta) * Math.sin(phi));
                // Vertical offset of the sample above the pebble's base, from 0.34 at the top to 0
                // at the bottom.
                final float bottom = 0.17F + 0.17F * (float) Math.cos(theta);
                // Snaps to a 0.12 grid anchored at 2 and gets the sample's fractional place in
                // that cell.
                final float x0 = 2F + (float) Math.floor((x - 2F) / 0.12F) * 0.12F;
                final float z0 = 2F + (float) Math.floor((z - 2F) / 0.12F) * 0.12F;
                final float fx = (x - x0) / 0.12F;
                final float fz = (z - z0) / 0.12F;
                final float h00 = bowlHeight(x0 - cx, z0 - cz, rx, rz);
                final float h01 = bowlHeight(x0 - cx, z0 + 0.12F - cz, rx, rz);
                final float h10 = bowlHeight(x0 + 0.12F - cx, z0 - cz, rx, rz);
                final float h11 = bowlHeight(x0 + 0.12F - cx, z0 + 0.12F - cz, rx, rz);
                // The cell is split along its diagonal into two triangles, and the floor height is
                // interpolated within whichever triangle holds the point.
                final float floor = fx <= fz
                        ? h00 * (1F - fz) + h01 * (fz - fx) + h11 * fx
                        : h00 * (1F - fx) + h11 * fz + h10 * (fx - fz);
                result = Math.max(result, floor - bottom);
            }
        }
        return result;
    }

    /**
     * An elliptical bowl 15.18 deep at the centre, rising by 0.57 to the rim at radius rx, rz and
     * staying flat beyond it. A point at x = rx gives 15.75.
     */
    private static float bowlHeight(final float x, final float z, final float rx, final float rz) {
        return 15.18F + 0.57F * Math.min(
                1F,
                x * x / (rx * rx) + z * z / (rz * rz));
    }

    private static float lerp(final float a, final float b, final float t) {
        return a + (b - a) * t;
    }

    private static void token(
            final PoseStack poses,
            final GeometryBuffers buffers,
            final boolean mancala,
            final Player owner,
            final int slot,
            final Pos p,
            final int light
    ) {
        // Pebbles cycle through four meshes by slot. A checker is light only for Player ONE, and
        // any other owner, null included, gets the dark one.
        final String name = mancala
                ? "batch3_pebble_" + (slot % 4)
                : "batch3_checker_" + (owner == Player.ONE ? "light" : "dark");
        poses.pushPose();
        poses.translate(p.x, p.y, p.z);
        TabletopMesh.get(name).draw(poses, buffers, light);
        poses.popPose();
    }

    private static void dice(
            final PoseStack poses,
            final GeometryBuffers buffers,
            final BackgammonState state,
            final long now,
            final long start,
            final int light
    ) {
        // An empty roll draws no dice. available counts the remaining die values by face and so
        // needs every value to be below 7.
        final int[] roll = state.roll();
        if (roll.length == 0) return;
        final int[] remaining = state.dice();
        final int[] available = new int[7];
        for (final int value : remaining) available[value]++;
        // Doubles show four dice, so a roll of 3 and 3 draws four threes.
        final int slots = roll.length == 2 && roll[0] == roll[1] ? 4 : roll.length;
        for (int i = 0; i < slots; i++) {
            // Each die starts 70 ms after the previous one and settles over 1200 ms. A zero start
            // means t = 1, so the die is drawn at rest.
            final float t = start == 0L
                    ? 1F
                    : Math.clamp((now - start - i * 70) / 1_200F, 0F, 1F);
            final float travel = 1F - t * t * (3F - 2F * t);
            // One high hop to t = 0.52, then two smaller sine bounces that die away by t = 1.
            final float bounce = t < 0.52F
                    ? 0.26F * (1F - t / 0.52F * (t / 0.52F))
                    : t < 0.82F
                            ? 0.075F * (float) Math.sin(Math.PI * (t - 0.52F) / 0.30F)
                            : 0.018F * (float) Math.sin(Math.PI * (t - 0.82F) / 0.18F);
            final float spin = (float) Math.pow(1F - t, 1.35D);
            final Quaternionf rotation = new Quaternionf().rotateXYZ(
                    (float) Math.toRadians((720 + i * 90) * spin),
                    (float) Math.toRadians((i % 2 == 0 ? 180 : -180) * spin),
                    (float) Math.toRadians((540 + i * 90) * spin));
            final float half = 0.028125F;
            // Lifts the rotated cube so its lowest corner stays on the table. The extra height is
            // half the die size times the summed vertical reach of the rotated axes, minus one.
            // With no rotation this gives 0.
            final float support = half * (
                    Math.abs(rotation.transform(new Vector3f(1F, 0F, 0F)).y)
                    + Math.abs(rotation.transform(new Vector3f(0F, 1F, 0F)).y)
                    + Math.abs(rotation.transform(new Vector3f(0F, 0F, 1F)).y)
                    - 1F);
            final int value = roll[i % roll.length];
            // Faces are used up left to right against the remaining dice. With a roll of 3 and 3
            // and two threes left, the first two dice are live and the last two are drawn spent.
            final boolean unused = available[value] > 0;
            available[value] = Math.max(0, available[value] - 1);
            poses.pushPose();
            poses.translate(
                    (-10 + i * 2) / 16F + 0.16F * travel,
                    0.988125F + Math.max(0F, bounce) + support,
                    (0.24F + i * 0.018F) * travel);
            // Rotates about the die's centre, which sits half a die above its resting base.
            poses.translate(0F, half, 0F);
            poses.mulPose(rotation);
            poses.translate(0F, -half, 0F);
            TabletopMesh.get("batch3_die_" + value + (unused ? "" : "_spent")).draw(poses, buffers, light);
            poses.popPose();
        }
    }

    private static void marker(
            final PoseStack poses,
            final GeometryBuffers buffers,
            final boolean mancala,
            final int square,
            final int light
    ) {
        // Draws a square outline of four thin strips just above the tray. Backgammon centres it on
        // slot 0's position, while mancala uses the bare pit centre without stone jitter and a
        // larger, longer box for stores.
        final Pos p = position(mancala, square, 0);
        float rx = (mancala ? 0.64F : 0.77F) / 16F;
        float rz = rx;
        float cx = p.x;
        float cz = p.z;
        if (mancala) {
            final boolean store = square == 7 || square == 8;
            cx = ((store ? square == 7 ? 13F : 3F : 4.60F + (square % 8 - 1) * 1.36F) - 8F) / 16F;
            cz = (store ? 0F : square < 8 ? 1.05F : -1.05F) / 16F;
            if (store) {
                rx = 0.82F / 16F;
                rz = 1.72F / 16F;
            }
        }
        final float width = 0.0012F;
        final float y = 0.98875F;
        flat(poses, buffers, cx - rx, cz - rz, cx + rx, cz - rz + width, y, light);
        flat(poses, buffers, cx - rx, cz + rz - width, cx + rx, cz + rz, y, light);
        flat(poses, buffers, cx - rx, cz - rz, cx - rx + width, cz + rz, y, light);
        flat(poses, buffers, cx + rx - width, cz - rz, cx + rx, cz + rz, y, light);
    }

    private static void flat(
            final PoseStack poses,
            final GeometryBuffers buffers,
            final float x,
            final float z,
            final float maxX,
            final float maxZ,
            final float y,
            final int light
    ) {
        final VertexConsumer buffer = buffers.getBuffer(
                RenderTypes.entityCutout(PieceSprites.SHEET));
        // A single palette texel from the piece sheet tints the whole quad, and its normal faces
        // straight up.
        final float u = PieceSprites.paletteU(2);
        final float v = PieceSprites.paletteV();
        for (final float[] p : new float[][] {{x, y, z}, {x, y, maxZ}, {maxX, y, maxZ}, {maxX, y, z}}) {
            buffer.addVertex(poses.last(), p[0], p[1], p[2])
                    .setColor(255, 255, 255, 255)
                    .setUv(u, v)
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(light)
                    .setNormal(poses.last(), 0F, 1F, 0F);
        }
    }
}
