/*
 * Builds the illustrated tutorial pages for six board games, chosen by game name, as lists of
 * pages holding one or two captioned panels with a board diagram. Each position is given as a
 * chess notation string, as text rows turned into an encoding by grid(), or as null for the game's
 * initial position. board() loads every position through the game's rules and rejects a selected
 * square, hint request or arrow that the rules give no move for. "After" panels are computed with
 * after() by applying the move shown in the "Before" panel, so the two panels always come from the
 * same rules rather than being written by hand.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;

import java.util.List;

/**
 * Static holder only: the private constructor stops instances, and every method is static.
 */
final class VisualBoardLessons {
    private VisualBoardLessons() {
    }

    /**
     * Builds a fresh list on each call, running every board check again, so an invalid lesson
     * position throws IllegalArgumentException out of this call rather than showing a broken
     * diagram; any name not listed gives an empty list.
     */
    static List<VisualGuide.Page> pages(String game) {
        return switch (game) {
            case "chess" -> chess();
            case "checkers" -> checkers();
            case "reversi" -> reversi();
            case "connect_four" -> connectFour();
            case "go" -> go();
            case "morris" -> morris();
            default -> List.of();
        };
    }

    /**
     * A negative selected or from means "none"; to is only looked at when from is set, and a
     * placement is written with the same index as from and to (for example 26, 26 in reversi).
     */
    private static VisualGuide.Board board(
            String game, String encoded, int selected, boolean hints, int from, int to
    ) {
        // Parses the position before building the record so the three checks below run against
        // real game state, not just the raw string.
        var state = state(game, encoded);
        // A square counts as selectable if it starts any move or has a single-square move on it,
        // so both piece-moving games and placement games pass with the same check.
        if (selected >= 0 && state.movesFrom(selected).isEmpty() && state.singleMovesAt(selected).isEmpty()) {
            throw new IllegalArgumentException("No legal move from " + selected + " in " + game + ": " + encoded);
        }
        // Hints on a finished position would show no dots, so such a lesson is refused rather than
        // shown empty.
        if (hints && state.legalMoves().isEmpty()) {
            throw new IllegalArgumentException("Hints requested for finished position in " + game + ": " + encoded);
        }
        // The null third argument to findMove is also used by after(), so the arrow drawn and the
        // move applied are looked up the same way.
        if (from >= 0 && state.findMove(from, to, null).isEmpty()) {
            throw new IllegalArgumentException("Illegal lesson arrow " + from + "-" + to + " in " + game + ": " + encoded);
        }
        return new VisualGuide.Board(game, encoded, selected, hints, from, to);
    }

    /**
     * A null encoding means the game's initial position, which is how each "Start here" page
     * avoids spelling out a starting layout.
     */
    private static GameState state(String game, String encoded) {
        GameRules rules = Games.require(game);
        return encoded == null ? rules.initial() : rules.parse(encoded);
    }

    /**
     * Returns the encoding of the position after the lesson move, used for "After" panels; for
     * example the checkers jump 18 to 36 yields the board with the jumped man at 27 gone, without
     * writing that grid by hand.
     */
    private static String after(String game, String encoded, int from, int to) {
        var state = state(game, encoded);
        // Throws rather than returning the unchanged position, so an illegal "before" move cannot
        // silently produce a copy of the same board.
        Move move = state.findMove(from, to, null)
                .orElseThrow(() -> new IllegalArgumentException("Illegal lesson move " + from + "-" + to));
        return state.apply(move).encode();
    }

    private static VisualGuide.Panel panel(String label, String caption, VisualGuide.Diagram diagram) {
        return new VisualGuide.Panel(label, caption, diagram);
    }

    // Rows are written top to bottom; the encoding starts with the bottom row.
    private static String grid(int width, int height, String... rowsTopToBottom) {
        // Row count and each row length are both checked, so a mistyped lesson grid fails at build
        // time instead of shifting every later index.
        if (rowsTopToBottom.length != height) {
            throw new IllegalArgumentException("Expected " + height + " rows, got " + rowsTopToBottom.length);
        }
        StringBuilder out = new StringBuilder(width * height);
        // Walks the array from its last element, which is the bottom row as written, so the bottom
        // row is appended first.
        for (int row = height - 1; row >= 0; row--) {
            String line = rowsTopToBottom[row];
            if (line.length() != width) {
                throw new IllegalArgumentException("Expected row width " + width + ": " + line);
            }
            out.append(line);
        }
        return out.toString();
    }

    /**
     * Chess positions are written in the standard FEN notation and passed to the chess rules
     * unchanged; each paired page uses after() so the second diagram follows from the first.
     */
    private static List<VisualGuide.Page> chess() {
        String capture = "4k3/8/8/3p4/4P3/8/2P5/4K3 w - - 0 1";
        String castle = "r3k2r/8/8/8/8/8/2P5/R3K2R w KQkq - 0 1";
        String enPassant = "4k3/8/8/3pP3/8/8/2P5/4K3 w - d6 0 1";
        return List.of(
                new VisualGuide.Page("Start here", panel(
                        "Your turn",
                        "Pick a piece. Green dots show where it can go.",
                        board("chess", null, 12, true, -1, -1))),
                new VisualGuide.Page("Meet the pieces",
                        panel("Knight", "The horse jumps over pieces. It makes an L shape.",
                                board("chess", "4k3/8/8/8/3N4/8/2P5/4K3 w - - 0 1", 27, true, 27, 44)),
                        panel("Queen", "The queen slides in any straight line.",
                                board("chess", "4k3/8/8/8/3Q4/8/2P5/4K3 w - - 0 1", 27, true, -1, -1))),
                new VisualGuide.Page("More pieces",
                        panel("Rook", "The rook slides up, down, left, or right.",
                                board("chess", "4k3/8/8/8/3R4/8/2P5/4K3 w - - 0 1", 27, true, -1, -1)),
                        panel("Bishop", "The bishop slides along diagonals.",
                                board("chess", "4k3/8/8/8/3B4/8/2P5/4K3 w - - 0 1", 27, true, -1, -1))),
                new VisualGuide.Page("King and pawn",
                        panel("King", "The king takes one small step in any direction.",
                                board("chess", "4k3/8/8/8/3K4/8/2P5/8 w - - 0 1", 27, true, -1, -1)),
                        panel("Pawn", "A pawn walks forward and captures diagonally.",
                                board("chess", "4k3/8/8/8/8/8/2P5/4K3 w - - 0 1", 10, true, -1, -1))),
                new VisualGuide.Page("Pawn moves",
                        panel("One step", "A pawn normally moves one space forward.",
                                board("chess", "4k3/8/8/8/8/8/2P5/4K3 w - - 0 1", -1, false, 10, 18)),
                        panel("First move", "From its starting row, a pawn may move two spaces.",
                                board("chess", "4k3/8/8/8/8/8/2P5/4K3 w - - 0 1", -1, false, 10, 26))),
                new VisualGuide.Page("Take a piece",
                        panel("Before", "Move onto the enemy piece to capture it.",
                                board("chess", capture, -1, false, 28, 35)),
                        panel("After", "The captured piece is gone. Keep playing.",
                                board("chess", after("chess", capture, 28, 35), -1, true, -1, -1))),
                new VisualGuide.Page("Castle the king and rook",
                        panel("1. Neither has moved yet", "Clear the path. Your king cannot be in check or cross an attacked square.",
                                board("chess", castle, 4, true, 4, 6)),
                        panel("2. They move together", "Move your king two squares. The rook hops across beside it.",
                                board("chess", after("chess", castle, 4, 6), -1, false, -1, -1))),
                new VisualGuide.Page("Catch a pawn passing by",
                        panel("1. It just moved two squares", "The enemy pawn landed beside yours. You have ONE turn to catch it this way.",
                                board("chess", enPassant, -1, false, 36, 43)),
                        panel("2. Take it from behind", "Move diagonally behind it. The pawn you passed is removed. This is en passant.",
                                board("chess", after("chess", enPassant, 36, 43), -1, false, -1, -1))),
                new VisualGuide.Page("Reach the end", panel(
                        "Promotion",
                        "A pawn reaching the far edge becomes a new piece.",
                        board("chess", "4k3/P7/8/8/8/8/2P5/4K3 w - - 0 1", -1, false, 48, 56))),
                new VisualGuide.Page("Check and mate",
                        panel("Check", "Your king is in danger. Move it, block, or take the attacker.",
                                board("chess", "4k3/4R3/8/2B5/8/8/8/2K5 b - - 0 1", -1, true, -1, -1)),
                        panel("Checkmate", "No safe move means checkmate. The game is over.",
                                board("chess", "7k/6Q1/5K2/8/8/8/2P5/8 b - - 0 1", -1, false, -1, -1))),
                new VisualGuide.Page("A draw", panel(
                        "Stalemate",
                        "No move, but no check: nobody wins. That is a draw.",
                        board("chess", "7k/5Q2/5K2/8/8/8/2P5/8 b - - 0 1", -1, false, -1, -1)))
        );
    }

    /**
     * Checkers boards are 8 by 8 grids with a suffix that is passed to the rules parser unchanged.
     * In the jump grid the man at index 18 (row 2, column 2 from the bottom left) jumps the piece
     * at 27 to land on 36.
     */
    private static List<VisualGuide.Page> checkers() {
        String jump = grid(8, 8,
                "........",
                "......M.",
                "........",
                "........",
                "...M....",
                "..m.....",
                "........",
                "....m...") + " 1 0";
        String crown = grid(8, 8,
                "........",
                "m.....M.",
                "........",
                "........",
                "........",
                "........",
                "........",
                "........") + " 1 0";
        String king = grid(8, 8,
                "........",
                "......M.",
                "........",
                "....k...",
                "........",
                "........",
                "........",
                "........") + " 1 0";
        String blocked = grid(8, 8,
                "........",
                "........",
                "........",
                "........",
                "........",
                "..M.....",
                ".M......",
                "m.......") + " 1 0";
        // The chain jump page passes only the endpoints 18 and 50; the route goes through 36,
        // jumping 27 and then 43, and findMove must resolve that whole route from those two
        // squares.
        return List.of(
                new VisualGuide.Page("Start here", panel(
                        "Your turn",
                        "Light goes first. Move one diagonal step forward, on the dark squares.",
                        board("checkers", null, 18, true, -1, -1))),
                new VisualGuide.Page("Jump and take",
                        panel("Forced jump", "If a jump is available, you must jump. The landing stays clear of the captured piece.",
                                board("checkers", jump, 18, true, 18, 36)),
                        panel("Taken", "Land beyond the enemy piece. That piece leaves the board.",
                                board("checkers", after("checkers", jump, 18, 36), -1, false, -1, -1))),
                new VisualGuide.Page("Keep jumping", panel(
                        "Chain jump",
                        "If another jump is ready, keep going with the same piece; the full route is one move.",
                        board("checkers", grid(8, 8,
                                "........", "........", "...M....", "........", "...M....", "..m.....", "........", "........") + " 1 0",
                                -1, false, 18, 50))),
                new VisualGuide.Page("Become a king",
                        panel("Crown", "Reach the far edge. Your piece becomes a king.",
                                board("checkers", crown, -1, false, 48, 57)),
                        panel("King", "A king can move diagonally both ways.",
                                board("checkers", king, 36, true, -1, -1))),
                new VisualGuide.Page("How to win", panel(
                        "No legal move",
                        "Light is to move at a1, but both exits are blocked. That player loses.",
                        board("checkers", blocked, -1, false, -1, -1)))
        );
    }

    /**
     * The reversi opening layout, kept separate from the other positions built inside reversi().
     */
    private static String reversiStart() {
        return grid(8, 8,
                "........",
                "........",
                "........",
                "...wb...",
                "...bw...",
                "........",
                "........",
                "........") + " 1";
    }

    /**
     * Reversi moves are placements, so the arrow uses the same index twice. In the line grid,
     * index 26 is the empty cell just left of the discs at 27, 28 and 29 in row 3.
     */
    private static List<VisualGuide.Page> reversi() {
        String start = reversiStart();
        String line = grid(8, 8,
                "........",
                "........",
                "........",
                "...wb...",
                "...bbw..",
                "........",
                "........",
                "........") + " 2";
        String corner = grid(8, 8,
                "........",
                "........",
                "........",
                "...wb...",
                "...bw...",
                "........",
                "........",
                "b.......") + " 1";
        // Only the first page turns on hints with no arrow, so its dots mark every legal first
        // placement.
        return List.of(
                new VisualGuide.Page("Start here", panel(
                        "Four discs",
                        "Black moves first. Put a disc beside the middle four.",
                        board("reversi", start, -1, true, -1, -1))),
                new VisualGuide.Page("Flip a line",
                        panel("Before", "Trap a line between your discs. The trapped discs flip.",
                                board("reversi", line, -1, false, 26, 26)),
                        panel("After", "The trapped line is now your colour.",
                                board("reversi", after("reversi", line, 26, 26), -1, true, -1, -1))),
                new VisualGuide.Page("Keep the corners", panel(
                        "Corner",
                        "Corners cannot be flipped. They are strong places to play.",
                        board("reversi", corner, -1, true, -1, -1))),
                new VisualGuide.Page("Keep playing", panel(
                        "No move?",
                        "If you have no legal place, pass. Your opponent plays.",
                        board("reversi", grid(8, 8,
                                "........", "........", "........", "........", "........", "........", ".b......", "w.......") + " 1",
                                -1, false, -1, -1))),
                new VisualGuide.Page("Count the board", panel(
                        "Count discs",
                        "When both players pass, the colour with more discs wins.",
                        board("reversi", grid(8, 8,
                                "bbbbbbbb", "bbbbbbbb", "bbbbwwww", "bbbbwwww", "bbbbwwww",
                                "bbbbwwww", "bbbbwwww", "bbbbwwww") + " 1", -1, false, -1, -1)))
        );
    }

    /**
     * Connect four grids are 7 wide and 6 high. In stacked the disc at 4 has one above it at 11,
     * so the drop at 18 (2 × 7 + 4) lands on top of that column.
     */
    private static List<VisualGuide.Page> connectFour() {
        String stacked = grid(7, 6,
                ".......",
                ".......",
                ".......",
                ".......",
                "....x..",
                "....o..") + " 1";
        String threat = grid(7, 6,
                ".......",
                ".......",
                ".......",
                ".......",
                ".......",
                "ooo...x") + " 1";
        String fourBefore = grid(7, 6,
                ".......",
                ".......",
                ".......",
                ".......",
                ".......",
                "xxx....") + " 2";
        String blockThreat = grid(7, 6,
                ".......",
                ".......",
                ".......",
                ".......",
                ".......",
                "ooo...x") + " 2";
        // Index 3 is the bottom-row cell just past the three discs in the threat grids, so the
        // same 3, 3 move completes four in fourBefore and blocks the line in blockThreat; the two
        // positions differ only in their suffix.
        return List.of(
                new VisualGuide.Page("Start here", panel(
                        "Drop a disc",
                        "Choose a column. Your disc falls to the lowest space.",
                        board("connect_four", null, -1, true, -1, -1))),
                new VisualGuide.Page("Build a stack", panel(
                        "Gravity",
                        "Discs land on top of the discs already there.",
                        board("connect_four", stacked, -1, false, 18, 18))),
                new VisualGuide.Page("Make a line", panel(
                        "Three in a row",
                        "Set up three discs. The next drop can make four.",
                        board("connect_four", threat, -1, false, 3, 3))),
                new VisualGuide.Page("Four wins",
                        panel("Drop four", "Drop beside three matching discs to make four.",
                                board("connect_four", fourBefore, -1, false, 3, 3)),
                        panel("Four connected", "Four discs in a row wins: across, up, or diagonal.",
                                board("connect_four", after("connect_four", fourBefore, 3, 3), -1, false, -1, -1))),
                new VisualGuide.Page("Watch the other side",
                        panel("Three-disc threat", "Three discs leave column four as a winning space. The opponent must answer.",
                                board("connect_four", blockThreat, -1, false, 3, 3)),
                        panel("Block it", "Drop in column four. The line is broken before it can become four.",
                                board("connect_four", after("connect_four", blockThreat, 3, 3), -1, false, -1, -1)))
        );
    }

    /**
     * The black stone sits at index 40 with white stones at 39, 41 and 31, leaving 49 (row 5,
     * column 4) as its only empty neighbour.
     */
    private static String goCapture() {
        return grid(9, 9,
                ".........",
                ".........",
                ".........",
                ".........",
                "...wbw...",
                "....w....",
                ".........",
                ".........",
                ".........") + " 2 0 0 0 -";
    }

    /**
     * A 9 by 9 ko shape whose move at index 12 (row 1, column 3) lies between the stones at 11 and
     * 13 in the same row.
     */
    private static String goKoBefore() {
        return grid(9, 9,
                ".........",
                ".........",
                ".........",
                ".........",
                ".........",
                ".........",
                "..bw.....",
                ".bw.w....",
                "..bw.....") + " 1 0 0 0 -";
    }

    /**
     * Two full columns of stones, used only to show a scoring position; its suffix differs from
     * the other go positions and is passed to the parser unchanged.
     */
    private static String goScore() {
        return grid(9, 9,
                "...b.w...",
                "...b.w...",
                "...b.w...",
                "...b.w...",
                "...b.w...",
                "...b.w...",
                "...b.w...",
                "...b.w...",
                "...b.w...") + " 1 2 0 0 -";
    }

    /**
     * Go moves are placements, so every arrow repeats one index; "Count liberties" and the
     * "Before" panel of "Capture" show the same position and the same point 49.
     */
    private static List<VisualGuide.Page> go() {
        String capture = goCapture();
        String open = grid(9, 9,
                ".........",
                "......w..",
                ".........",
                "...bb....",
                "...b.....",
                ".........",
                "..w......",
                ".........",
                ".........") + " 1 0 0 0 -";
        String corner = grid(9, 9,
                ".........",
                ".........",
                ".........",
                ".........",
                ".........",
                ".........",
                ".........",
                ".........",
                "b.......w") + " 1 0 0 0 -";
        // The "Pass" panel reuses the open position only as a picture; no pass move is checked or
        // applied for it.
        return List.of(
                new VisualGuide.Page("Start here", panel(
                        "Place a stone",
                        "Black starts. Click an empty crossing to place a stone.",
                        board("go", null, -1, true, -1, -1))),
                new VisualGuide.Page("Make space",
                        panel("Build a group", "Stones touching along a line form a group. Diagonal touches do not count.",
                                board("go", open, -1, false, 40, 40)),
                        panel("Stone stays", "A stone stays where it lands. Only captures remove stones.",
                                board("go", after("go", open, 40, 40), -1, false, -1, -1))),
                new VisualGuide.Page("Count liberties", panel(
                        "One gap left",
                        "This stone has one empty neighbour left: the marked point. Diagonals do not count.",
                        board("go", capture, -1, false, 49, 49))),
                new VisualGuide.Page("Capture",
                        panel("Before", "One empty neighbour remains. Close the last gap.",
                                board("go", capture, -1, false, 49, 49)),
                        panel("After", "The surrounded stone is captured and removed.",
                                board("go", after("go", capture, 49, 49), -1, true, -1, -1))),
                new VisualGuide.Page("Ko",
                        panel("Capture once", "After a capture, the same shape cannot be taken back at once.",
                                board("go", goKoBefore(), -1, false, 12, 12)),
                        panel("Play elsewhere", "Play one move somewhere else before returning to the ko.",
                                board("go", after("go", goKoBefore(), 12, 12), -1, true, -1, -1))),
                new VisualGuide.Page("Corners and edges", panel(
                        "Corner",
                        "A corner needs fewer stones around it. Use the edges wisely.",
                        board("go", corner, -1, true, -1, -1))),
                new VisualGuide.Page("Finish",
                        panel("Pass", "When you are done, pass. Two passes finish the game.",
                                board("go", open, -1, false, -1, -1)),
                        panel("Score", "Most stones plus surrounded empty points wins. White gets 7.5 bonus points.",
                                board("go", goScore(), -1, false, -1, -1)))
        );
    }

    /**
     * Morris boards are 7 by 7 grids, and the suffix numbers are passed to the rules unchanged. In
     * placing, index 6 is the empty bottom-row point beside the men at 0 and 3; in mill, index 21
     * holds the man at the left of row 3.
     */
    private static List<VisualGuide.Page> morris() {
        String placing = grid(7, 7,
                "......o",
                ".x...x.",
                ".......",
                "o......",
                ".......",
                ".x.....",
                "o..o...") + " 1 6 6 0 0";
        String moving = grid(7, 7,
                "...x..x",
                ".....x.",
                ".......",
                "o.....x",
                "..o.o..",
                ".......",
                "o......") + " 1 0 0 0 0";
        String mill = grid(7, 7,
                ".......",
                ".......",
                ".......",
                "x......",
                ".......",
                ".x.x.x.",
                "o..o..o") + " 1 6 5 1 0";
        String fly = grid(7, 7,
                "x......",
                ".......",
                "..x....",
                "o......",
                ".......",
                ".....x.",
                "o.....o") + " 1 0 0 0 0";
        String blocked = grid(7, 7,
                "o..x..o",
                ".......",
                ".......",
                "x.....x",
                ".......",
                ".......",
                "o..x..o") + " 1 0 0 0 0";
        // The move and fly pages both select index 0, the bottom-left man, so the hint dots show
        // its reachable points.
        return List.of(
                new VisualGuide.Page("Start here", panel(
                        "Place a man",
                        "Put your man on any empty point. Make three in a row.",
                        board("morris", null, -1, true, -1, -1))),
                new VisualGuide.Page("Make a mill",
                        panel("Three in a row", "Three of your men in one line make a mill.",
                                board("morris", placing, -1, true, 6, 6)),
                        panel("Take one", "After a mill, remove one enemy man from the board.",
                                board("morris", mill, -1, true, 21, 21))),
                new VisualGuide.Page("Move your men", panel(
                        "Follow a line",
                        "After placing, move a man to a connected empty point.",
                        board("morris", moving, 0, true, -1, -1))),
                new VisualGuide.Page("Fly when few remain", panel(
                        "Three left",
                        "With only three men, you may fly to any empty point.",
                        board("morris", fly, 0, true, -1, -1))),
                new VisualGuide.Page("How to win", panel(
                        "No legal move",
                        "White is to move, but every connected exit is occupied. Black wins.",
                        board("morris", blocked, -1, false, -1, -1)))
        );
    }
}
