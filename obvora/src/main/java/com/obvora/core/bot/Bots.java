package com.obvora.core.bot;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;

import java.util.List;
import java.util.Set;

/**
 * The shipped computer players: which levels each game offers, how much each level may search,
 * and the move a seat's bot chooses.
 *
 * <p>Every level runs the same {@link SearchBot search}; only its budget differs. A game offers a
 * level when the search plays it soundly within that level's budget: the search learns something
 * from its look-ahead (pieces are won and lost, or games end within reach), a typical turn's moves
 * times their replies fit in the budget, so it sees every answer to every move, and the whole
 * budget is spent inside the level's time limit, so the level does not shrink when a server is
 * busy. Easy is offered wherever a bot can sit. A game with hidden information hands its bots
 * views that cannot be played forward, so it offers Easy alone; a one-seat game offers nothing.
 */
public final class Bots {

    /** A chosen move, and the fault that made it a random fallback (null when the search chose it). */
    public record Choice(Move move, Throwable fault) {

        /** Whether the search failed and the move was drawn at random instead. */
        public boolean fellBack() {
            return fault != null;
        }
    }

    private static final List<BotLevel> ALL = List.of(BotLevel.EASY, BotLevel.NORMAL, BotLevel.HARD);

    private static final List<BotLevel> EASY_ONLY = List.of(BotLevel.EASY);

    /**
     * Perfect-information games where every level plays soundly: a turn has a few dozen moves at
     * most, pieces are captured or games end within the playouts, and a position costs a few
     * microseconds, so Hard's whole budget takes well under its time (chess, the costliest,
     * about 150 ms).
     */
    private static final Set<String> EVERY_LEVEL = Set.of(
            "chess", "checkers", "reversi", "connect_four", "morris", "mancala");

    /**
     * Shogi: Normal sees every reply of a typical turn and takes about 130 ms, but a position costs
     * some forty microseconds, so Hard's budget would run past its time limit and be cut short.
     */
    private static final Set<String> UP_TO_NORMAL = Set.of("shogi");

    private Bots() {}

    /**
     * The levels {@code rules} offers, weakest first; empty when no bot can sit at it. The other
     * perfect-information games offer Easy alone: gomoku and the Go boards have far more moves a
     * turn (80 to 360) than Normal's budget can answer, and the Go boards share one guide, which
     * shows the 9×9 board's levels; Chinese checkers is a race without captures that ends far
     * beyond any playout, so a search learns nothing from looking ahead; in dots and boxes every
     * drawn line counts as a piece of the seat that drew it, so the search sees no difference
     * between taking a box and giving one away; and a carrom shot is simulated in milliseconds,
     * too costly for any search.
     */
    public static List<BotLevel> levels(GameRules rules) {
        if (rules.maxPlayers() < 2) {
            // The only seat belongs to the person playing.
            return List.of();
        }
        if (rules.hiddenInformation()) {
            return EASY_ONLY;
        }
        if (EVERY_LEVEL.contains(rules.id())) {
            return ALL;
        }
        if (UP_TO_NORMAL.contains(rules.id())) {
            return List.of(BotLevel.EASY, BotLevel.NORMAL);
        }
        return EASY_ONLY;
    }

    /**
     * The level a bot seated at {@code configured} actually plays: the strongest level the game
     * offers that is no stronger than the one configured, and Easy when none is.
     */
    public static BotLevel effectiveLevel(GameRules rules, BotLevel configured) {
        BotLevel playing = BotLevel.EASY;
        for (BotLevel level : levels(rules)) {
            if (level.compareTo(configured) <= 0) {
                playing = level;
            }
        }
        return playing;
    }

    /**
     * Whether the bot thinks off the server thread. Easy's budget is small enough to spend on the
     * server thread itself; the stronger levels think on a bot thread.
     */
    public static boolean thinks(GameRules rules, BotLevel configured) {
        return effectiveLevel(rules, configured) != BotLevel.EASY;
    }

    /**
     * How much a level may search. Each budget stops well inside the level's think time (none,
     * 300 ms and 1 s) even when positions are costly.
     */
    public static Budget playBudget(BotLevel level) {
        return switch (level) {
            case EASY -> Budget.nodes(48).within(15);
            case NORMAL -> Budget.nodes(3_000).within(200);
            case HARD -> Budget.nodes(20_000).within(700);
        };
    }

    /**
     * The move the bot in {@code seat} plays: a search within {@code budget} of the position as
     * that seat sees it. A full state handed in for a game with hidden information is scrubbed to
     * the seat's view first, so the bot never sees hidden hands. A fault inside the search falls
     * back to a random legal move, and the fault is kept in the choice.
     */
    public static Choice choose(GameRules rules, GameState view, Player seat, BotLevel configured,
                                Rng rng, Budget budget) {
        BotLevel playing = effectiveLevel(rules, configured);
        GameState seen = view;
        try {
            if (rules.hiddenInformation() && view.isFullView()) {
                seen = view.viewFor(Set.of(seat));
            }
            return new Choice(SearchBot.INSTANCE.choose(seen, seat, playing, rng, budget), null);
        } catch (RuntimeException | StackOverflowError fault) {
            return new Choice(RandomBot.INSTANCE.choose(seen, seat, playing, rng, budget), fault);
        }
    }

    /** Whether {@code seen} is exactly what {@code seat} may see of {@code full}. */
    public static boolean isSeatView(GameState full, GameState seen, Player seat) {
        return seen != null && full.viewFor(Set.of(seat)).encode().equals(seen.encode());
    }
}
