package com.obvora.core.bot;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

/** A computer player: picks one move for a seat from what that seat may see. */
@FunctionalInterface
public interface Bot {

    /**
     * A move for {@code seat}, which should be among {@code view.legalMoves()}. The view is the
     * seat's own, so hidden hands stay hidden; {@code rng} settles every random choice and
     * {@code budget} bounds how much looking ahead is done.
     */
    Move choose(GameState view, Player seat, BotLevel level, Rng rng, Budget budget);
}
