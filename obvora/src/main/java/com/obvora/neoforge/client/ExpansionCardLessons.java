/*
 * Supplies the illustrated rule lessons for four card games, each lesson being an ordered list of
 * two-panel pages. pages maps a game key to one of four builders. Each builder fills a local
 * ArrayList in reading order and creates every page through page, which wraps a title and a left
 * and right label, caption and scene into a VisualGuide.Page holding two Panels. Scenes are
 * assembled with chained LessonScene builder calls that place cards, badges, arrows, outlines,
 * ticks, crosses, lines and text at literal coordinates and then build. No state is shared between
 * calls: each call constructs new pages and returns them as an unmodifiable copy.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Static-only holder: it is final with a private constructor, so it can be neither subclassed nor
 * instantiated. It is package-private, so only code in this package can ask it for pages.
 */
final class ExpansionCardLessons {
  /**
   * Blocks instantiation, since every member is static.
   */
  private ExpansionCardLessons() {
  }

  /**
   * Returns the page list for a game key, matched exactly and case-sensitively against
   * "gin_rummy", "cribbage", "spades" or "klondike". Any other key yields an empty list rather
   * than an error, so callers can treat an empty result as no lessons. A null key is not handled
   * by default: a switch on a String throws NullPointerException for null. Every call rebuilds the
   * pages from scratch.
   */
  static List<VisualGuide.Page> pages(String game) {
    return switch (game) {
      case "gin_rummy" -> gin();
      case "cribbage" -> cribbage();
      case "spades" -> spades();
      case "klondike" -> klondike();
      // Unknown games get List.of(), an empty unmodifiable list; for example, pages("hearts")
      // returns zero pages.
      default -> List.of();
    };
  }

  /**
   * Packs one page from two groups of arguments. The left panel is built from leftLabel,
   * leftCaption and left, and the right panel from the right-hand trio. Argument order matters:
   * labels and captions are both Strings, so the compiler will not catch a swapped label and
   * caption or two swapped panel groups. This method never returns null.
   */
  private static VisualGuide.Page page(String title, String leftLabel, String leftCaption,
      LessonScene left, String rightLabel, String rightCaption, LessonScene right) {
    return new VisualGuide.Page(
        title,
        new VisualGuide.Panel(leftLabel, leftCaption, left),
        new VisualGuide.Panel(rightLabel, rightCaption, right));
  }

  /**
   * Builds a scene that holds only a single row of cards. Card i is placed at x = 18 + 40i, y =
   * 74, so cards(5, 6, 7) places them at x 18, 58 and 98. Passing no ids yields a scene with no
   * cards.
   */
  private static LessonScene cards(int... ids) {
    var b = LessonScene.scene();
    for (int i = 0; i < ids.length; i++) {
      b.card(ids[i], 18 + i * 40, 74);
    }
    return b.build();
  }

  /**
   * Gin rummy lesson of eight pages. It runs from forming sets and runs through drawing and
   * discarding, deadwood, knocking at ten, gin, undercuts and hand scoring, and ends with stock
   * exhaustion. The list order is the order of the add calls below.
   */
  private static List<VisualGuide.Page> gin() {
    var p = new ArrayList<VisualGuide.Page>();
    p.add(page("Make groups", "Sets", "A set has three or four cards of the same rank in different suits.",
        LessonScene.scene().card(6, 34, 76).card(19, 76, 76).card(32, 118, 76)
            .badge("7 7 7", 120, 142, 82).build(),
        "Runs", "A run has at least three cards climbing in one suit. Aces are low.",
        LessonScene.scene().card(42, 82, 76).card(43, 124, 76).card(44, 166, 76)
            .badge("4 5 6", 124, 142, 82).build()));
    p.add(page("Take, then tidy", "Draw", "Take the stock card or the face-up discard.",
        LessonScene.scene().card(-1, 56, 70).card(34, 224, 70).arrow(108, 94, 168, 94)
            .badge("TAKE ONE", 160, 137, 96).build(),
        "Discard", "After drawing, put one unwanted card face up.",
        LessonScene.scene().card(20, 74, 72).card(16, 122, 72).card(34, 220, 72)
            .arrow(166, 98, 208, 98).badge("DISCARD", 254, 137, 88).build()));
    // The loose badge sum 4 + 10 + 10 illustrates counting loose cards by rank, with face cards at
    // ten. The three card ids drawn beside it should stay in step with that sum if either is
    // edited.
    p.add(page("Count deadwood", "Melded", "Cards in sets and runs do not count as deadwood.",
        LessonScene.scene().card(2, 28, 74).card(3, 68, 74).card(4, 108, 74).card(13, 28, 130)
            .card(26, 68, 130).card(39, 108, 130).check(156, 104).badge("0 loose", 246, 105, 90).build(),
        "Loose", "Loose cards count by rank; face cards count ten.",
        LessonScene.scene().card(16, 72, 82).card(22, 116, 82).card(9, 160, 82).cross(224, 108)
            .badge("4 + 10 + 10", 232, 143, 116).build()));
    // The two panels straddle the knock limit from the caption: the left badge shows 9 deadwood,
    // which is allowed, and the right shows 11, one point over ten.
    p.add(page("Knock at ten", "Small total", "After your discard, knock with ten or fewer deadwood points.",
        LessonScene.scene().card(2, 28, 70).card(3, 68, 70).card(4, 108, 70)
            .card(20, 28, 128).card(33, 68, 128).card(46, 108, 128)
            .card(16, 200, 84).card(17, 240, 84).badge("9 DEADWOOD", 220, 145, 112).build(),
        "Not yet", "Eleven is too many. Keep drawing and improving.",
        LessonScene.scene().card(16, 104, 78).card(45, 144, 78).badge("11", 214, 102, 42)
            .cross(258, 103).text("KEEP PLAYING", 160, 151).build()));
    p.add(page("Gin is special", "Zero loose", "Gin means every card belongs to a meld.",
        LessonScene.scene().card(0, 24, 72).card(1, 64, 72).card(2, 104, 72)
            .card(13, 24, 128).card(26, 64, 128).card(39, 104, 128)
            .check(162, 102).badge("GIN", 238, 98, 62).build(),
        "Bonus", "Gin earns the 25-point bonus plus the opponent's deadwood.",
        LessonScene.scene().badge("+25", 72, 91, 70).arrow(112, 104, 166, 104)
            .badge("OPP DEADWOOD", 228, 91, 112).text("NO LAYOFF", 228, 138).build()));
    // The compare badge is hand-computed caption arithmetic: knocker 10 minus opponent 4 gives 6,
    // and the 25-point undercut bonus makes 31. Nothing derives the result badge, so changing
    // either input badge means rewriting it.
    p.add(page("Knock can be undercut", "Lay off", "After a knock, the opponent may extend the knocker's melds.",
        LessonScene.scene().card(4, 102, 110).card(5, 142, 110).card(6, 182, 110)
            .card(3, 62, 25).card(7, 222, 25).arrow(80, 80, 80, 123)
            .arrow(240, 80, 240, 123).outline(59, 107, 42, 57, 0xFF4D865A)
            .outline(219, 107, 42, 57, 0xFF4D865A).build(),
        "Compare", "Equal or lower opponent deadwood undercuts: difference plus 25 points.",
        LessonScene.scene().badge("KNOCKER 10", 94, 78, 116).badge("OPP 4", 226, 78, 72)
            .arrow(148, 118, 174, 118).badge("6 + 25 = 31", 220, 137, 108).build()));
    // The scoring example 12 - 4 = 8 is likewise typed into the badge text rather than computed
    // from the YOU and OPP badges.
    p.add(page("Win points each hand", "A good knock", "If your deadwood is lower after layoffs, score the difference. First to 100 wins.",
        LessonScene.scene().badge("YOU 4", 80, 62, 78).badge("OPP 12", 237, 62, 78)
            .badge("12 - 4 = 8", 160, 119, 114).badge("TARGET 100", 160, 163, 110).build(),
        "Opening offer", "The non-dealer may take the first upcard. If both pass it, the non-dealer draws from stock.",
        LessonScene.scene().card(24, 70, 76).arrow(116, 101, 174, 101)
            .badge("TAKE / PASS", 237, 86, 114).build()));
    p.add(page("The stock can run out", "Two left", "When only two stock cards remain after a non-knock discard, the hand ends with no score.",
        LessonScene.scene().card(-1, 74, 75).card(-1, 114, 75).badge("2 LEFT", 95, 142, 70)
            .cross(206, 101).text("NO SCORE", 244, 132).build(),
        "Deal again", "The same dealer starts the next deal after a stock exhaustion.",
        LessonScene.scene().badge("DEAL", 82, 84, 62).arrow(112, 98, 180, 98)
            .badge("NEW HAND", 234, 84, 92).text("DEALER SAME", 218, 131).build()));
    // List.copyOf returns an unmodifiable list, so callers cannot add or remove pages. It would
    // throw NullPointerException on a null element, but page never returns null.
    return List.copyOf(p);
  }

  /**
   * Cribbage lesson of nine pages. It covers the race to 121, the crib, pegging to 15 and 31,
   * pairs and runs, go, counting hands and the crib, the last-card point, the starter jack, nobs
   * and flushes.
   */
  private static List<VisualGuide.Page> cribbage() {
    var p = new ArrayList<VisualGuide.Page>();
    // The track line uses the same literal colour value that the outlines on later cribbage and
    // Klondike pages use.
    p.add(page("Race to 121", "Your peg", "Cribbage is a race. First to 121 points wins.",
        LessonScene.scene().line(36, 104, 282, 104, 0xFFE1B14B).badge("0", 42, 78, 34)
            .badge("121", 276, 78, 48).arrow(70, 92, 242, 92).build(),
        "Two ways", "Score while pegging, then score both hands and the crib.",
        LessonScene.scene().badge("PEG", 92, 82, 64).arrow(128, 96, 190, 96)
            .badge("COUNT", 224, 82, 78).text("HAND + CRIB", 160, 137).build()));
    p.add(page("Make the crib", "Choose two", "Each player gives two cards to the dealer's crib.",
        LessonScene.scene().card(4, 28, 72).card(17, 68, 72).card(30, 108, 72).card(43, 148, 72)
            .outline(22, 64, 172, 66, 0xFFE1B14B).arrow(84, 62, 84, 42)
            .badge("GIVE 2", 84, 140, 68).build(),
        "A shared hand", "The crib is counted by the dealer after the hands.",
        LessonScene.scene().outline(30, 48, 160, 86, 0xFFE1B14B).card(-1, 36, 66).card(-1,
                74, 66).card(-1, 112, 66).card(-1, 150, 66)
            .badge("CRIB", 96, 146, 60).arrow(190, 91, 218, 91)
            .badge("DEALER", 264, 78, 72).build()));
    p.add(page("Peg to fifteen", "Add cards", "Play without taking the running total over 31.",
        LessonScene.scene().card(9, 76, 66).card(17, 124, 66).badge("10 + 5", 160, 134, 72)
            .arrow(204, 94, 238, 94).badge("15", 270, 80, 42).build(),
        "Score two", "Hitting exactly 15 scores two pegging points.",
        LessonScene.scene().card(9, 84, 70).card(17, 132, 70).badge("15", 220, 82, 42)
            .check(220, 130).badge("+2", 270, 121, 46).build()));
    p.add(page("Pairs and runs", "Pair", "A matching rank beside the last card scores two.",
        LessonScene.scene().card(4, 94, 70).card(17, 142, 70).badge("5 + 5", 160, 138, 68)
            .check(232, 92).badge("PAIR 2", 268, 80, 70).build(),
        "Run", "The last cards can form a run in any order: 3, 5, 4 scores three.",
        LessonScene.scene().card(2, 56, 70).card(4, 104, 70).card(3, 152, 70)
            .arrow(202, 95, 236, 95).badge("RUN 3", 270, 81, 70).build()));
    // The numbers stay consistent with the 31 limit. A count of 29 leaves room for at most 2 more
    // points, which is why the left panel says go. The right panel climbs from 21 to 31, so its
    // card is worth ten.
    p.add(page("Go and 31", "No fit", "If you cannot play without passing 31, say go.",
        LessonScene.scene().badge("29", 82, 86, 46).card(22, 142, 70).cross(220, 94)
            .text("TOO HIGH", 248, 64).badge("GO", 248, 128, 48).build(),
        "Exact 31", "Exactly 31 scores two, not an extra last-card point. Then reset the count.",
        LessonScene.scene().badge("21", 58, 84, 46).card(22, 108, 68).badge("31", 182, 84, 46)
            .check(182, 132).badge("31 +2", 258, 84, 66).text("RESET TO ZERO", 228, 145).build()));
    p.add(page("Count a hand", "Fifteens", "In the show, every group adding to 15 scores two.",
        LessonScene.scene().card(4, 34, 70).card(17, 76, 70).card(30, 118, 70)
            .badge("5 + 5 + 5", 112, 139, 92).check(220, 95).badge("15 = 2", 268, 84, 72).build(),
        "Pairs and runs", "Then count pairs, runs, and the starter with the four-card hand.",
        LessonScene.scene().card(4, 34, 72).card(17, 76, 72).card(30, 118, 72).card(43, 160, 72)
            .card(51, 214, 72).badge("HAND + CUT", 184, 143, 108).build()));
    // The outline encloses all five cards, and the starter is set apart by a wider gap. The four
    // crib cards step by 38 from x 20 to 134, so the next would sit at 172, but the starter sits
    // at 198.
    p.add(page("Count the crib", "Four + starter", "Four crib cards plus the shared starter make the five cards the dealer counts.",
        LessonScene.scene().outline(14, 58, 226, 92, 0xFFE1B14B).card(4, 20, 76)
            .card(17, 58, 76).card(30, 96, 76).card(43, 134, 76).card(51, 198, 76)
            .badge("CRIB + STARTER", 112, 160, 142).build(),
        "Keep counting", "Pegging, hand counting, and crib counting all move the same race peg.",
        LessonScene.scene().badge("PEG", 62, 83, 58).arrow(96, 97, 142, 97)
            .badge("HAND", 180, 83, 66).arrow(218, 97, 260, 97).badge("CRIB", 288, 83, 58).build()));
    // The left scene shows the last-card rule with badges only: a count of 28, both players saying
    // go, and the single point for the last player.
    p.add(page("Finish the count", "Last card", "When neither can fit a card below 31, the last player scores one. Reset and continue.",
        LessonScene.scene().badge("28", 78, 80, 52).badge("BOTH GO", 227, 80, 92)
            .badge("LAST PLAYER +1", 160, 141, 148).build(),
        "Starter jack", "If the turned-up starter is a jack, the dealer immediately scores two.",
        LessonScene.scene().card(23, 92, 69).arrow(141, 94, 185, 94)
            .badge("DEALER +2", 241, 81, 100).build()));
    p.add(page("Small bonus points", "Nobs", "A jack matching the starter's suit scores one point.",
        LessonScene.scene().card(10, 66, 70).card(4, 126, 70).badge("J + CUT", 222, 82, 78)
            .check(222, 132).badge("+1", 272, 132, 42).build(),
        "Flush", "A hand flush scores 4, or 5 with the starter. A crib flush needs all five matching suits.",
        LessonScene.scene().card(0, 30, 70).card(1, 70, 70).card(2, 110, 70).card(3, 150, 70)
            .card(4, 190, 70).badge("HAND 5", 92, 142, 74).badge("CRIB 5", 258, 142, 74).build()));
    return List.copyOf(p);
  }

  /**
   * Spades lesson of nine pages. It covers team bids, following suit, trump, tricks, nil, bags,
   * breaking spades and the 500 target, and ends with penalties for missed bids and ten bags.
   */
  private static List<VisualGuide.Page> spades() {
    var p = new ArrayList<VisualGuide.Page>();
    p.add(page("Bid as a team", "Your bid", "Say how many tricks you expect to win.",
        LessonScene.scene().card(0, 34, 72).card(12, 76, 72).card(25, 118, 72)
            .badge("BID 3", 214, 82, 64).arrow(166, 96, 188, 96).build(),
        "Team target", "Your bid and your partner's bid make one team contract.",
        LessonScene.scene().badge("3", 82, 80, 40).badge("+", 134, 80, 34).badge("2", 186, 80, 40)
            .arrow(226, 96, 258, 96).badge("TARGET 5", 282, 80, 76).build()));
    // The right scene places a tick between the first two cards and a lone third card, with the
    // badge asking what happens when a player cannot follow.
    p.add(page("Follow suit", "Lead", "The first card sets the suit everyone must follow if able.",
        LessonScene.scene().card(17, 88, 72).arrow(112, 98, 160, 98)
            .badge("HEARTS", 214, 82, 82).build(),
        "Follow", "If you hold that suit, play it. Otherwise you may choose another suit.",
        LessonScene.scene().card(17, 42, 72).card(21, 84, 72).check(146, 96)
            .card(1, 204, 72).badge("CAN'T FOLLOW?", 236, 142, 108).build()));
    p.add(page("Spades are trump", "Off suit", "A spade can beat the suit that was led.",
        LessonScene.scene().card(22, 42, 74).card(1, 120, 74).arrow(82, 99, 112, 99)
            .badge("TRUMP", 216, 82, 72).build(),
        "Highest wins", "The highest spade wins the trick, even over a high heart.",
        LessonScene.scene().card(22, 40, 72).card(1, 96, 72).card(12, 152, 72)
            .arrow(206, 98, 244, 98).badge("SPADE WINS", 268, 82, 92).build()));
    p.add(page("Win tricks", "Four cards", "Each player adds one card to the trick.",
        LessonScene.scene().card(17, 42, 72).card(21, 90, 72).card(22, 138, 72).card(1, 186, 72)
            .badge("ONE TRICK", 158, 144, 84).build(),
        "Take the lead", "The winner takes the next lead and starts the next trick.",
        LessonScene.scene().badge("WINNER", 92, 82, 82).arrow(140, 96, 204, 96)
            .badge("LEAD NEXT", 254, 82, 92).build()));
    // Nil outcomes are drawn as mirrored badge pairs at equal heights: +100 for zero tricks on the
    // left and -100 for one trick on the right.
    p.add(page("Nil is risky", "Nil bid", "A nil bid promises zero tricks for that player.",
        LessonScene.scene().badge("NIL", 84, 84, 56).card(13, 142, 72).card(26, 184, 72)
            .cross(246, 98).text("NO TRICKS", 224, 140).build(),
        "Two outcomes", "Make nil for +100. One trick loses 100; nil tricks do not help contract.",
        LessonScene.scene().badge("0 TRICKS", 82, 82, 84).badge("+100", 82, 132, 68)
            .badge("1 TRICK", 238, 82, 82).badge("-100", 238, 132, 68).build()));
    // Winning 5 tricks on a bid of 4 leaves one overtrick, which the right panel shows as 4 + 1
    // giving 1 BAG.
    p.add(page("Watch the bags", "Contract", "Make your team target for the contract points.",
        LessonScene.scene().badge("BID 4", 82, 82, 68).arrow(120, 98, 190, 98)
            .badge("WIN 5", 236, 82, 68).build(),
        "One extra", "Winning five on a four bid scores the contract and one bag.",
        LessonScene.scene().badge("4", 68, 82, 38).badge("+", 116, 82, 32).badge("1", 160, 82, 38)
            .arrow(190, 98, 232, 98).badge("1 BAG", 278, 82, 72).build()));
    p.add(page("Break spades", "First lead", "Spades cannot lead while unbroken, unless the leader has only spades.",
        LessonScene.scene().badge("UNBROKEN", 90, 82, 104).card(9, 190, 70).cross(250, 98)
            .text("LEAD ANOTHER SUIT", 160, 145).build(),
        "After a break", "Once a spade is played, spades may lead future tricks.",
        LessonScene.scene().card(22, 54, 72).card(1, 102, 72).check(164, 98)
            .badge("BROKEN", 238, 82, 76).build()));
    // The left scene shows two example team scores, 420 and 390, both still short of the 500
    // target named in the title.
    p.add(page("Race to 500", "Team score", "Add contract points and keep bags under control.",
        LessonScene.scene().badge("TEAM A", 84, 78, 78).badge("420", 84, 122, 66)
            .badge("TEAM B", 240, 78, 78).badge("390", 240, 122, 66).build(),
        "Finish", "At 500, the higher score wins; a tie continues for another deal.",
        LessonScene.scene().badge("500", 82, 82, 66).arrow(122, 98, 190, 98)
            .badge("510", 238, 82, 66).check(284, 132).build()));
    // The miss penalty is ten per trick bid: a bid of 5 that wins only 4 costs 5 × 10 = 50, shown
    // as -50. The ten-bag penalty of 100 is a separate badge with its own hard-coded value.
    p.add(page("Misses and bags", "Miss the bid", "A failed bid loses ten points for every trick bid.",
        LessonScene.scene().badge("BID 5", 84, 82, 68).arrow(122, 98, 190, 98)
            .badge("WIN 4", 238, 82, 68).badge("-50", 160, 140, 62).build(),
        "Ten bags", "Ten overtrick bags cost 100 points. Extra bags carry forward.",
        LessonScene.scene().badge("10 BAGS", 92, 82, 84).arrow(136, 98, 196, 98)
            .badge("-100", 244, 82, 68).text("BAGS CARRY", 160, 140).build()));
    return List.copyOf(p);
  }

  /**
   * Klondike lesson of seven pages. It covers revealing tableau cards, descending
   * alternating-colour builds, foundations from the ace, the draw-one stock and waste, recycling,
   * kings in empty columns, and the win.
   */
  private static List<VisualGuide.Page> klondike() {
    var p = new ArrayList<VisualGuide.Page>();
    // The seven-column scene places one card per column at a 40-unit step from x 22 to 262,
    // matching the seven columns named in the caption.
    p.add(page("Turn hidden cards", "Tableau", "Move the face-up card away to reveal the next card.",
        LessonScene.scene().card(-1, 74, 56).card(22, 74, 108).arrow(110, 82, 170, 82)
            .card(35, 188, 56).badge("FLIP", 228, 132, 58).build(),
        "Seven columns", "Build seven tableau columns while uncovering every hidden card.",
        LessonScene.scene().card(-1, 22, 60).card(-1, 62, 60).card(20, 102, 60).card(33, 142, 60)
            .card(46, 182, 60).card(7, 222, 60).card(-1, 262, 60).badge("TABLEAU", 160, 143, 88).build()));
    p.add(page("Red on black", "Descending", "Tableau ranks go down by one card at a time.",
        LessonScene.scene().card(47, 70, 72).arrow(110, 98, 138, 98).card(20, 142, 72)
            .arrow(182, 98, 210, 98).card(45, 214, 72).badge("9 8 7", 160, 142, 74).build(),
        "Alternate colours", "A red card goes on black, then black on red.",
        LessonScene.scene().card(47, 48, 72).card(20, 96, 72).card(45, 144, 72)
            .card(18, 192, 72).check(260, 96).badge("LEGAL", 286, 132, 62).build()));
    // The same-suit row uses four consecutive ids, which the badge labels A 2 3 4.
    p.add(page("Build foundations", "Start with ace", "Each suit foundation begins with its ace.",
        LessonScene.scene().card(39, 72, 72).arrow(116, 98, 184, 98)
            .badge("ACE", 236, 82, 56).build(),
        "Same suit", "Build upward in one suit: ace, two, three, and so on.",
        LessonScene.scene().card(39, 48, 72).card(40, 96, 72).card(41, 144, 72)
            .card(42, 192, 72).badge("A 2 3 4", 160, 142, 82).build()));
    p.add(page("Draw one", "Stock", "Draw one card from the stock when you need a new choice.",
        LessonScene.scene().card(-1, 68, 68).arrow(112, 94, 178, 94).card(22, 206, 68)
            .badge("DRAW 1", 244, 136, 74).build(),
        "Waste", "The waste card is face up and can be played when it fits.",
        LessonScene.scene().card(22, 112, 70).arrow(158, 96, 210, 96).card(49, 222, 62)
            .text("BLACK JACK", 240, 42).badge("PLAY", 254, 144, 58).build()));
    // The empty-stock outline and the arrow lead to a single card on the right. The second panel's
    // UNLIMITED text states that recycling can repeat without a count limit.
    p.add(page("Recycle the stock", "No cards left", "When the stock is empty, turn the waste pile over.",
        LessonScene.scene().outline(48, 64, 62, 76, 0xFFE1B14B).badge("EMPTY", 80, 148, 62)
            .arrow(116, 102, 188, 102).card(-1, 210, 64).build(),
        "Try again", "The waste becomes the new stock. Draw one card again.",
        LessonScene.scene().badge("RECYCLE", 78, 78, 82).arrow(120, 104, 184, 104)
            .badge("DRAW 1", 238, 78, 76).text("UNLIMITED", 160, 143).build()));
    // The left arrow runs right to left, from the king toward the empty outline, unlike the other
    // arrows in this file, which point rightward or vertically.
    p.add(page("Only a king fills a gap", "Empty column", "A king, or a stack beginning with a king, may enter an empty column.",
        LessonScene.scene().outline(48, 62, 62, 78, 0xFFE1B14B).arrow(180, 102, 116, 102)
            .card(12, 210, 62).badge("KING", 242, 140, 60).build(),
        "Move a stack", "Move a whole descending colour-alternating stack when it fits.",
        LessonScene.scene().card(12, 54, 64).card(24, 102, 64).card(10, 150, 64)
            .arrow(202, 100, 244, 100).badge("STACK", 278, 82, 64).build()));
    // The badge text contains a non-ASCII arrow character, so the source must be compiled with an
    // encoding that keeps it, such as UTF-8. The closing 52 / 52 badge is the full deck: four
    // suits of thirteen.
    p.add(page("Fill every foundation", "Keep building", "Move every suit upward until each foundation reaches king.",
        LessonScene.scene().badge("A → K", 82, 82, 68).badge("A → K", 238, 82, 68)
            .line(116, 98, 204, 98, 0xFF4D865A).badge("4 SUITS", 160, 136, 76).build(),
        "Win", "When all 52 cards reach their foundations, Klondike is won.",
        LessonScene.scene().badge("52 / 52", 160, 82, 92).check(160, 134)
            .text("YOU WIN", 160, 155).build()));
    // Returned unmodifiable, as in the other three builders.
    return List.copyOf(p);
  }
}
