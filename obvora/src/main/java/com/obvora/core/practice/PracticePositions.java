/*
 * Builds the starting GameState for each practice lesson, so that a lesson opens on a prepared
 * position rather than a fresh game. initial switches on the lesson and chooses a route for it. It
 * may decode a hand-built string with the game's own parser, take the rules' default initial
 * state, or deal with a fixed seed and sometimes play a few moves forward. Otherwise it hands off
 * to a game-specific helper. board builds the fixed-width cell strings that several encodings
 * embed, and parse and seeded both look up the rules by the lesson's game id.
 */
package com.obvora.core.practice;

import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.rng.SeededRng;
import com.obvora.core.shogi.ShogiState;
import com.obvora.core.truco.TrucoPractice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Pilot positions for practice lessons. */
final class PracticePositions {
  private PracticePositions() {}

  /**
   * Each case must yield a state its game accepts; lessons with no case reach the default branch
   * and throw IllegalArgumentException.
   */
  static GameState initial(PracticeLesson lesson) {
    String id = lesson.gameId();
    return switch (lesson) {
      case CHECKERS -> parse(
          id,
          board(
                  64,
                  '.',
                  Map.of(
                      18, 'm',
                      27, 'M',
                      54, 'M',
                      4, 'm'))
              + " 1 0");
      case REVERSI, MANCALA, SEA_BATTLE, CHINESE_CHECKERS, CARROM -> Games.require(id).initial();
      case GO, GO_13, GO_19 -> {
        int w = Games.require(id).width();
        // Puts a white stone at row 2, column 2 with black stones on its left, right and upper
        // neighbours. For a board 9 wide, centre is 2*9+2 = 20, so black lands on 19, 21 and 11.
        int centre = 2 * w + 2;
        yield parse(
            id,
            board(w * w, '.', Map.of(centre, 'w', centre - 1, 'b', centre + 1, 'b', centre - w, 'b'))
                + " 1 0 0 0 -");
      }
      case MORRIS -> parse(id, board(49, '.', Map.of(0, 'o', 3, 'o', 42, 'x', 45, 'x')) + " 1 7 7 0 0");
      case BACKGAMMON -> parse(id, "1 6,3 6,3 -2,0,0,0,0,5,0,3,0,0,0,-5,5,0,0,0,-3,0,-4,0,-1,0,0,2 0,0 0,0 0 1 F");
      case GO_FISH -> seeded(id, 7);
      case HEARTS -> {
        GameState game = seeded(id, 0);
        // Plays the first legal move seven times, carrying the deal forward before the lesson
        // begins.
        for (int i = 0; i < 7; i++) game = game.apply(game.legalMoves().get(0));
        yield game;
      }
      case DOMINOES -> {
        GameState game = seeded(id, 7);
        for (int i = 0; i < 2; i++) {
          // Skips moves whose path is empty and plays the first one that has a path; orElseThrow
          // aborts the build if no such move exists.
          game = game.apply(
              game.legalMoves().stream().filter(move -> !move.path().isEmpty()).findFirst().orElseThrow());
        }
        yield game;
      }
      case LUDO -> parse(id, "L1 2 1 6 -1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1 7 1 F");
      case GIN_RUMMY, CRIBBAGE, SPADES, MAHJONG -> seeded(id, 7);
      case GOMOKU -> parse(
          id,
          "G1 1 "
              + board(225, '0', Map.of(108, '1', 109, '1', 111, '1', 112, '1', 0, '2', 2, '2', 4, '2', 6, '2')));
      case FARKLE -> parse(id, "F1 2 1 0,0 5,5,5,1,2,3 63 0 7 1 -1 0 F");
      case KLONDIKE -> seeded(id, 0);
      case SHOGI -> ShogiState.fromBoard(
          board(81, '.', Map.of(0, 'K', 80, 'k', 49, 'P')), "00000000000000", Player.ONE);
      case DOTS_BOXES -> parse(
          id, "DB1 1 " + board(81, '0', Map.of(1, '1', 9, '2', 11, '1')));
      // Applies a raise move to the seeded deal, so the lesson opens with that bet already made.
      case POKER -> seeded(id, 7).apply(new Move(List.of(), "raise:40"));
      case BLACKJACK -> seeded(id, 29).apply(BlackjackState.betMove(10));
      case YAHTZEE -> parse(
          id, "Y1|1|1|7|0|3|0|2,2,2,5,5|-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1|0|F");
      case SPIDER -> seeded(id, 7).apply(Move.place(1, "suits:1"));
      case PRESIDENT -> {
        GameState game = seeded(id, 7);
        yield game.apply(game.legalMoves().get(0));
      }
      case TRUCO -> TrucoPractice.answerTrucoCall();
      default -> throw new IllegalArgumentException("Pilot position: " + lesson);
    };
  }

  private static GameState seeded(String id, long seed) {
    GameRules rules = Games.require(id);
    // Deals for the rules' minimum player count, so each lesson gets that count with its own fixed
    // seed.
    return rules.initial(new SeededRng(seed), rules.minPlayers());
  }

  private static GameState parse(String id, String encoded) {
    return Games.require(id).parse(encoded);
  }

  /**
   * Cells not named in pieces keep the empty character. A square outside 0 to size-1 throws
   * ArrayIndexOutOfBoundsException, and Map.of rejects a square given twice.
   */
  private static String board(int size, char empty, Map<Integer, Character> pieces) {
    char[] cells = new char[size];
    Arrays.fill(cells, empty);
    pieces.forEach((square, piece) -> cells[square] = piece);
    return new String(cells);
  }
}
