/*
 * Rebuilds, item by item, how the counters of a just-played mancala or backgammon move travel
 * between squares, so each item can be animated on its own. between checks both states and picks a
 * game routine by the rules id. Each routine replays the move on a copy of the old per-square
 * counts and records one Transfer per item, with the stack slot it leaves and the slot it lands
 * in. The list is returned only when the replayed counts equal the new state's counts; otherwise
 * the result is empty. Items that share a phase move together, and phases count up from zero.
 */
package com.obvora.neoforge.client;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Converts core move deltas into a stable sequence of single-item world animations. */
public final class CountedWorldMoveAnimation {
    /**
     * Mancala squares run from 0 to 15: player ONE's pits are 1 to 6 with its store at 7, and
     * player TWO's pits are 9 to 14 with its store at 8.
     */
    private static final int MANCALA_WIDTH = 8;
    private static final int MANCALA_SQUARES = 16;
    /**
     * Sowing order runs from ONE's pits up to ONE's store, then through TWO's pits from 14 down to
     * 9 and into TWO's store, then back to 1; a square's index in this array is its ring position.
     */
    private static final int[] MANCALA_RING = {1, 2, 3, 4, 5, 6, 7, 14, 13, 12, 11, 10, 9, 8};

    private CountedWorldMoveAnimation() {
    }

    /** Move one physical item from one state square to another at the given phase. */
    public record Transfer(int from, int to, Player owner, int fromSlot, int toSlot, int phase) {
        /**
         * Only owner, slots and phase are checked here; from and to are accepted as given.
         */
        public Transfer {
            if (owner == null || fromSlot < 0 || toSlot < 0 || phase < 0) {
                throw new IllegalArgumentException("Invalid counted transfer");
            }
        }
    }

    /** Return the world-space piece transfers for one completed, legal state move. */
    public static List<Transfer> between(GameState before, GameState after, int lastFrom, int lastTo) {
        // An empty list means no animation: a state or its rules is missing, the two states use
        // different rules, or both encode identically.
        if (before == null || after == null || before.rules() == null || after.rules() == null ||
                !before.rules().id().equals(after.rules().id()) || before.encode().equals(after.encode())) {
            return List.of();
        }
        return switch (before.rules().id()) {
            case "mancala" -> mancala(before, after, lastFrom, lastTo);
            case "backgammon" -> backgammon(before, after, lastFrom, lastTo);
            default -> List.of();
        };
    }

    /**
     * A mancala move places at a single pit, so houseIndex and putdown must match. The pit must
     * belong to the player to move, and placing there must be legal in the before state.
     */
    private static List<Transfer> mancala(GameState before, GameState after, int houseIndex, int putdown) {
        if (houseIndex != putdown || houseIndex < 0 || houseIndex >= MANCALA_SQUARES ||
                before.toMove() == null) {
            return List.of();
        }
        if (!isMancalaPit(before.toMove(), houseIndex) || !before.isLegal(Move.place(houseIndex))) {
            return List.of();
        }
        int[] old = counts(before, MANCALA_SQUARES);
        int[] expected = counts(after, MANCALA_SQUARES);
        // The sown pit must hold at least one stone, and no square of the result may be negative.
        if (old == null || expected == null || old[houseIndex] <= 0 || !nonNegative(expected)) {
            return List.of();
        }
        // A move neither creates nor removes stones, so a changed total means the states cannot be
        // matched.
        int total = Arrays.stream(old).sum();
        if (total != Arrays.stream(expected).sum()) {
            return List.of();
        }
        Player mover = before.toMove();
        int[] counts = old.clone();
        int stones = counts[houseIndex];
        List<Transfer> out = new ArrayList<>();
        int cursor = ringIndex(houseIndex);
        if (cursor < 0) {
            return List.of();
        }
        int phase = 0;
        int last = houseIndex;
        // Each pass lifts the top stone off the sown pit into the next ring square, one phase per
        // stone. Example: ONE sowing 3 stones from pit 5 starts at ring position 4 and drops into
        // 6, 7 and 14 at phases 0, 1 and 2.
        while (stones > 0) {
            cursor = (cursor + 1) % MANCALA_RING.length;
            int to = MANCALA_RING[cursor];
            // The opponent's store is passed over without using up a stone.
            if (to == storeOf(mover.other())) {
                continue;
            }
            // fromSlot is the index of the top item still in the source; toSlot is the count
            // already at the destination, which is the first free slot.
            int fromSlot = counts[houseIndex] - 1;
            counts[houseIndex]--;
            int toSlot = counts[to];
            counts[to]++;
            out.add(new Transfer(houseIndex, to, mover, fromSlot, toSlot, phase++));
            last = to;
            stones--;
        }
        // Capture: the last stone fell into one of the mover's own pits that was empty before, and
        // the facing pit holds stones. The lone stone and every stone from the facing pit go to
        // the mover's store in one shared phase. Example: for ONE, a last stone in pit 3 captures
        // from pit 11.
        if (last != storeOf(mover) && isMancalaPit(mover, last) && counts[last] == 1 &&
                counts[facing(last)] > 0) {
            int store = storeOf(mover);
            int fromSlot = counts[last] - 1;
            int toSlot = counts[store];
            out.add(new Transfer(last, store, mover, fromSlot, toSlot, phase));
            counts[last]--;
            counts[store]++;
            int opposite = facing(last);
            while (counts[opposite] > 0) {
                fromSlot = counts[opposite] - 1;
                toSlot = counts[store];
                out.add(new Transfer(opposite, store, mover, fromSlot, toSlot, phase));
                counts[opposite]--;
                counts[store]++;
            }
            phase++;
        }
        // When either row of pits is empty, every stone left in both rows goes to the store of its
        // own row, all in one phase after any capture; the owner field still names the mover.
        if (isMancalaRowEmpty(counts, Player.ONE) || isMancalaRowEmpty(counts, Player.TWO)) {
            int sweep = phase;
            for (Player player : new Player[] {Player.ONE, Player.TWO}) {
                for (int pit = firstPitOf(player); pit < firstPitOf(player) + MANCALA_WIDTH - 2; pit++) {
                    while (counts[pit] > 0) {
                        int fromSlot = counts[pit] - 1;
                        int store = storeOf(player);
                        int toSlot = counts[store];
                        out.add(new Transfer(pit, store, mover, fromSlot, toSlot, sweep));
                        counts[pit]--;
                        counts[store]++;
                    }
                }
            }
        }
        // Only a replay that reproduces the after state exactly is returned, as an immutable copy.
        return Arrays.equals(counts, expected) ? List.copyOf(out) : List.of();
    }

    /**
     * Backgammon squares run from 0 to 27. The move needs two distinct in-range squares, a player
     * to move, and Move.of(from, to) being legal in the before state.
     */
    private static List<Transfer> backgammon(GameState before, GameState after, int from, int to) {
        if (from < 0 || from >= 28 || to < 0 || to >= 28 || from == to || before.toMove() == null ||
                !before.isLegal(Move.of(from, to))) {
            return List.of();
        }
        Piles oldPiles = Piles.read(before);
        Piles newPiles = Piles.read(after);
        // Each player's piece total must be unchanged, and in both states no square may hold
        // pieces of both players.
        if (oldPiles == null || newPiles == null || !oldPiles.valid() || !newPiles.valid() ||
                oldPiles.total(Player.ONE) != newPiles.total(Player.ONE) ||
                oldPiles.total(Player.TWO) != newPiles.total(Player.TWO)) {
            return List.of();
        }
        Player mover = before.toMove();
        if (oldPiles.count(from, mover) <= 0) {
            return List.of();
        }
        // The replay works on copies, so oldPiles keeps the pre-move counts that the hit check
        // below reads.
        int[] c1 = oldPiles.one.clone();
        int[] c2 = oldPiles.two.clone();
        int[] moving = mover == Player.ONE ? c1 : c2;
        int movingFromSlot = moving[from] - 1;
        moving[from]--;
        List<Transfer> transfers = new ArrayList<>();
        int phase = 0;
        Player other = mover.other();
        // A hit: landing on a point held by exactly one opposing piece sends that piece to the
        // opponent's bar. It shares phase 0 with the mover's piece and is listed first.
        if (isPoint(to) && oldPiles.count(to, other) == 1) {
            int bar = BackgammonState.barOf(other);
            int fromSlot = workingFor(other, c1, c2)[to] - 1;
            int toSlot = workingFor(other, c1, c2)[bar];
            transfers.add(new Transfer(to, bar, other, fromSlot, toSlot, phase));
            workingFor(other, c1, c2)[to]--;
            workingFor(other, c1, c2)[bar]++;
        }
        // The mover's piece leaves from the top of its source stack. Its destination slot is read
        // after any hit has been removed.
        int fromSlot = movingFromSlot;
        int toSlot = moving[to];
        transfers.add(new Transfer(from, to, mover, fromSlot, toSlot, phase));
        moving[to]++;
        return Arrays.equals(c1, newPiles.one) && Arrays.equals(c2, newPiles.two) ?
                List.copyOf(transfers) : List.of();
    }

    /**
     * Squares for which BackgammonState.pointOf gives 1 or more count as board points; any other
     * square is never treated as a hit.
     */
    private static boolean isPoint(int square) {
        return BackgammonState.pointOf(square) >= 1;
    }

    private static int[] workingFor(Player player, int[] one, int[] two) {
        return player == Player.ONE ? one : two;
    }

    /**
     * A RuntimeException from countAt becomes null, which the caller turns into an empty
     * animation.
     */
    private static int[] counts(GameState state, int length) {
        try {
            int[] out = new int[length];
            for (int i = 0; i < length; i++) out[i] = state.countAt(i);
            return out;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    private static boolean nonNegative(int[] values) {
        for (int value : values) if (value < 0) return false;
        return true;
    }

    private static int ringIndex(int square) {
        for (int i = 0; i < MANCALA_RING.length; i++) if (MANCALA_RING[i] == square) return i;
        return -1;
    }

    private static int storeOf(Player player) {
        return player == Player.ONE ? MANCALA_WIDTH - 1 : MANCALA_WIDTH;
    }

    private static int firstPitOf(Player player) {
        return player == Player.ONE ? 1 : MANCALA_WIDTH + 1;
    }

    private static boolean isMancalaPit(Player player, int square) {
        int first = firstPitOf(player);
        return square >= first && square < first + MANCALA_WIDTH - 2;
    }

    /**
     * Returns the pit across the board (ONE's pit 1 faces TWO's pit 9), or -1 for stores and other
     * squares.
     */
    private static int facing(int square) {
        return isMancalaPit(Player.ONE, square) ? square + MANCALA_WIDTH :
                isMancalaPit(Player.TWO, square) ? square - MANCALA_WIDTH : -1;
    }

    private static boolean isMancalaRowEmpty(int[] counts, Player player) {
        for (int pit = firstPitOf(player); pit < firstPitOf(player) + MANCALA_WIDTH - 2; pit++) {
            if (counts[pit] != 0) return false;
        }
        return true;
    }

    /**
     * Backgammon per-square piece counts, split by owner into two arrays of 28.
     */
    private static final class Piles {
        private final int[] one;
        private final int[] two;

        private Piles(int[] one, int[] two) {
            this.one = one;
            this.two = two;
        }

        /**
         * Returns null when a count is negative, an occupied square has no owner or an owner other
         * than ONE or TWO, or the state throws.
         */
        static Piles read(GameState state) {
            try {
                int[] one = new int[28];
                int[] two = new int[28];
                for (int square = 0; square < one.length; square++) {
                    int count = state.countAt(square);
                    if (count < 0) return null;
                    if (count == 0) continue;
                    if (state.pieceAt(square) == null || state.pieceAt(square).owner() == null) return null;
                    if (state.pieceAt(square).owner() == Player.ONE) one[square] = count;
                    else if (state.pieceAt(square).owner() == Player.TWO) two[square] = count;
                    else return null;
                }
                return new Piles(one, two);
            } catch (RuntimeException ex) {
                return null;
            }
        }

        int count(int square, Player owner) {
            return owner == Player.ONE ? one[square] : two[square];
        }

        boolean valid() {
            for (int i = 0; i < one.length; i++) {
                if (one[i] < 0 || two[i] < 0 || (one[i] > 0 && two[i] > 0)) return false;
            }
            return true;
        }

        int total(Player owner) {
            return sum(owner == Player.ONE ? one : two);
        }

        private static int sum(int[] values) {
            return Arrays.stream(values).sum();
        }
    }
}
