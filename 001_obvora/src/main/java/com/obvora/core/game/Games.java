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
import com.obvora.core.yahtzee.YahtzeeRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/** The registry of every playable game, in registration order. */
public final class Games {

    /**
     * LinkedHashMap keeps registration order, which all() and ids() return. The map is written
     * only by register() during class initialization.
     */
    private static final Map<String, GameRules> BY_ID = new LinkedHashMap<>();

    static {
        // The order of these calls is the order of all() and ids(). Each rules object needs a
        // distinct id; the three Go sizes in particular must differ. A duplicate throws here,
        // which fails the class's initialization.
        register(ChessRules.INSTANCE);
        register(CheckersRules.INSTANCE);
        register(ReversiRules.INSTANCE);
        register(ConnectFourRules.INSTANCE);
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
    }

    private Games() {}

    private static void register(GameRules rules) {
        // putIfAbsent keeps the first registration, and the exception then rejects the second.
        if (BY_ID.putIfAbsent(rules.id(), rules) != null) {
            throw new IllegalStateException("Duplicate game id: " + rules.id());
        }
    }

    public static Optional<GameRules> get(String id) {
        // An unknown id gives an empty result rather than an exception. require() is the throwing
        // form.
        return Optional.ofNullable(BY_ID.get(id));
    }

    public static GameRules require(String id) {
        return get(id).orElseThrow(() -> new IllegalArgumentException("Unknown game: " + id));
    }

    public static List<GameRules> all() {
        // This returns a copy, so callers cannot change the registry through it.
        return List.copyOf(BY_ID.values());
    }

    public static List<String> ids() {
        return List.copyOf(BY_ID.keySet());
    }

    public static GameRules defaultGame() {
        // This returns the instance directly rather than looking up an id.
        return ChessRules.INSTANCE;
    }
}
