/*
 * Enumerates the practice lessons, each tied to a game id string, and builds each lesson's stage-0
 * starting position. forGame finds a lesson by id and returns empty when none matches. Chess,
 * Connect Four and Crazy Eights positions are built here, and every other lesson comes from
 * PracticePositions.
 */
package com.obvora.core.practice;

import com.obvora.core.chess.ChessState;
import com.obvora.core.connectfour.ConnectFourState;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;

import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/** Registry of deterministic scripted-opponent practice lessons. */
public enum PracticeLesson {
    CHESS("chess"), CONNECT_FOUR("connect_four"), CRAZY_EIGHTS("crazy_eights"),
    CHECKERS("checkers"), REVERSI("reversi"), GO("go"), GO_13("go_13"), GO_19("go_19"),
    MORRIS("morris"), MANCALA("mancala"), BACKGAMMON("backgammon"), GO_FISH("go_fish"),
    HEARTS("hearts"), DOMINOES("dominoes"), LUDO("ludo"), GIN_RUMMY("gin_rummy"),
    CRIBBAGE("cribbage"), SPADES("spades"), GOMOKU("gomoku"), SEA_BATTLE("sea_battle"),
    FARKLE("farkle"), KLONDIKE("klondike"), SHOGI("shogi"),
    DOTS_BOXES("dots_boxes"), POKER("poker"), BLACKJACK("blackjack"), YAHTZEE("yahtzee"),
    SPIDER("spider"), CHINESE_CHECKERS("chinese_checkers"), PRESIDENT("president"),
    MAHJONG("mahjong"), CARROM("carrom"), TRUCO("truco");

    private final String gameId;
    PracticeLesson(String gameId) { this.gameId = gameId; }
    public String gameId() { return gameId; }
    /**
     * Linear scan over values(), so the first lesson whose gameId equals the argument wins.
     */
    public static Optional<PracticeLesson> forGame(String gameId) {
        return Arrays.stream(values()).filter(l -> l.gameId.equals(gameId)).findFirst();
    }
    public GameState initial() {
        return switch (this) {
            case CHESS -> ChessState.fromFen("4r1k1/8/8/8/8/8/8/3QK3 w - - 0 1");
            case CONNECT_FOUR -> connectFour();
            case CRAZY_EIGHTS -> crazyEights();
            default -> PracticePositions.initial(this);
        };
    }

    /**
     * Replays six drops in columns 4, 0, 6, 1, 4 and 2, each taking the first legal move whose
     * target modulo 7 equals that column. orElseThrow fails if a column has no legal move.
     */
    private static GameState connectFour() {
        GameState state = ConnectFourState.initial();
        for (int column : new int[] {4, 0, 6, 1, 4, 2}) {
            Move move = state.legalMoves().stream().filter(m -> m.to() % 7 == column)
                    .findFirst().orElseThrow();
            state = state.apply(move);
        }
        return state;
    }

    /**
     * The eight ids in occupied appear elsewhere in the encoded string. Every other id from 0 to
     * 51 goes into the comma-separated draw list, so no id is listed twice.
     */
    private static GameState crazyEights() {
        var occupied = Set.of(44, 5, 20, 37, 41, 0, 14, 28);
        var draw = IntStream.range(0, 52).filter(id -> !occupied.contains(id))
                .mapToObj(Integer::toString).collect(Collectors.joining(","));
        return CrazyEightsState.decode("2 1 -1 0 991 0 clubs 44 "
                + draw + " 5,20,37,41 0,14,28 F");
    }
}
