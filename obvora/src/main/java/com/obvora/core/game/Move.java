package com.obvora.core.game;

import java.util.List;

/** A legal move, with an optional promotion choice. */
public record Move(List<Integer> path, String promotion) {

    /** The prefix of a token naming a move's whole route as comma-separated squares. */
    public static final String PATH_TOKEN = "path:";

    /** A pass: an empty path with no choice. */
    public static final Move PASS = new Move(List.of(), null);

    /** A draw: an empty path with the "draw" choice. */
    public static final Move DRAW = new Move(List.of(), "draw");

    /** A roll of the dice: an empty path with the "roll" choice. */
    public static final Move ROLL = new Move(List.of(), "roll");

    public Move {
        if (path == null) {
            throw new IllegalArgumentException("A move needs a path");
        }
        // The copy is immutable and rejects null elements. Record equality, and with it isLegal
        // and contains, compares paths element by element.
        path = List.copyOf(path);
    }

    public static Move of(int from, int to) {
        return new Move(List.of(from, to), null);
    }

    public static Move promote(int from, int to, String promotion) {
        return new Move(List.of(from, to), promotion);
    }

    /** A one-click placement on a square. */
    public static Move place(int to) {
        return new Move(List.of(to), null);
    }

    /** A one-click placement that must be chosen among alternatives. */
    public static Move place(int to, String choice) {
        return new Move(List.of(to), choice);
    }

    public boolean isPass() {
        return path.isEmpty() && promotion == null;
    }

    public boolean isDraw() {
        return path.isEmpty() && "draw".equals(promotion);
    }

    public boolean isRoll() {
        return path.isEmpty() && "roll".equals(promotion);
    }

    /** A one-click placement: a path of exactly one square. */
    public boolean isSingle() {
        return path.size() == 1;
    }

    public int from() {
        // An empty path gives -1. A single-square placement has from() equal to to().
        return path.isEmpty() ? -1 : path.get(0);
    }

    public int to() {
        return path.isEmpty() ? -1 : path.get(path.size() - 1);
    }

    /** Whether this move is the one a client's clicks described. The source and destination must match; a {@code path:} choice must then name this move's exact route, and any other choice must equal the promotion. */
    public boolean matches(int from, int to, String choice) {
        if (from() != from || to() != to) {
            return false;
        }
        if (choice != null && choice.startsWith(PATH_TOKEN)) {
            return hasPath(choice);
        }
        // With no choice, any move with a route matches whatever its promotion. An empty-path move
        // matches only if it has no promotion, so with from and to both -1 only PASS matches, not
        // DRAW or ROLL.
        return choice == null ? promotion == null || !path.isEmpty() : choice.equals(promotion);
    }

    /** Whether this move takes the very squares {@code token} names. */
    public boolean hasPath(String token) {
        // parsePath gives null for a malformed token, and path.equals(null) is false, so bad
        // tokens never match.
        return token != null && token.startsWith(PATH_TOKEN)
                && path.equals(parsePath(token.substring(PATH_TOKEN.length())));
    }

    /** The token that names this move's whole route. */
    public String pathToken() {
        StringBuilder token = new StringBuilder(PATH_TOKEN);
        for (int i = 0; i < path.size(); ++i) {
            // For example, path [12, 28] gives "path:12,28". An empty path gives "path:", which
            // parsePath rejects.
            token.append(i == 0 ? "" : ",").append(path.get(i));
        }
        return token.toString();
    }

    /** The squares a path token names, or null if it is not one. */
    private static List<Integer> parsePath(String body) {
        if (body.isEmpty()) {
            return null;
        }
        // A limit of -1 keeps trailing empty pieces, so "1,2," fails to parse instead of matching
        // [1, 2].
        String[] steps = body.split(",", -1);
        Integer[] squares = new Integer[steps.length];
        for (int i = 0; i < steps.length; ++i) {
            try {
                squares[i] = Integer.parseInt(steps[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return List.of(squares);
    }
}
