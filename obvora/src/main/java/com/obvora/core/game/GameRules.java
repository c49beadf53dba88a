package com.obvora.core.game;

import com.obvora.core.rng.Rng;

import java.util.List;
import java.util.Optional;

/**
 * Static rules of a game: geometry plus the starting position. Move generation and state live in
 * {@link GameState}.
 */
public interface GameRules {

    String id();

    /** Board width in cells. */
    int width();

    /** Board height in cells. */
    int height();

    GameState initial();

    /**
     * The starting position with any randomness settled by {@code rng}, for a game with
     * {@code players} players. Defaults to the deterministic {@link #initial()}.
     */
    default GameState initial(Rng rng, int players) {
        // rng and players are ignored here; a game with randomness or varying seats overrides
        // this.
        return initial();
    }

    /**
     * The starting position for a match played under {@code options}, for a game with
     * {@code players} players. Defaults to {@link #initial(Rng, int)}; a game with options
     * overrides this and applies the chosen arrangement.
     */
    default GameState initial(Rng rng, int players, GameOptions options) {
        // options are ignored by default. A game that declares options must override this, or its
        // choices never reach the starting position.
        return initial(rng, players);
    }

    /** The options this game declares. */
    default List<GameOption> options() {
        return List.of();
    }

    /** The declared option called {@code key}, if any. */
    default Optional<GameOption> option(String key) {
        // The first option wins if keys repeat; a game with no options always gives empty.
        return options().stream().filter(option -> option.key().equals(key)).findFirst();
    }

    /** Parses a game-state string previously produced by {@link GameState#encode()}. */
    GameState parse(String encoded);

    /** How this game's board is rendered. Defaults to a plain chequered board. */
    default BoardStyle boardStyle() {
        return BoardStyle.CHECKERED;
    }

    /** Fewest players a match of this game can be played with. */
    default int minPlayers() {
        return 2;
    }

    /** Most players a match of this game can be played with. */
    default int maxPlayers() {
        return 2;
    }

    /** Whether a match of this game can be played with {@code players} players. */
    default boolean allowsPlayers(int players) {
        // Both bounds are inclusive. With the defaults 2 and 2, only exactly two players are
        // allowed.
        return players >= minPlayers() && players <= maxPlayers();
    }

    /**
     * The result when {@code resigned} gives up in a match with {@code players} players: a loss
     * for a single player, a win for the other side with two, and a draw with more.
     */
    default GameStatus forfeitOutcome(Player resigned, int players) {
        if (players == 1) {
            return GameStatus.LOSS;
        }
        // Only with two players is there a single opponent to name as winner. With three or more,
        // the result falls through to a draw.
        if (players == 2) {
            return GameStatus.winFor(resigned.other());
        }
        return GameStatus.DRAW;
    }

    /**
     * Whether a player can know things another player doesn't, such as private hands. A
     * {@code true} here means states should be scrubbed per viewer ({@link GameState#viewFor}).
     */
    default boolean hiddenInformation() {
        return false;
    }

    /** Whether a move takes a whole column of the grid in one step. Defaults to {@code false}. */
    default boolean columnMoves() {
        return false;
    }

    /**
     * Whether {@code square} can ever hold anything. Defaults to the full rectangular grid; a game
     * with a shaped board overrides this, together with {@link #squareCount()},
     * {@link #square(int, int)}, {@link #file(int)} and {@link #rank(int)} as needed.
     */
    default boolean isPlayable(int square) {
        return true;
    }

    /** The number of squares in the backing array. For a plain grid this is the whole cell count. */
    default int squareCount() {
        // Must cover every index that square() can return; a shaped board may count more squares
        // than are playable.
        return width() * height();
    }

    /**
     * The index of the square at ({@code file}, {@code rank}); {@link #file} and {@link #rank}
     * must round-trip it.
     */
    default int square(int file, int rank) {
        // Row-major order. With width 8, file 3 and rank 2 give 2*8+3 = 19, and file(19) = 3,
        // rank(19) = 2.
        return rank * width() + file;
    }

    /** The file of {@code square} — its column. */
    default int file(int square) {
        // Round-trips only for squares from 0 up to squareCount() - 1.
        return square % width();
    }

    /** The rank of {@code square} — its row. */
    default int rank(int square) {
        return square / width();
    }
}
