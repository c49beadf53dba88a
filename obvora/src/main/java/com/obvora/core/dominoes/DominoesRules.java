package com.obvora.core.dominoes;

import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.rng.Rng;
import com.obvora.core.rng.SeededRng;

import java.util.List;

/** Rules and option set for two to four player Dominoes. */
public final class DominoesRules implements GameRules {
	public static final String ID = "dominoes";

	/**
	 * The value "auto" resolves in DominoesState to 100 points for two players and 61 for three or
	 * four. The other values are fixed targets.
	 */
	public static final List<GameOption> OPTIONS = List.of(GameOption.of(
			"target", "auto", "150", "61"));

	public static final DominoesRules INSTANCE = new DominoesRules();

	private DominoesRules() {
	}

	@Override
	public String id() {
		return ID;
	}

	/** Dominoes has no board grid. */
	@Override
	public int width() {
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

	/** Two to four players. */
	@Override
	public int minPlayers() {
		return 2;
	}

	@Override
	public int maxPlayers() {
		return 4;
	}

	/** Dominoes conceals unknown hands from observers. */
	@Override
	public boolean hiddenInformation() {
		return true;
	}

	/** Deals a two-player match from a fixed seed. */
	@Override
	public GameState initial() {
		return initial(new SeededRng(0L), 2);
	}

	@Override
	public GameState initial(Rng rng, int humanPlayers) {
		return initial(rng, humanPlayers, GameOptions.DEFAULTS);
	}

	/** Creates a new match using the given randomness and settings. */
	@Override
	public GameState initial(Rng rng, int humanPlayers, GameOptions options) {
		// Both draws are below Integer.MAX_VALUE, so bit 63 stays clear and the seed is never
		// negative. They are taken before the shuffle, so one rng sequence fixes both the seed and
		// the deal.
		long seed = ((long) rng.nextInt(Integer.MAX_VALUE) << 32)
				^ (rng.nextInt(Integer.MAX_VALUE) & 0xffffffffL);
		return DominoesState.deal(humanPlayers, rng, 0, seed, options);
	}

	/** The target score selected when the match is created. */
	@Override
	public List<GameOption> options() {
		return OPTIONS;
	}

	@Override
	public GameState parse(String encoded) {
		return DominoesState.parse(encoded);
	}
}
