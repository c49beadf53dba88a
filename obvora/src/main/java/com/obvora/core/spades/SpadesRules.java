/*
 * Supplies the GameRules for four-player partnership Spades and hands dealing and decoding to
 * SpadesState, holding no state of its own. The initial overloads all end in SpadesState.deal. The
 * no-argument form deals from a SeededRng seeded with 0, the two-argument form adds
 * GameOptions.DEFAULTS, and the three-argument form rejects any player count other than four.
 * Forfeits are settled by team instead of by single player.
 */
package com.obvora.core.spades;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Player;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.EnumSet;
import java.util.List;

/**
 * Four-player partnership Spades to 300 or 500. Stateless singleton; state is {@link SpadesState}.
 */
public final class SpadesRules implements GameRules {

  public static final List<GameOption> OPTIONS = List.of(GameOption.of("target", "500", "300"));

  public static final SpadesRules INSTANCE = new SpadesRules();

  public static final String ID = "spades";

  private SpadesRules() {}

  @Override
  public String id() {
    return ID;
  }

  @Override
  public int width() {
    // A table-style game has no grid, so both width and height report zero.
    return 0;
  }

  @Override
  public int height() {
    return 0;
  }

  @Override
  public BoardStyle boardStyle() {
    return BoardStyle.TABLE;
  }

  @Override
  public int minPlayers() {
    return 4;
  }

  @Override
  public int maxPlayers() {
    return 4;
  }

  @Override
  public GameState initial() {
    return SpadesState.deal(new SeededRng(0));
  }

  @Override
  public GameState initial(Rng rng, int playerCount) {
    return initial(rng, playerCount, GameOptions.DEFAULTS);
  }

  @Override
  public GameState initial(Rng rng, int playerCount, GameOptions options) {
    // The check sits in this overload, so seeded deals that arrive through the two-argument form
    // are guarded as well.
    if (playerCount != 4) throw new IllegalArgumentException("Spades takes four players");
    return SpadesState.deal(rng, options);
  }

  @Override
  public List<GameOption> options() {
    return OPTIONS;
  }

  @Override
  public GameState parse(String encoded) {
    return SpadesState.decode(encoded);
  }

  @Override
  public boolean hiddenInformation() {
    return true;
  }

  /**
   * Spades is a partnership game: a forfeit concedes for the resigning player's whole team, and
   * both players of the other team win.
   */
  @Override
  public GameStatus forfeitOutcome(Player resigned, int players) {
    // For any player count other than four, the interface's default outcome applies instead.
    if (players != 4) return GameRules.super.forfeitOutcome(resigned, players);
    EnumSet<Player> winners = EnumSet.noneOf(Player.class);
    // Seats ONE and TWO form one team and seats THREE and FOUR the other. For example, if THREE
    // resigns, ONE and TWO are the winners.
    if (resigned == Player.ONE || resigned == Player.TWO) {
      winners.add(Player.THREE);
      winners.add(Player.FOUR);
    } else {
      winners.add(Player.ONE);
      winners.add(Player.TWO);
    }
    return GameStatus.winFor(winners);
  }
}
