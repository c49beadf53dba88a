/*
 * Records one public fact per completed move and keeps a short rolling history of them. of() names
 * the action from the move and lists each square whose piece or count differs between the states
 * before and after. Under hidden-information rules it records only the seat, with "action" and no
 * squares. append() keeps the newest LIMIT entries.
 */
package com.obvora.core.game;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/** A compact public fact about one completed move. */
public record PublicMove(int number, int seat, String action, List<Integer> squares) {

    /** The most entries kept by {@link #append}. */
    public static final int LIMIT = 12;

    /** The action names a public move may carry. */
    private static final Set<String> ACTIONS = Set.of("move", "place", "pass", "roll", "draw", "claim", "action");

    /**
     * Seats are stored one-based (1 to 4), and at most 32 squares may be listed, each in 0 to 360.
     */
    public PublicMove {
        if (number < 1 || seat < 1 || seat > 4 || !ACTIONS.contains(action) || squares.size() > 32 || squares.stream().anyMatch(s -> s < 0 || s >= 361)) {
            throw new IllegalArgumentException("Invalid public move");
        }
        squares = List.copyOf(squares);
    }

    public static PublicMove of(int number, GameState before, Move move, GameState after) {
        if (before.rules().hiddenInformation()) {
            return new PublicMove(number, before.toMove().ordinal() + 1, "action", List.of());
        }
        // Pass is tested first because a pass is any empty path without a choice.
        String action = move.isPass() ? "pass" : move.isRoll() ? "roll" : move.isDraw() ? "draw" : "claim_draw".equals(move.promotion()) ? "claim" : move.path().size() > 1 ? "move" : move.path().size() == 1 ? "place" : "action";
        List<Integer> changed = new ArrayList<>();
        for (int i = 0; i < before.rules().squareCount(); i++) {
            if (!Objects.equals(before.pieceAt(i), after.pieceAt(i)) ||
                before.countAt(i) != after.countAt(i)) {
                changed.add(i);
            }
        }
        // Capping at 32 keeps the list within the constructor's limit. Player.ONE becomes seat 1.
        return new PublicMove(number, before.toMove().ordinal() + 1, action,
                changed.stream().limit(32).toList());
    }

    public static List<PublicMove> append(List<PublicMove> entries, PublicMove entry) {
        // With 12 entries, this keeps indices 1 to 11, so the list holds 12 after adding.
        var result = new ArrayList<>(entries.subList(Math.max(0, entries.size() - PublicMove.LIMIT + 1), entries.size()));
        result.add(entry);
        return List.copyOf(result);
    }
}
