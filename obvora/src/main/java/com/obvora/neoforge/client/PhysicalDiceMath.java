/*
 * Client-side dice helpers. motion turns roll progress and a per-die seed into a tumbling rotation
 * and a bounce height, and support turns that pose into the height that keeps the rotated cube
 * above the table. faces lays out a die's six values around a chosen top. The remaining checks
 * compare two Yahtzee or Farkle states and accept a transition only when it matches a single roll
 * or a hold toggle, with everything else unchanged. All methods are static and keep no state.
 */
package com.obvora.neoforge.client;

import com.obvora.core.farkle.FarkleState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.yahtzee.YahtzeeCategory;
import com.obvora.core.yahtzee.YahtzeeState;

import java.util.Arrays;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Client-side dice motion and roll-validation helpers. */
final class PhysicalDiceMath {
    private static final float PI = (float) Math.PI;

    private PhysicalDiceMath() {
    }

    record Motion(float rx, float ry, float rz, float bounce) {
    }

    static Motion motion(float progress, int seed, float half) {
        var t = Math.max(0F, Math.min(1F, progress));
        var settled = t * t * (3F - 2F * t);
        // Spin falls from 1 to 0 as the die settles; at t = 1, rx and rz reach 0 and ry reaches
        // the resting yaw.
        var spin = (float) Math.pow(1F - settled, 1.18F);
        // Bounce peaks at mid-roll at about 0.744 × half (0.85 × 1 × 0.875) and is forced to 0
        // once the roll completes.
        var bounce = t >= 1F ? 0F : half * 0.85F
            * (float) Math.sin(t * PI) * (1F - 0.25F * t);
        // Resting yaw is seed × 37 degrees mod 360; seed 3 gives 111°. floorMod keeps negative
        // seeds in range.
        var yaw = Math.floorMod(seed * 37, 360) * PI / 180F;
        return new Motion(
            spin * (3.4F * PI + seed * 0.31F),
            yaw + spin * (4.6F * PI + seed * 0.47F),
            spin * (2.7F * PI + seed * 0.23F),
            bounce
        );
    }

    static float support(Motion motion, float half, float verticalScale) {
        var rotation = new Quaternionf().rotateXYZ(motion.rx(), motion.ry(), motion.rz());
        // Summing the absolute vertical components of the rotated unit axes gives the cube's
        // vertical half-extent relative to half: 1 when axis-aligned, and about 1.414 when turned
        // 45° about X.
        var x = Math.abs(rotation.transform(new Vector3f(1F, 0F, 0F)).y);
        var y = Math.abs(rotation.transform(new Vector3f(0F, 1F, 0F)).y);
        var z = Math.abs(rotation.transform(new Vector3f(0F, 0F, 1F)).y);
        return half * verticalScale * (x + y + z) + motion.bounce() * verticalScale;
    }

    /** Face values for top, bottom, front, back, left and right, with the given value on top. */
    static int[] faces(int top) {
        var value = Math.max(1, Math.min(6, top));
        // Opposite faces sum to 7, so a top of 1 or 6 would clash with front 1 and uses 2 instead.
        var front = value == 1 || value == 6 ? 2 : 1;
        var left = 1;
        // Left is the smallest value not on the top, bottom, front or back faces; top 3 gives {3,
        // 4, 1, 6, 2, 5}.
        while (left == value || left == 7 - value || left == front || left == 7 - front) {
            left++;
        }
        return new int[] { value, 7 - value, front, 7 - front, left, 7 - left };
    }

    /**
     * Bit i of heldMask marks die i as held; null or different-length arrays fail.
     */
    static boolean heldValuesUnchanged(int[] before, int[] after, int heldMask) {
        if (before == null || after == null || before.length != after.length) {
            return false;
        }
        for (var i = 0; i < before.length; i++) {
            if ((heldMask & (1 << i)) != 0 && before[i] != after[i]) {
                return false;
            }
        }
        return true;
    }

    static boolean validYahtzeeRoll(YahtzeeState before, YahtzeeState after) {
        // A roll keeps the players, round, turn and held mask unchanged and adds exactly one roll,
        // and it is refused once the game is over.
        if (before.status().isOver()
            || after.dice().stream().anyMatch(value -> value < 1 || value > 6)
            || before.players() != after.players()
            || before.round() != after.round()
            || before.rolls() + 1 != after.rolls()
            || before.toMove() != after.toMove()
            || before.heldMask() != after.heldMask()) {
            return false;
        }
        // Scores and bonuses are compared only for seats below players().
        for (var player : Player.values()) {
            if (player.ordinal() < before.players()) {
                if (before.yahtzeeBonus(player) != after.yahtzeeBonus(player)) {
                    return false;
                }
                for (var category : YahtzeeCategory.values()) {
                    if (before.score(player, category) != after.score(player, category)) {
                        return false;
                    }
                }
            }
        }
        return heldValuesUnchanged(
            before.dice().stream().mapToInt(Integer::intValue).toArray(),
            after.dice().stream().mapToInt(Integer::intValue).toArray(),
            before.heldMask()
        );
    }

    /** The no-roll state change created only by toggling Yahtzee die-hold state. */
    static boolean yahtzeeHoldOnly(YahtzeeState before, YahtzeeState after) {
        // Everything except the held mask must match, including each die value, and the mask must
        // differ.
        if (before.players() != after.players()
            || before.round() != after.round()
            || before.rolls() != after.rolls()
            || before.toMove() != after.toMove()
            || before.heldMask() == after.heldMask()
            || !before.dice().equals(after.dice())) {
            return false;
        }
        for (var player : Player.values()) {
            if (player.ordinal() < before.players()) {
                if (before.yahtzeeBonus(player) != after.yahtzeeBonus(player)) {
                    return false;
                }
                for (var category : YahtzeeCategory.values()) {
                    if (before.score(player, category) != after.score(player, category)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    static boolean validFarkleRoll(FarkleState before, FarkleState after) {
        if (before.status().isOver()) {
            return false;
        }
        // The throw counter must rise by exactly one, with scores unchanged and six dice
        // afterwards.
        if (before.players() != after.players()
            || before.toMove() != after.toMove()
            || farkleThrows(before) + 1 != farkleThrows(after)
            || !Arrays.equals(before.scores(), after.scores())
            || before.finalStarter() != after.finalStarter()
            || before.finalMask() != after.finalMask()
            || after.dice().length != 6) {
            return false;
        }
        // With no dice before, this is an opening throw: all six dice must be active and the turn
        // score must be 0.
        if (before.dice().length == 0) {
            return after.activeDiceMask() == 0b111111 && after.turnScore() == 0;
        }
        // Otherwise the change must match some legal "roll" move, whose to mask marks the dice set
        // aside. With active 0b111111 and to 0b000011, active becomes 0b111100 and dice 0 and 1
        // keep their values; if no dice remain, all six become active again.
        for (Move move : before.legalMoves()) {
            if (!"roll".equals(move.promotion())) {
                continue;
            }
            var remaining = before.activeDiceMask() & ~move.to();
            var expectedMask = remaining == 0 ? 0b111111 : remaining;
            if (expectedMask == after.activeDiceMask()
                && after.turnScore()
                    == before.turnScore() + FarkleState.scoreDice(before.dice(), move.to())
                && heldValuesUnchanged(
                    before.dice(),
                    after.dice(),
                    ~expectedMask & 0b111111
                )) {
                return true;
            }
        }
        return false;
    }

    private static int farkleThrows(FarkleState state) {
        // Reads the throw count from the ninth whitespace-separated field of the encoded state.
        return Integer.parseInt(state.encode().split("\\s+")[8]);
    }
}
