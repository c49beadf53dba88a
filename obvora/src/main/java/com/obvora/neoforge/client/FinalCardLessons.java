/*
 * Builds the two-panel lesson pages for three games, each page a title plus a left and a right
 * panel holding a heading, body text and a small drawn scene. pages maps a game id to one of three
 * builders; any other id gets an empty list. Each builder adds pages in display order to a working
 * list and returns an unmodifiable copy. Scenes come from LessonScene's builder, either directly
 * or through dice, which lays out a row of dice above one caption badge.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.List;

/** Visual lessons for Yahtzee, Spider and President. */
final class FinalCardLessons {
    private FinalCardLessons() {
    }

    /**
     * Ids are compared exactly, so any difference in case or spelling falls to the empty default
     * and shows no lessons.
     */
    static List<VisualGuide.Page> pages(String game) {
        return switch (game) {
            case "yahtzee" -> yahtzee();
            case "spider" -> spider();
            case "president" -> president();
            default -> List.of();
        };
    }

    /**
     * The three left arguments become the first panel and the three right arguments the second, in
     * that order.
     */
    private static VisualGuide.Page page(String title, String leftTitle,
            String leftBody, LessonScene leftScene, String rightTitle,
            String rightBody, LessonScene rightScene) {
        return new VisualGuide.Page(title,
                new VisualGuide.Panel(leftTitle, leftBody, leftScene),
                new VisualGuide.Panel(rightTitle, rightBody, rightScene));
    }

    /**
     * The second argument steps by 53 per die, so five dice sit at 28, 81, 134, 187 and 240 with
     * the other arguments fixed; extra values keep stepping by 53. With no values only the caption
     * badge is built.
     */
    private static LessonScene dice(String caption, int... values) {
        LessonScene.Builder b = LessonScene.scene();
        for (int i = 0; i < values.length; i++) {
            b.die(values[i], 28 + i * 53, 65, 40);
        }
        return b.badge(caption, 160, 143, 190).build();
    }

    /**
     * Eight pages, each pairing two scoring rules. The dice passed in must agree with the caption
     * and body text, since nothing here derives one from the other.
     */
    private static List<VisualGuide.Page> yahtzee() {
        List<VisualGuide.Page> p = new ArrayList<>();
        p.add(page("Roll, hold, roll", "Up to three rolls",
                "Roll all five dice. Click useful dice to keep them, then roll the others. You may stop early.",
                dice("KEEP THE THREE SIXES", 6, 6, 6, 2, 1),
                "Choose one open box",
                "Score one unused category to finish your turn. An impossible category scores zero and stays used.",
                dice("FULL HOUSE = 25", 5, 5, 5, 2, 2)));
        // Sixes counts only the matching dice: 6 + 6 + 6 = 18, while the 1 and 4 add nothing.
        p.add(page("Collect matching numbers", "Ones through sixes",
                "Add only the dice matching the box. These three sixes score 18 in Sixes; the other dice do not count.",
                dice("SIXES = 18", 6, 6, 6, 1, 4),
                "Earn the upper bonus",
                "Add your six number boxes. Reach 63 points or more to receive an extra 35 points.",
                LessonScene.scene().badge("NUMBER BOXES 63", 160, 54, 170)
                        .arrow(160, 88, 160, 112)
                        .badge("BONUS +35", 160, 137, 128)
                        .build()));
        // Kind boxes add every die: 3 + 3 + 3 + 2 + 5 = 16 and 4 × 4 + 2 = 18, matching the two
        // captions.
        p.add(page("Three or four matching dice", "Three of a kind",
                "At least three dice match? Add ALL five dice. Three threes, a two and a five score 16.",
                dice("THREE OF A KIND = 16", 3, 3, 3, 2, 5),
                "Four of a kind",
                "At least four dice match? Add all five dice again. Four fours and a two score 18.",
                dice("FOUR OF A KIND = 18", 4, 4, 4, 4, 2)));
        // The small straight example 1, 2, 3, 4, 4 holds the run 1 to 4 plus a repeated die, to
        // show the fifth die is free.
        p.add(page("A full house or a short run", "Full house",
                "Three of one number and two of another score 25. The normal full-house roll uses two different numbers.",
                dice("FULL HOUSE = 25", 5, 5, 5, 2, 2),
                "Small straight",
                "Four different numbers in a row score 30. The fifth die can be anything.",
                dice("SMALL STRAIGHT = 30", 1, 2, 3, 4, 4)));
        p.add(page("A long run or five alike", "Large straight",
                "Five numbers in a row score 40: either 1-2-3-4-5 or 2-3-4-5-6.",
                dice("LARGE STRAIGHT = 40", 2, 3, 4, 5, 6),
                "Yahtzee",
                "All five dice show the same number? Score 50 in the Yahtzee box.",
                dice("YAHTZEE = 50", 6, 6, 6, 6, 6)));
        // Chance adds all five dice: 1 + 3 + 4 + 4 + 6 = 18.
        p.add(page("Chance and repeat Yahtzees", "Chance",
                "Any roll works. Add all five dice. Save this flexible box for a roll that fits nowhere else.",
                dice("CHANCE = 18", 1, 3, 4, 4, 6),
                "Another Yahtzee",
                "If your Yahtzee box already has 50, each later Yahtzee adds 100 bonus points. A zero there gives no bonus.",
                dice("ANOTHER YAHTZEE: +100", 5, 5, 5, 5, 5)));
        // Five fives fill Fives for 5 × 5 = 25. The fallback steps use a badge chain instead of
        // dice, because they describe choices rather than a roll.
        p.add(page("Use the Joker in the right order", "Matching number box first",
                "Once your Yahtzee box is filled, a new Yahtzee must fill its matching number box if that box is open.",
                dice("FIVE FIVES: FIVES = 25", 5, 5, 5, 5, 5),
                "Then a lower box",
                "If that number box is used, choose a lower box. Full house and straights get 25, 30 or 40 as a Joker.",
                LessonScene.scene().badge("MATCHING BOX USED", 160, 38, 190)
                        .arrow(160, 71, 160, 90)
                        .badge("CHOOSE LOWER BOX", 160, 108, 180)
                        .badge("ALL USED? ZERO AN UPPER", 160, 158, 238)
                        .build()));
        // The badges read 12 plus 1 to reach the 13 boxes named in the body; the right scene
        // compares totals 287 and 246 with a check and a cross.
        p.add(page("Finish all thirteen boxes", "Everyone completes a sheet",
                "Each player fills all thirteen boxes. Add category scores, the upper bonus and any Yahtzee bonuses.",
                LessonScene.scene().grid(43, 38, 3, 4, 28)
                        .badge("12", 85, 158, 46)
                        .badge("+1", 160, 74, 46)
                        .badge("13 BOXES", 250, 74, 90)
                        .build(),
                "Highest total wins",
                "The greatest final total wins. Equal best totals share the win.",
                LessonScene.scene().badge("287", 82, 68, 64)
                        .badge("246", 237, 68, 64)
                        .check(82, 120).cross(237, 120).build()));
        // The copy is unmodifiable, so callers cannot add or remove pages; each call builds fresh
        // lists.
        return List.copyOf(p);
    }

    /**
     * Four pages: choosing difficulty and the layout, building, dealing, and completing runs.
     */
    private static List<VisualGuide.Page> spider() {
        List<VisualGuide.Page> p = new ArrayList<>();
        // Card counts in the right panel: 54 in the tableau plus 50 in the stock makes 104, and 50
        // split into ten-card deals gives the five deals the body mentions.
        p.add(page("Choose a challenge", "One suit",
                "The default beginner table uses one suit. Two and four suits add difficulty.",
                LessonScene.scene().badge("1 SUIT", 74, 82, 72)
                        .badge("2 SUITS", 160, 82, 84)
                        .badge("4 SUITS", 260, 82, 84)
                        .arrow(110, 119, 244, 119)
                        .text("MORE SUITS = MORE PLANNING", 160, 148)
                        .build(),
                "Ten columns",
                "Spider deals 54 cards into ten columns and leaves 50 in five ten-card deals.",
                LessonScene.scene().grid(42, 58, 10, 1, 22)
                        .badge("54 TABLEAU", 160, 145, 108)
                        .badge("50 STOCK", 270, 145, 92).build()));
        // The run scene frames three cards with one outline to show that they move as a single
        // piece.
        p.add(page("Build down", "Any suit",
                "Place a card on the next higher rank, even when suits differ.",
                LessonScene.scene().card(11, 80, 64).arrow(122, 92, 170, 92)
                        .card(12, 192, 64).badge("Q ON K", 160, 139, 70).build(),
                "Move a run",
                "Only a descending same-suit run moves as one piece. Mixed-suit descents stay where they are.",
                LessonScene.scene().card(12, 44, 72).card(11, 84, 72)
                        .card(10, 124, 72).outline(38, 66, 164, 68, 0xFF4D865A)
                        .arrow(210, 102, 258, 102).badge("SAME SUIT", 270, 78, 84)
                        .build()));
        // The left scene crosses out dealing while a column is empty; the right pairs ten cards
        // with ten columns, one card each.
        p.add(page("Deal ten", "Fill every column",
                "You may deal ten more cards only when no tableau column is empty.",
                LessonScene.scene().badge("EMPTY COLUMN", 88, 80, 112)
                        .cross(220, 94).text("DO NOT DEAL", 252, 134).build(),
                "Safe deal",
                "Deal one face-up card to each column. Moving away an exposed card turns the hidden card beneath it face up.",
                LessonScene.scene().badge("10 CARDS", 72, 80, 82)
                        .arrow(128, 96, 194, 96).badge("10 COLUMNS", 250, 80, 98)
                        .build()));
        // Eight runs must be removed, and the left scene shows four cards of one descending run.
        p.add(page("Complete a suit", "King to ace",
                "A same-suit K through A sequence disappears automatically as a completed run.",
                LessonScene.scene().card(12, 30, 72).card(11, 68, 72)
                        .card(10, 106, 72).card(9, 144, 72)
                        .badge("… K Q J … A", 190, 137, 116).build(),
                "Eight runs",
                "Remove all eight complete runs to win. Empty columns can hold any card or movable same-suit run.",
                LessonScene.scene().badge("RUN 1", 62, 78, 62)
                        .badge("RUN 2", 140, 78, 62)
                        .badge("…", 216, 78, 34)
                        .badge("RUN 8", 278, 78, 62)
                        .check(160, 138).build()));
        // Returned unmodifiable, like the other builders.
        return List.copyOf(p);
    }

    /**
     * Five pages: the opening lead, rank order, passing, the card exchange and scoring.
     */
    private static List<VisualGuide.Page> president() {
        List<VisualGuide.Page> p = new ArrayList<>();
        p.add(page("Lead the first deal", "Three of clubs",
                "Open the first deal with the three of clubs. After the exchanges, the previous last-place player leads.",
                LessonScene.scene().card(41, 94, 70).arrow(146, 94, 202, 94)
                        .badge("LEAD", 250, 78, 62).build(),
                "Match the count",
                "Play a single, pair, triple, or four of a kind. The next play must match the count and beat the rank.",
                LessonScene.scene().card(4, 44, 72).card(17, 88, 72)
                        .card(30, 132, 72).badge("TRIPLE", 238, 83, 72).build()));
        // The left scene places four cards along one arrow to show ranks climbing from low to
        // high.
        p.add(page("Know the rank ladder", "Twos are highest",
                "Ranks climb from three through king, then ace, then two. Suits do not break ties; there are no jokers.",
                LessonScene.scene().card(2, 30, 65).card(12, 95, 65)
                        .card(0, 160, 65).card(1, 225, 65)
                        .arrow(48, 143, 270, 143).badge("LOW TO HIGH", 160, 166, 132)
                        .build(),
                "Empty your hand",
                "Play every card to finish. The first player out takes the best finishing place for this deal.",
                LessonScene.scene().card(4, 40, 60).arrow(100, 85, 196, 85)
                        .outline(218, 58, 40, 58, 0xFF4D865A)
                        .badge("NO CARDS LEFT", 160, 150, 150)
                        .check(277, 85).build()));
        // Passing keeps the trick going; a clear happens only after every other player has passed.
        p.add(page("Pass and clear", "Pass",
                "Pass when you cannot or do not want to beat the current play. You may play again on your next turn.",
                LessonScene.scene().badge("PASS", 94, 82, 66).arrow(136, 98, 196, 98)
                        .badge("TRICK CONTINUES", 250, 82, 120).build(),
                "New lead",
                "After everyone else passes, the last play wins the lead. If that player is out, the next active seat leads.",
                LessonScene.scene().badge("CLEAR", 86, 82, 70)
                        .arrow(128, 98, 190, 98).badge("NEW LEAD", 260, 82, 94)
                        .build()));
        // Exchange counts: last place gives two cards to first place, and in a four-player deal
        // the middle places swap one card each; first returns two cards and second returns one.
        p.add(page("Exchange ranks", "After each deal",
                "The last place gives two strongest cards to first place; four-player middle places exchange one.",
                LessonScene.scene().badge("LAST", 74, 78, 62).arrow(110, 96, 202, 96)
                        .badge("FIRST", 246, 78, 64).text("2 CARDS", 160, 142).build(),
                "Choose returns",
                "First place returns any two original cards. Second returns one in a four-player deal. Keep the new gifts.",
                LessonScene.scene().badge("ORIGINAL HAND", 94, 78, 118)
                        .arrow(154, 96, 212, 96).badge("RETURN", 270, 78, 76)
                        .build()));
        // Finish-order points fall by one per place from the player count minus one down to 0:
        // four players score 3, 2, 1, 0 and three players score 2, 1, 0. The right scene compares
        // totals of 8 and 7.
        p.add(page("Score five deals", "Finish order",
                "A four-player deal scores 3, 2, 1, 0 points in finish order. Three players score 2, 1, 0.",
                LessonScene.scene().badge("1ST 3", 72, 78, 70).badge("2ND 2", 160, 78, 70)
                        .badge("3RD 1", 248, 78, 70).badge("LAST 0", 160, 134, 72)
                        .build(),
                "President wins",
                "After five deals, the highest point total wins. Equal totals share the win.",
                LessonScene.scene().badge("A 8", 84, 80, 58)
                        .arrow(124, 96, 192, 96).badge("B 7", 230, 80, 58)
                        .check(292, 136).build()));
        // Returned unmodifiable, like the other builders.
        return List.copyOf(p);
    }
}
