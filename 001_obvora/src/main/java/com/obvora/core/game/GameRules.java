package com.obvora.core.game;

import com.obvora.core.rng.Rng;

/**
 * Static metadata and the parsing entry point for a game.
 */
public interface GameRules {

    /** Stable identifier, e.g. "chess". */
    String id();

    /** Board dimensions. */
    int width();

    int height();

    /** Fresh, legal initial state. */
    GameState initial();

    /**
     * Fresh, legal initial state for {@code players} seats, drawing any random setup from {@code rng}. The default ignores both and returns {@link #initial()}.
     */
    default GameState initial(Rng rng, int players) {
        // Games with random setup or a variable seat count must override this. Otherwise rng and
        // players are ignored.
        return initial();
    }

    /** Reconstructs a full state from its stored representation. */
    GameState parse(String encoded);

    /** How this game's board is laid out. Defaults to a checkered grid. */
    default BoardStyle boardStyle() {
        return BoardStyle.CHECKERED;
    }

    /** Fewest and most seats this game accepts. Two seats by default. */
    default int minPlayers() {
        return 2;
    }

    default int maxPlayers() {
        return 2;
    }

    /** The result when a seat resigns or abandons a game of this many seats: a loss with one seat, a win for the other seat with two, and a draw with more. */
    default GameStatus forfeitOutcome(Player resigned, int players) {
        // other() pairs ONE with TWO, so with two seats the remaining seat wins. With three or
        // more seats the result is always DRAW, whoever resigned.
        return players == 1 ? GameStatus.LOSS : players == 2 ? GameStatus.winFor(resigned.other()) : GameStatus.DRAW;
    }

    /** True for games whose state a player cannot see all of, such as another hand's cards or unrevealed ships. */
    default boolean hiddenInformation() {
        return false;
    }

    /** True when moves are chosen by column rather than by individual square, as on a connect-four tray. */
    default boolean columnMoves() {
        return false;
    }

    /**
     * By default every square in the grid can be played.
     */
    default boolean isPlayable(int square) {
        return true;
    }

    /** Square indices are {@code rank * width + file}. */
    default int squareCount() {
        return width() * height();
    }

    default int square(int file, int rank) {
        // For example, with width 8, file 3 and rank 2 give square 19. file(19) is then 3 and
        // rank(19) is 2.
        return rank * width() + file;
    }

    default int file(int square) {
        // file and rank assume a square from 0 to squareCount() - 1.
        return square % width();
    }

    default int rank(int square) {
        return square / width();
    }
}
