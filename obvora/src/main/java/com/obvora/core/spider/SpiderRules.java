package com.obvora.core.spider;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

/** The singleton rules for Spider Solitaire: a solo game on a 10x6 table with a seeded deal. */
public final class SpiderRules implements GameRules {

  /**
   * The game id for this rule set.
   */
  public static final String ID = "spider";
  public static final SpiderRules INSTANCE = new SpiderRules();

  /**
   * Private so that INSTANCE stays the only instance.
   */
  private SpiderRules() {}

  @Override public String id() { return ID; }

  @Override public int width() { return 10; }

  @Override public int height() { return 6; }

  @Override public int minPlayers() { return 1; }

  @Override public int maxPlayers() { return 1; }

  @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }

  /**
   * Face-down tableau cards and the stock are hidden from players.
   */
  @Override public boolean hiddenInformation() { return true; }

  /** A game dealt from a fixed zero seed. */
  @Override
  public GameState initial() {
    // Seed zero always yields the same deal.
    return SpiderState.deal(new SeededRng(0L));
  }

  /** Deals a Spider game from the RNG; the suit count is chosen by the first move. */
  @Override
  public GameState initial(Rng rng, int players) {
    if (players != 1) {
      throw new IllegalArgumentException("Spider is solo");
    }
    return SpiderState.deal(rng);
  }

  @Override
  public GameState parse(String encoded) {
    // Expects the SP1 text that SpiderState.encode() writes.
    return SpiderState.decode(encoded);
  }
}
