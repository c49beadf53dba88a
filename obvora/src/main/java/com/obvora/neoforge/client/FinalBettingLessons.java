/*
 * Builds the onboarding pages for the two betting games as lists of two-panel pages. pages(game)
 * picks the poker or blackjack list by game id. Each of those methods adds pages through page(),
 * which wraps a title and two heading, caption and scene triples into VisualGuide records. Scenes
 * are chained LessonScene builder calls with fixed coordinates, and five() covers the common case
 * of one row of cards under a label badge.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Onboarding pages for the two betting games. Every scene is made from
 * physical cards and drawing primitives.
 */
final class FinalBettingLessons {
    /**
     * Only static members are used, so the private constructor blocks instances.
     */
    private FinalBettingLessons() {}

    /**
     * An unknown id gives an empty list rather than an error. A null id makes the string switch
     * throw NullPointerException, so callers must pass a non-null id.
     */
    static List<VisualGuide.Page> pages(String game) {
        return switch (game) {
            case "poker" -> poker();
            case "blackjack" -> blackjack();
            default -> List.of();
        };
    }

    /**
     * The left triple always becomes the first Panel and the right triple the second, so the
     * argument order decides which side each scene appears on.
     */
    private static VisualGuide.Page page(String title, String left, String leftCaption,
                                         LessonScene leftScene, String right,
                                         String rightCaption, LessonScene rightScene) {
        return new VisualGuide.Page(title,
                new VisualGuide.Panel(left, leftCaption, leftScene),
                new VisualGuide.Panel(right, rightCaption, rightScene));
    }

    /**
     * Each card sits at x = 26 + i * 54 on a shared y of 65. Five ids therefore land at x 26, 80,
     * 134, 188 and 242, and the label badge goes at (160, 148) with 156 as its last argument. The
     * varargs accept any count, but every call in this class passes exactly five.
     */
    private static LessonScene five(String label, int... ids) {
        LessonScene.Builder scene = LessonScene.scene();
        // The x position comes from the index in ids, not from the id value, so the cards are laid
        // out in the order they are passed.
        for (int i = 0; i < ids.length; i++) scene.card(ids[i], 26 + i * 54, 65);
        return scene.badge(label, 160, 148, 156).build();
    }

    /**
     * Pages run in teaching order: hand ranks from weakest to strongest, then betting actions,
     * betting rounds, side pots and the end of a match.
     */
    private static List<VisualGuide.Page> poker() {
        List<VisualGuide.Page> pages = new ArrayList<>();
        // The left scene places the five shared cards at the same x positions five() uses and
        // marks them SHARED. The two private cards go on a lower row at y 128. The right scene
        // reuses two of those ids plus three table ids to show the chosen five.
        pages.add(page("Your two plus the table's five", "Seven cards to choose from",
                "Keep your two cards secret. Share the five table cards. Choose your strongest five from all seven.",
                LessonScene.scene()
                        .card(37, 26, 34).card(49, 80, 34).card(9, 134, 34)
                        .card(14, 188, 34).card(28, 242, 34)
                        .badge("SHARED", 160, 96, 78)
                        .card(0, 108, 128).card(25, 168, 128).build(),
                "Use exactly five",
                "Here your ace and king join the table's queen, jack and ten. Together they make a straight.",
                five("A K Q J 10", 0, 25, 37, 49, 9)));
        pages.add(page("Start with matching ranks", "High card - weakest",
                "No matching group, straight or flush? Your highest card leads. This hand is ace high.",
                five("ACE HIGH", 0, 25, 34, 44, 2),
                "One pair",
                "Two cards of the same rank beat any high-card hand. Here the two kings form a pair.",
                five("PAIR OF KINGS", 12, 25, 0, 32, 42)));
        pages.add(page("Bigger matching groups", "Two pair",
                "Two separate pairs beat one pair. Here you have two kings and two eights.",
                five("KINGS AND EIGHTS", 12, 25, 33, 46, 0),
                "Three of a kind",
                "Three cards of one rank beat two pair. These three queens are the matching group.",
                five("THREE QUEENS", 11, 24, 37, 46, 2)));
        pages.add(page("Lines and matching suits", "Straight",
                "Five ranks in a row beat three of a kind. Suits may differ. An ace can be low in A-2-3-4-5.",
                five("4 5 6 7 8", 3, 17, 31, 45, 7),
                "Flush",
                "Five cards of one suit beat a straight. They do not need to be in rank order.",
                five("FIVE HEARTS", 14, 17, 20, 23, 25)));
        pages.add(page("The rare matching hands", "Full house",
                "Three of one rank plus two of another beat a flush. Here: three sevens and a pair of kings.",
                five("SEVENS FULL OF KINGS", 6, 19, 32, 12, 25),
                "Four of a kind",
                "All four cards of one rank beat a full house. The fifth card is a helper called a kicker.",
                five("FOUR NINES", 8, 21, 34, 47, 0)));
        // The tie-break scene stacks two three-card rows that share their first two ids and differ
        // only in the third. Each row gets its own kicker badge, and a check mark beside the upper
        // row marks it as the winner.
        pages.add(page("The strongest hand", "Straight flush",
                "Five ranks in a row, all one suit, beat everything else. A-king-queen-jack-ten is the highest one.",
                five("SAME SUIT AND A RUN", 3, 4, 5, 6, 7),
                "Break a tie",
                "Same kind of hand? Compare the matching ranks, then the remaining cards from highest to lowest.",
                LessonScene.scene()
                        .card(12, 36, 30).card(25, 77, 30).card(0, 118, 30)
                        .badge("ACE KICKER", 236, 43, 110)
                        .card(12, 36, 118).card(25, 77, 118).card(11, 118, 118)
                        .badge("QUEEN KICKER", 236, 133, 122).check(183, 50).build()));
        // The badge amounts agree with the caption. Having paid 10 against a bet of 20 leaves 20 -
        // 10 = 10 to call.
        pages.add(page("Pay to stay in the hand", "Check, call or fold",
                "Check when you owe nothing. Call pays what you owe to match the bet. Fold gives up this hand.",
                LessonScene.scene()
                        .badge("YOU PAID 10", 80, 50, 108).badge("BET IS 20", 240, 50, 96)
                        .arrow(112, 84, 205, 84)
                        .badge("CALL 10 MORE", 160, 118, 128).badge("OR FOLD", 160, 160, 86).build(),
                "Raise or all-in",
                "Raise sets a higher total bet. All-in puts your remaining chips at risk; it cannot cost more than you have.",
                LessonScene.scene().badge("BET 20", 72, 68, 72).arrow(112, 86, 176, 86)
                        .badge("RAISE TO 60", 240, 68, 116)
                        .badge("ALL IN = YOUR STACK", 160, 143, 190).build()));
        // On the flop row the first three cards are 39 apart, from x 22 to 100. The turn card sits
        // at x 182 and the river at 252, so the gaps visually split the three reveal stages under
        // their badges.
        pages.add(page("The shared cards arrive in stages", "Flop, turn, river",
                "After the opening bets: reveal three cards, then one, then one. Players may bet after each reveal.",
                LessonScene.scene().card(4, 22, 65).card(17, 61, 65).card(30, 100, 65)
                        .card(43, 182, 65).card(8, 252, 65).badge("FLOP", 76, 143, 62)
                        .badge("TURN", 198, 143, 58).badge("RIVER", 269, 143, 64).build(),
                "Blinds move around",
                "Two players post the small and big blind to start the pot. The dealer button moves for the next hand.",
                LessonScene.scene().badge("DEALER", 64, 60, 78).arrow(100, 94, 153, 94)
                        .badge("SMALL 10", 194, 60, 88).arrow(194, 103, 194, 127)
                        .badge("BIG 20", 194, 146, 80).build()));
        // The numbers are consistent. A can match only 50 from each player, giving 50 + 50 + 50 =
        // 150 for the main pot. B's 150 and C's 100 each leave 100 and 50 above that, so C's 50
        // matches 50 of B's for a side pot of 100. B's last 50 is unmatched and is returned.
        pages.add(page("An all-in can make separate pots", "Match only what you have",
                "A puts in 50, B puts in 150, C puts in 100. All three can win the 150-chip main pot.",
                LessonScene.scene().badge("A 50", 57, 52, 58).badge("B 150", 158, 52, 68)
                        .badge("C 100", 260, 52, 68).arrow(158, 83, 158, 108)
                        .badge("50 + 50 + 50 = 150", 160, 131, 204).build(),
                "Extra chips have their own pot",
                "B and C contest another 100. B's unmatched 50 comes back. A cannot win those extra chips.",
                LessonScene.scene().badge("B 50 + C 50", 160, 57, 152)
                        .arrow(160, 88, 160, 112).badge("SIDE POT 100", 160, 130, 138)
                        .badge("B GETS 50 BACK", 160, 173, 150).build()));
        // The left scene contrasts an eligible hand with a check against a folded hand with a
        // cross. The right scene runs from Next hand down to a single remaining stack.
        pages.add(page("Win chips, then start the next hand", "Show your best five",
                "The strongest eligible hand wins each pot. Folded hands cannot win. Identical best-five hands split it.",
                LessonScene.scene().badge("BEST FIVE", 91, 70, 100).check(91, 114)
                        .badge("FOLDED", 244, 70, 84).cross(244, 114)
                        .badge("TIED? SHARE THE POT", 160, 163, 196).build(),
                "Last stack wins the match",
                "Choose Next hand after the result. Players with no chips sit out. The last player with chips wins.",
                LessonScene.scene().badge("NEXT HAND", 160, 50, 112)
                        .arrow(160, 85, 160, 110).badge("ONE STACK LEFT", 160, 137, 162)
                        .check(160, 179).build()));
        // List.copyOf returns an unmodifiable list, so callers cannot add or remove pages from the
        // result.
        return List.copyOf(pages);
    }

    /**
     * Four pages, ordered card values, hit or stand, split and double, then pushes and the
     * ten-round match.
     */
    private static List<VisualGuide.Page> blackjack() {
        List<VisualGuide.Page> pages = new ArrayList<>();
        pages.add(page("Reach 21 without going over", "Card values",
                "Number cards keep their value. Face cards are ten. Aces count as one or eleven.",
                LessonScene.scene().card(9, 58, 72).card(22, 108, 72).badge("20", 160, 143, 46).build(),
                "Natural blackjack",
                "Ace plus a ten-value card as your first two unsplit cards pays 3:2. A matching dealer blackjack is a push.",
                LessonScene.scene().card(0, 74, 64).card(12, 126, 64)
                        .badge("BLACKJACK", 160, 142, 108).badge("3:2", 160, 172, 50).build()));
        pages.add(page("Choose hit or stand", "Soft ace",
                "A soft hand still has an ace counted as eleven. The dealer stands on soft 17.",
                LessonScene.scene().card(0, 72, 66).card(4, 124, 66)
                        .badge("SOFT 16", 160, 145, 78).arrow(160, 110, 160, 132)
                        .badge("HIT", 160, 166, 52).build(),
                "Bust",
                "A total over 21 loses immediately. Standing keeps your total for the dealer comparison.",
                LessonScene.scene().badge("20", 90, 80, 46).arrow(122, 97, 190, 97)
                        .card(12, 208, 66).badge("30", 160, 150, 46).cross(232, 98).build()));
        // The split scene draws two arrows from one point at (140, 96) to the two new hands at y
        // 54 and y 112, each of which gets one new card in the picture.
        pages.add(page("Split and double", "Split equal ranks",
                "Matching ranks may become separate hands. Each split hand receives one new card; aces cannot be resplit.",
                LessonScene.scene().card(7, 48, 72).card(20, 92, 72)
                        .arrow(140, 96, 188, 76).arrow(140, 96, 188, 132)
                        .card(33, 210, 54).card(46, 210, 112).badge("2 HANDS", 160, 166, 76).build(),
                "Double down",
                "Double your wager after the first two cards, take exactly one card, and then stand.",
                LessonScene.scene().badge("BET 50", 76, 80, 76).arrow(116, 98, 192, 98)
                        .badge("BET 100", 240, 80, 86).card(9, 144, 134)
                        .badge("ONE CARD", 236, 145, 88).build()));
        pages.add(page("Pushes and the match", "Push",
                "A tie with the dealer returns the wager. Dealer and player naturals push against each other.",
                LessonScene.scene().badge("PLAYER 20", 88, 78, 98)
                        .arrow(138, 96, 182, 96).badge("DEALER 20", 244, 78, 98)
                        .badge("PUSH", 160, 145, 66).build(),
                "Ten rounds",
                "After ten rounds, the highest chip stack wins. A solo player wins by finishing above the starting stack.",
                LessonScene.scene().badge("ROUND 10", 160, 70, 90).arrow(160, 102, 160, 126)
                        .badge("YOU 1200", 100, 145, 94).badge("WIN", 242, 145, 58).build()));
        // The result is also unmodifiable here, the same as the poker list.
        return List.copyOf(pages);
    }
}
