/*
 * Converts a token's progress into cell coordinates on a 15x15 Ludo board. Negative progress
 * places the token in its owner's corner yard. Progress 0..51 walks the shared 52-cell track,
 * starting 13 cells further along for each player. Higher values walk the home column, which is
 * drawn for the first player and rotated a quarter turn per player index.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.List;

/** 52-square route plus yard and home-column geometry. */
final class LudoGeometry {
	/**
	 * Built once at class load; position() hands out copies so callers cannot alter it.
	 */
	static final int[][] TRACK = buildTrack();

	static int[] position(Player player, int token, int progress) {
		if (progress < 0) {
			int[][] yards = {{1, 1}, {10, 1}, {10, 10}, {1, 10}};
			// Tokens fill a 2x2 block with 3-cell spacing: player 2, token 3 lands at (13, 13).
			return new int[] {yards[player.ordinal()][0] + token % 2 * 3,
					yards[player.ordinal()][1] + token / 2 * 3};
		}
		// Player 1 at progress 0 starts at track index 13.
		if (progress < 52) return TRACK[(player.ordinal() * 13 + progress) % 52].clone();
		// For the first player, 52..55 run from (1,7) to (4,7), and 56 lands on (6,7).
		int x = progress == 56 ? 6 : 1 + progress - 52, y = 7;
		// Each quarter turn maps (x, y) to (14 - y, x): the second player's progress 52 moves from
		// (1,7) to (7,1).
		for (int r = 0; r < player.ordinal(); r++) { int old = x; x = 14 - y; y = old; }
		return new int[] {x, y};
	}

	private static int[][] buildTrack() {
		List<int[]> p = new ArrayList<>();
		for (int x = 1; x <= 5; x++) p.add(new int[] {x, 6});
		for (int y = 5; y >= 0; y--) p.add(new int[] {6, y});
		p.add(new int[] {7, 0});
		p.add(new int[] {8, 0});
		for (int y = 1; y <= 5; y++) p.add(new int[] {8, y});
		for (int x = 9; x <= 14; x++) p.add(new int[] {x, 6});
		p.add(new int[] {14, 7});
		p.add(new int[] {14, 8});
		for (int x = 13; x >= 9; x--) p.add(new int[] {x, 8});
		for (int y = 9; y <= 14; y++) p.add(new int[] {8, y});
		p.add(new int[] {7, 14});
		p.add(new int[] {6, 14});
		for (int y = 13; y >= 9; y--) p.add(new int[] {6, y});
		for (int x = 5; x >= 0; x--) p.add(new int[] {x, 8});
		p.add(new int[] {0, 7});
		p.add(new int[] {0, 6});
		// The count check fails class loading if an edit to the segments breaks the route length.
		if (p.size() != 52) throw new IllegalStateException("Ludo route must contain 52 cells");
		return p.toArray(int[][]::new);
	}
}
