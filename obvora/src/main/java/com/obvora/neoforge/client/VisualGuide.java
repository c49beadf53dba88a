/*
 * Builds and caches the page lists for each game's picture guide. pages sends every go_ game
 * except go_fish to one "go" book and tries three lesson sources in turn. It fails if none has
 * pages. When Bots reports levels for the game, a bots page is appended. translationKey turns
 * English text into a language key through its hash.
 */
package com.obvora.neoforge.client;

import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Bots;
import com.obvora.core.game.Games;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picture lessons for each game, gathered from the lesson sets and followed by
 * a page about bots when the game offers any.
 */
final class VisualGuide {
  private VisualGuide() {}

  /** A panel's drawing is one of these four kinds. */
  sealed interface Diagram permits Board, Cards, Marks, LessonScene {}
  record Board(
      String game, String encoded, int selected, boolean hints, int from, int to)
      implements Diagram {}
  record Cards(int[] ids, int highlight) implements Diagram {}
  record Marks(String kind, int[] values) implements Diagram {}

  record Panel(String label, String caption, Diagram diagram) {}

  record Page(String title, List<Panel> panels) {
    Page(String title, Panel... panels) { this(title, List.of(panels)); }
  }

  private static final Map<String, List<Page>> CACHE = new HashMap<>();

  /** The language key of a book's text, derived from its English wording. */
  static String translationKey(String english) {
    // The hash is printed unsigned in base 36, so negative hashes still give a plain suffix. Two
    // texts with equal hashes share one key.
    return "guide.obvora." + Integer.toUnsignedString(english.hashCode(), 36);
  }

  static List<Page> pages(String game) {
    // For example, "go_9x9" maps to the "go" book, while "go_fish" keeps its own.
    final String book = game.startsWith("go_") && !game.equals("go_fish") ? "go" : game;
    return CACHE.computeIfAbsent(
        book,
        id -> {
          List<Page> pages = VisualBoardLessons.pages(id);
          if (pages.isEmpty()) pages = VisualOtherLessons.pages(id);
          if (pages.isEmpty()) pages = VisualExpansionLessons.pages(id);
          // Throwing inside computeIfAbsent caches nothing, so a later call tries again.
          if (pages.isEmpty()) throw new IllegalArgumentException("Missing visual guide: " + id);
          final List<BotLevel> levels = Bots.levels(Games.require(id));
          if (levels.isEmpty()) return pages;
          final List<Page> with = new ArrayList<>(pages);
          with.add(bots(levels));
          // The extended list is copied into an unmodifiable list before it is cached.
          return List.copyOf(with);
        });
  }

  private static Page bots(List<BotLevel> levels) {
    // The caption depends only on the number of levels: one, two, or any higher count.
    final String levelsCaption = levels.size() == 1
        ? "This game offers Easy only."
        : levels.size() == 2 ? "This game offers Easy and Normal."
            : "This game offers Easy, Normal and Hard.";
    final String[] names = {"EASY", "NORMAL", "HARD"};
    final var levelScene = LessonScene.scene().token(1, 160, 60, 36);
    for (int i = 0; i < levels.size(); i++) {
      // Badges are spaced 96 apart around x = 160, giving 64, 160 and 256 for three levels or 112
      // and 208 for two. Each name is chosen by the level's ordinal.
      levelScene.badge(names[levels.get(i).ordinal()], 160 + (2 * i - (levels.size() - 1)) * 48, 112, 84);
    }
    return new Page(
        "Playing against bots",
        new Panel("Add bot", "Add a bot from the side tray before Start.",
            LessonScene.scene().outline(60, 24, 200, 44, 0xFF493323).token(0, 86, 46, 26)
                .text("CHAIR 1", 180, 40).outline(60, 80, 200, 44, 0xFF493323)
                .badge("ADD BOT", 160, 89, 120).arrow(160, 130, 160, 152).badge("START", 160, 158, 100)
                .build()),
        new Panel("Levels", levelsCaption, levelScene.build()),
        new Panel("Good to know", "No stakes while a bot sits. Bots wait when every person stands.",
            LessonScene.scene().badge("STAKES", 92, 40, 110).cross(92, 104).badge("BOTS WAIT", 228, 40, 124)
                .token(0, 214, 104, 32).arrow(238, 104, 296, 104).build()));
  }

}
