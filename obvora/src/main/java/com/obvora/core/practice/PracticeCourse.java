/*
 * Builds the starting position for each stage of a practice lesson. Stage 0 is the lesson's own
 * initial state, and stages 1 and 2 are fixed positions chosen per game. Positions are made in one
 * of four ways: parsing a serialized state through the game's registered rules, building a state
 * type directly, replaying moves from an initial state, or dealing with a fixed seed and then
 * taking legal moves. Private helpers build board strings, comma-separated lists and card lists
 * that leave out cards already placed. afterMove lets the caller adjust the state after a move,
 * and the only case it changes is a riichi in the last mahjong stage.
 */
package com.obvora.core.practice;

import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.cards.Card;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.chess.ChessState;
import com.obvora.core.chinesecheckers.ChineseCheckersState;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.shogi.ShogiState;
import com.obvora.core.truco.TrucoPractice;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public final class PracticeCourse {
    /**
     * Number of stages per lesson. initial accepts indexes 0 to SIZE-1, and the last index selects
     * the "second" variant in each case.
     */
    public static final int SIZE = 3;
    /**
     * Serialized fixture states given to parse. Their layout is defined by each game's rules
     * parser, so they must be edited to match that parser rather than by hand.
     */
    private static final String DOMINO_DRAW = "D1|2|1|1|0|0|-7150017515813319206|0|"
            + "0,0,0,0,|14,15,12,23,19,17,26,27,5,11,3,13,2,25|"
            + "10:1:4,22:4:4,24:4:6,6:6:0,0:0:0,1:0:1,9:1:3,18:3:3,20:3:5,16:5:2,8:2:1,7:1:1,|"
            + "4;21;;;|F";
    private static final String CRIB_FIFTEEN = "C1 1 1 0 1 5 0 1 842232073565336278 6,11 "
            + "44,15,0,30,13,45,18,16,4,34,33,8,14,19,46,31,24,3,39,37,42,32,21,49,47,35,7,40,1,11,"
            + "36,27,20,22,43,50,51,48,12 2,5,10,6 9 17 26,29,38,41 23,25,28 26,29,38,41 17,23,25,28 F";
    private static final String CRIB_PAIR = "C1 1 1 1 0 17 0 1 842645194576635702 0,0 "
            + "23,7,5,40,18,39,26,0,25,49,32,43,34,20,29,36,35,42,9,24,50,47,8,13,1,27,19,17,38,30,33,28,48,41,21,"
            + "14,10,44,2 3,22,4,31 16 6,37 11,12,15 45,46,51 6,11,12,15 37,45,46,51 F";
    private static final String MAHJONG_READY = "RJ1:C7A1m8tNctYAAAAAAAAAAAAAAAAAAAABAAAAAAAAAAAAAAAAAAAAIf//////////AAAAAP//////////AAAAAAAAAAAAAAAAAAAAAAAAAEUAAAAPAQAAAAAAAAQAAHUwAAB1MAAAdTAAAHUwAAAABAAAAAAAAAAAAAAAAAAAAAAAAAAEAAAAAgAAAAEAAAABAAAAAQAAAAT/////////////////////AAAABAAAAAAAAAAAAAAAAAAAAAAAAAAOAAAAHgAAAB4AAAAeAAAAHwAAAB8AAAAfAAAAHwAAACAAAAAgAAAAIAAAACAAAAAhAAAAIQAAACEAAAAAAAAAAAAAAAAAAABFAAAADAAAAAwAAAAMAAAADAAAAA0AAAANAAAADQAAAA0AAAAOAAAADgAAAA4AAAAOAAAADwAAAA8AAAAPAAAADwAAABAAAAAQAAAAEAAAABAAAAARAAAAEQAAABEAAAARAAAAEgAAABIAAAASAAAAEwAAABMAAAATAAAAFAAAABQAAAAUAAAAFQAAABUAAAAVAAAAFQAAABYAAAAWAAAAFgAAABYAAAAXAAAAFwAAABcAAAAXAAAAGAAAABgAAAAYAAAAGAAAABkAAAAZAAAAGQAAABkAAAAaAAAAGgAAABoAAAAaAAAAGwAAABsAAAAbAAAAHAAAABwAAAAcAAAAHAAAAB0AAAAdAAAAHQAAAB0AAAAeAAAADgAAAAAAAAABAAAAAgAAAAMAAAAEAAAABQAAAAkAAAAKAAAACwAAABIAAAATAAAAFAAAABsAAAAhAAAADQAAAAAAAAAAAAAAAAAAAAEAAAABAAAAAQAAAAIAAAACAAAAAgAAAAMAAAADAAAAAwAAAAQAAAANAAAABAAAAAQAAAAFAAAABQAAAAUAAAAGAAAABgAAAAYAAAAGAAAABwAAAAcAAAAHAAAABwAAAA0AAAAIAAAACAAAAAgAAAAIAAAACQAAAAkAAAAJAAAACgAAAAoAAAAKAAAACwAAAAsAAAALAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAP///////////////////////////////////////////////////////////////wAAAAAAAAAAAAAAAA==";

    private PracticeCourse() {
    }

    /**
     * Throws IllegalArgumentException for any stage outside 0..SIZE-1. With SIZE 3, stage 1 runs
     * the switch with second false and stage 2 with second true.
     */
    public static GameState initial(PracticeLesson lesson, int stage) {
        if (stage < 0 || stage >= SIZE) throw new IllegalArgumentException("Unknown practice exercise");
        if (stage == 0) return lesson.initial();
        String id = lesson.gameId();
        boolean second = stage == SIZE - 1;
        // A switch expression over the enum must cover every constant, so adding a PracticeLesson
        // constant requires a new case here.
        return switch (lesson) {
            case CHESS -> ChessState.fromFen(second
                    ? "4k3/P7/8/8/8/8/2P5/4K3 w - - 0 1"
                    : "r3k2r/8/8/8/8/8/2P5/R3K2R w KQkq - 0 1");
            case CHECKERS -> parse(id, board(64, '.', second
                    ? Map.of(48, 'm', 54, 'M') : Map.of(18, 'm', 27, 'M', 43, 'M')) + " 1 0");
            // In the second reversi position every square starts as 'b'. Square 0 is then emptied
            // and square 1 set to 'w', so only those two squares differ from the fill.
            case REVERSI -> parse(id, board(64, second ? 'b' : '.', second
                    ? Map.of(0, '.', 1, 'w') : Map.of(1, 'w', 2, 'b', 8, 'w', 16, 'b', 27, 'w', 28, 'b')) + " 1");
            // All three Go sizes share one builder, which reads the board width from the
            // registered rules.
            case GO, GO_13, GO_19 -> go(id, second);
            case MORRIS -> parse(id, board(49, '.', second
                    ? Map.of(0, 'o', 3, 'o', 21, 'o', 42, 'x', 45, 'x', 48, 'x', 27, 'x')
                    : Map.of(0, 'o', 3, 'o', 6, 'o', 21, 'o', 42, 'x', 45, 'x', 48, 'x', 27, 'x')) + " 1 0 0 0 0");
            case CONNECT_FOUR -> columns(second ? new int[] {0, 1, 1, 2, 6, 2, 2, 3, 3, 3}
                    : new int[] {0, 6, 1, 6, 2, 5});
            case MANCALA -> parse(id, second ? "1 - 0,0,0,0,0,1 23 4,4,4,4,4,4 0"
                    : "1 - 2,1,0,4,3,2 8 3,2,3,1,2,3 14");
            case BACKGAMMON -> parse(id, second
                    ? "1 6,5 6,5 2,2,2,3,3,3,0,0,0,0,0,0,0,0,0,-5,-5,-5,0,0,0,0,0,0 0,0 0,0 0 1 F"
                    : "1 4,2 4,2 -2,0,0,0,0,5,0,5,0,0,0,-5,4,0,0,0,-3,0,-5,0,0,0,0,0 1,0 0,0 0 1 F");
            case GO_FISH -> fish(second);
            // For this game, and for the poker and president cases below, one stage simply reuses
            // lesson.initial(), so it starts exactly like stage 0.
            case CRAZY_EIGHTS -> second ? crazyEnd() : lesson.initial();
            // Both hearts stages use the same seed-7 deal, and stage 2 then plays four moves by
            // always taking the first legal move.
            case HEARTS -> second ? advance(seeded(id, 7), 4) : seeded(id, 7);
            case DOMINOES -> second ? parse(id, DOMINO_DRAW) : seeded(id, 7);
            case LUDO -> parse(id, "L1 2 1 " + (second
                    ? "2 54,56,56,56,-1,-1,-1,-1" : "3 5,-1,-1,-1,47,-1,-1,-1")
                    + ",-1,-1,-1,-1,-1,-1,-1,-1 7 1 F");
            case GIN_RUMMY -> gin(second);
            case CRIBBAGE -> parse(id, second ? CRIB_PAIR : CRIB_FIFTEEN);
            // Stage 1 replays nine first-legal moves from a seed-0 deal, so it depends on the
            // order in which the rules list legal moves.
            case SPADES -> second ? spadesTrump() : advance(seeded(id, 0), 9);
            case GOMOKU -> parse(id, "G1 1 " + board(225, '0', second
                    ? Map.of(64, '1', 80, '1', 112, '1', 128, '1', 0, '2', 2, '2', 4, '2', 6, '2')
                    : Map.of(108, '1', 0, '1', 2, '1', 4, '1', 109, '2', 110, '2', 111, '2', 112, '2')));
            case SEA_BATTLE -> sea(second);
            case FARKLE -> parse(id, "F1 2 1 0,0 " + (second
                    ? "1,2,3,4,5,6" : "5,5,5,1,2,3") + " 63 0 7 1 -1 0 F");
            case KLONDIKE -> second
                    ? parse(id, "K2|7|9,9,9,9|9,10,22,23,25,35,36,37,48,50|-|0:-|0:12|0:24|0:49|0:38|0:11|0:51|F")
                    : seeded(id, 2);
            // Shogi takes a raw 81-square board and a 14-digit string passed as fromBoard's second
            // argument. Only the first digit differs between the two stages.
            case SHOGI -> ShogiState.fromBoard(board(81, '.', second
                    ? Map.of(0, 'K', 80, 'k') : Map.of(0, 'K', 80, 'k', 40, 'R', 49, 'p')),
                    second ? "10000000000000" : "00000000000000", Player.ONE);
            case DOTS_BOXES -> parse(id, "DB1 1 " + board(81, '0', second
                    ? Map.of(1, '1', 3, '2', 9, '2', 13, '1', 19, '1', 21, '2')
                    : Map.of(1, '1', 9, '2')));
            // For poker, stage 1 applies a bare "call" action to the lesson's initial state.
            case POKER -> second ? lesson.initial() : lesson.initial().apply(action("call"));
            case BLACKJACK -> seeded(id, 10).apply(BlackjackState.betMove(10));
            case YAHTZEE -> parse(id, "Y1|1|1|7|0|" + (second
                    ? "3|0|2,3,4,5,6" : "1|0|6,6,1,2,3") + "|-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1|0|F");
            case SPIDER -> second
                    ? parse(id, "SP1|1|1|7|7|0:-|0:12,11,10,9,8,7,6,5,4,3,2,1|0:0|0:-|0:-|0:-|0:-|0:-|0:-|0:-|0:-|F")
                    : lesson.initial();
            case CHINESE_CHECKERS -> second ? chineseHops() : lesson.initial();
            case PRESIDENT -> second ? lesson.initial() : presidentPair(lesson.initial());
            case MAHJONG -> second ? parse(id, MAHJONG_READY) : mahjongClaim(lesson.initial());
            case CARROM -> second ? carromCover() : lesson.initial();
            case TRUCO -> second ? TrucoPractice.refuseHopelessCall() : TrucoPractice.raiseToRetruco();
        };
    }

    /**
     * Called with the state that results from a move. In the last mahjong stage, a move whose
     * promotion token is "riichi" is followed by three automatic passes. Every other lesson, stage
     * and move returns next unchanged.
     */
    static GameState afterMove(PracticeLesson lesson, int stage, Move move, GameState next) {
        if (lesson == PracticeLesson.MAHJONG && stage == SIZE - 1
                && "riichi".equals(move.promotion())) {
            for (int i = 0; i < 3; i++) {
                next = next.apply(Move.PASS);
            }
        }
        return next;
    }

    /**
     * p = 2w + 2 is the row-major index of row 2, column 2. For w = 9, p = 20, so white goes on 20
     * and 21 and black on 19, 22, 11, 12 and 29. The capture variant fills every point with black
     * except the first and last corners. The two variants also differ in the flag that follows " 1
     * ".
     */
    private static GameState go(String id, boolean capture) {
        int w = Games.require(id).width();
        int p = w * 2 + 2;
        return parse(id, (capture ? board(w * w, 'b', Map.of(0, '.', w * w - 1, '.'))
                : board(w * w, '.', Map.of(p, 'w', p + 1, 'w', p - 1, 'b', p + 2, 'b',
                p - w, 'b', p - w + 1, 'b', p + w, 'b'))) + " 1 " + (capture ? "1" : "0")
                + " 0 0 -");
    }

    /**
     * Each entry names a column. The first legal move whose target index mod 7 equals that column
     * is applied. orElseThrow fails if no legal move reaches that column.
     */
    private static GameState columns(int[] columns) {
        GameState s = Games.require("connect_four").initial();
        for (int col : columns) {
            s = s.apply(s.legalMoves().stream().filter(m -> m.to() % 7 == col).findFirst()
                    .orElseThrow());
        }
        return s;
    }

    /**
     * The cards named in the string (44, 41, 0, 14 and 28) are left out of the listed remaining
     * cards, so no card appears twice.
     */
    private static GameState crazyEnd() {
        return parse("crazy_eights", "2 1 -1 0 7 0 clubs 44 " + remaining(44, 41, 0, 14, 28)
                + " 41 0,14,28 F");
    }

    /**
     * Holds six fixed cards: the winning variant swaps in 11, 24 and 37 for the player's own hand.
     * remaining leaves all six out of the stock list.
     */
    private static GameState fish(boolean win) {
        int[] own = win ? new int[] {11, 24, 37} : new int[] {0, 13, 26};
        int[] other = win ? new int[] {0, 13, 26} : new int[] {39, 1, 14};
        int[] used = IntStream.concat(Arrays.stream(own), Arrays.stream(other)).toArray();
        return parse("go_fish", "2 1 " + remaining(used) + " " + csv(own) + " " + csv(other)
                + " - - - F");
    }

    /**
     * The knock variant replaces card 3 with 47. Card 50, which also appears in the string, is
     * left out together with both hands, which leaves 30 cards in the list.
     */
    private static GameState gin(boolean knock) {
        int[] own = knock ? new int[] {0, 1, 2, 13, 14, 15, 25, 26, 27, 28, 47}
                : new int[] {0, 1, 2, 3, 13, 14, 15, 25, 26, 27, 28};
        int[] other = new int[] {5, 6, 7, 8, 9, 10, 11, 12, 16, 17};
        int[] used = IntStream.concat(IntStream.of(50), IntStream.concat(Arrays.stream(own),
                Arrays.stream(other))).toArray();
        return parse("gin_rummy", "G2 1 1 7 0 0,0 50 " + remaining(used) + " " + csv(own)
                + " " + csv(other) + " 1 -1 F");
    }

    /**
     * The four hands are 0-12, 14-26, 27-39 and 40-51, which is 13, 13, 13 and 12 cards. Card 13
     * is in none of them.
     */
    private static GameState spadesTrump() {
        return parse("spades", "S3 1 1 3 0 7 - 4 13 1,1,1,1 0,0,0,0 0,0 0,0 "
                + range(0, 13) + " " + range(14, 27) + " " + range(27, 40)
                + " " + range(40, 52) + " F");
    }

    /**
     * Both sides in turn make five placements with the "h" token at cells 0, 10, 20, 30 and 40,
     * for ten placements in all. The winning variant then applies place(40) and place(99).
     */
    private static GameState sea(boolean win) {
        GameState s = Games.require("sea_battle").initial();
        for (int p = 0; p < 2; p++) {
            for (int cell : new int[] {0, 10, 20, 30, 40}) {
                s = s.apply(Move.place(cell, "h"));
            }
        }
        return win ? s.apply(Move.place(40)).apply(Move.place(99)) : s;
    }

    /**
     * Copies every occupied point of the standard start into a map keyed by position. It then
     * removes the piece at index 65 and puts a Player.ONE piece at (0,0), replacing whatever was
     * there.
     */
    private static GameState chineseHops() {
        ChineseCheckersState s = ChineseCheckersState.initial();
        HashMap<ChineseCheckersState.Position, Player> points = new HashMap<>();
        for (int i = 0; i < ChineseCheckersState.BOARD_SIZE; i++) {
            if (s.pieceAt(i) != null) {
                points.put(ChineseCheckersState.position(i), s.pieceAt(i).owner());
            }
        }
        points.remove(ChineseCheckersState.position(65));
        points.put(new ChineseCheckersState.Position(0, 0), Player.ONE);
        // Sorts Player.TWO's points by q and then r, so the two removed points are always the
        // same. They are replaced by points (1,0) and (3,0).
        List<ChineseCheckersState.Position> opponent = points.entrySet().stream()
                .filter(entry -> entry.getValue() == Player.TWO).map(Map.Entry::getKey)
                .sorted(Comparator.comparingInt(ChineseCheckersState.Position::q)
                        .thenComparingInt(ChineseCheckersState.Position::r)).limit(2).toList();
        opponent.forEach(points::remove);
        points.put(new ChineseCheckersState.Position(1, 0), Player.TWO);
        points.put(new ChineseCheckersState.Position(3, 0), Player.TWO);
        return ChineseCheckersState.of(2, Player.ONE, points);
    }

    /**
     * Applies two passes, then the first legal move whose path has two entries and whose from-card
     * has rank 4. It throws if no such move exists.
     */
    private static GameState presidentPair(GameState s) {
        s = s.apply(Move.PASS).apply(Move.PASS);
        Move move = s.legalMoves().stream()
                .filter(m -> m.path().size() == 2 && Card.of(m.from()).rank() == 4)
                .findFirst().orElseThrow();
        return s.apply(move);
    }

    /**
     * Discard, three passes, a second discard, then two passes. Each discard is the first legal
     * move tagged "discard", and the method throws if none is available.
     */
    private static GameState mahjongClaim(GameState s) {
        s = s.apply(s.legalMoves().stream().filter(m -> "discard".equals(m.promotion()))
                .findFirst().orElseThrow());
        for (int i = 0; i < 3; i++) {
            s = s.apply(Move.PASS);
        }
        s = s.apply(s.legalMoves().stream().filter(m -> "discard".equals(m.promotion()))
                .findFirst().orElseThrow());
        return s.apply(Move.PASS).apply(Move.PASS);
    }

    /**
     * Builds 17 discs: one white disc at (0.8, -0.84), seven white discs at y 0.3 with x from -0.4
     * to 0.2 in steps of 0.1, and nine black discs at y 0.6 with x from -0.4 to 0.4.
     */
    private static GameState carromCover() {
        List<CarromState.Disc> discs = new ArrayList<>();
        discs.add(new CarromState.Disc("white", 0.800, -0.840));
        for (int i = 0; i < 7; i++) discs.add(new CarromState.Disc("white", -0.400 + i * 0.100, 0.300));
        for (int i = 0; i < 9; i++) discs.add(new CarromState.Disc("black", -0.400 + i * 0.100, 0.600));
        return CarromState.fromDiscs(Player.ONE, discs, new int[] {0, 0}, 0, new int[] {1, 0},
                false, true, false, null, List.of());
    }

    /**
     * Deals with a fixed SeededRng seed and the rules' minimum player count, so the same seed
     * repeats the same deal.
     */
    private static GameState seeded(String id, int seed) {
        GameRules r = Games.require(id);
        return r.initial(new SeededRng(seed), r.minPlayers());
    }

    /**
     * Always plays legalMoves().get(0). It throws if the list is empty before the requested number
     * of moves is reached.
     */
    private static GameState advance(GameState s, int moves) {
        for (int i = 0; i < moves; i++) s = s.apply(s.legalMoves().get(0));
        return s;
    }

    private static GameState parse(String id, String s) {
        return Games.require(id).parse(s);
    }

    /**
     * Builds a move with an empty path that carries only the token as its promotion.
     */
    private static Move action(String token) {
        return new Move(List.of(), token);
    }

    /**
     * Fills n cells with the empty char and then overwrites the given indexes. For example,
     * board(4, '.', {1: 'x'}) gives ".x..". An index outside 0..n-1 throws.
     */
    private static String board(int n, char empty, Map<Integer, Character> pieces) {
        char[] b = new char[n];
        Arrays.fill(b, empty);
        pieces.forEach((p, v) -> b[p] = v);
        return new String(b);
    }

    /**
     * Turns {1, 2, 3} into "1,2,3", and an empty array into an empty string.
     */
    private static String csv(int[] values) {
        return Arrays.stream(values).mapToObj(Integer::toString)
                .collect(Collectors.joining(","));
    }

    private static String range(int start, int end) {
        return csv(IntStream.range(start, end).toArray());
    }

    /**
     * Returns the cards 0-51 in ascending order without the used ones. Naming the same card twice
     * throws, which catches fixtures that deal a card twice. Values outside 0-51 are simply never
     * matched.
     */
    private static String remaining(int... used) {
        Set<Integer> excluded = new HashSet<>();
        for (int n : used) if (!excluded.add(n)) throw new IllegalArgumentException("Duplicate fixture card");
        return csv(IntStream.range(0, 52).filter(card -> !excluded.contains(card)).toArray());
    }
}
