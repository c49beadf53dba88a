package com.obvora.core.game;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * The outcome of a game. A finished game is either a draw (no winners), a loss
 * for everyone, one winner, or several winners sharing one result.
 *
 * <p>{@link #winners()} is always a set. The single-winner accessor answers for
 * the first seat of the set.
 */
public final class GameStatus {

    /** A game that has not finished yet. */
    public static final GameStatus IN_PROGRESS = new GameStatus(false, Set.of(), false);

    /** The standard draw: the game is over and nobody wins. */
    public static final GameStatus DRAW = new GameStatus(true, Set.of() , false);

    /** A finished game that nobody won and that is not a draw. */
    public static final GameStatus LOSS = new GameStatus(true, Set.of(), true);

    /**
     * These are built through winFor, so they equal later winFor(ONE) or winFor(TWO) results by
     * equals(). They are not the same instance.
     */
    public static final GameStatus ONE_WINS = winFor(Player.ONE);
    public static final GameStatus TWO_WINS = winFor(Player.TWO);

    private final boolean over;
    private final Set<Player> winners;
    private final boolean loss;

    private GameStatus(boolean over, Set<Player> winners, boolean loss) {
        this.over = over;
        // EnumSet.copyOf throws on an empty non-EnumSet collection, hence the empty check. The
        // copy also keeps winners in seat order for winner() and toString(), and later changes to
        // the caller's set do not affect it.
        this.winners = winners.isEmpty() ? Set.of() : Collections.unmodifiableSet(EnumSet.copyOf(winners));
        this.loss = loss;
    }

    public static GameStatus winFor(Player player) {
        return winFor(Set.of(Objects.requireNonNull(player)));
    }

    /** A win shared by several seats. The set must name at least one seat. */
    public static GameStatus winFor(Set<Player> winners) {
        if (winners.isEmpty()) {
            throw new IllegalArgumentException("A win needs a winning seat");
        }
        return new GameStatus(true, winners, false);
    }

    /**
     * The shared loss result. The {@code player} parameter is only checked for
     * null; the same {@link #LOSS} instance is returned for every seat.
     */
    public static GameStatus lossFor(Player player) {
        Objects.requireNonNull(player);

        // Every seat gets this same instance, so a loss never records who lost.
        return LOSS;
    }

    public boolean isOver() {
        return over;
    }

    public boolean isDraw() {
        // DRAW and LOSS both have no winners and are over. Only the loss flag tells them apart.
        return over && winners.isEmpty() && !loss;
    }

    /** True for a result nobody won that is not a draw. */
    public boolean isLoss() {
        return loss;
    }

    /**
     * The winning seats: empty while a game is in progress, drawn or lost, one for a single winner, and more where several shared a result. The set is unmodifiable.
     */
    public Set<Player> winners() {
        return winners;
    }

    /** The first winning seat in seat order, if any. */
    public Optional<Player> winner() {
        return winners.stream().findFirst();
    }

    @Override
    public boolean equals(Object other) {
        // All three fields take part, so DRAW and LOSS are unequal even though neither has
        // winners.
        return other instanceof GameStatus s
                && over == s.over
                && loss == s.loss
                && winners.equals(s.winners);
    }

    @Override
    public int hashCode() {
        return Objects.hash(over, winners, loss);
    }

    @Override
    public String toString() {
        if (!over) {
            return "IN_PROGRESS";
        } else if (loss) {
            return "LOSS";
        } else if (winners.isEmpty()) {
            return "DRAW";
        } else if (winners.size() == 1) {
            return winner().orElseThrow() + "_WINS";
        }
        // Shared wins print the set, for example "[ONE, THREE]_WIN".
        return winners + "_WIN";
    }
}
