package com.obvora.core.game;

/**
 * A piece: a game-specific type plus an owner. Types are strings like "K", "R",
 * "s" rather than enums because the set differs per game.
 */
public record Piece(String type, Player owner) {

    public Piece {
        // An empty type is rejected. Equality on type and owner drives PublicMove's change
        // detection.
        if (type == null || type.isEmpty()) {
            throw new IllegalArgumentException("Piece type must not be empty");
        }
        if (owner == null) {
            throw new IllegalArgumentException("Piece owner must not be null");
        }
    }
}
