package com.obvora.core.spider;

import com.obvora.core.cards.Suit;

/** A concrete (two-deck) Spider card: rank + suit + copy (0 or 1) of its pack. */
public record SpiderCard(int id, int rank, Suit suit, int copy) {
  /**
   * Ids run 0..103 over two 52-card packs; anything outside these ranges is rejected.
   */
  public SpiderCard {
    if (id < 0 || id >= 104 || rank < 1 || rank > 13 || suit == null || copy < 0 || copy > 1) {
      throw new IllegalArgumentException("Bad Spider card");
    }
  }

  /** The card with this id: id = copy * 52 + suit * 13 + (rank - 1), four suits over two packs. */
  public static SpiderCard of(int id) {
    if (id < 0 || id >= 104) {
      throw new IllegalArgumentException("Not a Spider card id: " + id);
    }
    return new SpiderCard(id, id % 52 % 13 + 1, Suit.values()[id % 52 / 13], id / 52);
  }

  /** The card with this id when only the first {@code suits} suits are in play. */
  public static SpiderCard of(int id, int suits) {
    if (suits != 1 && suits != 2 && suits != 4) {
      throw new IllegalArgumentException("Bad Spider suit count");
    }
    // Suits wrap when fewer are in play: with 2 suits, id 30 gives base 30, group 2, 2 % 2 = 0,
    // the first suit.
    int base = id % 52;
    return new SpiderCard(id, base % 13 + 1, Suit.values()[(base / 13) % suits], id / 52);
  }
}
