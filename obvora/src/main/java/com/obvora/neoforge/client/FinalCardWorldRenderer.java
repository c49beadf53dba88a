/*
 * Draws the Yahtzee, Spider and President table games as flat textured quads on a game table
 * block, and as a still preview for items. render builds a text signature of the table's public
 * state and compares it with the last one kept for that table in a weak map. When the signature
 * changes, render records which spider cards, dice or president trick moved and restarts a 520 ms
 * timer. That timer's progress then drives the slide, lift and tumble animations in the per-game
 * methods. All drawing goes through quad, which raises each quad slightly above the one before it
 * using the shared layer counter, and both entry points reset that counter before they draw.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardSheet;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.president.PresidentState;
import com.obvora.core.spider.SpiderCard;
import com.obvora.core.spider.SpiderState;
import com.obvora.core.yahtzee.YahtzeeCategory;
import com.obvora.core.yahtzee.YahtzeeState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.stream.IntStream;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

final class FinalCardWorldRenderer {
    private static final Identifier MAT = texture("cards_mat_v1_surface.png");
    private static final Identifier FACES = texture("cards_table_faces.png");
    private static final Identifier BACK = texture("cards_v1_back.png");
    private static final Identifier DICE = texture("chance_farkle_dice.png");
    /**
     * Gives 0.075 per card, so ten spider columns placed at -0.375 + column * CARD_W span exactly
     * from -0.375 to 0.375.
     */
    private static final float CARD_W = 0.75F / 10F;
    private static final float CARD_H = 0.10625001F;
    /**
     * Keyed weakly by block entity, so an entry goes away once the table itself is no longer
     * referenced. Each entry holds the last signature seen and the animation data derived from it.
     */
    private static final Map<GameTableBlockEntity, Motion> MOTION = new WeakHashMap<>();
    /**
     * Counts quads drawn since the last reset, so draw order alone decides which quad sits on top.
     */
    private static int layer;

    private record CardSpot(float x, float z) {}
    /**
     * spiderPositions belongs to the current signature, and previousSpiderPositions is the layout
     * before the last change, which is where slides start from. rolls is -1 and heldMask is 0 when
     * the state is not Yahtzee.
     */
    private record Motion(String signature, long startedAt, Map<Integer, CardSpot> spiderPositions,
            Map<Integer, CardSpot> previousSpiderPositions, Set<Integer> movingSpiderCards,
            List<Integer> diceValues, int rolls, int heldMask, Set<Integer> movingDice,
            String presidentGroup, boolean movingPresident, YahtzeeState yahtzeeState) {}

    private FinalCardWorldRenderer() {}

    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("obvora", "textures/gui/" + name);
    }

    static boolean supports(String id) {
        return "yahtzee".equals(id) || "spider".equals(id) || "president".equals(id);
    }

    static void render(GameTableBlockEntity table, GameState received, PoseStack poses,
            GeometryBuffers buffers, int light, float partialTick) {
        // Only the received state's rule id gates rendering; everything drawn below comes from the
        // table's public state.
        if (!supports(received.rules().id())) return;
        GameState state = table.publicState();
        String signature = visualSignature(state);
        long now = Util.getMillis();
        Motion motion = MOTION.get(table);
        Map<Integer, CardSpot> positions = state instanceof SpiderState spider
                ? spiderPositions(spider) : Map.of();
        List<Integer> diceValues = state instanceof YahtzeeState yahtzee ? diceValues(yahtzee) : List.of();
        // On the first frame for a table, the old and new positions are the same and every moving
        // set is empty, so nothing animates even though startedAt is now.
        if (motion == null) {
            motion = new Motion(signature, now, positions, positions, Set.of(), diceValues,
                    state instanceof YahtzeeState yahtzee ? yahtzee.rolls() : -1,
                    state instanceof YahtzeeState yahtzee ? yahtzee.heldMask() : 0,
                    Set.of(), presidentGroup(state), false,
                    state instanceof YahtzeeState yahtzee ? yahtzee : null);
            MOTION.put(table, motion);
        } else if (!motion.signature.equals(signature)) {
            Set<Integer> moving = changedSpiderCards(motion.spiderPositions, positions);
            YahtzeeState previousYahtzee = motion.yahtzeeState;
            YahtzeeState nextYahtzee = state instanceof YahtzeeState yahtzee ? yahtzee : null;
            // A change only counts as a roll or a hold toggle when both the old and new states are
            // Yahtzee.
            boolean yahtzeeRoll = previousYahtzee != null && nextYahtzee != null
                    && PhysicalDiceMath.validYahtzeeRoll(previousYahtzee, nextYahtzee);
            boolean holdOnly = previousYahtzee != null && nextYahtzee != null
                    && PhysicalDiceMath.yahtzeeHoldOnly(previousYahtzee, nextYahtzee);
            Set<Integer> movingDice = yahtzeeRoll ? changedDice(motion, state, diceValues)
                    : holdOnly ? motion.movingDice : Set.of();
            long startedAt = holdOnly ? motion.startedAt : now;
            motion = new Motion(signature, startedAt, positions, motion.spiderPositions, moving,
                    diceValues, state instanceof YahtzeeState yahtzee ? yahtzee.rolls() : -1,
                    state instanceof YahtzeeState yahtzee ? yahtzee.heldMask() : 0, movingDice,
                    presidentGroup(state), !presidentGroup(state).isEmpty() && !presidentGroup(state).equals(motion.presidentGroup), nextYahtzee);
            MOTION.put(table, motion);
        }
        // For example, 260 ms after a change progress is 0.5; from 520 ms on it stays at 1.
        float progress = Math.min(1F, (now - motion.startedAt) / 520F);
        layer = 0;
        BoardFittingAnimation.push(table, poses, partialTick);
        poses.pushPose();
        // Only the horizontal axes are scaled, so card heights and layer offsets stay the same on
        // large tables.
        float frameScale = table.isLarge() ? 2.55F : 1F;
        poses.scale(frameScale, 1F, frameScale);
        TabletopMesh.get("expansion_insert").draw(poses, buffers, light);
        float radius = "spider".equals(received.rules().id()) ? 0.43F : 0.40F;
        // Maps the game's layout radius onto 0.375: Spider is shrunk by about 0.872 and the other
        // games by 0.9375.
        poses.scale(0.375F / radius, 1F, 0.375F / radius);
        // Drawn first so it takes the lowest layer, and every card or die drawn afterwards sits
        // above it.
        mat(poses, buffers, light);
        if (state instanceof YahtzeeState yahtzee) {
            yahtzee(yahtzee, poses, buffers, light, progress, motion.movingDice);
        } else if (state instanceof SpiderState spider) {
            spider(spider, poses, buffers, light, progress, motion.movingSpiderCards, motion.previousSpiderPositions);
        } else if (state instanceof PresidentState president) {
            // President animates only when a new trick was played; otherwise it is drawn at rest.
            president(president, poses, buffers, light, motion.movingPresident ? progress : 1F);
        }
        poses.popPose();
        BoardFittingAnimation.pop(poses);
    }

    /**
     * Draws a fixed sample layout with no game state and no animation, for item display.
     */
    static void renderItem(String game, PoseStack poses, GeometryBuffers buffers, int light) {
        if (!supports(game)) return;
        layer = 0;
        mat(poses, buffers, light);
        if ("yahtzee".equals(game)) {
            // i % 6 gives faces 0 to 4 here, one per die, left to right.
            for (int i = 0; i < 5; i++) die(poses, buffers, -0.26F + i * 0.13F, -0.08F, i % 6, light);
        } else if ("spider".equals(game)) {
            for (int column = 0; column < 4; column++) {
                back(poses, buffers, -0.27F + column * 0.18F, -0.18F, light, 1F);
                back(poses, buffers, -0.27F + column * 0.18F, -0.07F, light, 1F);
            }
        } else {
            back(poses, buffers, -0.27F, -0.16F, light, 1F);
            face(poses, buffers, -0.10F, -0.08F, Card.of(0), light, 1F);
            face(poses, buffers, -0.01F, -0.08F, Card.of(14), light, 1F);
            face(poses, buffers, 0.08F, -0.08F, Card.of(27), light, 1F);
            back(poses, buffers, 0.20F, -0.16F, light, 1F);
        }
    }

    /**
     * Returns an empty string when there is no trick. Otherwise it combines the leader with the
     * trick's text so that render can tell when a different play landed.
     */
    private static String presidentGroup(GameState state) {
        if (!(state instanceof PresidentState president) || president.trick().isEmpty()) return "";
        return president.trickLeader() + ":" + president.trick();
    }

    /**
     * The string holds only fields that change what is drawn; any difference starts a new
     * animation cycle. Any state that is neither Yahtzee nor Spider is cast to President.
     */
    private static String visualSignature(GameState state) {
        if (state instanceof YahtzeeState yahtzee) {
            StringBuilder out = new StringBuilder("Y:").append(yahtzee.round()).append('|')
                    .append(yahtzee.rolls()).append('|').append(yahtzee.heldMask()).append('|')
                    .append(yahtzee.toMove()).append('|');
            for (int i = 0; i < 5; i++) out.append(yahtzee.die(i)).append(',');
            for (Player player : Player.values()) {
                // Seats beyond the player count are skipped so unused seats do not affect the
                // signature.
                if (player.ordinal() >= yahtzee.players()) continue;
                for (YahtzeeCategory category : YahtzeeCategory.values()) out.append(yahtzee.score(player, category)).append(',');
                out.append(yahtzee.yahtzeeBonus(player)).append(';');
            }
            return out.toString();
        }
        if (state instanceof SpiderState spider) return spider.encode();
        PresidentState president = (PresidentState) state;
        StringBuilder out = new StringBuilder("P:").append(president.phase()).append('|');
        for (int i = 0; i < president.players(); i++) out.append(president.handSize(Player.of(i))).append(',');
        for (Card card : president.trick()) out.append(card.id()).append(',');
        return out.toString();
    }

    /**
     * Repeats the spacing math of spider(); the two must stay in step, or slides would start from
     * the wrong spots.
     */
    private static Map<Integer, CardSpot> spiderPositions(SpiderState state) {
        Map<Integer, CardSpot> positions = new HashMap<>();
        int tallest = 1;
        for (int col = 0; col < 10; col++) tallest = Math.max(tallest, state.column(col).size());
        // Caps the total column depth at 0.64375. For example, a tallest column of 20 gives
        // 0.64375 / 19 ≈ 0.034, which is capped to 0.028, while a column of 30 gives about 0.0222.
        float step = Math.min(0.028F, 0.64375F / Math.max(1, tallest - 1));
        for (int column = 0; column < 10; column++) {
            List<SpiderCard> cards = state.column(column);
            int hidden = state.faceDownCount(column);
            for (int row = 0; row < cards.size(); row++) {
                SpiderCard c = cards.get(row);
                // Face-down cards have no identity, so they are keyed by a negative slot number.
                int key = row >= hidden && c != null ? c.id() : -(column * 200 + row + 1);
                positions.put(key, new CardSpot(-0.375F + column * CARD_W, -0.375F + row * step));
            }
        }
        return Map.copyOf(positions);
    }

    /**
     * Returns the keys that are new or whose spot differs. Keys that disappeared are not included
     * because only current entries are checked.
     */
    private static Set<Integer> changedSpiderCards(Map<Integer, CardSpot> previous,
            Map<Integer, CardSpot> current) {
        Set<Integer> changed = new HashSet<>();
        for (Map.Entry<Integer, CardSpot> entry : current.entrySet()) {
            if (!entry.getValue().equals(previous.get(entry.getKey()))) changed.add(entry.getKey());
        }
        return Set.copyOf(changed);
    }

    private static List<Integer> diceValues(YahtzeeState state) {
        return IntStream.range(0, 5).mapToObj(state::die).toList();
    }

    private static Set<Integer> changedDice(Motion previous, GameState next, List<Integer> values) {
        // A state with zero rolls yields no moving dice.
        if (!(next instanceof YahtzeeState state) || state.rolls() == 0) return Set.of();
        Set<Integer> changed = new HashSet<>();
        // On a new roll every unheld die tumbles even if its value did not change. For example,
        // rolls going from 1 to 2 with heldMask 0b00101 moves dice 1, 3 and 4, plus any die whose
        // value changed.
        boolean newRoll = state.rolls() > 0 && state.rolls() != previous.rolls;
        for (int i = 0; i < values.size(); i++) {
            if (i >= previous.diceValues.size() || !values.get(i).equals(previous.diceValues.get(i))
                    || newRoll && (state.heldMask() & (1 << i)) == 0) changed.add(i);
        }
        return Set.copyOf(changed);
    }

    private static void yahtzee(YahtzeeState state, PoseStack poses, GeometryBuffers buffers,
            int light, float progress, Set<Integer> movingDice) {
        for (int i = 0; i < 5; i++) {
            // Dice with a value of zero or less are not drawn at all.
            if (state.die(i) <= 0) continue;
            // Places three dice across the back row at x -0.25, 0 and 0.25, then two in the front
            // row at x -0.125 and 0.125.
            float x = i < 3 ? -0.25F + i * 0.25F : -0.125F + (i - 3) * 0.25F;
            float z = -0.13F + (i / 3) * 0.26F;
            boolean moving = movingDice.contains(i);
            // Dice not in the moving set get progress 1, so they are drawn at rest.
            PhysicalDiceRenderer.draw(poses, buffers, x, z, 0.999F, 0.055F, state.die(i),
                    moving && progress < 1F ? progress : 1F, i + 11, light);
        }
    }

    private static void spider(SpiderState state, PoseStack poses, GeometryBuffers buffers,
            int light, float progress, Set<Integer> movingCards, Map<Integer, CardSpot> previousPositions) {
        int tallest = 1;
        for (int column = 0; column < 10; column++) tallest = Math.max(tallest, state.column(column).size());
        // Must match spiderPositions so that the current spots equal the targets recorded there.
        float step = Math.min(0.028F, 0.64375F / Math.max(1, tallest - 1));
        for (int column = 0; column < 10; column++) {
            float x = -0.375F + column * CARD_W;
            List<SpiderCard> cards = state.column(column);
            int hidden = state.faceDownCount(column);
            for (int i = 0; i < cards.size(); i++) {
                float z = -0.375F + i * step;
                if (i >= hidden && cards.get(i) != null) {
                    SpiderCard c = cards.get(i);
                    CardSpot previous = previousPositions.get(c.id());
                    // A face-up card slides only if it moved and had a face-up spot before; a card
                    // just turned over has no previous entry under its id.
                    if (movingCards.contains(c.id()) && previous != null) {
                        // Smoothstep easing: progress 0.25 gives 0.15625, and 0.5 gives 0.5.
                        float eased = progress * progress * (3F - 2F * progress);
                        float oldX = previous.x();
                        float oldZ = previous.z();
                        poses.pushPose();
                        // Lifts the card in an arc that peaks at 0.018 halfway through and lands
                        // at 0.
                        poses.translate(0F, 0.018F * (float) Math.sin(progress * Math.PI), 0F);
                        face(poses, buffers, lerp(oldX, x, eased), lerp(oldZ, z, eased),
                                new Card(c.rank(), c.suit()), light, 1F);
                        poses.popPose();
                    } else {
                        // A moved card with no earlier spot drops into place using face's vertical
                        // lift instead of sliding.
                        float cardProgress = movingCards.contains(c.id()) ? progress : 1F;
                        face(poses, buffers, x, z, new Card(c.rank(), c.suit()), light, cardProgress);
                    }
                } else {
                    // Face-down cards are looked up by the same negative slot key that
                    // spiderPositions used; when a slot is new, its card is drawn at its final
                    // spot.
                    CardSpot old = previousPositions.get(-(column * 200 + i + 1));
                    float eased = progress * progress * (3F - 2F * progress);
                    back(poses, buffers, old == null ? x : lerp(old.x(), x, eased),
                            old == null ? z : lerp(old.z(), z, eased), light, 1F);
                }
            }
        }
    }

    private static float lerp(float before, float after, float progress) {
        return before + (after - before) * progress;
    }

    private static void president(PresidentState state, PoseStack poses, GeometryBuffers buffers,
            int light, float progress) {
        for (int seat = 0; seat < state.players(); seat++) {
            int count = state.handSize(Player.of(seat));
            // Spreads the hand over at most 0.54. For example, 13 cards give 0.045 each, and 20
            // cards give about 0.0284.
            float step = Math.min(0.045F, 0.54F / Math.max(1, count - 1));
            poses.pushPose();
            // Rotates into the seat's frame so the hand at local z 0.27 lies in front of that
            // seat.
            poses.mulPose(Axis.YP.rotationDegrees(PhysicalSeatLayout.worldDegrees(Player.of(seat))));
            for (int i = 0; i < count; i++)
                back(poses, buffers, -(count - 1) * step / 2F + i * step, 0.27F, light, 1F);
            poses.popPose();
        }
        if (!state.trick().isEmpty()) {
            poses.pushPose();
            for (int i = 0; i < state.trick().size(); i++) {
                float targetAngle = PhysicalSeatLayout.worldDegrees(state.trickLeader());
                if (progress < 1F) {
                    float sourceAngle = PhysicalSeatLayout.worldDegrees(state.trickLeader());
                    float sourceRadians = (float) Math.toRadians(sourceAngle);
                    float targetRadians = (float) Math.toRadians(targetAngle);
                    float sourceX = 0.27F * (float) Math.sin(sourceRadians);
                    float sourceZ = 0.27F * (float) Math.cos(sourceRadians);
                    // Aims at the centre of the resting card: the rest branch draws a corner at z
                    // -0.08, and adding CARD_H / 2 gives -0.08 + 0.053125 = -0.026875.
                    float targetLocalX = -0.12F + i * 0.06F + CARD_W / 2F;
                    float targetLocalZ = -0.026874993F;
                    // Rotates the local target by the leader's angle into table space, the same
                    // turn that the rest branch applies through mulPose.
                    float targetX = targetLocalX * (float) Math.cos(targetRadians)
                            + targetLocalZ * (float) Math.sin(targetRadians);
                    float targetZ = targetLocalZ * (float) Math.cos(targetRadians)
                            - targetLocalX * (float) Math.sin(targetRadians);
                    float eased = progress * progress * (3F - 2F * progress);
                    // Turns the short way round. For example, from 350 to 10 degrees, (10 - 350 +
                    // 540) % 360 - 180 = 20, so the card turns +20 degrees rather than -340.
                    float angle = sourceAngle + ((targetAngle - sourceAngle + 540F) % 360F - 180F) * eased;
                    poses.pushPose();
                    poses.translate(lerp(sourceX, targetX, eased),
                            0.12F * (float) Math.sin(progress * Math.PI),
                            lerp(sourceZ, targetZ, eased));
                    poses.mulPose(Axis.YP.rotationDegrees(angle));
                    // Centres the card on the translated point so it rotates about its middle
                    // while in flight.
                    face(poses, buffers, -CARD_W / 2F, -CARD_H / 2F, state.trick().get(i), light, 1F);
                    poses.popPose();
                } else {
                    poses.pushPose();
                    poses.mulPose(Axis.YP.rotationDegrees(targetAngle));
                    face(poses, buffers, -0.12F + i * 0.06F, -0.08F, state.trick().get(i), light, 1F);
                    poses.popPose();
                }
            }
            poses.popPose();
        }
    }

    private static void mat(PoseStack poses, GeometryBuffers buffers, int light) {
        quad(poses, buffers, MAT, -0.40F, -0.40F, 0.40F, 0.40F, 0F, 0F, 1F, 1F, light, 0F);
    }

    private static void die(PoseStack poses, GeometryBuffers buffers, float x, float z, int face, int light) {
        // floorMod keeps negative faces in range; for example, -1 maps to face 5 of the six-cell
        // strip.
        int f = Math.floorMod(face, 6);
        quad(poses, buffers, DICE, x - 0.055F, z - 0.055F, x + 0.055F, z + 0.055F,
                f / 6F, 0F, (f + 1) / 6F, 1F, light, 0F);
    }

    private static void face(PoseStack poses, GeometryBuffers buffers, float x, float z,
            Card card, int light, float progress) {
        poses.pushPose();
        // Raises an incoming card by up to 0.025 at progress 0, lowering it to the mat surface as
        // progress reaches 1.
        poses.translate(0F, 0.025F * (1F - progress), 0F);
        quad(poses, buffers, FACES, x, z, x + CARD_W, z + CARD_H, CardSheet.u0(card),
                CardSheet.v0(card), CardSheet.u1(card), CardSheet.v1(card), light, 0F);
        poses.popPose();
    }

    private static void back(PoseStack poses, GeometryBuffers buffers, float x, float z, int light, float progress) {
        poses.pushPose();
        poses.translate(0F, 0.025F * (1F - progress), 0F);
        quad(poses, buffers, BACK, x, z, x + CARD_W, z + CARD_H, 0F, 0F, 1F, 1F, light, 0F);
        poses.popPose();
    }

    private static void quad(PoseStack poses, GeometryBuffers buffers, Identifier texture,
            float x0, float z0, float x1, float z1, float u0, float v0, float u1, float v1, int light,
            float yOffset) {
        // Each quad sits 0.0005 above the previous one. For example, the 101st quad since the
        // reset is at 0.999 + 0.05 plus any offset.
        float y = 0.999F + yOffset + layer++ * 0.0005F;
        VertexConsumer consumer = buffers.getBuffer(RenderTypes.entityCutout(texture));
        // Corners run around the rectangle, each paired with the matching texture corner.
        float[][] points = {
                {x0, y, z0, u0, v0}, {x0, y, z1, u0, v1}, {x1, y, z1, u1, v1}, {x1, y, z0, u1, v0}
        };
        for (float[] p : points) {
            consumer.addVertex(poses.last(), p[0], p[1], p[2]).setColor(255, 255, 255, 255)
                    .setUv(p[3], p[4]).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light)
                    .setNormal(poses.last(), 0F, 1F, 0F);
        }
    }
}
