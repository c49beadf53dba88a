package com.obvora.core.morris;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Nine Men's Morris. Stateless; the position carries all.
 *
 * <p>The board is a 7×7 grid of which twenty-four squares are points: three concentric squares
 * joined at their midpoints. Sixteen lines of three run along the sides of the squares and across
 * the joins; a man slides only to a point next to it on a line.
 *
 * <p>A game is drawn after a hundred slides in a row with no man placed or taken.
 *
 * @see MorrisState
 */
public final class MorrisRules implements GameRules {

    /** The singleton. */
    public static final MorrisRules INSTANCE = new MorrisRules();

    /** Game id. */
    public static final String ID = "morris";

    /** The board is 7×7. */
    static final int SIZE = 7;

    /** The sixteen lines of three, as squares; consecutive points of a line are adjacent. */
    public static final List<int[]> LINES = lines();

    /** The twenty-four points, ascending. */
    public static final List<Integer> POINTS = points();

    /** The points a man slides to from each square; empty for a square that is not a point. */
    static final List<List<Integer>> ADJACENT = adjacency();

    private MorrisRules() {}

    /** The square of a grid cell, counted row by row. */
    static int point(int col, int row) {
        // Column 3, row 1 is square 10; squares run from 0 to 48.
        return row * SIZE + col;
    }

    /**
     * Runs during class initialisation. POINTS and ADJACENT are built from LINES, so their fields
     * must stay declared after it, or they would read null.
     */
    private static List<int[]> lines() {
        // Each row is three (col, row) pairs with the middle point between the outer two, and
        // adjacency links only neighbours along it. The first row gives squares 0, 3 and 6: 0–3
        // and 3–6 are joined, but 0 and 6 are not.
        int[][] coords = {
            {0, 0, 3, 0, 6, 0}, {0, 6, 3, 6, 6, 6},
            {0, 0, 0, 3, 0, 6}, {6, 0, 6, 3, 6, 6},
            {1, 1, 3, 1, 5, 1}, {1, 5, 3, 5, 5, 5},
            {1, 1, 1, 3, 1, 5}, {5, 1, 5, 3, 5, 5},
            {2, 2, 3, 2, 4, 2}, {2, 4, 3, 4, 4, 4},
            {2, 2, 2, 3, 2, 4}, {4, 2, 4, 3, 4, 4},
            {0, 3, 1, 3, 2, 3}, {4, 3, 5, 3, 6, 3},
            {3, 0, 3, 1, 3, 2}, {3, 4, 3, 5, 3, 6},
        };
        List<int[]> lines = new ArrayList<>();
        for (int[] c : coords) {
            lines.add(new int[] {point(c[0], c[1]), point(c[2], c[3]), point(c[4], c[5])});
        }
        return Collections.unmodifiableList(lines);
    }

    private static List<List<Integer>> adjacency() {
        // A point is a man's slide only if a line joins them, so walking the lines gives every edge.
        List<List<Integer>> adjacent = new ArrayList<>();
        for (int p = 0; p < SIZE * SIZE; p++) adjacent.add(new ArrayList<>());
        for (int[] line : LINES) {
            link(adjacent, line[0], line[1]);
            link(adjacent, line[1], line[2]);
        }
        List<List<Integer>> shaped = new ArrayList<>();
        // Every square gets a list, empty for a non-point, so ADJACENT can be indexed by any
        // square from 0 to 48.
        for (int p = 0; p < SIZE * SIZE; p++) shaped.add(List.copyOf(adjacent.get(p)));
        return Collections.unmodifiableList(shaped);
    }

    private static void link(List<List<Integer>> adjacent, int a, int b) {
        // The contains checks keep each neighbour listed only once.
        if (!adjacent.get(a).contains(b)) adjacent.get(a).add(b);
        if (!adjacent.get(b).contains(a)) adjacent.get(b).add(a);
    }

    /** Every square that lies on a line, ascending. */
    private static List<Integer> points() {
        List<Integer> out = new ArrayList<>();
        for (int p = 0; p < SIZE * SIZE; p++) {
            for (int[] line : LINES) {
                if (line[0] == p || line[1] == p || line[2] == p) {
                    out.add(p);
                    break;
                }
            }
        }
        return List.copyOf(out);
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        return SIZE;
    }

    @Override
    public int height() {
        return SIZE;
    }

    @Override
    public GameState initial() {
        return MorrisState.initial();
    }

    @Override
    public GameState parse(String encoded) {
        return MorrisState.decode(encoded);
    }

    @Override
    public BoardStyle boardStyle() {
        return BoardStyle.MORRIS;
    }

    /** Only the twenty-four points. */
    @Override
    public boolean isPlayable(int square) {
        // Every point has a neighbour on its line, so a non-empty list marks exactly the
        // twenty-four points. A square outside 0 to 48 throws.
        return !ADJACENT.get(square).isEmpty();
    }
}
