/*
 * Adapts Truco to the GameRules interface and hands every decision about play to TrucoState. It
 * describes a table game for two or four seats, with hidden hands and no board grid. Its options
 * make flor and match length depend on the chosen ruleset code. The initial methods pass down to
 * TrucoState.start after the seat check, and parse goes straight to TrucoState.parse.
 */
package com.obvora.core.truco;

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
 * Truco for two or four players, with the Argentine, Uruguayan and Valencian
 * rule sets chosen by option.
 *
 * <p>The ruleset lives in the state: {@link TrucoState} carries everything.
 */
public final class TrucoRules implements GameRules {
    public static final TrucoRules INSTANCE = new TrucoRules();

    public static final String ID = "truco";

    /** The ruleset choice and the options each ruleset adds. */
    public static final List<GameOption> OPTIONS = List.of(
            GameOption.of("ruleset", "ar", "uy", "va"),
            GameOption.of("flor_ar", "off", "on").when("ruleset", "ar"),
            GameOption.of("flor_uy", "on", "off").when("ruleset", "uy"),
            GameOption.of("match_uy", "30", "40").when("ruleset", "uy"),
            GameOption.of("match_va", "coto", "cama").when("ruleset", "va"));

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private TrucoRules() {
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public int width() {
        // No grid: cards sit in hands, so width and height both report 0.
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
        return 2;
    }

    @Override
    public int maxPlayers() {
        return 4;
    }

    @Override
    public boolean allowsPlayers(int players) {
        return players == 2 || players == 4;
    }

    /** The hands are hidden between seats. */
    @Override
    public boolean hiddenInformation() {
        return true;
    }

    @Override
    public List<GameOption> options() {
        return OPTIONS;
    }

    @Override
    public GameState initial() {
        // Seed 0 and two seats make this start position identical on every call.
        return initial(new SeededRng(0L), 2);
    }

    @Override
    public GameState initial(Rng rng, int players) {
        return initial(rng, players, GameOptions.DEFAULTS);
    }

    @Override
    public GameState initial(Rng rng, int players, GameOptions options) {
        // Three seats lie between minPlayers and maxPlayers, but allowsPlayers admits only 2 and
        // 4, so they are rejected here.
        if (!allowsPlayers(players)) {
            throw new IllegalArgumentException("Truco takes two or four players");
        }
        return TrucoState.start(rng, players, options);
    }

    @Override
    public GameState parse(String encoded) {
        return TrucoState.parse(encoded);
    }

    /** With four players, a resignation ends the game in the other team's favour. */
    @Override
    public GameStatus forfeitOutcome(Player resigned, int players) {
        if (players != 4) {
            // Two-seat games keep the interface's default forfeit handling.
            return GameRules.super.forfeitOutcome(resigned, players);
        }
        // When team 0 resigns, seats three and four win; when the other team resigns, seats one
        // and two win.
        return TrucoState.team(resigned, players) == 0
                ? GameStatus.winFor(EnumSet.of(Player.THREE, Player.FOUR))
                : GameStatus.winFor(EnumSet.of(Player.ONE, Player.TWO));
    }
}
