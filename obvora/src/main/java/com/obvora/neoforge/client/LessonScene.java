/*
 * Collects the drawing instructions and move checks for one lesson picture as two lists. Builder
 * methods append one Mark or Proof per call, in call order, and build() freezes both lists into
 * the record. Every Mark shares one field layout. value and colour carry per-kind data such as
 * grid columns and rows or the two domino halves, and text carries a flag or a translation key.
 * Coordinates are in the fixed 320x200 space that LessonSceneArt scales to fit.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.List;

/** Small declarative lesson scene: marks to draw plus legal/illegal move proofs. */
record LessonScene(List<Mark> marks, List<Proof> proofs) implements VisualGuide.Diagram {
	/**
	 * Opaque ARGB colours (alpha byte FF) shared by the marks and the art code.
	 */
	static final int BLUE = 0xFF4083A8;
	static final int RED = 0xFFAD543E;
	static final int GREEN = 0xFF4D865A;
	static final int GOLD = 0xFFE1B14B;
	static final int INK = 0xFF493323;

	/**
	 * List.copyOf takes snapshots, so later Builder calls cannot change a built scene; it also
	 * rejects a null list or null elements.
	 */
	LessonScene { marks = List.copyOf(marks); proofs = List.copyOf(proofs); }

	static Builder scene() { return new Builder(); }

	/**
	 * x and y are the top-left corner, except for arrow, jump and line marks, where w and h are
	 * the signed offset to the second endpoint and may be negative.
	 */
	record Mark(String kind, int x, int y, int w, int h, int value, int colour, String text) { }

	/**
	 * legal records whether the described move is expected to be allowed.
	 */
	record Proof(String game, String encoded, int from, int to, String choice, boolean legal) { }

	/**
	 * Not thread-safe and reusable: build() copies the current lists, so adding more marks
	 * afterwards only affects later builds.
	 */
	static final class Builder {
		private final List<Mark> marks = new ArrayList<>();
		private final List<Proof> proofs = new ArrayList<>();

		Builder legal(String game, String encoded, int from, int to, String choice) {
			proofs.add(new Proof(game, encoded, from, to, choice, true));
			return this;
		}

		Builder illegal(String game, String encoded, int from, int to, String choice) {
			proofs.add(new Proof(game, encoded, from, to, choice, false));
			return this;
		}

		Builder add(String k, int x, int y, int w, int h, int v, int colour, String text) {
			marks.add(new Mark(k, x, y, w, h, v, colour, text));
			return this;
		}

		/**
		 * A negative id is drawn as the card back by the art code.
		 */
		Builder card(int id, int x, int y) { return add("card", x, y, 36, 51, id, 0, ""); }

		Builder spanish(int id, int x, int y) { return add("spanish", x, y, 36, 51, id, 0, ""); }

		Builder die(int face, int x, int y, int size) { return add("die", x, y, size, size, face, 0, ""); }

		/**
		 * Height keeps the tile's 32:44 proportion with integer division: width 32 gives 44, and
		 * width 24 gives 33.
		 */
		Builder mahjong(int type, int x, int y, int width) { return add("mahjong", x, y, width, width * 44 / 32, type, 0, ""); }

		Builder surface(int board, int x, int y, int size) { return add("surface", x, y, size, size, board, 0, ""); }

		/** centre, not top-left */
		Builder marble(int type, int cx, int cy, int size) { return add("marble", cx - size / 2, cy - size / 2, size, size, type, 0, ""); }

		/**
		 * The halves go into value and colour, and the text "h" or "v" tells the renderer which
		 * way to turn the tile.
		 */
		Builder domino(int a, int b, int x, int y, boolean horizontal) {
			return add("domino", x, y, horizontal ? 59 : 28, horizontal ? 28 : 59, a, b, horizontal ? "h" : "v");
		}

		/**
		 * "flip" makes the renderer turn the piece half a turn so that it faces the other side.
		 */
		Builder shogi(int type, int x, int y, int size, boolean opponent) { return add("shogi", x, y, size, size, type, 0, opponent ? "flip" : ""); }

		/** centre, not top-left */
		Builder stone(int owner, int cx, int cy, int size) { return add("stone", cx - size / 2, cy - size / 2, size, size, owner, 0, ""); }

		/**
		 * Centred like stone(); owner picks one of four colours, wrapping for values outside 0..3.
		 */
		Builder token(int owner, int cx, int cy, int size) { return add("token", cx - size / 2, cy - size / 2, size, size, owner, 0, ""); }

		/** whole grid footprint */
		Builder grid(int x, int y, int cols, int rows, int cell) { return add("grid", x, y, cols * cell, rows * cell, cols, rows, "cells"); }

		/**
		 * The footprint spans only the gaps between outermost points: 9 columns at cell 20 give
		 * 160 wide, where grid() would give 180.
		 */
		Builder crossings(int x, int y, int cols, int rows, int cell) { return add("grid", x, y, (cols - 1) * cell, (rows - 1) * cell, cols, rows, "points"); }

		/**
		 * The empty text makes the renderer treat this as points, spacing dots by (cols - 1) gaps.
		 */
		Builder dots(int x, int y, int cols, int rows, int step) { return add("dots", x, y, (cols - 1) * step, (rows - 1) * step, cols, rows, ""); }

		Builder rect(int x, int y, int w, int h, int colour) { return add("rect", x, y, w, h, 0, colour, ""); }

		Builder outline(int x, int y, int w, int h, int colour) { return add("outline", x, y, w, h, 0, colour, ""); }

		/** endpoints */
		Builder arrow(int ax, int ay, int bx, int by) { return add("arrow", ax, ay, bx - ax, by - ay, 0, 0, ""); }

		/** endpoints + clearance */
		Builder hop(int ax, int ay, int bx, int by, int clearance) { return add("jump", ax, ay, bx - ax, by - ay, clearance, 0, ""); }

		/** endpoints */
		Builder line(int ax, int ay, int bx, int by, int colour) { return add("line", ax, ay, bx - ax, by - ay, 0, colour, ""); }

		/** translation KEY, not prose */
		Builder text(String text, int cx, int y) { return add("text", cx, y, 0, 10, 0, INK, text); }

		/**
		 * Same as the key-only overload, but with a caller-chosen colour instead of INK.
		 */
		Builder text(String text, int cx, int y, int colour) { return add("text", cx, y, 0, 10, 0, colour, text); }

		/** compact translation KEY */
		Builder badge(String text, int cx, int y, int width) { return add("badge", cx - width / 2, y, width, 26, 0, 0, text); }

		/**
		 * An 18x18 box centred on the point; the colour travels in the colour field.
		 */
		Builder check(int cx, int cy) { return add("check", cx - 9, cy - 9, 18, 18, 0, GREEN, ""); }

		Builder cross(int cx, int cy) { return add("cross", cx - 9, cy - 9, 18, 18, 0, RED, ""); }

		LessonScene build() { return new LessonScene(marks, proofs); }
	}
}
