/*
 * Describes Cribbage to the generic game layer as a table game with no grid and with hidden
 * information, handing dealing and parsing to CribbageState.
 */
package com.obvora.core.cribbage;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/** Immutable Cribbage variant descriptor and initial-state factory. */
public final class CribbageRules implements GameRules {
  public static final CribbageRules INSTANCE = new CribbageRules();
  public static final String ID = "cribbage";
  private CribbageRules() {}

  @Override public String id() { return ID; }
  @Override public int width() { return 0; }
  @Override public int height() { return 0; }
  @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }

  /**
   * Seed 0 makes the default start the same deal every time.
   */
  @Override public GameState initial() { return CribbageState.deal(new SeededRng(0L)); }

  @Override public GameState initial(Rng rng, int players) {
    // Only two players are accepted; any other count is rejected.
    if (players != 2) throw new IllegalArgumentException("Cribbage takes two players");
    return CribbageState.deal(rng);
  }

  @Override public GameState parse(String serialized) {
    return CribbageState.decode(serialized);
  }

  @Override public boolean hiddenInformation() { return true; }
}
