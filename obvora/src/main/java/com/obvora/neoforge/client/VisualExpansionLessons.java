/*
 * Picks the lesson pages for a game by asking several lesson sources in a fixed order and
 * returning the first list that is not empty; if none has pages, the empty list from the last
 * source asked is returned.
 */
package com.obvora.neoforge.client;

import java.util.List;

final class VisualExpansionLessons {
	static List<VisualGuide.Page> pages(String game) {
		List<VisualGuide.Page> pages = ExpansionBoardLessons.pages(game);
		// Order decides the result: a source asked earlier wins whenever two sources both return
		// pages for the same name.
		if (pages.isEmpty()) pages = ExpansionCardLessons.pages(game);
		if (pages.isEmpty()) pages = ExpansionChanceLessons.pages(game);
		if (pages.isEmpty()) pages = FinalCardLessons.pages(game);
		if (pages.isEmpty()) pages = FinalBettingLessons.pages(game);
		if (pages.isEmpty()) pages = FinalBoardLessons.pages(game);
		if (pages.isEmpty() && game.equals("mahjong")) pages = MahjongLessons.pages();
		if (pages.isEmpty() && game.equals("truco")) pages = TrucoLessons.pages();
		return pages;
	}
}
