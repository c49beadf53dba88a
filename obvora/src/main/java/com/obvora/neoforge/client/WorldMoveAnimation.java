/*
 * Diffs two game snapshots square by square and turns the difference into animation motions.
 * between first requires both states to share a rules id, width, height and square count, and a
 * supported game id. It returns an empty list when these differ, when reading a state throws, or
 * when nothing changed. It sorts squares into removed, added and changed, and gives the reported
 * move first claim. It then pairs equal removed and added pieces as moves, and turns the leftovers
 * into removals, placements, flips or changes. The shared claimed array stops a later pass from
 * reusing a square an earlier move took.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Compares two board states and derives the piece motions between them.
 */
public final class WorldMoveAnimation {
	public enum Kind { MOVE, REMOVE, PLACE, FLIP, CHANGE }

	/**
	 * from and to are square indices. For REMOVE, PLACE, FLIP and CHANGE they hold the same
	 * square, after is null for REMOVE, and before is null for PLACE.
	 */
	public record Motion(Kind kind, Piece before, Piece after, int from, int to) {
		public Motion {
			Objects.requireNonNull(kind, "kind");
			if (from < 0 || to < 0) throw new IllegalArgumentException("Motion squares must be non-negative");
		}
	}

	private WorldMoveAnimation() {}

	/** Returns the motions that turn the board of {@code before} into the board of {@code current}. */
	public static List<Motion> between(GameState before, GameState current,
			int moveFrom, int moveTo) {
		if (before == null || current == null) return List.of();
		final GameRules oldRules, newRules;
		try {
			// Invalid snapshots yield no motions.
			oldRules = before.rules(); newRules = current.rules();
		} catch (RuntimeException invalidState) {
			// A state whose rules cannot be read is treated as unanimatable rather than
			// propagating the exception.
			return List.of();
		}
		if (oldRules == null || newRules == null
				|| !Objects.equals(oldRules.id(), newRules.id())
				|| oldRules.width() != newRules.width()
				|| oldRules.height() != newRules.height()) return List.of();
		String game = oldRules.id();
		if (!isSupported(game)) return List.of();
		int count = oldRules.squareCount();
		// A move index of -1 is accepted and means no reported move; anything below -1 or at or
		// past count rejects the whole diff.
		if (count <= 0 || newRules.squareCount() != count || invalidIndex(moveFrom, count)
				|| invalidIndex(moveTo, count)) return List.of();

		Piece[] oldBoard = new Piece[count], newBoard = new Piece[count];
		List<Integer> removed = new ArrayList<>(), added = new ArrayList<>();
		List<Integer> changed = new ArrayList<>();
		try {
			for (int i = 0; i < count; i++) {
				oldBoard[i] = before.pieceAt(i); newBoard[i] = current.pieceAt(i);
				Piece oldPiece = oldBoard[i], newPiece = newBoard[i];
				// Changed means both squares hold pieces that differ by equals; squares that are
				// unchanged, including empty ones, are not listed.
				if (oldPiece != null && newPiece == null) removed.add(i);
				else if (oldPiece == null && newPiece != null) added.add(i);
				else if (oldPiece != null && !oldPiece.equals(newPiece)) changed.add(i);
			}
		} catch (RuntimeException invalidState) {
			return List.of();
		}
		if (removed.isEmpty() && added.isEmpty() && changed.isEmpty()) return List.of();

		List<Motion> animations = new ArrayList<>();
		boolean[] claimed = new boolean[count];
		// The reported move takes priority over matching equal pieces.
		if (validDistinctMove(moveFrom, moveTo, count)
				&& oldBoard[moveFrom] != null && newBoard[moveFrom] == null
				&& newBoard[moveTo] != null) {
			animations.add(new Motion(Kind.MOVE, oldBoard[moveFrom], newBoard[moveTo],
					moveFrom, moveTo));
			claimed[moveFrom] = true; claimed[moveTo] = true;
			// A different owner on the destination square was captured.
			if (oldBoard[moveTo] != null && oldBoard[moveTo].owner() != newBoard[moveTo].owner()) {
				animations.add(new Motion(Kind.REMOVE, oldBoard[moveTo], null, moveTo, moveTo));
			}
		}
		// Pair each removed piece with the first unclaimed equal added piece as a move.
		for (int source : removed) {
			if (claimed[source]) continue;
			for (int destination : added) {
				if (claimed[destination] || !oldBoard[source].equals(newBoard[destination])) continue;
				animations.add(new Motion(Kind.MOVE, oldBoard[source], newBoard[destination],
						source, destination));
				claimed[source] = true; claimed[destination] = true; break;
			}
		}
		for (int source : removed) if (!claimed[source]) animations.add(new Motion(Kind.REMOVE,
				oldBoard[source], null, source, source));
		for (int destination : added) if (!claimed[destination]) animations.add(new Motion(Kind.PLACE,
				null, newBoard[destination], destination, destination));
		// Squares claimed by the reported move are skipped here, so their change is covered by
		// that MOVE.
		for (int square : changed) {
			if (claimed[square]) continue;
			Piece oldPiece = oldBoard[square], newPiece = newBoard[square];
			if ("reversi".equals(game) && oldPiece.owner() != newPiece.owner()) {
				animations.add(new Motion(Kind.FLIP, oldPiece, newPiece, square, square));
			} else if (oldPiece.owner() == newPiece.owner()) {
				animations.add(new Motion(Kind.CHANGE, oldPiece, newPiece, square, square));
			} else {
				// Owner changed outside Reversi: remove the old piece and place the new one.
				animations.add(new Motion(Kind.REMOVE, oldPiece, null, square, square));
				animations.add(new Motion(Kind.PLACE, null, newPiece, square, square));
			}
		}
		// The result is unmodifiable, ordered as reported move and capture, paired moves,
		// removals, placements, then changed squares.
		return List.copyOf(animations);
	}

	private static boolean isSupported(String id) {
		return "chess".equals(id) || "checkers".equals(id) || "reversi".equals(id)
				|| "go".equals(id) || "go_13".equals(id) || "go_19".equals(id)
				|| "morris".equals(id) || "connect_four".equals(id);
	}

	/**
	 * -1 stays valid so callers can pass "no move" without failing the range check.
	 */
	private static boolean invalidIndex(int value, int count) {
		return value < -1 || value >= count;
	}

	private static boolean validDistinctMove(int from, int to, int count) {
		return from >= 0 && from < count && to >= 0 && to < count && from != to;
	}
}
