/*
 * Supplies the illustrated rule pages for four games, chosen by an exact game id in pages, each
 * page pairing two titled, captioned panels drawn by LessonScene builder chains. Most scenes are
 * hand-placed drawings with fixed pixel coordinates. The shogi movement scenes built by move
 * instead ask ShogiState for the real moves of one piece and draw a dot per reachable square, and
 * the box and trapBefore scenes attach a dots-and-boxes save of the form "DB1 <turn> <81 edge
 * digits>". The helpers share no fields; each call builds fresh arrays, builders and lists.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.shogi.ShogiState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Miniature scenes and compact explanations for the expansion games. */
final class ExpansionBoardLessons {

    /**
     * Ids are matched exactly and case-sensitively; an unknown id yields an empty immutable list,
     * not null, so callers can iterate without a check. Each call rebuilds every page of that
     * game.
     */
    static List<VisualGuide.Page> pages(String gameId) {
        return switch (gameId) {
            case "shogi" -> shogi();
            case "gomoku" -> gomoku();
            case "dominoes" -> dominoes();
            case "dots_boxes" -> dots();
            default -> List.of();
        };
    }

    /**
     * The seven arguments go straight into one Page with two Panels, left first, so swapping
     * argument positions swaps the panels on screen.
     */
    private static VisualGuide.Page page(String title, String leftTitle, String leftCaption, LessonScene leftScene,
                                         String rightTitle, String rightCaption, LessonScene rightScene) {
        return new VisualGuide.Page(title,
                new VisualGuide.Panel(leftTitle, leftCaption, leftScene),
                new VisualGuide.Panel(rightTitle, rightCaption, rightScene));
    }

    /**
     * Thin alias for LessonScene.scene that keeps the builder chains below short.
     */
    private static LessonScene.Builder scene() {
        return LessonScene.scene();
    }

    /**
     * Draws a piece at the centre of a 5x5 window and a dot on each square it can reach, taking
     * the squares from ShogiState rather than drawing them by hand. The board string is read
     * row-major on a 9x9 board, so index 40 is file 4, rank 4, the middle square. atlasCell picks
     * the picture and is independent of the type letter the engine reads, so the two must be kept
     * in step.
     */
    private static LessonScene move(char type, int atlasCell) {
        // 81 cells are 9 files by 9 ranks; '.' marks an empty square.
        char[] chars = new char[81]; Arrays.fill(chars, '.');
        // Index 0 is file 0, rank 0 and index 80 is file 8, rank 8. Both lie on the long diagonal
        // through 40, but the window only shows files and ranks 2 to 6, so the kings and any
        // effect they have on a bishop or horse slide stay out of sight.
        chars[0] = 'K'; chars[80] = 'k'; chars[40] = type;
        // For the king lesson the centre piece is itself the uppercase king, so the corner one is
        // cleared to leave a single uppercase king.
        if (type == 'K') chars[0] = '.';
        // The position is built once, and its encode() result is attached to every dot below, so
        // each dot refers to this same board.
        ShogiState state = ShogiState.fromBoard(new String(chars), "00000000000000", Player.ONE);
        // Grid origin 90,24 with 28-pixel cells puts the centre of window column c at x 104+28c
        // and of window row r at y 38+28r, which the token formula below reproduces. The set
        // records target squares already drawn.
        var s = scene().grid(90, 24, 5, 5, 28).text("FORWARD", 160, 7); Set<Integer> targets = new HashSet<>();
        for (Move move : state.movesFrom(40)) {
            // For example, target 31 gives file 31 % 9 = 4 and rank 31 / 9 = 3.
            int target = move.to(), file = target % 9, rank = target / 9;
            // Only targets inside the 5x5 window around the centre square are drawn.
            if (file < 2 || file > 6 || rank < 2 || rank > 6 || !targets.add(target)) continue;
            // The rank is flipped so higher ranks draw higher, under the FORWARD label: rank 6
            // maps to y 38, rank 2 to y 150. Target 31 lands at x 104+2*28 = 160, y 38+3*28 = 122.
            s.token(2, 104 + (file - 2) * 28, 38 + (6 - rank) * 28, 9)
                    .legal("shogi", state.encode(), 40, target, move.promotion());
        }
        // 148,82 is 12 pixels, half the 24 size, up and left of 160,94, the point the formula
        // gives square 40, so the piece sits among its dots.
        return s.shogi(atlasCell, 148, 82, 24, false).text("Green dots = moves", 160, 176).build();
    }

    /**
     * Thirteen pages in a fixed order, from movement to drops, promotion and endings; the five
     * movement pages pass ten piece letters to move, while the other scenes are hand-placed.
     */
    private static List<VisualGuide.Page> shogi() {
        // Collected in a mutable list and frozen by List.copyOf at the end, so callers receive an
        // unmodifiable list.
        var pages = new ArrayList<VisualGuide.Page>();
        // The final true marks the piece placed beside the OPPONENT label, false the one beside
        // YOU.
        pages.add(page("Protect your king", "Your army", "Pieces point toward your opponent. Take turns moving one piece.",
                scene().shogi(7, 76, 94, 54, false).arrow(103, 80, 103, 40).shogi(7, 204, 40, 54, true)
                        .arrow(231, 108, 231, 148).text("YOU", 103, 163).text("OPPONENT", 231, 18).build(),
                "Checkmate", "Win by attacking the king so it has no safe reply.", scene().grid(82, 32, 3, 3, 44)
                        .line(82, 30, 214, 30, 0xFF493323).shogi(7, 130, 36, 36, true).shogi(4, 130, 80, 36, false)
                        .shogi(6, 130, 124, 36, false).arrow(148, 79, 148, 74).badge("NO SAFE REPLY", 160, 174, 138).build()));
        // Each movement panel pairs an engine letter with a separate atlas index; changing one
        // without the other shows one piece's picture with another's moves.
        pages.add(page("Forward pieces", "Pawn", "Move one square forward. Pawns capture forward too.", move('P', 0),
                "Lance", "Slide forward any distance. Stop before your own piece; capture the first enemy.", move('L', 1)));
        pages.add(page("Jump or step", "Knight", "Jump two squares forward and one sideways. Only knights jump over pieces.", move('N', 2),
                "Silver", "Step forward or diagonally. It cannot step sideways or straight back.", move('S', 3)));
        pages.add(page("Close protection", "Gold", "Step to a neighbour, except the two backward diagonals.", move('G', 4),
                "King", "Step to any neighbour, but never into an enemy attack.", move('K', 7)));
        pages.add(page("Sliding pieces", "Bishop", "Slide diagonally any distance. Other pieces block the path.", move('B', 5),
                "Rook", "Slide across or down any distance. Other pieces block the path.", move('R', 6)));
        // Promoted pieces pass their own letters, H and D, so the engine's rules for those
        // letters, not for B and R, produce the dots.
        pages.add(page("Stronger sliders", "Horse", "A promoted bishop keeps its diagonals and gains one-step straight moves.", move('H', 12),
                "Dragon", "A promoted rook keeps its straight moves and gains one-step diagonals.", move('D', 13)));
        pages.add(page("Captured pieces join you", "Capture", "Land on an enemy piece to capture it. Its promotion is removed.",
                scene().grid(60, 30, 3, 3, 40).shogi(0, 104, 34, 32, true).shogi(6, 104, 114, 32, false)
                        .arrow(120, 113, 120, 72).build(),
                "Keep it", "The captured pawn becomes yours and waits beside the board.",
                scene().grid(60, 30, 3, 3, 40).shogi(6, 104, 34, 32, false).arrow(183, 86, 220, 86)
                        .outline(228, 58, 54, 65, 0xFFE1B14B).shogi(0, 239, 73, 32, false)
                        .text("YOUR RESERVE", 255, 141).build()));
        pages.add(page("Drop instead of moving", "From reserve", "Spend your turn placing a captured piece on an empty square, unpromoted.",
                scene().grid(50, 35, 3, 3, 40).shogi(0, 240, 80, 32, false).arrow(232, 96, 122, 96)
                        .outline(91, 76, 38, 38, 0xFF4D865A).build(),
                "Pawn limit", "You cannot drop a pawn in a column already holding your unpromoted pawn.",
                scene().grid(100, 30, 3, 3, 40).shogi(0, 144, 114, 32, false).shogi(0, 144, 34, 32, false)
                        .cross(160, 90).text("SAME COLUMN", 160, 174).build()));
        pages.add(page("Drops must be playable", "No dead end", "No pawn or lance on the last row; no knight on either of the last two rows.",
                scene().grid(80, 35, 4, 3, 40).rect(80, 35, 160, 40, 0x44AD543E).shogi(0, 85, 39, 32, false)
                        .shogi(1, 125, 39, 32, false).shogi(2, 165, 79, 32, false).cross(260, 91).build(),
                "No pawn-drop mate", "A pawn drop may check, but may not give immediate checkmate. Other drops may mate.",
                scene().shogi(0, 68, 82, 48, false).arrow(125, 104, 179, 104).badge("MATE", 234, 91, 76).cross(234, 147).build()));
        // The shaded rect is 90 by 54 pixels, exactly five 18-pixel columns by three rows, marking
        // the three far rows of the grid.
        pages.add(page("Promote in the far camp", "Three far rows", "You may promote when a move starts or ends in the opponent's three back rows.",
                scene().grid(85, 20, 5, 9, 18).rect(85, 20, 90, 54, 0x554D865A)
                        .shogi(0, 122, 74, 17, false).arrow(130, 73, 130, 61).shogi(8, 122, 56, 17, false)
                        .text("CAMP", 234, 44).arrow(208, 60, 179, 60).build(),
                "New movement", "Pawn, lance, knight and silver promote to gold moves. Kings and golds never promote.",
                scene().shogi(0, 36, 48, 40, false).shogi(1, 84, 48, 40, false).shogi(2, 132, 48, 40, false)
                        .shogi(3, 180, 48, 40, false).arrow(140, 104, 140, 131).shogi(4, 120, 140, 40, false).build()));
        pages.add(page("You must answer check", "Escape the threat", "Move your king, capture the attacker or block its path. The game only offers safe moves.",
                scene().grid(70, 30, 4, 3, 40).shogi(7, 154, 114, 32, false).shogi(6, 154, 34, 32, true)
                        .arrow(170, 75, 170, 111).arrow(151, 132, 130, 132).check(130, 132).build(),
                "Forced promotion", "Promote if a pawn or lance reaches the last row, or a knight reaches the last two.",
                scene().shogi(0, 70, 85, 44, false).arrow(128, 106, 181, 106).shogi(8, 199, 85, 44, false)
                        .badge("MUST PROMOTE", 160, 151, 128).build()));
        pages.add(page("Unusual endings", "Four repeats", "Four identical positions draw, unless one player keeps checking: that player loses.",
                scene().badge("1", 46, 77, 36).arrow(68, 90, 99, 90).badge("2", 122, 77, 36).arrow(145, 90, 174, 90)
                        .badge("3", 196, 77, 36).arrow(220, 90, 249, 90).badge("4", 273, 77, 36)
                        .badge("DRAW", 160, 137, 70).build(),
                "Long games", "At 500 moves, draw once neither king is in check. A checking sequence postpones it.",
                scene().badge("500", 90, 80, 62).arrow(130, 94, 186, 94).badge("DRAW", 232, 80, 74)
                        .text("NO KING IN CHECK", 160, 139).build()));
        // The shaded rect is 136 by 102, four 34-pixel columns by three rows, covering the whole
        // drawn grid as the camp.
        pages.add(page("Entering-king declaration", "Get safely inside", "Your king must be in the far camp, not checked, with at least ten other friendly pieces there.",
                scene().grid(80, 35, 4, 3, 34).rect(80, 35, 136, 102, 0x444D865A).shogi(7, 84, 39, 26, false)
                        .badge("10+", 260, 69, 52).text("OTHER PIECES", 249, 111).build(),
                "Count your strength", "Count camp pieces and reserves: rook/bishop 5, others 1, king 0. 24-30 draws; 31+ wins.",
                scene().shogi(6, 42, 42, 32, false).shogi(5, 80, 42, 32, false).badge("5 EACH", 80, 90, 74)
                        .shogi(0, 220, 42, 32, false).badge("1 EACH", 236, 90, 74)
                        .badge("24-30 DRAW", 84, 144, 116).badge("31+ WIN", 237, 144, 94).build()));
        // Freezes the list so later callers cannot add or reorder pages.
        return List.copyOf(pages);
    }

    /**
     * Places length stones of colour 0 on a 28-pixel crossing grid at 70,30. A horizontal line
     * stays at y 86, a vertical one at x 154, and a diagonal advances both by one step per stone.
     * With both flags true the vertical form results, since x checks only vertical.
     */
    private static LessonScene row(int length, boolean diagonal, boolean vertical) {
        // Six stones across need columns 0 to 5, so the six-stone freestyle row still fits the
        // seven crossings.
        var s = scene().crossings(70, 30, 7, 5, 28);
        for (int i = 0; i < length; i++) {
            // target holds the y offset: i steps for diagonal or vertical lines, otherwise two
            // steps, 56 pixels.
            int target = (diagonal ? i : vertical ? i : 2) * 28;
            // Example: a diagonal stone with i = 3 lands at x 70+84 = 154, y 30+84 = 114.
            s.stone(0, 70 + (vertical ? 3 : i) * 28, 30 + target, 24);
        }
        return s.build();
    }

    /**
     * Five fixed pages; colour 1 is used for the stones the captions call White, and the open-four
     * panel repeats those four with arrows at both empty ends.
     */
    private static List<VisualGuide.Page> gomoku() {
        return List.of(
                page("One stone each turn", "Use crossings", "Put one stone on an empty crossing. Black starts; then alternate turns.",
                        scene().crossings(90, 35, 5, 5, 30).stone(0, 150, 95, 26).arrow(235, 95, 170, 95).check(230, 144).build(),
                        "Not inside squares", "Stones sit where the lines meet, not in the spaces between them.",
                        scene().crossings(90, 35, 5, 5, 30).stone(0, 135, 80, 26).cross(246, 95).build()),
                page("Make five", "Across", "Five connected stones in a row win.", row(5, false, false),
                        "Down", "A vertical line of five wins too.", row(5, false, true)),
                page("Diagonal lines count", "Diagonal", "Five diagonally connected stones also win.", row(5, true, false),
                        "No gaps", "A space breaks the line. Fill it to connect your stones.",
                        scene().crossings(70, 30, 7, 5, 28).stone(0, 70, 86, 24).stone(0, 98, 86, 24)
                                .stone(0, 154, 86, 24).stone(0, 182, 86, 24).arrow(126, 140, 126, 105).build()),
                page("Watch the other player", "Four is a threat", "White has four. Black can block the empty end on this turn.",
                        scene().crossings(70, 30, 7, 5, 28).stone(0, 70, 86, 24).stone(1, 98, 86, 24)
                                .stone(1, 126, 86, 24).stone(1, 154, 86, 24).stone(1, 182, 86, 24)
                                .arrow(210, 141, 210, 106).build(),
                        "Two open ends", "An open four threatens both ends. Blocking one leaves the other winning move.",
                        scene().crossings(70, 30, 7, 5, 28).stone(1, 98, 86, 24).stone(1, 126, 86, 24)
                                .stone(1, 154, 86, 24).stone(1, 182, 86, 24).arrow(70, 141, 70, 106)
                                .arrow(210, 141, 210, 106).build()),
                page("Our freestyle rules", "Five or more", "A line of six or more also wins here. There are no forbidden opening moves.",
                        row(6, false, false), "Full board", "If every crossing is filled without a winning line, the game is a draw.",
                        scene().badge("15 x 15", 160, 59, 106).badge("FULL + NO LINE", 160, 103, 142)
                                .badge("DRAW", 160, 147, 70).build())
        );
    }

    private static List<VisualGuide.Page> dominoes() {
        // Six fixed pages drawn by hand; domino takes the two halves' pip counts, and the counting
        // badges follow from them: 0+3 = 3, 2+6 = 8, and the next panel shows 8 - 3 = 5.
        return List.of(
                page("Empty your rack", "Play your tiles", "Be first to play every tile. The other players' remaining pips score for you.",
                        scene().domino(1, 3, 64, 75, true).domino(3, 5, 123, 75, true)
                                .domino(5, 2, 182, 75, true).text("LAST TILE PLAYED", 160, 136)
                                .check(160, 163).build(),
                        "Match score", "Play more rounds: first to 100 with two players, or 61 with three or four, wins.",
                        scene().badge("2 PLAYERS", 86, 58, 100).badge("100", 86, 109, 58)
                                .badge("3-4 PLAYERS", 237, 58, 110).badge("61", 237, 109, 52).build()),
                page("Match an open end", "Before", "This end is a three. Choose a tile with three pips on one half.",
                        scene().domino(1, 3, 70, 86, true).outline(100, 84, 31, 32, 0xFFE1B14B)
                                .domino(3, 5, 210, 86, true).arrow(202, 100, 142, 100).build(),
                        "After", "Matching halves touch. The new open end is five; either end of the chain may be used.",
                        scene().domino(1, 3, 101, 86, true).domino(3, 5, 160, 86, true)
                                .outline(190, 84, 31, 32, 0xFFE1B14B).check(160, 150).build()),
                page("Doubles turn sideways", "Double three", "A double crosses the line, with the same value at both ends.",
                        scene().domino(1, 3, 98, 86, true).domino(3, 3, 157, 70, false)
                                .domino(3, 5, 185, 86, true).build(),
                        "Only two ends", "A double is not a junction. Keep one chain; do not add a third branch.",
                        scene().domino(1, 3, 60, 96, true).domino(3, 3, 119, 80, false)
                                .domino(3, 5, 147, 96, true).domino(2, 3, 119, 21, false).cross(179, 50).build()),
                page("Drawing and passing", "Draw", "You may draw a tile even when you can play. Drawing keeps your turn.",
                        scene().outline(50, 60, 60, 75, 0xFFE1B14B).text("STOCK", 80, 147)
                                .arrow(122, 99, 183, 99).domino(2, 5, 212, 70, false).build(),
                        "Leave two", "The last two stock tiles stay hidden. Pass only when you cannot play or draw.",
                        scene().outline(63, 68, 30, 63, 0xFFE1B14B).outline(104, 68, 30, 63, 0xFFE1B14B)
                                .badge("2 LEFT", 99, 149, 70).badge("PASS", 235, 85, 66).build()),
                page("When nobody can play", "Count pips", "If everyone passes, the lowest pip total wins the round. A lowest-total tie scores nothing.",
                        scene().domino(0, 3, 60, 60, false).badge("3", 74, 140, 40)
                                .domino(2, 6, 218, 60, false).badge("8", 232, 140, 40)
                                .check(74, 182).build(),
                        "Subtract your pips", "In this two-player example, the winner scores 8 minus 3: five points.",
                        scene().badge("8", 69, 79, 42).text("-", 112, 88).badge("3", 156, 79, 42)
                                .text("=", 200, 88).badge("5", 247, 79, 42).text("ROUND POINTS", 160, 142).build()),
                page("Choose the end", "Pick a tile", "Select a tile from your rack. Then choose the matching end of the chain.",
                        scene().domino(2, 4, 56, 68, false).outline(52, 64, 36, 67, 0xFFE1B14B)
                                .arrow(100, 98, 169, 98).domino(4, 6, 193, 84, true).build(),
                        "Either can fit", "If both ends fit, choose where to play. The server checks every placement.",
                        scene().domino(3, 4, 99, 84, true).domino(4, 3, 158, 84, true)
                                .arrow(62, 98, 94, 98).arrow(253, 98, 223, 98).text("LEFT", 70, 140)
                                .text("RIGHT", 248, 140).build())
        );
    }

    /**
     * Draws one box with top and left sides in blue and the right side in red, then either shades
     * it, adds the fourth side and a +1 badge, or points an arrow at the gap. It returns the
     * unbuilt builder so callers can extend it, as the go-again page does with an extra arrow and
     * badge.
     */
    private static LessonScene.Builder box(boolean complete) {
        // A 2x2 dot grid with spacing 90 gives one box spanning 105 to 195 on both axes.
        var s = scene().dots(105, 40, 2, 2, 90).line(105, 40, 195, 40, 0xFF4083A8)
                .line(105, 40, 105, 130, 0xFF4083A8).line(195, 40, 195, 130, 0xFFAD543E);
        // The shade is inset 5 pixels, 110 to 190, so the four sides stay visible over it.
        if (complete) s.rect(110, 45, 80, 80, 0x664083A8).line(105, 130, 195, 130, 0xFF4083A8).badge("+1", 150, 157, 50);
        else s.arrow(150, 182, 150, 143);
        // Same save format dotsSave produces: marking edges 1, 9 and 11 for player 1 equals
        // dotsSave('1', 1, 1, 9, 1, 11, 1).
        char[] edges = new char[81]; Arrays.fill(edges, '0');
        for (int edge : new int[]{1, 9, 11}) edges[edge] = '1';
        // The move names edge 19 in both from and to, with null for the promotion slot. The entry
        // is attached in both the complete and the incomplete form.
        return s.legal("dots_boxes", "DB1 1 " + new String(edges), 19, 19, null);
    }

    /** Builds a dots-and-boxes save from pairs of edge index and owning player. */
    private static String dotsSave(char turn, int... firstThenOwner) {
        // 81 edge slots, each '0' until an owner is written.
        char[] edges = new char[81]; Arrays.fill(edges, '0');
        // Arguments are read as pairs of edge index and owner. An odd count throws on the missing
        // owner, an index outside 0 to 80 throws, and a repeated edge keeps its last owner. Owners
        // stay single digits only from 0 to 9. Example: (1, 1, 9, 2) writes '1' at slot 1 and '2'
        // at slot 9.
        for (int i = 0; i < firstThenOwner.length; i += 2) edges[firstThenOwner[i]] = (char) ('0' + firstThenOwner[i + 1]);
        // turn is one char, so the result reads "DB1 1 " followed by the 81 digits.
        return "DB1 " + turn + " " + new String(edges);
    }

    /**
     * The save gives edge 1 to player 1 and edge 9 to player 2 with turn '1', and the attached
     * move is edge 11; box's save holds those same edges plus 11 and offers edge 19.
     */
    private static LessonScene trapBefore() {
        return scene().dots(105, 40, 2, 2, 90).line(105, 40, 195, 40, 0xFF4083A8)
                .line(105, 40, 105, 130, 0xFFAD543E).outline(188, 49, 14, 72, 0xFFE1B14B)
                .arrow(150, 177, 195, 143).badge("YOUR 3RD", 150, 157, 88)
                .legal("dots_boxes", dotsSave('1', 1, 1, 9, 2), 11, 11, null).build();
    }

    /**
     * Result panel only: all four sides drawn, the box shaded in the red lines' RGB at alpha 0x66,
     * and no legal entry attached.
     */
    private static LessonScene trapAfter() {
        return scene().dots(105, 40, 2, 2, 90).line(105, 40, 195, 40, 0xFF4083A8)
                .line(105, 40, 105, 130, 0xFFAD543E).line(195, 40, 195, 130, 0xFF4083A8)
                .line(105, 130, 195, 130, 0xFFAD543E).rect(110, 45, 80, 80, 0x66AD543E)
                .arrow(150, 182, 150, 143).badge("OPPONENT +1", 150, 157, 116).build();
    }

    /**
     * Six fixed pages. A five-by-five dot board holds four by four = 16 boxes, which matches the
     * badge and the end-count panels whose totals add to 16 (9+7 and 8+8).
     */
    private static List<VisualGuide.Page> dots() {
        // The go-again panel reuses box(true) and extends its builder before building, so that
        // scene also carries box's attached save.
        return List.of(
                page("Win the most boxes", "Sixteen boxes", "Two players share a five-by-five dot board. Claim more boxes than your opponent.",
                        scene().dots(90, 30, 5, 5, 30).rect(94, 34, 22, 22, 0xFF4083A8)
                                .rect(154, 94, 22, 22, 0xFFAD543E).badge("16 BOXES", 150, 169, 96).build(),
                        "Take turns", "Add one line between neighbouring dots. Usually, the other player goes next.",
                        scene().dots(100, 40, 3, 3, 45).line(100, 85, 145, 85, 0xFF4083A8)
                                .arrow(251, 85, 164, 85).build()),
                page("Short straight lines", "Across or down", "Connect two neighbouring dots horizontally or vertically.",
                        scene().dots(100, 40, 3, 3, 45).line(100, 40, 145, 40, 0xFF4083A8)
                                .line(190, 85, 190, 130, 0xFF4083A8).check(250, 100).build(),
                        "No shortcuts", "No diagonals, skipped dots, or lines over a line already drawn.",
                        scene().dots(100, 40, 3, 3, 45).line(100, 40, 145, 85, 0xFFAD543E).cross(250, 100).build()),
                page("Close the fourth side", "Three sides", "This box has one side missing. Draw that side to claim it.",
                        box(false).build(),
                        "Your box", "The final side earns the box for you, whoever drew the other three sides.", box(true).build()),
                page("A box earns another turn", "Play again", "After making a box, draw another line. Keep going while you keep closing boxes.",
                        box(true).arrow(205, 130, 254, 130).badge("GO AGAIN", 252, 162, 92).build(),
                        "Two at once", "One shared line can close two boxes. You score both and still play again.",
                        scene().dots(65, 40, 3, 2, 80).line(65, 40, 225, 40, 0xFF4083A8)
                                .line(65, 120, 225, 120, 0xFF4083A8).line(65, 40, 65, 120, 0xFF4083A8)
                                .line(225, 40, 225, 120, 0xFF4083A8).rect(70, 45, 70, 70, 0x664083A8)
                                .rect(150, 45, 70, 70, 0x664083A8).line(145, 40, 145, 120, 0xFF4083A8)
                                .badge("+2", 145, 156, 50).build()),
                page("Think one turn ahead", "Two sides down", "Marking the third side leaves one easy box for the opponent.",
                        trapBefore(), "Opponent's reply", "The opponent draws the fourth side and scores the box.", trapAfter()),
                page("Count at the end", "Higher total", "When all sixteen boxes are owned, the higher total wins.",
                        scene().badge("BLUE 9", 82, 70, 88).badge("RED 7", 234, 70, 88).check(82, 120).build(),
                        "A draw is possible", "Eight each is a draw.",
                        scene().badge("BLUE 8", 82, 70, 88).badge("RED 8", 234, 70, 88)
                                .badge("8 : 8 = DRAW", 160, 129, 132).build())
        );
    }
}
