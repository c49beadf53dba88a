/*
 * Builds the fixed list of mahjong tutorial pages, each a title with two captioned panels that
 * carry a drawn scene. Every scene starts from s() and chains LessonScene builder calls that end
 * in build(). row() centres a line of tiles, while sevenPairs() and thirteenOrphans() lay out
 * fixed two-row scenes. p() wraps the three strings and two scenes into a VisualGuide page.
 * pages() adds the pages in display order and returns them as an unmodifiable list.
 */
package com.obvora.neoforge.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
final class MahjongLessons {
    private MahjongLessons() {}

    /**
     * Short alias for LessonScene.scene(), used as the starting point of every scene built in this
     * class.
     */
    private static LessonScene.Builder s() { return LessonScene.scene(); }

    /**
     * Lays the given tiles out side by side on one line at y 77, centred on x 160, with widths
     * that shrink so long rows fit. At least one tile is required, because zero tiles would divide
     * by zero in the width step.
     */
    private static LessonScene row(final int... tiles) {
        final LessonScene.Builder b = s();
        // Each tile gets an equal share of 270 units, capped at 38. Three tiles give 270/3 = 90,
        // so the cap of 38 applies. Nine tiles give exactly 30.
        final int w = Math.min(38, 270 / tiles.length);
        // The start is shifted left by half the total row width, using integer division. With
        // three tiles of width 38 the row spans 114, so it starts at 160 - 57 = 103. With nine
        // tiles of width 30 it starts at 25 and ends at 295.
        int x = 160 - (tiles.length * w) / 2;
        for (int t : tiles) {
            b.mahjong(t, x, 77, w);
            // Advancing by exactly the tile width makes the tiles touch with no gap.
            x += w;
        }
        return b.build();
    }

    /**
     * Draws seven pairs of width-28 tiles: four pairs on the top row and three on the bottom,
     * indented by 30. Each pair's second tile sits 28 to the right, and pairs step by 58, which
     * leaves a 2-unit gap between pairs. For example, the last top pair starts at 20 + 3·58 = 194
     * and ends at 250.
     */
    private static LessonScene sevenPairs() {
        final LessonScene.Builder b = s();
        final int[] top = {0, 3, 8, 9};
        final int[] bottom = {10, 15, 20};
        for (int i = 0; i < top.length; i++) {
            final int x = 20 + i * 58;
            b.mahjong(top[i], x, 38, 28).mahjong(top[i], x + 28, 38, 28);
        }
        for (int i = 0; i < bottom.length; i++) {
            final int x = 50 + i * 58;
            b.mahjong(bottom[i], x, 101, 28).mahjong(bottom[i], x + 28, 101, 28);
        }
        // The caption is placed below both rows at x 160.
        return b.text("7 DIFFERENT PAIRS", 160, 164).build();
    }

    /**
     * Draws seven tiles per row at y 34 and y 94, stepping by 39 from x 22 with width 26. The
     * repeated last value in the bottom array is the duplicate tile that completes the hand.
     */
    private static LessonScene thirteenOrphans() {
        final LessonScene.Builder b = s();
        final int[] top = {0, 8, 9, 17, 18, 26, 27};
        final int[] bottom = {28, 29, 30, 31, 32, 33, 33};
        for (int i = 0; i < top.length; i++) b.mahjong(top[i], 22 + i * 39, 34, 26);
        for (int i = 0; i < bottom.length; i++) b.mahjong(bottom[i], 22 + i * 39, 94, 26);
        // The outline frames the seventh bottom tile, which starts at 22 + 6·39 = 256. Its box
        // starts 2 units to the left and 3 units above that tile and is 4 units wider (30 against
        // 26). The label is placed at x 268, near that tile's centre (256 + 13).
        b.outline(254, 91, 30, 39, 0xFFE1B14B).text("DUPLICATE", 268, 165);
        return b.build();
    }

    /**
     * The arguments come in panel order: for each side, a heading, then a caption, then the scene.
     */
    private static VisualGuide.Page p(final String title, final String left, final String lc, final LessonScene ld,
            final String right, final String rc, final LessonScene rd) {
        return new VisualGuide.Page(title, new VisualGuide.Panel(left, lc, ld), new VisualGuide.Panel(right, rc, rd));
    }

    /**
     * Builds every page and scene anew on each call. The order of the add calls is the order of
     * the returned pages.
     */
    static List<VisualGuide.Page> pages() {
        List<VisualGuide.Page> pages = new ArrayList<>();

        // The four groups sit in a two-by-two grid with columns at x 30 and x 180 and rows at y 40
        // and y 105, stepping by 25 with width 24. The two pair tiles go underneath at y 152.
        pages.add(p("Build a winning hand",
            "Four sets and a pair", "Usually collect four groups of three, plus two matching tiles.",
            s().mahjong(0, 30, 40, 24).mahjong(1, 55, 40, 24).mahjong(2, 80, 40, 24)
                .mahjong(10, 180, 40, 24).mahjong(10, 205, 40, 24).mahjong(10, 230, 40, 24)
                .mahjong(21, 30, 105, 24).mahjong(22, 55, 105, 24).mahjong(23, 80, 105, 24)
                .mahjong(31, 180, 105, 24).mahjong(31, 205, 105, 24).mahjong(31, 230, 105, 24)
                .mahjong(6, 126, 152, 24).mahjong(6, 151, 152, 24).build(),
            "A scoring pattern too", "A complete hand also needs a yaku: a scoring pattern. The game checks this for you.",
            s().badge("COMPLETE HAND", 160, 35, 150).badge("SCORING PATTERN", 160, 94, 170)
                .arrow(160, 63, 160, 88).check(160, 162).build()));

        // The first row() gets six tiles: 270/6 = 45 is capped to 38, so the row starts at 160 -
        // 114 = 46. The three-tile row starts at 103.
        pages.add(p("Learn the three suits",
            "Dots and bamboo", "Each suit has numbers one to nine. There are four copies of every tile.",
            row(0, 3, 8, 9, 12, 17), "Characters", "The large number tells you its rank. The red mark identifies the character suit.", row(18, 21, 26)));

        pages.add(p("Winds and dragons",
            "Four winds", "East, South, West and North are honor tiles. They do not form runs.", row(27, 28, 29, 30),
            "Three dragons", "White, green and red are honor tiles too. Three matching dragons score a yaku.", row(31, 32, 33)));

        // The run uses row(), while the triplet and pair are placed by hand so each can carry its
        // own label.
        pages.add(p("Make groups",
            "A run", "Three consecutive numbers, all in the same suit. For example: two, three, four dots.", row(1, 2, 3),
            "A triplet and a pair",
            "A triplet has three identical tiles. A pair has two identical tiles.",
            s().mahjong(32, 48, 75, 30).mahjong(32, 79, 75, 30).mahjong(32, 110, 75, 30)
                .mahjong(24, 208, 75, 30).mahjong(24, 239, 75, 30).text("TRIPLET", 94, 134).text("PAIR", 239, 134).build()));

        pages.add(p("Take your turn",
            "Draw one", "You draw a tile automatically when your normal turn starts.",
            s().mahjong(-1, 40, 70, 34).arrow(89, 93, 151, 93).mahjong(5, 168, 70, 34).mahjong(6, 203, 70, 34).mahjong(7, 238, 70, 34).build(),
            "Discard one", "Select a tile, then use Discard. Everyone can see the discarded tile.",
            s().mahjong(5, 48, 106, 32).mahjong(6, 82, 106, 32).mahjong(7, 116, 106, 32)
                .arrow(154, 121, 221, 72).mahjong(7, 230, 38, 32).text("PUBLIC", 246, 92).build()));

        // In the run scene, the side tiles span 58–90 and 126–158. The outline at x 91 with width
        // 33 marks the empty slot between them where the claimed tile belongs.
        pages.add(p("Use another player's discard",
            "Claim a triplet", "Choose Triplet to combine a discard with two matching tiles. Your group becomes public.",
            s().mahjong(31, 32, 92, 32).mahjong(31, 65, 92, 32).mahjong(31, 207, 36, 32).arrow(214, 86, 140, 112).mahjong(31, 125, 92, 32).build(),
            "Claim a run", "Only the next player in turn order may claim a run. Choose which run you want.",
            s().mahjong(3, 58, 95, 32).mahjong(5, 126, 95, 32).mahjong(4, 223, 36, 32).arrow(223, 80, 108, 93)
                .outline(91, 93, 33, 46, 0xFF4D865A).build()));

        // The right-hand scene stacks three badges down the centre at x 160, joined by arrows, in
        // the order the caption ranks the claims.
        pages.add(p("Respond, then play",
            "Pass is fine", "When someone discards, choose a claim or Pass. Claims are resolved after everyone replies.",
            s().mahjong(17, 144, 62, 32).badge("PASS", 75, 130, 82).badge("CLAIM", 241, 130, 88)
                .arrow(145, 111, 91, 125).arrow(179, 111, 225, 125).build(),
            "Winning takes priority", "A win beats a group claim. Triplets and quads beat runs. Tied wins use turn order.",
            s().badge("WIN", 160, 24, 96).arrow(160, 57, 160, 77).badge("TRIPLET / QUAD", 160, 86, 164)
                .arrow(160, 119, 160, 139).badge("RUN", 160, 148, 96).build()));

        pages.add(p("Two ways to win",
            "Self-draw", "If the tile you draw completes a scoring hand, choose Win. This is called tsumo.",
            s().mahjong(23, 77, 97, 30).mahjong(23, 193, 43, 30).arrow(193, 89, 116, 112)
                .badge("SELF-DRAW", 160, 153, 124).build(),
            "Win on a discard", "You may use an opponent's discard to finish any group or your pair. This is called ron.",
            s().mahjong(23, 77, 97, 30).mahjong(23, 193, 43, 30).text("DISCARDED", 209, 26)
                .arrow(193, 89, 116, 112).badge("RON", 160, 153, 80).build()));

        // The outline at x 132 fills the gap between the tile ending at 129 and the one starting
        // at 196, marking the missing tile that the caption describes.
        pages.add(p("Riichi: declare you are ready",
            "One tile away", "With a closed hand, select a discard that leaves you one tile from winning. Choose Riichi.",
            s().mahjong(3, 65, 82, 31).mahjong(4, 98, 82, 31).outline(132, 80, 33, 45, 0xFF4D865A)
                .text("WAITING FOR 3 OR 6", 160, 146).mahjong(2, 196, 79, 31).mahjong(5, 230, 79, 31).build(),
            "Pay and lock your hand", "Riichi costs 1,000 points and supplies a yaku. Afterward, keep your hand and discard new draws unless you win.",
            s().badge("1,000", 79, 48, 82).arrow(128, 63, 175, 63).badge("RIICHI", 234, 48, 100)
                .mahjong(-1, 102, 111, 30).arrow(143, 132, 185, 132).mahjong(8, 201, 111, 30).build()));

        // row() with nine tiles gives width 270/9 = 30 and a start at 25, so the row spans 25 to
        // 295.
        pages.add(p("Easy scoring patterns",
            "All simples", "Use only numbered tiles two through eight. No ones, nines, winds or dragons.", row(1, 2, 3, 12, 13, 14, 21, 22, 23),
            "Value honors", "A triplet of dragons, your seat wind or the round wind supplies a yaku.",
            s().mahjong(33, 39, 85, 30).mahjong(33, 70, 85, 30).mahjong(33, 101, 85, 30)
                .mahjong(27, 194, 85, 30).mahjong(27, 225, 85, 30).mahjong(27, 256, 85, 30).text("DRAGONS", 86, 136).text("VALUE WIND", 240, 136).build()));

        // The right-hand scene leaves a gap between the two tile pairs, and an arrow spans it to
        // show the two-sided wait.
        pages.add(p("Keep it closed",
            "Closed self-draw", "Win by drawing the final tile without having called an open group. This supplies a yaku.",
            s().mahjong(-1, 52, 82, 30).mahjong(-1, 83, 82, 30).mahjong(-1, 114, 82, 30)
                .arrow(157, 103, 202, 103).mahjong(22, 221, 82, 30).check(160, 160).build(),
            "Pinfu", "Four runs, a non-value pair, and a two-sided run wait score Pinfu when your hand stays closed.",
            s().mahjong(3, 54, 72, 28).mahjong(4, 83, 72, 28).mahjong(2, 187, 72, 28).mahjong(5, 222, 72, 28)
                .arrow(132, 89, 179, 89).text("TWO-SIDED WAIT", 160, 140).build()));

        // The cross at the centre marks the blocked discard win, and the check on the next panel
        // marks the self-draw that is still allowed.
        pages.add(p("Your discards matter",
            "Furiten", "If any tile that completes your hand is in your own discard history, you cannot win on a discard.",
            s().mahjong(3, 46, 91, 28).mahjong(4, 75, 91, 28).mahjong(2, 213, 91, 28)
                .text("YOUR DISCARD", 231, 69).cross(160, 112).build(),
            "You can still self-draw", "Draw the winning tile yourself, or change your hand's waits if you have not declared Riichi.",
            s().mahjong(-1, 68, 75, 31).arrow(115, 97, 171, 97).mahjong(5, 195, 75, 31).check(160, 157).build()));

        pages.add(p("Passing a win",
            "Temporary furiten", "Passing a tile that completes your hand blocks discard wins until your next draw or group claim.",
            s().mahjong(5, 57, 68, 32).badge("PASS", 222, 78, 82).arrow(103, 91, 170, 91).cross(160, 155).build(),
            "Riichi makes it lasting", "After Riichi, passing that tile blocks discard wins for the rest of the hand. Self-draw still works.",
            s().badge("RIICHI", 160, 28, 110).mahjong(5, 66, 91, 32).badge("PASS", 224, 99, 86).cross(160, 165).build()));

        // In the quad scene, four equal tiles step by 29 from x 29, and an arrow leads to the
        // replacement tile at x 240.
        pages.add(p("Four matching tiles",
            "Declare a quad", "A quad uses four identical tiles. You receive a replacement tile and reveal another bonus indicator.",
            s().mahjong(4, 29, 65, 28).mahjong(4, 58, 65, 28).mahjong(4, 87, 65, 28).mahjong(4, 116, 65, 28)
                .arrow(164, 85, 215, 85).mahjong(-1, 240, 65, 28).build(),
            "Special limits", "After calling a run or triplet, discard next. After Riichi, a quad must preserve your waits and structure.",
            s().badge("CALL A GROUP", 160, 35, 154).arrow(160, 66, 160, 98).badge("DISCARD", 160, 108, 106).build()));

        pages.add(p("Bonus tiles",
            "Dora comes next", "A shown indicator makes the next tile in its suit a bonus tile. Nine wraps around to one.",
            s().mahjong(3, 61, 72, 36).arrow(114, 95, 194, 95).mahjong(4, 214, 72, 36)
                .text("INDICATOR", 79, 135).text("BONUS TILE", 232, 135).build(),
            "Bonus is not a yaku", "Dora increases a valid hand's score. Dora alone never makes a hand eligible to win.",
            s().mahjong(4, 70, 70, 34).mahjong(4, 105, 70, 34).badge("YAKU?", 231, 81, 94).cross(160, 157).build()));

        // Both scenes on this page come from the dedicated layout helpers rather than row(),
        // because they need two rows and, for thirteen orphans, an outline.
        pages.add(p("Special hands",
            "Seven pairs", "Collect seven different pairs. Four identical tiles cannot count as two pairs.", sevenPairs(),
            "Thirteen orphans", "One of every one, nine, wind and dragon, plus one matching duplicate, forms a rare limit hand.", thirteenOrphans()));

        pages.add(p("The wall runs out",
            "Ready or not ready", "At a draw, reveal if ready. Not-ready players share a 3,000-point payment to ready players.",
            s().badge("NOT READY", 76, 53, 116).badge("READY", 242, 53, 88)
                .arrow(137, 66, 190, 66).badge("3,000 TOTAL", 160, 134, 148).build(),
            "Dealer repeats", "The dealer stays East after winning or revealing a ready hand at a draw. Otherwise the dealer moves on.",
            s().mahjong(27, 53, 75, 32).arrow(107, 98, 211, 98)
                .mahjong(28, 234, 75, 32).text("NEXT DEALER", 160, 150).build()));

        // The final page, so its position decides the length of the returned list.
        pages.add(p("Win the match",
            "East and South rounds", "Start with 30,000 points each. Play through the East and South rounds; the highest final score wins.",
            s().mahjong(27, 72, 64, 36).arrow(132, 90, 193, 90).mahjong(28, 213, 64, 36)
                .badge("HIGHEST SCORE WINS", 160, 139, 212).build(),
            "The game does the maths", "The game calculates points and payments. Item wagers stay separate from these game points.",
            s().badge("HAND", 80, 50, 90).arrow(133, 64, 184, 64).badge("POINTS", 241, 50, 96)
                .check(160, 145).build()));

        // List.copyOf returns an unmodifiable list, so callers cannot add, remove or reorder
        // pages.
        return List.copyOf(pages);
    }
}
