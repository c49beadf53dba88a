/*
 * Describes Farkle to the generic game framework: a one-row table of six dice slots, two to four
 * players, hidden information and a single option. Every way of creating or parsing a game hands
 * off to FarkleState, and each state returns the shared INSTANCE as its rules.
 */
package com.obvora.core.farkle;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.List;

/** Rules for two-to-four-player Farkle. */
public final class FarkleRules implements GameRules {
    private FarkleRules() {}
    /**
     * The only option is the winning target score, listed with the values 10000 and 5000;
     * FarkleState narrows its options to this list and parses the chosen value as an int.
     */
    public static final List<GameOption> OPTIONS = List.of(
            GameOption.of("target", "10000", "5000"));
    public static final FarkleRules INSTANCE = new FarkleRules();
    public static final String ID = "farkle";
    @Override public String id() { return ID; }
    @Override public int width() { return 6; }
    @Override public int height() { return 1; }
    /**
     * A fixed seed of 0 with two players makes this start the same every time.
     */
    @Override public GameState initial() { return FarkleState.start(new SeededRng(0L), 2); }
    @Override public GameState initial(Rng rng, int players) { return FarkleState.start(rng, players); }
    @Override public GameState initial(Rng rng, int players, GameOptions options) { return FarkleState.start(rng, players, options); }
    @Override public List<GameOption> options() { return OPTIONS; }
    @Override public GameState parse(String encoded) { return FarkleState.decode(encoded); }
    @Override public int minPlayers() { return 2; }
    @Override public int maxPlayers() { return 4; }
    @Override public BoardStyle boardStyle() { return BoardStyle.TABLE; }
    /**
     * True because a full state carries the dice seed, which viewFor strips out.
     */
    @Override public boolean hiddenInformation() { return true; }
}
