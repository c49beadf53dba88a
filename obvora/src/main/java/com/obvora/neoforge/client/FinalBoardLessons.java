/*
 * Builds the illustrated lesson pages for Chinese checkers and carrom from LessonScene builder
 * chains. pages picks a game's list by its id string, and every page pairs a left and a right
 * panel, each with a title, a text and a scene. Chinese checkers scenes place marbles by
 * converting hex positions (q, r) to pixels, either across the whole star or in a zoomed crop of
 * the board centre for the move diagrams. Both views share one 176-pixel square frame at (72, 12).
 * Carrom scenes use fixed pixel coordinates, either on a board surface or on a plain scene.
 */
package com.obvora.neoforge.client;

import com.obvora.core.chinesecheckers.ChineseCheckersState;
import com.obvora.core.game.Player;

import java.util.List;

/// Lesson pages for Chinese checkers and carrom.
final class FinalBoardLessons {
    /**
     * Only static helpers live here, so the private constructor keeps the class from being
     * instantiated.
     */
    private FinalBoardLessons() {}

    /**
     * Accepts the same two ids as FinalBoardPresenter.supports. Any other id yields an empty list
     * rather than null, while a null id makes the String switch throw NullPointerException.
     */
    static List<VisualGuide.Page> pages(String game) {
        return switch (game) {
            case "chinese_checkers" -> chinese();
            case "carrom" -> carrom();
            default -> List.of();
        };
    }

    /**
     * The two panels keep the left-then-right order of the arguments.
     */
    private static VisualGuide.Page page(String title,
            String leftTitle, String leftText, LessonScene left,
            String rightTitle, String rightText, LessonScene right) {
        return new VisualGuide.Page(title,
            new VisualGuide.Panel(leftTitle, leftText, left),
            new VisualGuide.Panel(rightTitle, rightText, right));
    }

    /**
     * Short alias for LessonScene.scene(), used to start each scene chain.
     */
    private static LessonScene.Builder s() {
        return LessonScene.scene();
    }

    /**
     * Maps an axial hex position to the full-star view. Board units form a 256-unit square centred
     * on 128, each q step is 13 units across, and each r step shifts half a column and 11.258
     * units down. The result is scaled by 176/256 and offset to (72, 12). For (0, 0) this gives 72
     * + round(128 × 0.6875) = 160 and 12 + 88 = 100, the centre of the frame.
     */
    private static int[] hole(ChineseCheckersState.Position p) {
        return new int[] {
            72 + (int) Math.round((128 + 13.0 * (p.q() + p.r() / 2.0)) * 176.0 / 256.0),
            12 + (int) Math.round((128 + 11.25833025 * p.r()) * 176.0 / 256.0)
        };
    }

    /**
     * Returns the builder so that calls can be chained or reassigned in loops, as goalWin does.
     */
    private static LessonScene.Builder marbleAt(LessonScene.Builder b, int owner,
            ChineseCheckersState.Position p, int size) {
        int[] pixel = hole(p);
        return b.marble(owner, pixel[0], pixel[1], size);
    }

    /**
     * The zoomed view reuses the full view's frame, so zoom scenes and star scenes occupy the same
     * square.
     */
    private static final int ZOOM_X = 72, ZOOM_Y = 12, ZOOM_SIZE = 176;

    // Board coordinates are cropped to a 112-unit window starting at 72 and scaled up.
    private static int[] zoomHole(ChineseCheckersState.Position p) {
        // Board units 72 to 184 span the frame, and holes outside that range fall outside the
        // square. For example, (0, 0) lands at 72 + round(56 × 176 / 112) = 160, the same centre
        // as hole, and (1, 0) lands at 72 + round(69 × 1.5714) = 180. Neighbouring holes are
        // therefore about 20 pixels apart, against about 9 in the full view.
        return new int[] {
            ZOOM_X + (int) Math.round((128 + 13.0 * (p.q() + p.r() / 2.0) - 72.0) * ZOOM_SIZE / 112.0),
            ZOOM_Y + (int) Math.round((128 + 11.25833025 * p.r() - 72.0) * ZOOM_SIZE / 112.0)
        };
    }

    private static LessonScene.Builder zoomStar() {
        // Covers the whole zoom frame with a surface layer tagged "zoom", instead of the plain
        // surface call used by star.
        return s().add("surface", ZOOM_X, ZOOM_Y, ZOOM_SIZE, ZOOM_SIZE, 0, 0, "zoom");
    }

    private static LessonScene.Builder zoomMarble(LessonScene.Builder b, int owner, ChineseCheckersState.Position p) {
        int[] q = zoomHole(p);
        // Size 20 matches the roughly 20-pixel hole spacing, so adjacent zoomed marbles nearly
        // touch.
        return b.marble(owner, q[0], q[1], 20);
    }

    private static LessonScene.Builder landing(LessonScene.Builder b, ChineseCheckersState.Position p, String n) {
        int[] q = zoomHole(p);
        // The label is written 5 pixels above the token centre, which lets chain number its
        // landings in move order.
        return b.token(2, q[0], q[1], 14).text(n, q[0], q[1] - 5);
    }

    private static LessonScene.Builder sourceOutline(LessonScene.Builder b, ChineseCheckersState.Position p) {
        int[] q = zoomHole(p);
        // The 24-pixel square is centred on the hole and is 4 pixels wider than a zoomMarble.
        return b.outline(q[0] - 12, q[1] - 12, 24, 24, 0xFFE1B14B);
    }

    /// Shows a single step into the adjacent hole.
    private static LessonScene step() {
        var a = new ChineseCheckersState.Position(0, 0);
        var b = new ChineseCheckersState.Position(1, 0);
        int[] pa = zoomHole(a);
        int[] pb = zoomHole(b);
        // Uses a size-14 marble with an 18-pixel outline instead of the zoomMarble and
        // sourceOutline pair. The arrow starts 7 pixels right of a and ends 7 pixels left of b, so
        // it only spans the gap between the discs: with centres at x 160 and 180 it runs from 167
        // to 173.
        return landing(zoomStar().marble(0, pa[0], pa[1], 14)
            .outline(pa[0] - 9, pa[1] - 9, 18, 18, 0xFFE1B14B), b, "1")
                .arrow(pa[0] + 7, pa[1], pb[0] - 7, pb[1]).build();
    }

    private static LessonScene hop() {
        var a = new ChineseCheckersState.Position(0, 0);
        var mid = new ChineseCheckersState.Position(1, 0);
        var b = new ChineseCheckersState.Position(2, 0);
        int[] pa = zoomHole(a);
        int[] pb = zoomHole(b);
        // The nested calls read inside out: outline, then the mover (owner 0) at a, the jumped
        // marble (owner 1) at mid, and the landing at b. The hop arc goes from a to b, two columns
        // right, at x 201.
        return landing(zoomMarble(zoomMarble(sourceOutline(zoomStar(), a), 0, a), 1, mid), b, "1")
                .hop(pa[0], pa[1], pb[0], pb[1], 24).build();
    }

    /// Two hops in a row along one line, with the landings numbered in order.
    private static LessonScene chain() {
        var a = new ChineseCheckersState.Position(0, 0);
        var m1 = new ChineseCheckersState.Position(1, 0);
        var l1 = new ChineseCheckersState.Position(2, 0);
        var m2 = new ChineseCheckersState.Position(3, 0);
        var l2 = new ChineseCheckersState.Position(4, 0);
        int[] pa = zoomHole(a);
        int[] pc = zoomHole(l1);
        int[] pe = zoomHole(l2);
        // l1 stays empty so the first hop has somewhere to land. The second hop starts at l1's
        // pixel, so the arcs join end to end at x 201 and finish at x 242.
        return landing(landing(zoomMarble(zoomMarble(zoomMarble(sourceOutline(zoomStar(), a), 0, a), 1, m1), 1, m2),
            l1, "1"), l2, "2").hop(pa[0], pa[1], pc[0], pc[1], 24).hop(pc[0], pc[1], pe[0], pe[1], 24).build();
    }

    private static LessonScene goalWin() {
        var b = star(false);
        int i = 0;
        // i++ == 0 is true only for the first position goal returns. That hole gets an owner-1
        // marble and every other goal hole an owner-0 marble, showing a win with one leftover
        // opposing marble.
        for (var p : ChineseCheckersState.goal(Player.ONE)) b = marbleAt(b, i++ == 0 ? 1 : 0, p, 10);
        return b.build();
    }

    private static LessonScene.Builder star(boolean start) {
        // Uses the same frame as hole, so marbleAt positions line up with this surface.
        var b = s().surface(0, 72, 12, 176);
        // The bare star is returned for scenes that add their own marbles.
        if (!start) return b;
        // Pieces owned by Player.ONE draw as owner 0, and pieces of any other owner draw as owner
        // 1.
        var state = ChineseCheckersState.start(2);
        // Scans indices 0 to 120 and skips empty holes.
        for (int i = 0; i < 121; i++) if (state.pieceAt(i) != null) {
            var p = ChineseCheckersState.position(i);
            // These two lines compute the same point as hole(p).
            int x = 72 + (int) Math.round((128 + 13.0 * (p.q() + p.r() / 2.0)) * 176.0 / 256.0);
            int y = 12 + (int) Math.round((128 + 11.25833025 * p.r()) * 176.0 / 256.0);
            b.marble(state.pieceAt(i).owner() == Player.ONE ? 0 : 1, x, y, 10);
        }
        return b;
    }

    private static LessonScene.Builder carromBoard() {
        // Carrom boards sit in a 180-pixel square at (70, 10), slightly larger than the 176-pixel
        // star frame.
        return s().surface(1, 70, 10, 180);
    }

    /**
     * Five pages in play order. Most scenes come from the helpers above, but the goal-staying and
     * no-capture scenes place marbles at fixed pixels.
     */
    private static List<VisualGuide.Page> chinese() { return List.of(
        page("Race across the star", "Ten marbles each", "Move your ten marbles from their starting triangle into the triangle directly opposite.", star(true).build(),
            "Reach your goal", "Fill your opposite camp first. Your starting corners depend on whether two, three or four people play.", star(true).arrow(201, 71, 119, 132).build()),
        page("Step or hop", "One step", "Move one marble to an empty neighbouring hole. The board has six directions, not four.", step(),
            "Jump over a neighbour", "Hop over one occupied hole into the empty hole just beyond. The jumped marble stays on the board.", hop()),
        page("Keep hopping when you can", "Chain hops", "One move may join several hops. Turn corners if needed, then choose any reachable empty landing hole.", chain(),
            "Stay in your goal", "Once a marble reaches its destination triangle, it may move inside that triangle but cannot leave it.",
            star(false).marble(0, 124, 132, 12).marble(0, 116, 138, 12).check(95, 153).build()),
        page("No captures and no blocking wins", "Every colour can help", "You may jump over your own marbles or anyone else's. No jump removes a marble.",
            s().marble(0, 66, 104, 34).marble(0, 122, 104, 34).marble(1, 178, 104, 34).arrow(68, 67, 231, 67).check(178, 148).build(),
            "A full goal ends the race", "If your goal fills with your marbles and leftover opposing marbles, you still win once one of yours is there.", goalWin()),
        page("When you are blocked", "Pass when no marble can move", "If none of your marbles can step or hop, press Pass. The turn moves to the next player.", star(true).build(),
            "A full round of passes is a draw", "If every player passes in a row and no marble moves, the race ends in a draw.", star(true).build())
    ); }

    /**
     * Eight pages. Marbles 4, 5 and 6 sit above the nine, nine and one-queen counts on the colour
     * page, and the aim arrows start from marble 7. Checks, crosses and badges mark the outcome of
     * each shot.
     */
    private static List<VisualGuide.Page> carrom() { return List.of(
        page("Flick the striker", "Aim with the mouse", "Point from your striker toward the target. The line shows your aim. Click the board to keep that direction.",
            carromBoard().marble(7, 160, 160, 19).marble(4, 170, 96, 16).arrow(160, 149, 169, 108).build(),
            "Choose strength, then Strike", "Set the strength control, then press Strike. A stronger shot travels farther and can rebound off cushions.",
            carromBoard().marble(7, 160, 160, 19).arrow(160, 149, 211, 51).badge("70%", 43, 84, 52).build()),
        page("Know your colour", "The breaker plays white", "Each board starts with nine white coins, nine black coins and the red queen. The starting player takes white.",
            s().marble(4, 74, 81, 46).marble(5, 160, 81, 46).marble(6, 246, 81, 46).badge("9", 74, 134, 36).badge("9", 160, 134, 36).badge("1 QUEEN", 246, 134, 80).build(),
            "Colours change next board", "Players take turns breaking. Check your name box and colour marker when a new board starts.",
            s().badge("BOARD 1", 86, 41, 96).marble(4, 86, 111, 42).arrow(122, 111, 198, 111).badge("BOARD 2", 239, 41, 96).marble(5, 239, 111, 42).build()),
        page("Pocket your own coins", "A good pocket keeps your turn", "Send your coins into the corner pockets. Pocketing your own coin lets you shoot again.",
            carromBoard().marble(4, 197, 65, 17).arrow(203, 59, 228, 32).check(271, 70).build(),
            "The other colour helps your opponent", "Opponent coins belong to them when pocketed. A shot that pockets none of your own usually passes the turn.",
            carromBoard().marble(5, 114, 68, 17).arrow(107, 61, 91, 31).badge("THEIR COIN", 160, 153, 120).build()),
        page("The red queen needs a cover", "Pocket the queen", "After pocketing an own coin, you may claim the queen. A due must be cleared first.",
            s().marble(4, 77, 93, 36).check(77, 140).arrow(107, 93, 196, 93).marble(6, 239, 93, 40).build(),
            "Follow it with your own coin", "Pocket an own coin with the queen or on the next shot to cover it. Miss that cover and the queen comes back.",
            s().marble(6, 72, 89, 38).arrow(101, 89, 204, 89).marble(4, 247, 89, 38).badge("SAME OR NEXT SHOT", 160, 149, 188).build()),
        page("When all nine own coins remain", "Queen plus one coin", "If all nine own coins were on the board, queen plus one own coin needs another own coin on the next shot.",
            s().marble(6, 58, 83, 36).marble(4, 105, 83, 36).arrow(138, 83, 220, 83).marble(4, 265, 83, 36).badge("COVER ON THE NEXT SHOT", 160, 147, 234).build(),
            "Queen plus two coins", "Pocketing two own coins alongside the queen covers her immediately, even with all nine still on the board.",
            s().marble(6, 77, 86, 36).marble(4, 131, 86, 36).marble(4, 185, 86, 36).check(248, 86).badge("COVERED", 160, 147, 108).build()),
        page("Avoid pocketing the striker", "Coins come back", "A striker foul returns your coins pocketed in that shot, plus one extra own coin when available.",
            carromBoard().marble(7, 202, 59, 21).arrow(209, 51, 229, 29).cross(266, 67).build(),
            "A due waits if needed", "No own coin available to return? You owe one. The next available own coin is returned to repay that due.",
            s().badge("OWE 1", 77, 73, 72).arrow(119, 90, 202, 90).marble(4, 247, 90, 38).badge("RETURN IT", 160, 149, 104).build()),
        page("Finish and count points", "Cover before clearing your coins", "Clear your colour after the queen is covered. Clearing it with the queen still on the board loses the board.",
            s().marble(6, 83, 78, 38).check(83, 132).arrow(112, 80, 198, 80).badge("OWN COINS 0", 243, 65, 128).build(),
            "Count the remaining opponent coins", "Score one point per opponent coin left. Add three for your covered queen while your total is below 22.",
            s().marble(5, 48, 83, 30).marble(5, 88, 83, 30).marble(5, 128, 83, 30).marble(6, 228, 83, 36).badge("3 + 3 = 6", 160, 147, 112).build()),
        page("Win the match", "First to twenty-five", "Reach 25 points to win immediately. The score boxes above the board show your running totals.",
            s().badge("25", 83, 78, 58).arrow(121, 94, 195, 94).badge("WIN", 244, 78, 60).check(244, 143).build(),
            "Or lead after eight boards", "After eight boards, the higher score wins. If tied, play another board until someone leads.",
            s().badge("8 BOARDS", 160, 39, 108).badge("TIED?", 91, 106, 72).arrow(134, 122, 205, 122).badge("PLAY ON", 250, 106, 88).build())
        );
    }
}
