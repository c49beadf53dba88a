package com.obvora.core.game;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * A state that can be stored, rendered, and advanced by exactly one legal move.
 */
public interface GameState {

    /** A labelled figure shown beside the board. */
    record Info(String key, int value) {}

    GameRules rules();

    Player toMove();

    /** How many seats this state has. Two by default. */
    default int players() {
        return 2;
    }

    Piece pieceAt(int square);

    /** How many pieces stand on one square, for a board where pieces stack rather than
     *  sit one per square. */
    default int countAt(int square) {
        // This default only ever gives 0 or 1. A game whose pieces stack must override it, or
        // PublicMove will miss changes in a stack's size.
        return pieceAt(square) == null ? 0 : 1;
    }

    List<Move> legalMoves();

    /** Applies a candidate move, accepting only currently legal ones. */
    GameState apply(Move move);

    GameStatus status();

    /** Canonical storage form. Must round-trip through {@link GameRules#parse}. */
    String encode();

    /** The state as the seats in {@code viewers} may see it. A game whose whole state is shared returns the state itself. */
    default GameState viewFor(Set<Player> viewers) {
        return this;
    }

    /** Whether this state is everything there is to see, as opposed to one seat's private slice of it. */
    default boolean isFullView() {
        return true;
    }

    /** Figures worth showing beside the board: a deck size, a score, a streak. Empty by default. */
    default List<Info> info() {
        return List.of();
    }

    /** Whether this game's figures sit beside its hand of cards rather than above it. */
    default boolean infoBesideCards() {
        return false;
    }

    /** The machine key for the current phase, or null if the game has none. */
    default String phaseKey() { return null; }

    /** User-facing wrapper with strict legality checks. */
    default boolean isLegal(Move move) {
        // This relies on Move equality, so the path and the promotion must both match exactly.
        // Every call recomputes legalMoves().
        return legalMoves().contains(move);
    }

    /** True if the player to move has a pass available. */
    default boolean canPass() {
        return legalMoves().contains(Move.PASS);
    }

    /** True if the player to move has a draw available. */
    default boolean canDraw() {
        return legalMoves().contains(Move.DRAW);
    }

    /** True if the player to move has a roll available. */
    default boolean canRoll() {
        return legalMoves().contains(Move.ROLL);
    }

    /** Finds the first legal move selected by a clicked route and optional promotion choice. */
    default Optional<Move> findMove(int from, int to, String token) {
        // The first match in legalMoves() order wins. That order decides the result when several
        // moves fit the same clicks, such as a null choice against moves differing only by
        // promotion.
        for (Move move : legalMoves()) {
            if (move.matches(from, to, token)) {
                return Optional.of(move);
            }
        }
        return Optional.empty();
    }

    /** The legal moves that leave this square, i.e. the clicked moves from here. */
    default List<Move> movesFrom(int square) {
        return legalMoves().stream()
                .filter(move -> move.path().size() >= 2 && move.from() == square)
                .toList();
    }

    /** The first legal click-placement on a square, if any. */
    default Optional<Move> singleMoveAt(int square) {
        for (Move move : legalMoves()) {
            // isSingle() excludes empty-path moves, whose to() is -1.
            if (move.isSingle() && move.to() == square) {
                return Optional.of(move);
            }
        }
        return Optional.empty();
    }

    /** All legal click-placements on a square. */
    default List<Move> singleMovesAt(int square) {
        return legalMoves().stream()
                .filter(move -> move.isSingle() && move.to() == square)
                .toList();
    }
}
