/*
 * Holds encoded table states and builds the ordered pages of the Truco tutorial, each page a title
 * plus two panels, and each panel a heading, body text and diagram. A diagram is either a board
 * drawn from one of the encoded strings through table, or a card scene built by row, optionally
 * with a badge. Each call to pages builds a new list and returns an unmodifiable copy, so callers
 * cannot change the lessons.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.List;

/** The Truco tutorial pages. */
final class TrucoLessons {
	// Encoded table states shown on the lesson boards.

	static final String DEAL = "T1 2 2 0 842645194576635702"
			+ " 0,0 0,0 1 1 - - - 0,-1 - 0:- 0 - - - - -"
			+ " 2,15,29 14,33,36 F";
	static final String HIGHER = "T1 2 2 0 842645194576635702"
			+ " 0,0 0,0 2 2 - 1:13,2:20 2 0,-1 - 0:- 0 - - - - -"
			+ " 1,35 4,15 F";
	static final String ANSWER = "T1 2 2 0 842645194576635702"
			+ " 0,0 0,0 2 1 - 1:15 - 0,-1 t:2:1:truco 0:- 0 2:truco"
			+ " - - - - 2,29 14,33,36 F";
	static final String ENVIDO =
			"T1 2 1 1 842645194576635702"
			+ " 3,0 0,0 2 2 - - - 0,-1 - 0:- 0 - - - - "
			+ "0:1:tricks:1.33.2.0:26.25:-:2.4,1.19:1,2,1"
			+ " 11,13,16 2,20,37 F";
	static final String FOLD =
			"T1 2 2 0 842645194576635702"
			+ " 0,0 0,0 1 2 - 1:15,2:36,2:33 2 1,1 - 0:- 0 1:truco"
			+ " 2:quiero - - - 2,29 14 F";
	static final String FOUR =
			"T1 4 3 0 842645194576635702"
			+ " 0,0 0,0 4 1 - 1:15 - 0,-1 t:4:2:truco 0:- 0"
			+ " 4:truco - - - - 2,29 14,33,36 8,17,21 5,23,34 F";
	static final String STICKS =
			"T1 2 2 0 842645194576635702"
			+ " 17,8 0,0 2 1 - 1:15 - 0,-1 - 0:- 0 - - - - -"
			+ " 2,29 14,33,36 F";
	static final String MATCH =
			"T1 2 2 0 842645194576635702"
			+ " 30,22 0,0 2 1 - 1:20,2:13,1:30,2:4 1,1"
			+ " 0,-1 - 0:- 0 - - - -"
			+ " 0:1:tricks:-:-:-:1.30,2.4:1,1 26 35 F";
	static final String ENVIDO_CALLED =
			"T1 2 2 0 842645194576635702"
			+ " 0,0 0,0 2 1 - 1:15 - 0,-1 e:2:1:envido"
			+ " 0:envido 0 2:envido - - - - 2,29 14,33,36 F";
	static final String FLOR_AR =
			"T1:flor_ar=on 2 2 0 844091118116183686"
			+ " 3,0 0,0 1 1 - - - 0,-1 - 1:- 2:1 1:flor - -"
			+ " 1:31:3 - 4,5,8 1,7,21 F";
	static final String MUESTRA =
			"T1:ruleset=uy 2 2 0 843058315587935126"
			+ " 0,0 0,0 1 1 30 - - 0,-1 - 0:- 0 - - - - -"
			+ " 7,29,31 12,14,24 F";
	static final String FLOR_UY =
			"T1:ruleset=uy 2 2 0 840992711605179829"
			+ " 3,0 0,0 1 1 12 - - 0,-1 - 1:- 2:1 1:flor - -"
			+ " 1:38:3 - 17,23,26 16,29,30 F";
	static final String QUATRE =
			"T1:ruleset=va 2 2 0 842645194576635702"
			+ " 0,0 0,0 2 1 - 1:15 - 2,1 t:2:1:vale4 0:- 0"
			+ " 2:vale4 - - - - 2,23 14,34,36 F";
	static final String CAMAS =
			"T1:ruleset=va 2 2 0 842645194576635702"
			+ " 9,15 1,0 2 1 - 1:15 - 0,-1 - 0:- 0 - - - - -"
			+ " 2,23 14,34,36 F";

	private TrucoLessons() {}

	private static LessonScene.Builder s() {
		return LessonScene.scene();
	}

	/**
	 * Builds a page from a title and, for each panel in turn, a heading, body text and diagram;
	 * the l arguments fill the first panel and the r arguments the second.
	 */
	private static VisualGuide.Page p(String title,
			String lt, String lb, VisualGuide.Diagram ld,
			String rt, String rb, VisualGuide.Diagram rd) {
		return new VisualGuide.Page(title,
				new VisualGuide.Panel(lt, lb, ld),
				new VisualGuide.Panel(rt, rb, rd));
	}

	/** A row of Spanish-deck cards, centred on the panel. */
	private static LessonScene.Builder row(int y, int... ids) {
		LessonScene.Builder b = s();
		// Spaces cards 42 apart and centres the run on 160, dropping the trailing 6 of the last
		// step: four cards span 4 * 42 - 6 = 162, so the first sits at 160 - 81 = 79.
		int x = 160 - ((ids.length * 42 - 6) / 2);
		for (int id : ids) {
			b.spanish(id, x, y);
			x += 42;
		}
		// Returns the builder unbuilt so callers can chain a badge before calling build.
		return b;
	}

	private static VisualGuide.Board table(String encoded, boolean lastCall) {
		// Every lesson board uses the truco game with the same fixed -1 arguments; only the state
		// string and the lastCall flag vary.
		return new VisualGuide.Board("truco", encoded, -1, lastCall, -1, -1);
	}

	static List<VisualGuide.Page> pages() {
		List<VisualGuide.Page> pages = new ArrayList<>();
		// Pages appear in the order they are added: the basics first, then the match rules, then
		// the rule variants.
		pages.add(p("Win two of three tricks",
				"Three cards each",
				"Everyone gets three cards. Win two of the three tricks to win the hand.",
				table(DEAL, false),
				"The higher card wins",
				"Play any card you like; nobody has to follow suit. The higher card takes the trick.",
				table(HIGHER, false)));
		// The card-order page uses rows of cards instead of boards, with each badge chained on the
		// row's builder before build.
		pages.add(p("The order of the cards",
				"The four best cards",
				"The 1 of espadas, 1 of bastos, 7 of espadas and 7 of oros beat every other card, in that order.",
				row(50, 20, 30, 26, 6).badge("HIGHEST FIRST", 160, 130, 150)
						.build(),
				"Then by number",
				"Then 3s, 2s, the other 1s, 12s, 11s, 10s, the other 7s, 6s, 5s and 4s. Suits do not matter.",
				row(50, 12, 1, 10, 39, 15, 3)
						.badge("3 2 1 12 11 10 7 6 5 4", 160, 130, 230)
						.build()));
		// The Truco page shows DEAL again, this time with lastCall set, beside ANSWER.
		pages.add(p("Call Truco",
				"Raise the stakes",
				"On your turn, call Truco to play the hand for 2 points. Retruco makes it 3 and Vale cuatro 4.",
				table(DEAL, true),
				"The next opponent answers",
				"The next opponent in turn answers: Quiero, No quiero or a raise. A refusal gives the caller points.",
				table(ANSWER, true)));
		// The Envido page pairs a card row with a board.
		pages.add(p("Envido", "Count your envido",
				"Two cards of one suit score their values plus 20. 10s, 11s and 12s count 0; one card alone counts itself.",
				row(46, 26, 25, 12).badge("7 + 6 + 20 = 33", 160, 126, 160)
						.build(),
				"Before your first card",
				"Call Envido before your first card. The best scores, its cards shown when the hand ends. A refusal gives 1.",
				table(ENVIDO, false)));
		// FOLD is drawn with lastCall set, while the four-player board is not.
		pages.add(p("Folding and partners",
				"Irse al mazo",
				"Argentine, Uruguayan: a fold costs the truco in force, or 2 with envido open. Valencian: the truc in force.",
				table(FOLD, true),
				"Four players",
				"Partners sit opposite: 1 and 2 green, 3 and 4 blue. One folding folds the side. The next opponent answers.",
				table(FOUR, false)));
		// Both match boards are drawn without lastCall.
		pages.add(p("Win the match",
				"Matchsticks",
				"Squares of five matchsticks, five points each: malas, then buenas past the line. Yours is the lower tally.",
				table(STICKS, false),
				"Reach the target",
				"The first side to reach the target wins at once, even in the middle of a hand.",
				table(MATCH, false)));

		// The last three pages each cover one rule variant and show two boards.
		pages.add(p("Argentine rules",
				"Thirty points",
				"Play to 30: 15 malas, 15 buenas. Real envido is 3; Falta, what the leader lacks, or the match if in malas.",
				table(ENVIDO_CALLED, true),
				"Flor, if the table allows it",
				"With Flor on, three cards of one suit score 3 at once and cancel any envido.",
				table(FLOR_AR, false)));
		pages.add(p("Uruguayan rules",
				"The muestra",
				"After the deal one card is turned up under the stock. In its suit the 2, 4, 5, 11 and 10 are piezas, the best.",
				table(MUESTRA, false),
				"Flor is on",
				"Flor is on by default: three of a suit, a pieza and two of one suit, or two piezas. Play to 30 or 40.",
				table(FLOR_UY, false)));
		pages.add(p("Valencian rules",
				"A 22-card deck",
				"Only the 3s to 7s and the 1s of espadas and bastos. Truc, Retruc, Quatre val, then Joc fora: the whole coto.",
				table(QUATRE, true),
				"Stones and camas",
				"12 males and 12 bones make a cama; the coto is two camas, or one by setting. Envit, Torne a envidar, La falta.",
				table(CAMAS, false)));
		// Copying makes the returned list unmodifiable, while the ArrayList stays local to this
		// call.
		return List.copyOf(pages);
	}
}
