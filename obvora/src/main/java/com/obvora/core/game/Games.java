/*
 * Keeps a fixed catalog of game rule sets keyed by their id, filled once by the static block when
 * the class is initialized and only read after that. The map keeps the order in which register is
 * called, so all and ids list games in that order. A repeated id throws during initialization, so
 * the class fails to load instead of quietly replacing a game. get returns an empty Optional for
 * an unknown id, require throws, and the list methods hand out copies.
 */
package com.obvora.core.game;

import com.obvora.core.backgammon.BackgammonRules;
import com.obvora.core.blackjack.BlackjackRules;
import com.obvora.core.carrom.CarromRules;
import com.obvora.core.checkers.CheckersRules;
import com.obvora.core.chess.ChessRules;
import com.obvora.core.chinesecheckers.ChineseCheckersRules;
import com.obvora.core.connectfour.ConnectFourRules;
import com.obvora.core.crazyeights.CrazyEightsRules;
import com.obvora.core.cribbage.CribbageRules;
import com.obvora.core.dominoes.DominoesRules;
import com.obvora.core.dotsboxes.DotsBoxesRules;
import com.obvora.core.farkle.FarkleRules;
import com.obvora.core.ginrummy.GinRummyRules;
import com.obvora.core.go.GoRules;
import com.obvora.core.gofish.GoFishRules;
import com.obvora.core.gomoku.GomokuRules;
import com.obvora.core.hearts.HeartsRules;
import com.obvora.core.klondike.KlondikeRules;
import com.obvora.core.ludo.LudoRules;
import com.obvora.core.mahjong.MahjongRules;
import com.obvora.core.mancala.MancalaRules;
import com.obvora.core.morris.MorrisRules;
import com.obvora.core.poker.PokerRules;
import com.obvora.core.president.PresidentRules;
import com.obvora.core.reversi.ReversiRules;
import com.obvora.core.seabattle.SeaBattleRules;
import com.obvora.core.shogi.ShogiRules;
import com.obvora.core.spades.SpadesRules;
import com.obvora.core.spider.SpiderRules;
import com.obvora.core.truco.TrucoRules;
import com.obvora.core.yahtzee.YahtzeeRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The catalog of registered games, in registration order. */
public final class Games {

    /**
     * A LinkedHashMap keeps insertion order, and that order is what all and ids return. register
     * is private and is called only from the static block, so the map does not change once
     * initialization is done.
     */
    private static final Map<String, GameRules> BY_ID = new LinkedHashMap<>();

    static {
        register(ChessRules.INSTANCE);
        register(CheckersRules.INSTANCE);
        register(ReversiRules.INSTANCE);
        register(ConnectFourRules.INSTANCE);
        // Three Go sizes are registered separately, so each must report its own id() or register
        // throws.
        register(GoRules.NINE);
        register(GoRules.THIRTEEN);
        register(GoRules.NINETEEN);
        register(MorrisRules.INSTANCE);
        register(MancalaRules.INSTANCE);
        register(BackgammonRules.INSTANCE);
        register(CrazyEightsRules.INSTANCE);
        register(GoFishRules.INSTANCE);
        register(HeartsRules.INSTANCE);
        register(DominoesRules.INSTANCE);
        register(LudoRules.INSTANCE);
        register(GinRummyRules.INSTANCE);
        register(CribbageRules.INSTANCE);
        register(SpadesRules.INSTANCE);
        register(GomokuRules.INSTANCE);
        register(SeaBattleRules.INSTANCE);
        register(FarkleRules.INSTANCE);
        register(KlondikeRules.INSTANCE);
        register(ShogiRules.INSTANCE);
        register(DotsBoxesRules.INSTANCE);
        register(PokerRules.INSTANCE);
        register(BlackjackRules.INSTANCE);
        register(YahtzeeRules.INSTANCE);
        register(SpiderRules.INSTANCE);
        register(ChineseCheckersRules.INSTANCE);
        register(PresidentRules.INSTANCE);
        register(MahjongRules.INSTANCE);
        register(CarromRules.INSTANCE);
        register(TrucoRules.INSTANCE);
    }

    private Games() {}

    private static void register(GameRules rules) {
        // putIfAbsent leaves the first entry in place and returns it on a clash, so a duplicate is
        // caught without overwriting the game already stored under that id.
        GameRules existing = BY_ID.putIfAbsent(rules.id(), rules);
        if (existing != null) {
            throw new IllegalStateException("Duplicate game id: " + rules.id());
        }
    }

    public static Optional<GameRules> get(String id) {
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** Like {@link #get} but throws on an unknown id. */
    public static GameRules require(String id) {
        return get(id).orElseThrow(() -> new IllegalArgumentException("Unknown game: " + id));
    }

    public static List<GameRules> all() {
        // List.copyOf returns an unmodifiable snapshot, so callers cannot change the catalog
        // through the returned list.
        return List.copyOf(BY_ID.values());
    }

    public static List<String> ids() {
        return List.copyOf(BY_ID.keySet());
    }

    /** Chess is the default game. */
    public static GameRules defaultGame() {
        // This returns the instance directly instead of looking it up by id; it is also registered
        // first, so it matches all().get(0).
        return ChessRules.INSTANCE;
    }
}
