package com.obvora.core.game;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * An immutable position: whose turn it is, what occupies each square, which moves are legal and
 * whether the game has ended.
 */
public interface GameState {

    GameRules rules();

    /** The player to move. */
    Player toMove();

    /** How many players are at the table. Defaults to two. */
    default int players() {
        // Matches the two-player defaults of GameRules.minPlayers and maxPlayers.
        return 2;
    }

    /** What is on a square, or {@code null} for an empty one. */
    Piece pieceAt(int square);

    /**
     * How many pieces are on a square, for games where a square can hold more than one. Defaults
     * to one for an occupied square and zero for an empty one.
     */
    default int countAt(int square) {
        // Never more than one by default; stacking games override this together with pieceAt.
        return pieceAt(square) == null ? 0 : 1;
    }

    /** All moves available right now. */
    List<Move> legalMoves();

    /** The position reached by playing {@code move}, which must be {@link #legalMoves() legal}. */
    GameState apply(Move move);

    /** Where the game stands. */
    GameStatus status();

    /** The canonical string from which {@link GameRules#parse} reconstructs this exact state. */
    String encode();

    /**
     * What {@code viewers} may be shown. Defaults to this state itself, which suits
     * perfect-information games.
     */
    default GameState viewFor(Set<Player> viewers) {
        // Returns this same instance. A game whose rules report hiddenInformation must override
        // this, or every viewer sees the full state.
        return this;
    }

    /** Whether this state contains everything, un-scrubbed. Defaults to {@code true}. */
    default boolean isFullView() {
        // Should be false for any state returned from an overriding viewFor that removed
        // something.
        return true;
    }

    /**
     * The match's running tally for a score overlay, as label-value pairs. Empty — the default —
     * means the game has no score to show.
     */
    default List<Info> info() {
        return List.of();
    }

    /**
     * Where the {@link #info() score} is shown: {@code false} (the default) above the board,
     * {@code true} beside the cards.
     */
    default boolean infoBesideCards() {
        return false;
    }

    /**
     * The active round's phase as a stable key for the client to localize, or {@code null} when
     * the game has no phase worth a label.
     */
    default String phaseKey() {
        return null;
    }

    /**
     * The game options this position was played under. Defaults to {@link GameOptions#DEFAULTS}.
     */
    default GameOptions options() {
        // A game declaring options overrides this to report the choices it was started with.
        return GameOptions.DEFAULTS;
    }

    /** Whether {@code move} is among the legal moves. */
    default boolean isLegal(Move move) {
        // Each of these checks calls legalMoves() anew and relies on Move equality; a costly
        // legalMoves is paid once per query.
        return legalMoves().contains(move);
    }

    /** Whether {@link Move#PASS} is currently available. */
    default boolean canPass() {
        return legalMoves().contains(Move.PASS);
    }

    /** Whether {@link Move#DRAW} is currently available. */
    default boolean canDraw() {
        return legalMoves().contains(Move.DRAW);
    }

    /** Whether {@link Move#ROLL} is currently available. */
    default boolean canRoll() {
        return legalMoves().contains(Move.ROLL);
    }

    /**
     * The first legal move that matches {@code from}, {@code to} and {@code promotion}, if any. Lets
     * a UI that knows only a from/to square recover the concrete move, including its full
     * {@link Move#path() path}.
     */
    default Optional<Move> findMove(int from, int to, String promotion) {
        // When several moves match, the order of legalMoves() decides which is returned.
        for (Move move : legalMoves()) {
            if (move.matches(from, to, promotion)) {
                return Optional.of(move);
            }
        }
        return Optional.empty();
    }

    /** The legal moves with a path of at least two squares that begins at {@code from}. */
    default List<Move> movesFrom(int from) {
        // Moves whose path has fewer than two squares are excluded before from() is compared.
        return legalMoves().stream()
                .filter(move -> move.path().size() >= 2 && move.from() == from)
                .toList();
    }

    /** The first single-hop legal move landing on {@code square}, if one exists. */
    default Optional<Move> singleMoveAt(int square) {
        for (Move move : legalMoves()) {
            // Only the first match is returned; singleMovesAt lists them all.
            if (move.isSingle() && move.to() == square) {
                return Optional.of(move);
            }
        }
        return Optional.empty();
    }

    /** Every single-hop legal move landing on {@code square}. */
    default List<Move> singleMovesAt(int square) {
        return legalMoves().stream().filter(move -> move.isSingle() && move.to() == square).toList();
    }

    /** One labelled number from the score overlay: the label key paired with its current value. */
    record Info(String key, int value) {}
}
