/*
 * Draws poker and blackjack tables as flat textured quads on the tabletop, and animates cards that
 * appear between updates. render reads the table's public state and builds a token set and
 * signature of the visible cards. It compares them with the Motion stored for that table to find
 * newly added cards and, for blackjack, the earlier horizontal card positions. The elapsed time
 * since the last change, over 520 ms, then drives a drop-in lift and a smoothstep slide. The
 * static layer counter is reset at the start of each render or renderItem call and grows with
 * every quad, so later quads sit higher. renderItem draws a fixed sample layout with no motion
 * state.
 */
package com.obvora.neoforge.client;

import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardSheet;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.poker.PokerState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Draws the public table state of poker and blackjack directly with Minecraft quads.
 */
final class FinalBettingWorldRenderer {
    /**
     * Each identifier resolves to the obvora namespace under textures/gui/ through the texture
     * helper.
     */
    private static final Identifier MAT = texture("cards_mat_v1_surface.png");
    private static final Identifier FACES = texture("cards_table_faces.png");
    private static final Identifier BACK = texture("cards_v1_back.png");
    private static final Identifier WHITE = texture("expansion_white.png");
    private static final Identifier CHIPS = texture("final_chips.png");

    /**
     * Card quad size in the mat's local units. fanStep and fanStart use CARD_W to centre fans, and
     * face and back use both for every card quad.
     */
    private static final float CARD_W = 0.075F;
    private static final float CARD_H = 0.10625001F;

    // Weak keys retain motion only while the table block entity is alive. A resend of an unchanged
    // table keeps the same signature and therefore does not restart the animation.
    private static final Map<GameTableBlockEntity, Motion> MOTION = new WeakHashMap<>();
    /**
     * Shared height counter for quads. render and renderItem reset it to 0, and each quad call
     * takes the current value and increments it, so draw order decides which quad sits on top.
     */
    private static int layer;

    /**
     * signature identifies the visible card set. startedAt is the millisecond time of the last
     * change. movingCards holds only the tokens added by that change. previousCardX and cardX are
     * the blackjack x positions before and after it.
     */
    private record Motion(String signature, long startedAt, Set<String> visibleCards, Set<String> movingCards,
            Map<String, Float> previousCardX, Map<String, Float> cardX) {}

    private FinalBettingWorldRenderer() {}

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("obvora", "textures/gui/" + name);
    }

    /**
     * Only these two rule ids are drawn; both render and renderItem return early for anything
     * else.
     */
    static boolean supports(String gameId) {
        return "poker".equals(gameId) || "blackjack".equals(gameId);
    }

    /**
     * The gate checks the received state's rules, but all drawing uses table.publicState().
     */
    static void render(
            GameTableBlockEntity table,
            GameState received,
            PoseStack poses,
            GeometryBuffers buffers,
            int light,
            float frameTick) {
        if (!supports(received.rules().id())) return;
        GameState state = table.publicState();
        long now = Util.getMillis();
        String signature = visualSignature(state);
        Set<String> visible = visibleCardTokens(state);
        // Poker gets an empty position map, so it never has previous x values to slide from.
        Map<String, Float> cardX = state instanceof BlackjackState bj ? blackjackCardX(bj) : Map.of();
        Motion motion = MOTION.get(table);

        if (motion == null) {
            // First sight of this table: nothing to animate from.
            motion = new Motion(signature, now, visible, Set.of(), Map.of(), cardX);
            MOTION.put(table, motion);
        } else if (!motion.signature().equals(signature)) {
            // Added cards are the current tokens minus the last visible set. The old cardX becomes
            // previousCardX, so blackjack cards slide from where they were last drawn.
            Set<String> added = new HashSet<>(visible);
            added.removeAll(motion.visibleCards());
            motion = new Motion(signature, now, visible, Set.copyOf(added), motion.cardX(), cardX);
            MOTION.put(table, motion);
        }
        // The animation runs for 520 ms. For example, 260 ms after a change gives 0.5, and
        // anything past 520 ms clamps to 1.
        float progress = Math.min(1F, (now - motion.startedAt()) / 520F);
        layer = 0;
        boolean large = table.isLarge();

        // BoardFittingAnimation.push and pop bracket the inner pushPose and popPose, so both pairs
        // must stay balanced and nested.
        BoardFittingAnimation.push(table, poses, frameTick);
        poses.pushPose();
        poses.scale(large ? 2.55F : 1F, 1F, large ? 2.55F : 1F);
        TabletopMesh.get("expansion_insert").draw(poses, buffers, light);
        // This second scale stacks on the first. The small table gets 0.375 / 0.40 = 0.9375, so
        // the ±0.40 mat spans about ±0.375. The large table gets 2.55 × 0.375 / 0.43 ≈ 2.224.
        poses.scale(0.375F / (large ? 0.43F : 0.40F), 1F, 0.375F / (large ? 0.43F : 0.40F));
        mat(poses, buffers, light);
        if (state instanceof PokerState poker) {
            renderPoker(poker, poses, buffers, light, progress, motion.movingCards());
        } else if (state instanceof BlackjackState blackjack) {
            renderBlackjack(blackjack, poses, buffers, light, progress, motion.movingCards(),
                    motion.previousCardX());
        }
        poses.popPose();
        BoardFittingAnimation.pop(poses);
    }

    /**
     * The token set's string form keeps insertion order. Any added, removed or re-slotted card, or
     * a new blackjack round, yields a different signature.
     */
    private static String visualSignature(GameState state) {
        return state.rules().id() + "|" + visibleCardTokens(state);
    }

    /**
     * Null entries are skipped, so cards not shown as faces contribute no token. Poker cards with
     * the same id collapse into one token.
     */
    private static Set<String> visibleCardTokens(GameState state) {
        Set<String> tokens = new LinkedHashSet<>();
        if (state instanceof PokerState poker) {
            for (Card card : poker.board()) if (card != null) tokens.add(pokerToken(card));
            for (int seat = 0; seat < poker.players(); seat++) {
                for (Card card : poker.holeCards(Player.of(seat))) {
                    if (card != null) tokens.add(pokerToken(card));
                }
            }
        } else if (state instanceof BlackjackState blackjack) {
            List<Card> dealer = blackjack.dealerHand();
            for (int i = 0; i < dealer.size(); i++) {
                // A lone dealer card is tokenised as slot 1, matching where renderBlackjack draws
                // the upcard beside the hidden back.
                if (dealer.get(i) != null) tokens.add(blackjackToken(blackjack, -1, -1, dealer.size() == 1 ? 1 : i, dealer.get(i)));
            }
            for (int player = 0; player < blackjack.players(); player++) {
                List<List<Card>> hands = blackjack.hands(Player.of(player));
                for (int hand = 0; hand < hands.size(); hand++) for (int slot = 0; slot < hands.get(hand).size(); slot++) {
                    Card card = hands.get(hand).get(slot);
                    if (card != null) tokens.add(blackjackToken(blackjack, player, hand, slot, card));
                }
            }
        }
        return Collections.unmodifiableSet(tokens);
    }

    /**
     * Poker tokens carry only the card id, so a card keeps its token wherever it is drawn.
     */
    private static String pokerToken(Card card) { return "p:" + card.id(); }

    /**
     * The dealer uses -1 for owner and hand. Including the round and slot makes the same card in a
     * new round or position count as a new card.
     */
    private static String blackjackToken(BlackjackState state, int owner, int hand, int slot, Card card) {
        return "b:" + state.round() + ':' + owner + ':' + hand + ':' + slot + ':' + card.id();
    }

    /**
     * This map must use the same fan formulas and phase test as renderBlackjack, or slides start
     * from the wrong place. Before the reveal, the dealer fan is sized for two cards: fanStep(2,
     * 0.40, 0.08) gives min(0.08, 0.325) = 0.08, and fanStart gives -(0.08 + 0.075) / 2 = -0.0775,
     * so the slot-1 upcard sits at 0.0025.
     */
    private static Map<String, Float> blackjackCardX(BlackjackState state) {
        Map<String, Float> positions = new HashMap<>();
        List<Card> dealer = state.dealerHand();
        if (!dealer.isEmpty()) {
            boolean revealed = state.phase() == BlackjackState.Phase.RESULT
                    || state.phase() == BlackjackState.Phase.MATCH_OVER
                    || state.phase() == BlackjackState.Phase.DEALER;
            int count = revealed ? dealer.size() : 2;
            float step = fanStep(count, 0.40F, 0.08F), start = fanStart(count, step);
            for (int i = 0; i < dealer.size(); i++) {
                if (dealer.get(i) == null) continue;
                int slot = dealer.size() == 1 ? 1 : i;
                positions.put(blackjackToken(state, -1, -1, slot, dealer.get(i)), start + slot * step);
            }
        }
        for (int player = 0; player < state.players(); player++) {
            List<List<Card>> hands = state.hands(Player.of(player));
            for (int hand = 0; hand < hands.size(); hand++) {
                List<Card> cards = hands.get(hand);
                float step = fanStep(cards.size(), 0.40F, 0.035F), start = fanStart(cards.size(), step);
                for (int i = 0; i < cards.size(); i++) if (cards.get(i) != null) {
                    positions.put(blackjackToken(state, player, hand, i, cards.get(i)), start + i * step);
                }
            }
        }
        return Map.copyOf(positions);
    }

    /**
     * Uses smoothstep t = p²(3 − 2p). At p = 0.5, t = 0.5, so a card moving from 0.0025 to -0.0775
     * is drawn at -0.0375. A token with no previous position is drawn at its target at once.
     */
    private static float animatedX(String token, float target, Map<String, Float> previous, float progress) {
        Float start = previous.get(token);
        if (start == null) return target;
        float t = progress * progress * (3F - 2F * progress);
        return start + (target - start) * t;
    }

    /**
     * Draws a static preview at fixed offsets. It uses no Motion, so nothing is lifted or slides.
     */
    static void renderItem(String gameId, PoseStack poses, GeometryBuffers buffers, int light) {
        if (!supports(gameId)) return;
        layer = 0;
        mat(poses, buffers, light);
        if ("poker".equals(gameId)) {
            face(poses, buffers, -0.12F, -0.12F, Card.of(0), light, 1F);
            face(poses, buffers, 0.02F, -0.12F, Card.of(25), light, 1F);
            chips(poses, buffers, -0.02F, 0.12F, 600, light);
        } else {
            back(poses, buffers, -0.10F, -0.14F, light, 1F);
            face(poses, buffers, 0.015F, -0.14F, Card.of(12), light, 1F);
            chips(poses, buffers, -0.02F, 0.12F, 200, light);
        }
    }

    private static void renderPoker(PokerState state, PoseStack poses, GeometryBuffers buffers, int light,
            float animation, Set<String> moving) {
        // The board has up to five fixed slots 0.095 apart, from -0.19 to 0.19. Missing or null
        // board entries leave gaps.
        for (int slot = 0; slot < 5; slot++) {
            Card card = slot < state.board().size() ? state.board().get(slot) : null;
            if (card != null) face(poses, buffers, -0.19F + slot * 0.095F, -0.08F, card, light,
                    moving.contains(pokerToken(card)) ? animation : 1F);
        }
        for (int seat = 0; seat < state.players(); seat++) {
            Player player = Player.of(seat);
            // A folded seat draws no hole cards. Otherwise handSize sets how many slots appear,
            // and slots without a known card are drawn as backs.
            int size = state.folded(player) ? 0 : state.handSize(player);
            List<Card> cards = state.holeCards(player);
            poses.pushPose();
            // Rotate into the seat's orientation around the table.
            poses.mulPose(Axis.YP.rotationDegrees(PhysicalSeatLayout.worldDegrees(player)));
            // Spacing is 0.22 spread over the gaps, capped at 0.09. Two cards get min(0.09, 0.22)
            // = 0.09, and four get 0.0733.
            float step = Math.min(0.09F, 0.22F / Math.max(1, size - 1));
            for (int slot = 0; slot < size; slot++) {
                Card card = slot < cards.size() ? cards.get(slot) : null;
                if (card == null) back(poses, buffers, -0.04F + slot * step, 0.25F, light, 1F);
                else {
                    face(poses, buffers, -0.04F + slot * step, 0.25F, card, light,
                            moving.contains(pokerToken(card)) ? animation : 1F);
                }
            }
            chips(poses, buffers, -0.12F, 0.15F, state.chipStack(player), light);
            poses.popPose();
        }
    }

    private static void renderBlackjack(BlackjackState state, PoseStack poses, GeometryBuffers buffers, int light,
            float animation, Set<String> moving, Map<String, Float> previous) {
        List<Card> dealer = state.dealerHand();
        float dealerZ = -0.10F;
        boolean revealed = state.phase() == BlackjackState.Phase.RESULT
                || state.phase() == BlackjackState.Phase.MATCH_OVER || state.phase() == BlackjackState.Phase.DEALER;
        // Hidden phases draw the dealer only when exactly one card is listed; any other count
        // draws nothing for the dealer.
        if (!revealed) {
            if (dealer.size() == 1) {
                // Hidden hole card drawn as a back beside the upcard.
                float step = fanStep(2, 0.40F, 0.08F), start = fanStart(2, step);
                back(poses, buffers, start, dealerZ, light, 1F);
                Card upcard = dealer.getFirst();
                String token = blackjackToken(state, -1, -1, 1, upcard);
                // The upcard slides from its previous x and drops in if its token is new.
                face(poses, buffers, animatedX(token, start + step, previous, animation), dealerZ, upcard, light,
                        moving.contains(token) ? animation : 1F);
            }
        } else {
            // Once revealed, the fan is resized to the real card count, so earlier cards slide to
            // their new centred positions.
            float step = fanStep(dealer.size(), 0.40F, 0.08F), start = fanStart(dealer.size(), step);
            for (int i = 0; i < dealer.size(); i++) {
                int slot = dealer.size() == 1 ? 1 : i;
                Card card = dealer.get(i);
                String token = blackjackToken(state, -1, -1, slot, card);
                float x = animatedX(token, start + i * step, previous, animation);
                face(poses, buffers, x, dealerZ, card, light, moving.contains(token) ? animation : 1F);
            }
        }
        for (int seat = 0; seat < state.players(); seat++) {
            Player player = Player.of(seat);
            List<List<Card>> hands = state.hands(player);
            poses.pushPose();
            // Rotate the whole blackjack fan into the seat's orientation.
            poses.mulPose(Axis.YP.rotationDegrees(PhysicalSeatLayout.worldDegrees(player)));
            for (int hand = 0; hand < hands.size(); hand++) {
                List<Card> cards = hands.get(hand);
                float step = fanStep(cards.size(), 0.40F, 0.035F), start = fanStart(cards.size(), step);
                // Each further split hand sits 0.015 deeper, so hands overlap slightly rather than
                // sharing one row.
                float z = 0.24F + hand * 0.015F;
                for (int slot = 0; slot < cards.size(); slot++) {
                    Card card = cards.get(slot);
                    String token = card == null ? null : blackjackToken(state, seat, hand, slot, card);
                    // Unknown cards have no token, so they are placed at their target without
                    // sliding or lifting.
                    float x = token == null ? start + slot * step : animatedX(token, start + slot * step, previous, animation);
                    if (card == null) back(poses, buffers, x, z, light, 1F);
                    else face(poses, buffers, x, z, card, light, moving.contains(token) ? animation : 1F);
                }
            }
            // Chips are drawn inside the seat rotation, at the same offset for both games.
            chips(poses, buffers, -0.12F, 0.15F, state.chipStack(player), light);
            poses.popPose();
        }
    }

    /**
     * One card or fewer needs no spacing. Otherwise the width left after one card is shared across
     * the gaps, capped at maximum. Three player cards: (0.40 − 0.075) / 2 = 0.1625, capped to
     * 0.035.
     */
    private static float fanStep(int cards, float width, float maximum) {
        return cards <= 1 ? 0F : Math.min(maximum, (width - CARD_W) / (cards - 1));
    }

    /**
     * Centres the fan on x = 0 by starting half of its span, (cards − 1) × step + CARD_W, to the
     * left. Three cards at 0.035 start at -(0.07 + 0.075) / 2 = -0.0725.
     */
    private static float fanStart(int cards, float step) {
        return -((cards - 1) * step + CARD_W) / 2F;
    }

    private static void chips(PoseStack poses, GeometryBuffers buffers, float x, float z, int stack, int light) {
        if (stack <= 0) return;
        // One chip per 200 of stack plus one, capped at six: 150 draws 1, 400 draws 3, and 1000 or
        // more draws 6. Zero or negative draws nothing.
        int count = Math.max(1, Math.min(6, stack / 200 + 1));
        for (int i = 0; i < count; i++) {
            // The chip sheet is split into five columns, so a sixth chip reuses the first column.
            // Each chip is lifted 0.003 above the one below it.
            int variant = i % 5;
            quad(poses, buffers, CHIPS, x - 0.025F, z - 0.025F, x + 0.025F, z + 0.025F,
                    variant / 5F, 0F, (variant + 1) / 5F, 1F, 0xFFFFFFFF, light, 0.002F + i * 0.003F);
        }
    }

    /**
     * The mat fills ±0.40 with the whole texture and is drawn first, so every later quad stacks
     * above it.
     */
    private static void mat(PoseStack poses, GeometryBuffers buffers, int light) {
        quad(poses, buffers, MAT, -0.40F, -0.40F, 0.40F, 0.40F, 0, 0, 1, 1, 0xFFFFFFFF, light, 0);
    }

    /**
     * The lift is 0.025 × (1 − animation). A new card starts 0.025 up and settles flat, and at
     * progress 0.5 it sits 0.0125 up.
     */
    private static void face(PoseStack poses, GeometryBuffers buffers, float x, float z, Card card,
            int light, float animation) {
        poses.pushPose();
        poses.translate(0, 0.025F * (1F - animation), 0);
        quad(poses, buffers, FACES, x, z, x + CARD_W, z + CARD_H, CardSheet.u0(card), CardSheet.v0(card),
                CardSheet.u1(card), CardSheet.v1(card), 0xFFFFFFFF, light, 0);
        poses.popPose();
    }

    /**
     * Every current caller passes 1, so backs are drawn flat.
     */
    private static void back(PoseStack poses, GeometryBuffers buffers, float x, float z, int light, float animation) {
        poses.pushPose();
        poses.translate(0, 0.025F * (1F - animation), 0);
        quad(poses, buffers, BACK, x, z, x + CARD_W, z + CARD_H, 0, 0, 1, 1, 0xFFFFFFFF, light, 0);
        poses.popPose();
    }

    private static void quad(PoseStack poses, GeometryBuffers buffers, Identifier texture, float x0,
            float z0, float x1, float z1, float u0, float v0, float u1, float v1,
            int color, int light, float yOffset) {
        // Each quad sits slightly above the previous one to avoid z-fighting.
        float y = 0.999F + yOffset + layer++ * 0.0005F;
        // A cutout entity buffer is fetched per texture, so quads sharing a texture go to the same
        // buffer.
        VertexConsumer consumer = buffers.getBuffer(RenderTypes.entityCutout(texture));
        // The ARGB colour is unpacked into channels. The unsigned shift keeps alpha in 0–255, so
        // 0xFFFFFFFF gives 255 in every channel.
        int red = (color >> 16) & 0xFF, green = (color >> 8) & 0xFF, blue = color & 0xFF, alpha = color >>> 24;
        // The corners go (x0, z0), (x0, z1), (x1, z1), (x1, z0) with matching UVs, and each
        // vertex's normal points straight up through the current pose.
        float[][] corners = {
                {x0, y, z0, u0, v0}, {x0, y, z1, u0, v1},
                {x1, y, z1, u1, v1}, {x1, y, z0, u1, v0}
        };
        for (float[] corner : corners) {
            consumer.addVertex(poses.last(), corner[0], corner[1], corner[2])
                    .setColor(red, green, blue, alpha)
                    .setUv(corner[3], corner[4])
                    .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(poses.last(), 0, 1, 0);
        }
    }
}
