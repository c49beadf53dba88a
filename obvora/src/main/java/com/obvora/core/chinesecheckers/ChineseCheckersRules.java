package com.obvora.core.chinesecheckers;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;

/**
 * Rule set marker for Chinese Checkers.
 *
 * <p>The star board has 121 holes: a central hexagon of radius four plus six
 * triangular camps of ten holes each. Holes are addressed by their index in
 * {@link ChineseCheckersState#POSITIONS}.
 */
public final class ChineseCheckersRules implements GameRules {

  /** Stable identifier of this rule set. */
  public static final String ID = "chinese_checkers";

  /** The single instance. */
  public static final ChineseCheckersRules INSTANCE = new ChineseCheckersRules();

  /**
   * Creates the singleton rule marker.
   */
  private ChineseCheckersRules() {}

  /**
   * {@inheritDoc}
   *
   * @return {@code "chinese_checkers"}
   */
  @Override
  public String id() {
    return ID;
  }

  /**
   * Returns the hole count, laying all holes out in a single row.
   *
   * @return 121
   */
  @Override
  public int width() {
    // All 121 holes sit in one nominal row, so width times height equals squareCount.
    return ChineseCheckersState.POSITIONS.size();
  }

  /**
   * Reports the nominal row count.
   *
   * @return 1
   */
  @Override
  public int height() {
    return 1;
  }

  /**
   * Returns the hole count.
   *
   * @return 121
   */
  @Override
  public int squareCount() {
    return ChineseCheckersState.POSITIONS.size();
  }

  /**
   * Tests whether the square id is a board hole.
   *
   * @param square square id, from 0 through 120
   * @return {@code true} when {@code square} is a board hole
   */
  @Override
  public boolean isPlayable(int square) {
    // Every id from 0 through 120 is a hole; negative ids and ids of 121 or more are not.
    return square >= 0 && square < squareCount();
  }

  /**
   * Returns the minimum number of supported players.
   *
   * @return 2
   */
  @Override
  public int minPlayers() {
    return 2;
  }

  /**
   * Returns the maximum number of supported players.
   *
   * @return 4
   */
  @Override
  public int maxPlayers() {
    // Matches the two-through-four range that the state constructor enforces.
    return 4;
  }

  /**
   * Returns the board style.
   *
   * @return {@link BoardStyle#CHECKERED}
   */
  @Override
  public BoardStyle boardStyle() {
    return BoardStyle.CHECKERED;
  }

  /**
   * Returns the board for two players.
   *
   * @return the two-player opening position
   */
  @Override
  public GameState initial() {
    // With no player count given, the opening is always the two-player one.
    return ChineseCheckersState.start(2);
  }

  /**
   * {@inheritDoc}
   *
   * <p>The deterministic arrangement does not consume randomness.
   */
  @Override
  public GameState initial(Rng rng, int players) {
    // There is no range check here; start fails for counts outside two through four.
    return ChineseCheckersState.start(players);
  }

  /**
   * Decodes encoded Chinese Checkers state.
   *
   * @param encoded persisted state
   * @return decoded state
   */
  @Override
  public GameState parse(String encoded) {
    return ChineseCheckersState.decode(encoded);
  }
}
