/*
 * Draws the card-game tabletop for a game table: the mat mesh, every card laid out by zone and
 * seat, a game emblem and a turn marker. render keeps one View per table, holding the last public
 * state and move count. When the count rises by exactly one, it asks CardWorldMoveAnimation for
 * flights between the old and new states and replays them in 650 ms phases, hiding each source
 * card when its phase starts and showing it at its destination when the phase ends. place turns a
 * zone, seat and slot into a position, angle and size rotated to the seat, and draw and quad emit
 * textured quads facing up.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.CardSheet;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

final class NativeCardTabletopArt {
    private static final Identifier FACES = texture("cards_table_faces.png");
    private static final Identifier BACK = texture("cards_v1_back.png");
    private static final Identifier BOOKS = texture("cards_v2_books.png");
    private static final Identifier SUITS = texture("cards_v2_suits.png");
    private static final Identifier ICONS = texture("cards_mat_v1_icons.png");
    /**
     * Height of the mat top; every card and emblem quad sits at or just above it, with small
     * per-slot lifts that stack piles.
     */
    private static final float SURFACE = 0.98625f;
    /**
     * Length of one animation phase; a flight with phase n moves between n*650 and (n+1)*650 ms
     * after the state change.
     */
    private static final int PHASE_MS = 650;
    /**
     * Weak keys let a table's view be dropped once the block entity is no longer referenced
     * elsewhere.
     */
    private static final Map<GameTableBlockEntity, View> VIEWS = new WeakHashMap<>();
    /**
     * Draw order for resting cards: by zone, then by seat with no seat first, then by slot, so
     * later slots in the same pile render after earlier ones.
     */
    private static final Comparator<CardWorldMoveAnimation.Spot> ORDER = Comparator
            .comparingInt((CardWorldMoveAnimation.Spot s) -> s.zone().ordinal())
            .thenComparingInt(s -> s.seat() == null ? -1 : s.seat().ordinal())
            .thenComparingInt(CardWorldMoveAnimation.Spot::slot);

    private NativeCardTabletopArt() {}

    /**
     * Game ids this renderer lays out; emblem picks icon 3 for go_fish and icon 5 for any other
     * state that is not a CrazyEightsState.
     */
    static boolean supports(String id) {
        return id.equals("crazy_eights") || id.equals("go_fish") || id.equals("hearts");
    }

    static void clearCaches() { VIEWS.clear(); }

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("obvora", "textures/gui/" + name);
    }

    static void render(GameTableBlockEntity table, CardGameState received, PoseStack poses,
                       GeometryBuffers buffers, int light, float partialTick) {
        BoardFittingAnimation.push(table, poses, partialTick);
        TabletopMesh.get("batch4_card_mat").draw(poses, buffers, light);

        long now = Util.getMillis();
        View v = VIEWS.computeIfAbsent(table, ignored -> new View());
        // Recompute only when the received object or the move count changed; a new object with the
        // same encoding and the same count leaves the running animation alone.
        if (v.received != received || v.moves != table.moveCount()) {
            CardGameState next = CardWorldMoveAnimation.publicView(received);
            v.received = received;
            if (v.current == null || v.moves != table.moveCount() || !v.current.encode().equals(next.encode())) {
                // Flights are built only for a single-step move; a jump of several moves, or the
                // first sight of the table, snaps straight to the new layout.
                boolean consecutive = v.current != null && table.moveCount() == v.moves + 1;
                v.flights = consecutive ? CardWorldMoveAnimation.between(v.current, next) : List.of();
                // before is the layout animated from; with no flights it is next, so both layouts
                // match.
                v.before = v.flights.isEmpty() ? next : v.current;
                v.current = next; v.moves = table.moveCount(); v.start = now;
            }
        }
        long elapsed = now - v.start;
        // Phase count is the highest phase plus one, or 0 with no flights; phases 0 and 1 give 2,
        // so the flights clear after 1300 ms.
        int phases = v.flights.stream().mapToInt(CardWorldMoveAnimation.Flight::phase).max().orElse(-1) + 1;
        if (elapsed >= phases * (long) PHASE_MS) v.flights = List.of();
        // While animating, resting cards start from the pre-move layout; each flight removes its
        // source once its phase begins and adds its destination face once its phase ends, and
        // cards bound for TAKEN simply vanish.
        Map<CardWorldMoveAnimation.Spot, Card> tokens = CardWorldMoveAnimation.layout(v.flights.isEmpty() ? v.current : v.before);
        for (CardWorldMoveAnimation.Flight flight : v.flights) {
            long start = flight.phase() * (long) PHASE_MS;
            if (elapsed >= start) tokens.remove(flight.from());
            if (elapsed >= start + PHASE_MS && flight.to().zone() != CardWorldMoveAnimation.Zone.TAKEN) tokens.put(flight.to(), CardWorldMoveAnimation.destinationFace(flight));
        }
        tokens.keySet().stream().sorted(ORDER).forEach(spot -> {
            Place p = place(spot, tokens, v.current);
            draw(poses, buffers, p, spot.zone(), tokens.get(spot), light);
        });
        // Start and end positions are measured against the full before and after layouts, so hand
        // fans use their real card counts.
        Map<CardWorldMoveAnimation.Spot, Card> before = v.flights.isEmpty() ? Map.of() : CardWorldMoveAnimation.layout(v.before);
        Map<CardWorldMoveAnimation.Spot, Card> after = v.flights.isEmpty() ? Map.of() : CardWorldMoveAnimation.layout(v.current);
        for (CardWorldMoveAnimation.Flight flight : v.flights) {
            long start = flight.phase() * (long) PHASE_MS;
            if (elapsed < start || elapsed >= start + PHASE_MS) continue;
            float t = (elapsed - start) / (float) PHASE_MS;
            // smoothstep easing for position, angle and size; the arc uses linear progress
            float eased = t * t * (3f - 2f * t);
            Place from = place(flight.from(), before, v.before);
            Place to = place(flight.to(), after, v.current);
            // The arc peaks at mid-phase (t=0.5 gives 1), raising the card by lift: 0.12 plus
            // 0.025 per seat ordinal, so cards from different seats fly at different heights.
            float arc = (float) Math.sin(t * Math.PI);
            float lift = 0.12f + (flight.from().seat() == null ? 0f : flight.from().seat().ordinal() * 0.025f);
            // Turns the short way round: 90 to -90 gives (-180+540)%360-180 = -180, and 0 to 270
            // gives -90 instead of +270; adding 540 keeps the % operand positive.
            float angle = from.angle + ((to.angle - from.angle + 540f) % 360f - 180f) * eased;
            Place p = new Place(mix(from.x, to.x, eased), mix(from.z, to.z, eased), mix(from.y, to.y, eased) + arc * lift,
                    angle, mix(from.w, to.w, eased), mix(from.h, to.h, eased));
            // Cards in flight are drawn as HAND, so a card heading to a book shows its normal face
            // rather than the book strip.
            draw(poses, buffers, p, CardWorldMoveAnimation.Zone.HAND, flight.face(), light);
        }

        emblem(poses, buffers, v.current, light);
        // The marker points at the winner once the game is over, at nobody if no winner is
        // present, and otherwise at the player to move.
        Player turn = table.status().isOver() ? table.status().winner().orElse(null) : v.current.toMove();
        if (turn != null) {
            poses.pushPose(); poses.mulPose(Axis.YP.rotationDegrees(angle(turn)));
            quad(poses, buffers, PieceSprites.SHEET, 0, 1.15f, 1.003f, 0.19f, 0.032f,
                    PieceSprites.paletteU(2), PieceSprites.paletteV(), PieceSprites.paletteU(2), PieceSprites.paletteV(), light);
            poses.popPose();
        }
        BoardFittingAnimation.pop(poses);
    }

    private record Place(float x, float z, float y, float angle, float w, float h) {}
    private static Place place(CardWorldMoveAnimation.Spot spot, Map<CardWorldMoveAnimation.Spot, Card> tokens, CardGameState state) {
        CardWorldMoveAnimation.Zone zone = spot.zone(); int slot = spot.slot(); Player seat = spot.seat();
        // The default card is 0.23 wide with the sheet's 96:136 aspect, so h is about 0.326;
        // seatless zones keep angle 0.
        float x = 0, z = 0, y = SURFACE, angle = seat == null ? 0 : angle(seat), w = 0.23f, h = w * 136f / 96f;
        switch (zone) {
            case HAND -> {
                // The count is at least slot+1, so a slot looked up in a smaller layout still fits
                // the fan.
                int count = Math.max(slot + 1, count(tokens, zone, seat));
                // Spacing narrows to keep the fan within 1.08: 10 cards give min(0.10, 0.90/9) =
                // 0.10 and 13 give 0.075. Each slot rises 0.0007 so overlaps stack in order, and
                // the fan tilts from -6 to +6 degrees.
                w = 0.18f; h = w * 136f / 96f; float step = count <= 1 ? 0 : Math.min(0.10f, (1.08f - w) / (count - 1));
                x = (slot - (count - 1) / 2f) * step; z = 0.77f; y += slot * 0.0007f;
                angle += count <= 1 ? 0 : (slot / (float) (count - 1) - 0.5f) * 12f;
            }
            // Crazy Eights puts draw and discard side by side; other games centre the draw pile.
            case DRAW -> { x = state instanceof CrazyEightsState ? -0.23f : 0; y += slot * 0.0011f; }
            case DISCARD -> { x = 0.23f; y += slot * 0.0011f; }
            case TRICK -> z = 0.30f;
            case CHOSEN -> { x = (slot - 1) * 0.025f; z = 0.45f; y += slot * 0.0015f; w = 0.18f; h = w * 136f / 96f; }
            case BOOK -> {
                // Four cards make a book and seven books make a row; slot 30 is book 7, row 1,
                // column 0, and rowCount centres a short last row.
                int book = slot / 4;
                int books = Math.max(book + 1, (count(tokens, zone, seat) + 3) / 4);
                int row = book / 7, col = book % 7, rowCount = Math.min(7, books - row * 7);
                x = (col - (rowCount - 1) / 2f) * 0.095f; z = 0.49f - row * 0.18f; y += (slot % 4) * 0.0015f; w = 0.15f; h = 0.10f;
            }
            case TAKEN -> { z = 0.70f; x = (slot - 1.5f) * 0.015f; y += slot * 0.002f; }
        }
        // Offsets are built as for seat ONE and then rotated about the table centre by the seat
        // angle, so for THREE at -90 degrees a hand at z=0.77 moves to x=-0.77.
        if (seat != null) {
            float r = (float) Math.toRadians(angle(seat)), X = x * (float) Math.cos(r) + z * (float) Math.sin(r);
            z = z * (float) Math.cos(r) - x * (float) Math.sin(r); x = X;
        }
        return new Place(x, z, y, angle, w, h);
    }
    /**
     * Seats compare by identity, so seatless tokens count only with other seatless tokens.
     */
    private static int count(Map<CardWorldMoveAnimation.Spot, Card> tokens, CardWorldMoveAnimation.Zone zone, Player seat) {
        return (int) tokens.keySet().stream().filter(s -> s.zone() == zone && s.seat() == seat).count();
    }
    /**
     * Seat ONE faces 0 degrees, TWO the opposite edge, and THREE and FOUR the two sides.
     */
    private static float angle(Player seat) { return switch (seat) { case ONE -> 0f; case TWO -> 180f; case THREE -> -90f; case FOUR -> 90f; }; }
    private static float mix(float a, float b, float t) { return a + (b - a) * t; }

    private static void draw(PoseStack poses, GeometryBuffers buffers, Place p, CardWorldMoveAnimation.Zone zone, Card face, int light) {
        poses.pushPose(); poses.translate(p.x, p.y, p.z); poses.mulPose(Axis.YP.rotationDegrees(p.angle));
        // A back is always drawn 0.001 below the face so the card has an underside; a null face
        // shows the back on top too.
        quad(poses, buffers, BACK, 0, 0, -0.001f, p.w, p.h, 0f, 0f, 1f, 1f, light);
        if (face == null) quad(poses, buffers, BACK, 0, 0, 0, p.w, p.h, 0f, 0f, 1f, 1f, light);
        else if (zone == CardWorldMoveAnimation.Zone.BOOK) quad(poses, buffers, BOOKS, 0, 0, 0, p.w, p.h, (face.rank() - 1) / 13f, 0f, face.rank() / 13f, 1f, light);
        else quad(poses, buffers, FACES, 0, 0, 0, p.w, p.h, CardSheet.u0(face), CardSheet.v0(face), CardSheet.u1(face), CardSheet.v1(face), light);
        poses.popPose();
    }
    private static void emblem(PoseStack poses, GeometryBuffers buffers, CardGameState state, int light) {
        // Crazy Eights shows the active suit from a four-column sheet; other games show column 3
        // (go_fish, shifted to z -0.26) or column 5 of an eight-column icon sheet.
        if (state instanceof CrazyEightsState eights) { float suit = eights.activeSuit().ordinal(); quad(poses, buffers, SUITS, 0, 0.28f, SURFACE, 0.095f, 0.095f, suit / 4f, 0, (suit + 1) / 4f, 1, light); }
        else { int icon = state.rules().id().equals("go_fish") ? 3 : 5; quad(poses, buffers, ICONS, 0, state.rules().id().equals("go_fish") ? -0.26f : 0f, SURFACE, 0.11f, 0.11f, icon / 8f, 0, (icon + 1) / 8f, 1, light); }
    }
    private static void quad(PoseStack poses, GeometryBuffers buffers, Identifier texture, float x, float z, float y, float w, float h,
                             float u, float v, float U, float V, int light) {
        VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityCutout(texture));
        // Corners of a w-by-h rectangle centred on (x, z) in the horizontal plane at height y,
        // each paired with its u and v, given in order with an upward normal.
        float[][] p = {{x-w/2,z-h/2,u,v},{x-w/2,z+h/2,u,V},{x+w/2,z+h/2,U,V},{x+w/2,z-h/2,U,v}};
        for (float[] q : p) buffer.addVertex(poses.last(), q[0], y, q[1]).setColor(255,255,255,255).setUv(q[2], q[3])
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(poses.last(), 0, 1, 0);
    }

    /**
     * received is the last object seen, compared by identity; current and before are public views;
     * moves and start mark the change that began the flights.
     */
    private static final class View { GameState received; CardGameState current, before; int moves; long start; List<CardWorldMoveAnimation.Flight> flights = List.of(); }
}
