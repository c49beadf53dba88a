/*
 * Tells whether one Ludo state can follow another in a single client step, comparing only the
 * views returned by viewFor with no viewers. When before has no die showing, only a throw fits:
 * same mover, unchanged tokens, a die of 1..6 and the throw counter up by one. Otherwise after
 * must show no die, and each legal move of a full-information rebuild is applied until one matches
 * after's public fields. Any runtime failure while decoding or applying counts as not following.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.ludo.LudoState;

import java.util.Set;

/**
 * Pure replay rule for one Ludo client state step. A throw reveals only the public die; a
 * move is replayed on a full-information copy of the state.
 */
public final class LudoAnimation {
	private LudoAnimation() { }

	public static boolean follows(LudoState before, LudoState after) {
		if (before == null || after == null) return false;
		LudoState b = publicState(before);
		LudoState a = publicState(after);
		if (b.players() != a.players()) return false;
		if (b.die() == 0) {
			return !b.status().isOver() && a.die() >= 1 && a.die() <= 6
					&& b.toMove() == a.toMove() && throwsOf(a) == throwsOf(b) + 1
					&& samePosition(b, a);
		}
		// A finished game accepts no further move, and a move clears the die.
		if (a.die() != 0 || b.status().isOver()) return false;
		try {
			// Rebuilds through the encoding with its last character set to F so legalMoves() can
			// run on a full-information copy.
			LudoState full = LudoState.decode(withFullFlag(b.encode()));
			for (Move move : full.legalMoves())
				if (samePublic(full.apply(move).viewFor(Set.of()), a)) return true;
			return false;
		} catch (RuntimeException ignored) {
			return false;
		}
	}

	private static LudoState publicState(LudoState state) { return state.viewFor(Set.of()); }

	private static String withFullFlag(String encoded) {
		return encoded.substring(0, encoded.length() - 1) + "F";
	}

	private static int throwsOf(LudoState state) {
		// Reads the seventh whitespace-separated field of the encoding; a shorter encoding throws.
		return Integer.parseInt(state.encode().split("\\s+")[6]);
	}

	private static boolean samePublic(LudoState a, LudoState b) {
		return a.players() == b.players() && a.toMove() == b.toMove() && a.die() == b.die()
				&& throwsOf(a) == throwsOf(b) && samePosition(a, b);
	}

	private static boolean samePosition(LudoState a, LudoState b) {
		// Only seats below players() are compared, four tokens each.
		for (Player p : Player.values())
			for (int t = 0; t < 4; t++)
				if (p.ordinal() < a.players() && a.tokenProgress(p, t) != b.tokenProgress(p, t))
					return false;
		return true;
	}
}
