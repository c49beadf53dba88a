/*
 * Supplies the two-panel tutorial pages for the Ludo, Sea Battle and Farkle lessons, keyed by game
 * id. pages picks one of three private builders, and each builder returns a fixed list of pages.
 * Every page is made by page(), which pairs a rule caption with a drawn scene and then a second
 * caption and scene under a fixed "Try it" heading. Scenes come from LessonScene builders. track()
 * lays down a strip of squares that other calls then draw on at coordinates worked out from its
 * origin and cell size. No state is kept, so each call builds new scenes.
 */
package com.obvora.neoforge.client;

import java.util.List;

/**
 * Static holder for lesson content. These are the same three ids that ExpansionPresenters maps to
 * ChanceExpansionPresenter.
 */
final class ExpansionChanceLessons {
    /**
     * The private constructor means no instance can be made; every member is static.
     */
    private ExpansionChanceLessons() {
    }

    /**
     * Returns the ordered pages for one game id: seven pages for "ludo", seven for "sea_battle"
     * and twelve for "farkle". Each call rebuilds the lists and scenes from scratch.
     */
    static List<VisualGuide.Page> pages(String game) {
        // A switch on a String throws NullPointerException when game is null, so callers must pass
        // a non-null id. Matching is exact and case-sensitive.
        return switch (game) {
            // Ludo lessons cover the goal, entering, counting, rerolls, blockades, capture and
            // exact finish.
            case "ludo" -> ludo();
            // The id uses an underscore, not the display name "Sea Battle".
            case "sea_battle" -> seaBattle();
            // Farkle has the longest list because of its scoring tables.
            case "farkle" -> farkle();
            // Any other id gives an immutable empty list, so callers can treat "no lesson" as zero
            // pages rather than null.
            default -> List.of();
        };
    }

    /**
     * Coordinates are worked out from the track origins. For example, track(20, 82, 6, 30) has
     * cells starting at x = 20, 50, 80, 110, so the labels "1" to "4" at x = 35, 65, 95, 125 sit
     * in each cell's middle (20 + 30/2 = 35). The token at 125 in the second "Count the roll"
     * scene therefore sits on square 4, three squares on from 35, which matches the "3 SPACES"
     * badge.
     */
    private static List<VisualGuide.Page> ludo() {
        // List.of gives an immutable list, so the page order is the order in which the lesson is
        // shown and callers cannot reorder or add pages.
        return List.of(
                page("Ludo goal",
                        "Get every token home before the other players.",
                        scene().rect(112, 36, 96, 128, 0x66AD543E).line(160, 36, 160, 164, 0xFF493323)
                                .line(112, 100, 208, 100, 0xFF493323).token(0, 132, 62, 10).token(0, 188, 62, 10)
                                .token(0, 132, 138, 10).token(0, 188, 138, 10).badge("FOUR TOKENS", 160, 174, 116),
                        "One player wins by bringing all four tokens to the centre.",
                        scene().rect(112, 36, 96, 128, 0x66AD543E).line(160, 36, 160, 164, 0xFF493323)
                                .line(112, 100, 208, 100, 0xFF493323).token(0, 160, 88, 12).token(0, 160, 100, 12)
                                .token(0, 160, 112, 12).token(0, 160, 124, 12).badge("ALL HOME", 160, 174, 104)),
                page("Leave the yard",
                        "Roll a six to put a token on your coloured starting square.",
                        scene().die(6, 30, 68, 42).arrow(84, 89, 126, 89).rect(134, 76, 30, 26, 0xFF4D865A)
                                .token(0, 149, 89, 14).badge("START", 246, 136, 86),
                        "Entering uses the six. A token already on the track moves six spaces instead.",
                        track(22, 78, 6, 30).text("START", 37, 124).token(0, 37, 91, 14).die(6, 244, 70, 38)),
                page("Count the roll",
                        "Move one token exactly the number shown on the die.",
                        track(20, 82, 6, 30).text("1", 35, 116).text("2", 65, 116).text("3", 95, 116)
                                .text("4", 125, 116).token(0, 35, 98, 14).die(3, 244, 70, 38).arrow(54, 98, 134, 98),
                        "Count each square once. A token may not stop beyond the final home square.",
                        track(20, 82, 6, 30).text("1", 35, 116).text("2", 65, 116).text("3", 95, 116)
                                .text("4", 125, 116).token(0, 125, 98, 14).badge("3 SPACES", 238, 58, 102)),
                page("Six rolls again",
                        "A six gives the same player another roll.",
                        scene().die(6, 40, 62, 42).token(0, 134, 103, 13).arrow(170, 83, 252, 83)
                                .badge("ROLL AGAIN", 238, 126, 118),
                        "Use the extra roll to bring out a token or improve a token already on the track.",
                        scene().die(4, 72, 62, 42).token(0, 168, 103, 13).badge("SAME PLAYER", 236, 126, 124)),
                page("Make a blockade",
                        "Two friendly tokens on one square stop opponents passing through.",
                        track(22, 76, 7, 24).token(0, 94, 88, 12).token(0, 100, 88, 12).token(1, 34, 88, 12)
                                .arrow(48, 88, 80, 88).cross(80, 125),
                        "The pair is a blockade. An opposing token cannot pass or land on that square.",
                        track(22, 76, 7, 24).token(0, 94, 88, 12).token(0, 100, 88, 12)
                                .badge("BLOCK", 238, 126, 80)),
                page("Capture a lone token",
                        "Landing on one enemy token sends it back to its yard.",
                        track(22, 76, 7, 24).token(1, 112, 88, 14).token(0, 52, 88, 14).arrow(68, 88, 104, 88),
                        "A lone enemy is captured when you land on its square. A blockade cannot be captured.",
                        scene().rect(24, 64, 56, 56, 0xFF4083A8).token(1, 52, 92, 14)
                                .badge("BACK TO YARD", 228, 74, 132)),
                page("Finish exactly",
                        "Every token must reach the final home square with an exact count.",
                        track(20, 82, 5, 30).rect(140, 82, 29, 30, 0xFFE1B14B).text("HOME", 154, 116)
                                .token(0, 95, 98, 12).die(2, 232, 66, 40).arrow(112, 98, 150, 98),
                        "A roll that goes past home cannot finish that token. Choose another legal move when possible.",
                        scene().token(0, 90, 100, 14).token(0, 116, 100, 14).token(0, 142, 100, 14)
                                .token(0, 168, 100, 14).badge("ALL HOME", 242, 62, 108))
        );
    }

    /**
     * The fleet pictures are built from bar widths of 60, 48, 36, 36 and 24. Divided by the grid's
     * step of 12, these give 5, 4, 3, 3 and 2, the sizes printed on the "5 4 3 3 2" badge. The
     * "Win the battle" scene places one cross per bar, stepping down by 16 in y just as the bars
     * do, so each ship in the sunk fleet is marked once.
     */
    private static List<VisualGuide.Page> seaBattle() {
        // The pages run in the order of play: goal, placement, targeting, marking, hidden
        // information, sinking and winning.
        return List.of(
                page("Sea Battle goal",
                        "Find and sink all five hidden enemy ships.",
                        scene().grid(16, 38, 10, 10, 12).outline(16, 38, 120, 120, 0xFF4083A8)
                                .rect(170, 40, 60, 10, 0xFF4083A8).rect(170, 56, 48, 10, 0xFF4083A8)
                                .rect(170, 72, 36, 10, 0xFF4083A8).rect(170, 88, 36, 10, 0xFF4083A8)
                                .rect(170, 104, 24, 10, 0xFF4083A8).badge("5 4 3 3 2", 236, 140, 92),
                        "You fire one shot each turn. The first player to sink the whole fleet wins.",
                        scene().grid(16, 38, 10, 10, 12).rect(164, 42, 60, 10, 0xFFAD543E)
                                .rect(164, 58, 48, 10, 0xFFAD543E).rect(164, 74, 36, 10, 0xFFAD543E)
                                .rect(164, 90, 36, 10, 0xFFAD543E).rect(164, 106, 24, 10, 0xFFAD543E)
                                .badge("5 4 3 3 2", 244, 144, 92)),
                page("Place the fleet",
                        "Ships go horizontally or vertically; never diagonally or overlapping.",
                        scene().grid(20, 56, 5, 5, 20).rect(20, 76, 100, 18, 0xFF4083A8).arrow(132, 84, 182, 84)
                                .badge("HORIZONTAL", 244, 48, 126),
                        "Place every ship so each square fits inside the grid and no ship shares a square.",
                        scene().grid(200, 56, 5, 5, 20).rect(240, 56, 18, 100, 0xFF4D865A)
                                .badge("VERTICAL", 260, 170, 94)),
                page("Choose a target",
                        "Click one square on the target grid; classic play uses one shot per turn.",
                        scene().grid(20, 52, 5, 5, 20).outline(60, 92, 20, 20, 0xFFE1B14B).arrow(104, 102, 168, 102)
                                .badge("TARGET", 242, 74, 82),
                        "The game marks hit or miss, then passes the turn. A hit does not earn an extra shot.",
                        scene().grid(20, 52, 5, 5, 20).outline(60, 92, 20, 20, 0xFFE1B14B)
                                .badge("ONE SHOT", 236, 70, 94)),
                page("Mark hit or miss",
                        "A pale marker means the shot missed. That square has no ship.",
                        scene().grid(60, 40, 5, 5, 24).stone(1, 96, 76, 17).arrow(132, 76, 210, 76)
                                .badge("MISS", 255, 63, 62),
                        "A red marker means a hit. Search nearby for the rest of that ship.",
                        scene().grid(60, 40, 5, 5, 24).token(0, 96, 76, 17).arrow(132, 76, 210, 76)
                                .badge("HIT", 255, 63, 62)),
                page("Ships stay hidden",
                        "Your own board shows your ships and the shots fired at them.",
                        scene().grid(60, 40, 5, 5, 24).rect(61, 89, 70, 22, 0xFF4083A8).token(0, 96, 100, 17)
                                .stone(1, 144, 52, 17).text("YOUR BOARD", 120, 176),
                        "The target board shows confirmed hits and misses. Unhit enemy ship squares stay hidden.",
                        scene().grid(60, 40, 5, 5, 24).token(0, 96, 100, 17).stone(1, 144, 52, 17)
                                .text("TARGET BOARD", 120, 176)),
                page("Sink a ship",
                        "This three-square ship has two hits. One more hit will sink it.",
                        scene().grid(60, 40, 5, 5, 24).rect(61, 89, 70, 22, 0xFF4083A8).token(0, 72, 100, 17)
                                .token(0, 96, 100, 17).arrow(120, 164, 120, 119),
                        "A ship sinks when every square it covers is hit. Keep searching for the rest of the fleet.",
                        scene().grid(60, 40, 5, 5, 24).rect(61, 89, 70, 22, 0xFF4083A8).token(0, 72, 100, 17)
                                .token(0, 96, 100, 17).token(0, 120, 100, 17).badge("SUNK", 249, 87, 70)),
                page("Win the battle",
                        "Sink every ship in the enemy fleet before your fleet is sunk.",
                        scene().rect(20, 50, 60, 10, 0xFFAD543E).rect(20, 66, 48, 10, 0xFFAD543E)
                                .rect(20, 82, 36, 10, 0xFFAD543E).rect(20, 98, 36, 10, 0xFFAD543E)
                                .rect(20, 114, 24, 10, 0xFFAD543E).badge("ENEMY FLEET", 238, 58, 112),
                        "The game ends as soon as one player has no ships remaining.",
                        scene().rect(190, 50, 60, 10, 0xFFE1B14B).rect(190, 66, 48, 10, 0xFFE1B14B)
                                .rect(190, 82, 36, 10, 0xFFE1B14B).rect(190, 98, 36, 10, 0xFFE1B14B)
                                .rect(190, 114, 24, 10, 0xFFE1B14B).cross(220, 58).cross(214, 74)
                                .cross(208, 90).cross(208, 106).cross(202, 122)
                                .badge("FLEET SUNK", 252, 150, 112))
        );
    }

    /**
     * The captions give the scoring rules the scenes show: 100 per one, 50 per five, face times
     * 100 for triples (300 for three ones), 1,000, 2,000 and 3,000 for four, five and six of a
     * kind, 1,500 for a straight, three pairs or four of a kind plus a pair, and 2,500 for two
     * triples. The badge numbers in each scene repeat these values, for example "200" next to
     * three twos and "600" next to three sixes.
     */
    private static List<VisualGuide.Page> farkle() {
        // The later pages build on the scoring pages. They explain legal selection, same-roll
        // sets, banking, busting, hot dice and the final round.
        return List.of(
                page("Farkle goal",
                        "Score 10,000 points. First score at least 500 to enter the game.",
                        scene().die(1, 30, 70, 34).die(5, 72, 70, 34).die(3, 114, 70, 34)
                                .badge("500 TO ENTER", 238, 62, 124),
                        "Bank points safely, or keep rolling for a bigger turn before someone reaches 10,000.",
                        scene().badge("10,000", 74, 78, 96).arrow(126, 91, 194, 91)
                                .badge("FINAL TURN", 250, 78, 112)),
                page("Roll six dice",
                        "Roll all six dice at the start of a turn.",
                        scene().die(1, 18, 72, 32).die(2, 54, 72, 32).die(3, 90, 72, 32)
                                .die(4, 126, 72, 32).die(5, 162, 72, 32).die(6, 198, 72, 32),
                        "After each scoring choice, roll the dice that remain active.",
                        scene().badge("ROLL", 74, 82, 66).arrow(124, 95, 206, 95)
                                .badge("SCORE", 250, 82, 76)),
                page("Know the basic scores",
                        "Ones score 100, fives score 50, and triple ones score 300.",
                        scene().die(1, 34, 70, 38).badge("100", 53, 124, 52).die(5, 106, 70, 38)
                                .badge("50", 125, 124, 46).die(1, 178, 62, 32).die(1, 214, 62, 32)
                                .die(1, 250, 62, 32).badge("300", 268, 124, 56),
                        "Other triples score face value times 100. Four, five, or six of a kind score more.",
                        scene().die(2, 50, 64, 32).die(2, 88, 64, 32).die(2, 126, 64, 32)
                                .badge("200", 210, 66, 56).die(6, 50, 116, 32).die(6, 88, 116, 32)
                                .die(6, 126, 116, 32).badge("600", 210, 112, 56)),
                page("Special combinations",
                        "Four, five, and six of a kind score 1,000, 2,000, and 3,000.",
                        scene().die(4, 20, 42, 20).die(4, 44, 42, 20).die(4, 68, 42, 20)
                                .die(4, 92, 42, 20).badge("1,000", 236, 42, 76).die(5, 20, 78, 20)
                                .die(5, 44, 78, 20).die(5, 68, 78, 20).die(5, 92, 78, 20)
                                .die(5, 116, 78, 20).badge("2,000", 236, 78, 76).die(6, 20, 114, 20)
                                .die(6, 44, 114, 20).die(6, 68, 114, 20).die(6, 92, 114, 20)
                                .die(6, 116, 114, 20).die(6, 140, 114, 20).badge("3,000", 236, 114, 76),
                        "A straight, three pairs, or four of a kind plus a pair scores 1,500.",
                        scene().die(1, 144, 40, 22).die(2, 170, 40, 22).die(3, 196, 40, 22)
                                .die(4, 222, 40, 22).die(5, 248, 40, 22).die(6, 274, 40, 22)
                                .badge("STRAIGHT 1,500", 236, 70, 126).die(4, 150, 104, 16)
                                .die(4, 168, 104, 16).die(4, 186, 104, 16).die(4, 204, 104, 16)
                                .die(2, 222, 104, 16).die(2, 240, 104, 16).badge("4 + PAIR", 236, 136, 94)),
                page("More scoring sets",
                        "Two triples score 2,500 points; three pairs also score 1,500.",
                        scene().die(3, 28, 62, 28).die(3, 60, 62, 28).die(3, 92, 62, 28)
                                .die(5, 28, 100, 28).die(5, 60, 100, 28).die(5, 92, 100, 28)
                                .badge("2,500", 238, 68, 76),
                        "Read the whole roll before choosing dice so you do not break a scoring combination.",
                        scene().die(2, 24, 70, 26).die(2, 54, 70, 26).die(4, 112, 70, 26)
                                .die(4, 142, 70, 26).die(6, 200, 70, 26).die(6, 230, 70, 26)
                                .badge("3 PAIRS = 1,500", 160, 126, 138)),
                page("Choose one legal set",
                        "Every die selected in one move must contribute to that move's score.",
                        scene().die(1, 24, 72, 34).die(5, 66, 72, 34)
                                .outline(18, 66, 86, 46, 0xFFE1B14B).die(2, 144, 72, 34)
                                .die(3, 186, 72, 34).arrow(232, 90, 286, 90),
                        "Do not mix a scoring die with an unrelated die from the same roll.",
                        scene().die(1, 52, 74, 34).die(2, 94, 74, 34).cross(154, 92)
                                .badge("ILLEGAL", 238, 74, 92)),
                page("Keep scoring dice",
                        "Select scoring dice, then roll only the dice left on the table.",
                        scene().die(1, 34, 70, 36).die(5, 76, 70, 36)
                                .outline(30, 66, 86, 44, 0xFFE1B14B).arrow(132, 88, 194, 88),
                        "Every selected die must contribute to the score. Unselected dice remain active.",
                        scene().die(1, 90, 70, 36).die(3, 142, 70, 36).die(4, 194, 70, 36)
                                .badge("ROLL THESE", 160, 132, 110)),
                page("Keep same-roll sets",
                        "A kept die cannot combine with later dice to make a new triple.",
                        scene().die(1, 36, 74, 34).outline(30, 68, 46, 46, 0xFFE1B14B)
                                .arrow(100, 92, 164, 92).die(1, 184, 74, 34)
                                .die(1, 226, 74, 34),
                        "The old one and the two new ones are separate scoring moves, not one triple.",
                        scene().die(1, 36, 74, 34).text("OLD", 53, 124).die(1, 144, 74, 34)
                                .die(1, 186, 74, 34).text("NEW", 183, 124).cross(270, 91)
                                .badge("NOT A TRIPLE", 160, 161, 128)),
                page("Bank a turn",
                        "Bank your turn score when the points are worth the risk.",
                        scene().badge("TURN 650", 86, 72, 110).arrow(146, 86, 218, 86)
                                .badge("BANK", 256, 72, 76),
                        "Banking adds the turn score to your total and ends your turn.",
                        scene().badge("TOTAL +650", 160, 78, 132).badge("SAFE", 264, 132, 72)),
                page("A Farkle busts",
                        "If a roll has no scoring dice, you lose every point saved this turn.",
                        scene().die(2, 34, 72, 34).die(3, 74, 72, 34).die(4, 114, 72, 34)
                                .die(6, 154, 72, 34).cross(226, 88),
                        "The turn ends with zero points for that turn. Your banked total stays safe.",
                        scene().badge("TURN +0", 94, 78, 94).arrow(150, 91, 232, 91)
                                .badge("NEXT PLAYER", 252, 78, 112)),
                page("Hot dice",
                        "If all six dice score, you may roll all six again and add to the same turn total.",
                        scene().outline(18, 58, 176, 72, 0xFFE1B14B).die(1, 26, 72, 24)
                                .die(5, 54, 72, 24).die(1, 82, 72, 24).die(5, 110, 72, 24)
                                .die(1, 138, 72, 24).die(5, 166, 72, 24).arrow(202, 94, 252, 94),
                        "Hot dice keeps the same turn total active. You may bank instead; another roll can still bust.",
                        scene().badge("ROLL 6", 78, 78, 78).badge("OR BANK", 236, 78, 94)),
                page("Finish the game",
                        "When someone reaches 10,000, everyone else gets one final turn.",
                        scene().badge("A: 10,000", 78, 68, 102).arrow(140, 81, 184, 81)
                                .badge("FINAL TURNS", 250, 68, 112),
                        "After the final round, the highest total wins. A tied highest score is a draw.",
                        scene().badge("A 10,000", 72, 70, 94).badge("B 10,400", 168, 70, 94)
                                .badge("B WINS", 258, 126, 82))
        );
    }

    /**
     * Wraps two caption and scene pairs into one Page. The first panel's heading is "1. " plus the
     * page title, and the second is always "2. Try it". For example, page("Hot dice", ...) yields
     * the panels "1. Hot dice" and "2. Try it".
     */
    private static VisualGuide.Page page(String title, String caption1, LessonScene.Builder diagram1,
                                         String caption2, LessonScene.Builder diagram2) {
        // Each builder's build() is called here exactly once. The lesson methods pass a fresh
        // builder for each diagram, so no builder is shared between panels.
        return new VisualGuide.Page(title,
                new VisualGuide.Panel("1. " + title, caption1, diagram1.build()),
                new VisualGuide.Panel("2. Try it", caption2, diagram2.build()));
    }

    /**
     * Short local alias, so the many scene expressions stay compact.
     */
    private static LessonScene.Builder scene() {
        // Each call returns what LessonScene.scene() returns; the lesson code chains draws
        // directly onto it.
        return LessonScene.scene();
    }

    /**
     * Starts a scene holding a row of cells square cells, each cell wide, beginning at (x, y).
     * Callers then place text and tokens at x + cell/2 + k*cell to land on square k. For example,
     * track(22, 78, 6, 30) fills cells at x = 22, 52, 82, 112, 142, 172, so "START" at x = 37 is
     * centred on the first cell.
     */
    private static LessonScene.Builder track(int x, int y, int cells, int cell) {
        // The same builder is returned, so callers keep chaining draws on top of the squares.
        LessonScene.Builder b = scene();
        // The cells are drawn first so that the divider lines and anything chained later appear on
        // top of them.
        for (int i = 0; i < cells; i++) {
            // Each rect is one pixel narrower than the step, leaving a gap that the dividers
            // cover. Even and odd indices alternate between two colours, so neighbouring squares
            // stay distinct: cell 0 takes the first colour and cell 1 the second.
            b.rect(x + i * cell, y, cell - 1, cell, (i & 1) == 0 ? 0xFFB79B67 : 0xFF92774D);
        }
        // The loop runs cells + 1 times so that there is a line on both outer edges as well as
        // between cells. For six cells of 30 at x = 22 that makes seven lines, from x = 22 to x =
        // 202.
        for (int i = 0; i <= cells; i++) {
            // Each line is vertical, running from y to y + cell, the full height of the strip.
            b.line(x + i * cell, y, x + i * cell, y + cell, 0xFF493323);
        }
        // With cells of 0 the result is a single edge line and no squares.
        return b;
    }
}
