/*
 * Decides whether a game table draws its board and wraps board rendering in pose changes for
 * insert and removal animations. Progress comes from the block entity's transition start and
 * duration in game ticks plus the partial tick. Every push must be paired with pop, because push
 * adds a pose even when no transition runs.
 */
package com.obvora.neoforge.client;

import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.world.level.Level;

/**
 * Insert/removal timing and matrix placement for a single board model.
 *
 * <p>Transition kinds: 0 none, 1 insert, 2 remove. Scaling pivots around the
 * tabletop height.
 */
final class BoardFittingAnimation {
	private static final float INSERT_LIFT = .30f;
	private static final float REMOVE_LIFT = .30f;
	private static final float REMOVE_TOWARD_FRONT = .20f;
	private static final float REMOVE_TILT = 11f;
	private static final float POP_IN_END = .28f;
	private static final float SHRINK_START = .65f;
	private static final float BOARD_PIVOT_Y = .9375f;

	private BoardFittingAnimation() { }

	/**
	 * A board is hidden before an insert starts and shown while playable; otherwise it shows only
	 * until a transition finishes, so a removal stays visible.
	 */
	static boolean showsBoard(GameTableBlockEntity t, float delta) {
		if (t.boardTransitionKind() == 1
				&& progress(t, delta) <= 0f) return false;
		if (t.isPlayable()) return true;
		return t.boardTransitionKind() != 0
				&& progress(t, delta) < 1f;
	}

	static void push(GameTableBlockEntity t, PoseStack poses, float delta) {
		poses.pushPose();
		int kind = t.boardTransitionKind();
		// Returns after pushPose, so the caller's pop still balances the stack.
		if (kind == 0) return;
		float p = progress(t, delta);
		float scale = 1f;
		if (kind == 1) {
			// Insert pops in over the first 28% with a cubic ease, then settles down from 0.30. At
			// p = 0.14, pop is 0.5 and scale is 0.875.
			float pop = phase(p, 0f, POP_IN_END);
			scale = 1f - (1f - pop) * (1f - pop) * (1f - pop);
			float settle = smooth(phase(p, POP_IN_END, 1f));
			poses.translate(0f, INSERT_LIFT * (1f - settle), 0f);
		} else if (kind == 2) {
			// Removal lifts, moves toward the front and tilts over the first 65%, then shrinks to
			// zero.
			float lift = smooth(phase(p, 0f, SHRINK_START));
			poses.translate(0f, REMOVE_LIFT * lift, REMOVE_TOWARD_FRONT * lift);
			poses.mulPose(Axis.XP.rotationDegrees(-REMOVE_TILT * lift));
			scale *= 1f - smooth(phase(p, SHRINK_START, 1f));
		}
		// Scaling about y = 0.9375 keeps the board on the tabletop while it grows or shrinks.
		poses.translate(0f, BOARD_PIVOT_Y, 0f);
		poses.scale(scale, scale, scale);
		poses.translate(0f, -BOARD_PIVOT_Y, 0f);
	}

	static void pop(PoseStack poses) {
		poses.popPose();
	}

	/**
	 * With no level the transition counts as done. With start 100, duration 20, time 110 and delta
	 * 0.5, progress is 0.525; duration is kept at least 1.
	 */
	private static float progress(GameTableBlockEntity t, float delta) {
		Level level = t.getLevel();
		if (level == null) return 1f;
		int duration = Math.max(1, t.boardTransitionDuration());
		double now = level.getGameTime() + delta;
		return Math.clamp((float) ((now - t.boardTransitionStart()) / duration), 0f, 1f);
	}

	private static float smooth(float t) {
		return t * t * (3f - 2f * t);
	}
	/**
	 * Maps progress between from and to onto 0..1, clamped at both ends.
	 */
	private static float phase(float progress, float from, float to) {
		return Math.clamp((progress - from) / (to - from), 0f, 1f);
	}
}
