package com.obvora.core.chess;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;

/**
 * Rule set marker for Chess.
 *
 * <p>Provides the rule set's identity, its 8x8 board size, the starting
 * position and decoding of encoded positions.
 */
public final class ChessRules implements GameRules {

  /** Stable identifier of this rule set. */
  public static final String ID = "chess";

  /** The single instance. */
  public static final ChessRules INSTANCE = new ChessRules();

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private ChessRules() {}

  /**
   * {@inheritDoc}
   *
   * @return {@code "chess"}
   */
  @Override
  public String id() {
    return ID;
  }

  /**
   * {@inheritDoc}
   *
   * @return 8
   */
  @Override
  public int width() {
    return 8;
  }

  /**
   * {@inheritDoc}
   *
   * @return 8
   */
  @Override
  public int height() {
    return 8;
  }

  /**
   * {@inheritDoc}
   *
   * @return the starting position
   */
  @Override
  public GameState initial() {
    return ChessState.initial();
  }

  /**
   * {@inheritDoc}
   *
   * @param encoded an encoded Chess position
   * @return the decoded position
   */
  @Override
  public GameState parse(String encoded) {
    // Handling of malformed input is left to ChessState.decode.
    return ChessState.decode(encoded);
  }
}
