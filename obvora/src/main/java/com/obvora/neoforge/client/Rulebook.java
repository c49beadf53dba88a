/*
 * Holds the manual pages for each game as a fixed table built once at class load and keyed by book
 * name. Each page is a text key plus board or card figures that carry an encoded position. Game
 * ids are first mapped to a book name, so every id starting with go_ except go_fish shares one go
 * book and its nine-line rules. Callers fetch the pages, then turn each figure into a live
 * position through that game's rules, where a null encoding stands for the initial position.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.go.GoRules;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Interactive pages for the in-game manual. */
final class Rulebook {
	/**
	 * Sealed to the two figure records, which lets position treat anything that is not a Board as
	 * Cards.
	 */
	sealed interface Figure permits Board, Cards {
	}

	/** A board position, optionally with a selected square, move hints or a highlighted move. */
	record Board(String encoded, int selected, boolean hints, int from, int to) implements Figure {
		static Board start() {
			return new Board(null, -1, false, -1, -1);
		}

		static Board of(String encoded) {
			return new Board(encoded, -1, false, -1, -1);
		}

		static Board select(String encoded, int square) {
			return new Board(encoded, square, false, -1, -1);
		}

		static Board hints(String encoded) {
			return new Board(encoded, -1, true, -1, -1);
		}

		static Board moved(String encoded, int from, int to) {
			return new Board(encoded, -1, false, from, to);
		}
	}

	/**
	 * Card figures have no selection or hints; only the encoding reaches the rules' parser.
	 */
	record Cards(String encoded) implements Figure {
	}

	record Page(String key, List<Figure> figures) {
		/**
		 * Varargs form for the table below; List.of gives an unmodifiable list and throws on a
		 * null figure.
		 */
		Page(String key, Figure... figures) {
			this(key, List.of(figures));
		}
	}

	private Rulebook() {
	}

	/**
	 * Trace: go_fish has the prefix but is excluded, so it keeps its own book. Any other id with
	 * the go_ prefix becomes go, and every other id maps to itself.
	 */
	static String bookFor(String gameId) {
		return gameId.startsWith("go_") && !gameId.equals("go_fish") ? "go" : gameId;
	}

	/**
	 * Every go book id resolves to GoRules.NINE whatever follows the prefix, so its figures must
	 * be nine-line positions. Other ids are looked up with Games.require.
	 */
	static GameRules rulesFor(String gameId) {
		return bookFor(gameId).equals("go") ? GoRules.NINE : Games.require(gameId);
	}

	/** Builds the figure's position with the game's own rules; no encoding means the initial position. */
	static GameState position(String gameId, Figure figure) {
		GameRules rules = rulesFor(gameId);
		// The cast holds for any non-null figure because Figure permits only Board and Cards.
		String encoded = figure instanceof Board board ? board.encoded() : ((Cards) figure).encoded();
		return encoded == null ? rules.initial() : rules.parse(encoded);
	}

	static List<Page> pages(String gameId) {
		// A game with no entry falls back to a single aim page showing the start position, so
		// callers always get at least one page.
		return PAGES.getOrDefault(bookFor(gameId), List.of(new Page("aim", Board.start())));
	}

	/**
	 * Appends the rows in reverse, so the last row given lands first in the string: rows a, b, c
	 * give cba. width and height only size the builder and are not checked against the rows.
	 */
	private static String grid(int width, int height, String... rows) {
		StringBuilder out = new StringBuilder(width * height);
		for (int r = rows.length - 1; r >= 0; r--) out.append(rows[r]);
		return out.toString();
	}

	/**
	 * Insertion order follows the book calls below. This field must stay above the static block,
	 * since static initialisers run in source order and book would otherwise find it null.
	 */
	private static final Map<String, List<Page>> PAGES = new LinkedHashMap<>();

	static {
		book("chess", new Page("aim", Board.start()),
				new Page("pieces",
						Board.select("4k3/8/8/8/3N4/8/8/4K3 w - - 0 1", 27),
						Board.select("4k3/8/8/8/3Q4/8/8/4K3 w - - 0 1", 27)),
				new Page("special",
						Board.select("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", 4),
						Board.select("4k3/P7/8/8/8/8/8/4K3 w - - 0 1", 48)),
				new Page("end",
						Board.of("rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3")));
		// The aim page calls the constructor directly because no factory pairs a null encoding
		// with a selected square.
		book("checkers",
				new Page("aim", new Board(null, 18, false, -1, -1)),
				new Page("jumps", Board.select(grid(8, 8,
						"........", "......M.", "........", "........",
						"...M....", "..m.....", "........", "....m...") + " 1 0", 18)),
				new Page("kings", Board.select(grid(8, 8,
						"........", "..k.....", ".....M..", "........",
						"........", "........", "........", "m.......") + " 1 0", 50)));
		book("reversi", new Page("aim", Board.hints(null)),
				new Page("flips", Board.hints(grid(8, 8,
						"........", "........", "...b....", "..bbw...",
						"...wbw..", "....w...", "........", "........") + " 2")));
		book("connect_four",
				new Page("aim", Board.hints(grid(7, 6,
						".......", ".......", ".......", ".......",
						"xx.....", "ooo...x") + " 1")));
		book("go",
				new Page("aim", Board.of(grid(9, 9,
						".........", "..b...w..", ".........", "..b.w....",
						"....b.w..", "...b.w...", "..b......", "......w..",
						".........") + " 1 0 0 0 -")),
				new Page("capture", Board.select(grid(9, 9,
						".........", ".........", ".........", "....b....",
						"...bwb...", "....b....", ".........", ".........",
						".........") + " 1 0 0 0 -", -1),
						Board.moved(grid(9, 9,
						".........", ".........", ".........", "....b....",
						"...b.b...", "....b....", ".........", ".........",
						".........") + " 2 0 1 0 -", 49, 49)),
				new Page("end", Board.of(grid(9, 9,
						"...b.w...", "...b.w...", "..bb.w...", ".bb..ww..",
						".b...w...", ".b..bw...", "..b.bww..", "..b.b.w..",
						"...b.w...") + " 1 0 0 0 -")));
		book("morris",
				new Page("placing", Board.hints(grid(7, 7,
						"......o", ".x...x.", ".......", "o......",
						".......", ".x.....", "o..o...") + " 1 6 6 0 0")),
				new Page("moving", Board.select(grid(7, 7,
						"...x..x", ".....x.", ".......", "o.....x",
						"..o.o..", ".......", "o......") + " 1 0 0 0 0", 0)),
				new Page("mills", Board.hints(grid(7, 7,
						".......", ".......", ".......", "x......",
						".......", ".x.x.x.", "o..o..o") + " 1 6 5 1 0")));
		book("mancala",
				new Page("aim", Board.start()),
				new Page("sow", Board.moved("2 - 0,5,5,5,5,4 0 4,4,4,4,4,4 0", 1, 5)),
				new Page("again", Board.moved("1 A 4,4,0,5,5,5 1 4,4,4,4,4,4 0", 3, 7)),
				new Page("capture", Board.moved("2 - 2,0,0,4,3,2 12 3,2,0,1,2,3 4", 2, 3)));
		book("backgammon",
				new Page("aim", Board.of("1 - - -2,0,0,0,0,5,0,3,0,0,0,-5,5,0,0,0,-3,0,-5,0,0,0,0,2 "
						+ "0,0 0,0 0 0 F")),
				new Page("roll", Board.select("1 6,3 6,3 -2,0,0,0,0,5,0,3,0,0,0,-5,5,0,0,0,-3,0,-5,"
						+ "0,0,0,0,2 0,0 0,0 0 1 F", 26)),
				new Page("bar", Board.select("1 4,2 4,2 -2,0,0,0,0,5,0,5,0,0,0,-5,4,0,0,0,-3,0,-5,"
						+ "0,0,0,0,0 1,0 0,0 0 1 F", 6)),
				new Page("off", Board.select("1 6,5 6,5 2,2,2,3,3,3,0,0,0,0,0,0,0,0,0,0,0,0,-5,-5,"
						+ "-5,0,0,0 0,0 0,0 0 1 F", 7)));
		book("crazy_eights",
				new Page("aim", new Cards("2 1 -1 0 7 0 hearts 17 1,2 21,43,33,12 0,40 F")),
				new Page("eights", new Cards("2 1 19 0 7 0 hearts 17 1 12,19 0,40 F")),
				new Page("end", new Cards("2 1 -1 0 7 0 clubs 30,4,45 - 6,11 0,40,42 F")));
		book("hearts",
				new Page("aim", new Cards("4 3 T 50 0 0 - 1 43,51,39,11 0,0,0,0 0,0,13,0 0,1,2 "
						+ "13,14,15 26,27,28 3,4,5 - - - - - - - - F")),
				new Page("pass", new Cards("4 2 P 50 0 0 - 0 - 0,0,0,0 0,0,0,0 "
						+ "1,2,3,13,14,26,27,40,41,42 15,16,17 28,29,30 43,44,45 11,12,0 "
						+ "- - - - - - - F")),
				new Page("play", new Cards("4 1 T 50 0 0 - 3 43,51 0,0,0,0 0,0,0,0 "
						+ "40,42,11,13,26 1,2,3 14,15,16 27,28,29 - - - - - - - - F")),
				new Page("moon", new Cards("4 3 T 50 0 0 B 1 24,25,13,11 0,0,0,0 0,0,16,0 0,1,2 "
						+ "3,4,5 26,27,28 40,41,42 - - - - - - - - F")));
		book("go_fish",
				new Page("ask", new Cards("2 1 1,2,3,4 19,45,12 0,32,24 - - - F")),
				new Page("fish", new Cards("2 1 6,9 12,25,38,8 51,45,48 1,2 3,4,5 1,2,13,2,0 F")),
				new Page("end", new Cards("2 1 - 8 51 1,2,5,6,7,9 3,4,10,11,12 1,2,13,3,0 F")));
	}

	/**
	 * A repeated game id replaces the earlier book, because put overwrites the previous value.
	 */
	private static void book(String gameId, Page... pages) {
		PAGES.put(gameId, List.of(pages));
	}
}
