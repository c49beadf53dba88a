package com.obvora.core.bot;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.List;

/**
 * A legal move of the view drawn at random with the given rng. It looks nowhere ahead, so it is the
 * fallback whenever a search fails, runs late or cannot be run.
 */
public final class RandomBot implements Bot {

    public static final RandomBot INSTANCE = new RandomBot();

    private RandomBot() {}

    /**
     * The level and budget are ignored. A view with no legal move at all gives {@link Move#PASS},
     * which the table then refuses unless passing is legal.
     */
    @Override
    public Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget) {
        List<Move> moves = view.legalMoves();
        return moves.isEmpty() ? Move.PASS : moves.get(rng.nextInt(moves.size()));
    }
}
