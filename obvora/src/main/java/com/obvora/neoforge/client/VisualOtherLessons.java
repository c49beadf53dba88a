/*
 * Builds the illustrated rule pages for mancala, backgammon, crazy eights, go fish and hearts,
 * chosen by a game id string. pages hands the id to one private builder per game, and each builder
 * returns a fixed list of pages. Each page holds panels, and each panel pairs a label and caption
 * with a diagram: a board snapshot, a row of cards, a row of marks, or a hand-drawn LessonScene.
 * Boards that show the position after a move are computed by applying a legal move through the
 * core GameRules, so those pictures come from the rules engine rather than being typed in. The
 * crazy eights scenes share one table layout, plus fixed variants for drawing, refilling and
 * passing.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;

import java.util.ArrayList;
import java.util.List;

/** Visual lessons for mancala, backgammon, crazy eights, go fish and hearts. */
final class VisualOtherLessons {
    /**
     * Packed colour shared by every text label in the backgammon route scene, so both route
     * variants use the same text colour.
     */
    private static final int ROUTE_TEXT = 0xFFF4E3B9;

    /**
     * Private so the class cannot be instantiated; everything here is static.
     */
    private VisualOtherLessons() {
    }

    /**
     * Any id other than the five cases yields an empty list instead of an error, so callers can
     * ask for any game. A null id makes the string switch throw NullPointerException.
     */
    static List<VisualGuide.Page> pages(String game) {
        // Each builder runs again on every call, so any after(...) moves inside it are replayed
        // through the rules each time.
        return switch (game) {
            case "mancala" -> mancala();
            case "backgammon" -> backgammon();
            case "crazy_eights" -> crazyEights();
            case "go_fish" -> goFish();
            case "hearts" -> hearts();
            default -> List.of();
        };
    }

    /**
     * These one-line factories only shorten the long literal page lists below; they add no logic
     * of their own.
     */
    private static VisualGuide.Page page(String title, VisualGuide.Panel... panels) {
        return new VisualGuide.Page(title, panels);
    }

    private static VisualGuide.Panel p(String label, String caption, VisualGuide.Diagram diagram) {
        return new VisualGuide.Panel(label, caption, diagram);
    }

    /**
     * Fixes the third and fourth Board arguments at -1 and false. Pages that need other values
     * there, such as 26, 6 or true, call the Board constructor directly.
     */
    private static VisualGuide.Board b(String game, String state, int from, int to) {
        return new VisualGuide.Board(game, state, -1, false, from, to);
    }

    /**
     * A board with both from and to at -1, the form used when no move is marked.
     */
    private static VisualGuide.Board b(String game, String state) {
        return b(game, state, -1, -1);
    }

    /**
     * The argument order is swapped from the Cards constructor so that the card ids can be
     * trailing varargs.
     */
    private static VisualGuide.Cards c(int playable, int... cards) {
        return new VisualGuide.Cards(cards, playable);
    }

    /**
     * The kind strings used in this class are "dice", "counters" and "score"; the values array is
     * passed on unchanged.
     */
    private static VisualGuide.Marks m(String kind, int... values) {
        return new VisualGuide.Marks(kind, values);
    }

    /**
     * Draws one side's route: a board rectangle, two gold lines at y 70 and y 126 for the two
     * rows, and numbered step labels. The step numbers on the top and bottom rows swap with the
     * side, so step 1 is on the top row for light and on the bottom row for dark. The "2 TURN"
     * label is shared by both sides.
     */
    private static LessonScene backgammonRoute(boolean light) {
        LessonScene.Builder b = LessonScene.scene()
            .rect(24, 18, 272, 164, 0xFF315B4A)
            .line(42, 70, 278, 70, 0xFFE1B14B)
            .line(42, 126, 278, 126, 0xFFE1B14B)
            .text(light ? "LIGHT ROUTE" : "DARK ROUTE", 160, 28, ROUTE_TEXT)
            .text(light ? "1  TOP 24 -> 13" : "3  TOP 13 -> 24", 160, 78, ROUTE_TEXT)
            .text(light ? "3  BOTTOM 12 -> 1" : "1  BOTTOM 1 -> 12", 160, 132, ROUTE_TEXT)
            .text("2  TURN", 84, 98, ROUTE_TEXT);
        // Light's arrows run along the top from x 270 to 46, down the left edge, then along the
        // bottom from 46 to 270, and its home label sits at the bottom (y 158). Dark mirrors this
        // vertically and puts its home label at the top (y 48).
        if (light) {
            b.arrow(270, 70, 46, 70).arrow(46, 70, 46, 126).arrow(46, 126, 270, 126)
                .text("HOME / BEAR OFF", 220, 158, ROUTE_TEXT);
        } else {
            b.arrow(270, 126, 46, 126).arrow(46, 126, 46, 70).arrow(46, 70, 270, 70)
                .text("HOME / BEAR OFF", 220, 48, ROUTE_TEXT);
        }
        return b.build();
    }

    /**
     * Shortcut that sets transfer to true, so a selected card that differs from the discard is
     * drawn mid-play.
     */
    private static LessonScene eightsTable(int discard, int selected) {
        return eightsTable(discard, selected, true);
    }

    private static LessonScene eightsTable(int discard, int selected, boolean transfer) {
        // Uses the default hand 21, selected, 43, so the selected card takes the middle slot. For
        // example, eightsTable(33, 21) gives 21, 21, 43; the duplicate 21 is dropped later,
        // leaving two cards.
        return eightsTable(discard, selected, transfer, 21, selected, 43);
    }

    private static LessonScene eightsTable(int discard, int selected, boolean transfer, int... handIds) {
        // Same as the full form with no footer text.
        return eightsTable(discard, selected, transfer, null, handIds);
    }

    /**
     * Draws the crazy eights table: a stacked face-down draw pile, the face-up discard, and up to
     * three hand cards. The selected card is shown either mid-play, raised with an arrow to the
     * discard, or already played.
     */
    private static LessonScene eightsTable(int discard, int selected, boolean transfer, String footer, int... handIds) {
        // A move is drawn only when transfer is requested, a card is selected, and that card is
        // not already the discard. When selected equals discard, the play is treated as finished
        // and only labelled.
        boolean move = transfer && selected >= 0 && selected != discard;
        List<Integer> hand = new ArrayList<>();
        for (int id : handIds) {
            // Builds the hand in argument order and keeps a card only if all of these hold: its id
            // is non-negative, it is not the discard, it is not a selected card that is not moving
            // (that card now lives on the discard), and it has not already been added. For
            // example, eightsTable(21, 21, false, 43, 12, 33) has move false and selected equal to
            // discard, so the hand is 43, 12, 33.
            if (id >= 0 && id != discard
                && (move || selected < 0 || id != selected)
                && !hand.contains(id)) {
                hand.add(id);
            }
        }
        LessonScene.Builder b = LessonScene.scene()
            .text("DRAW", 38, 14).text("PILE", 38, 30).text("DISCARD", 114, 24).text("YOUR HAND", 236, 24)
            .card(-1, 22, 58).card(-1, 18, 54).card(-1, 14, 50)
            .card(discard, 96, 58);
        // Slot x positions: one card at 220, two at 199 and 241, and three at 178, 220 and 262.
        // There are only three slots, so callers must pass at most three distinct surviving ids;
        // every call in this class does. An empty hand gets the three-slot array, but the loop
        // never reads it.
        int[] xs = hand.size() == 1 ? new int[] {220}
            : hand.size() == 2 ? new int[] {199, 241}
            : new int[] {178, 220, 262};
        int selectedX = -1, selectedY = -1;
        for (int i = 0; i < hand.size(); i++) {
            int id = hand.get(i);
            // The moving card sits 16 units higher (y 62 instead of 78) so that it stands out from
            // the rest of the hand.
            int x = xs[i], y = move && id == selected ? 62 : 78;
            b.card(id, x, y);
            if (move && id == selected) {
                // Highlights the raised card with a gold outline that starts 2 units left of the
                // card and 4 units above it. The draw table's outline at 218, 74 uses the same
                // offsets around the card at 220, 78.
                b.outline(x - 2, y - 4, 40, 59, 0xFFE1B14B);
                // Records where the raised card was drawn, so the arrow below can start from its
                // top edge.
                selectedX = x; selectedY = y;
            }
        }
        // For an empty hand, a placeholder box labelled "0 CARDS" fills the hand area; the goal
        // panel relies on this by passing new int[0].
        if (hand.isEmpty()) b.outline(178, 58, 120, 72, 0xFFE1B14B).text("0 CARDS", 238, 84);
        // The arrow path runs from x + 18 at the raised card's top, up to y 48, across to x 136,
        // and down onto the discard at y 58. For the default middle slot (x 220), it starts at x
        // 238.
        if (move && selectedX >= 0) {
            b.line(selectedX + 18, selectedY, selectedX + 18, 48, 0xFFE1B14B)
                .line(selectedX + 18, 48, 136, 48, 0xFFE1B14B).arrow(136, 48, 136, 58)
                .text("LAST PLAYED", 114, 116);
        }
        // Covers the already-played case: there is no arrow, but the discard still gets the same
        // "LAST PLAYED" label as a moving card does.
        if (!move && selected >= 0 && selected == discard) b.text("LAST PLAYED", 114, 116);
        // The footer, when given, goes at y 151 below the hand row, the same place the fixed
        // tables put "DRAW ONE", "REFILL DRAW PILE" and "PASS".
        if (footer != null) b.text(footer, 238, 151);
        return b.build();
    }

    /**
     * Fixed scene for drawing a card: a three-card hand with the middle card outlined. The gold
     * path goes from the top of the draw pile, across at y 48, and down to x 236 above the hand
     * row, ending at y 78.
     */
    private static LessonScene eightsDrawTable() {
        return LessonScene.scene()
            .text("DRAW", 38, 14).text("PILE", 38, 30).text("DISCARD", 114, 24).text("YOUR HAND", 236, 24)
            .card(-1, 22, 58).card(-1, 18, 54).card(-1, 14, 50)
            .card(17, 96, 58)
            .card(12, 178, 78).card(21, 220, 78).card(43, 262, 78)
            .outline(218, 74, 40, 59, 0xFFE1B14B)
            .line(38, 50, 38, 48, 0xFFE1B14B).line(38, 48, 236, 48, 0xFFE1B14B).arrow(236, 48, 236, 78)
            .text("DRAW ONE", 238, 151).build();
    }

    /**
     * Fixed scene for refilling the draw pile. One card is drawn at 100, 54 before the discard, so
     * the discard at 96, 58 overlaps it. The gold path leads from x 136 by the discard, up to y 48
     * and back onto the draw pile at x 58.
     */
    private static LessonScene eightsRefillTable() {
        return LessonScene.scene()
            .text("DRAW", 38, 14).text("PILE", 38, 30).text("DISCARD", 114, 24).text("YOUR HAND", 236, 24)
            .card(-1, 22, 58).card(-1, 18, 54).card(-1, 14, 50).card(43, 100, 54)
            .card(17, 96, 58)
            .card(12, 178, 78).card(21, 220, 78).card(33, 262, 78)
            .line(136, 82, 136, 48, 0xFFE1B14B).line(136, 48, 58, 48, 0xFFE1B14B)
            .arrow(58, 48, 58, 58).text("TOP STAYS", 114, 116).text("REFILL DRAW PILE", 238, 151).build();
    }

    /**
     * Fixed scene for passing: the stacked draw pile is replaced by an outlined slot labelled
     * "EMPTY", while the discard and the three-card hand stay.
     */
    private static LessonScene eightsPassTable() {
        return LessonScene.scene()
            .text("DRAW", 38, 14).text("PILE", 38, 30).text("DISCARD", 114, 24).text("YOUR HAND", 236, 24)
            .outline(14, 50, 38, 61, 0xFFE1B14B).text("EMPTY", 38, 82)
            .card(17, 96, 58)
            .card(12, 178, 78).card(26, 220, 78).card(51, 262, 78)
            .text("PASS", 238, 151).build();
    }

    /** Encodes the state after the legal move from -> to; a negative from matches a move starting at to. */
    private static String after(final String game, final String encoded, final int from, final int to) {
        // Looks up the rules for the game id. The lesson states below are only valid if that id is
        // known to Games.
        GameRules rules = Games.require(game);
        // A null encoding means the game's initial position; otherwise the string is parsed by
        // that game's own rules.
        GameState state = encoded == null ? rules.initial() : rules.parse(encoded);
        // Takes the first legal move whose from and to match. A negative from is replaced by to,
        // so after(game, null, -1, 1) looks for a move with from 1 and to 1. If no move matches,
        // an IllegalArgumentException naming the game and squares is thrown, so a lesson position
        // that no longer fits the rules fails while the pages are being built.
        final Move move = state.legalMoves().stream()
            .filter(v -> v.from() == (from < 0 ? to : from) && v.to() == to)
            .findFirst().orElseThrow(() -> new IllegalArgumentException("No guide move " + game + " " + from + "->" + to));
        // Applies the chosen move and re-encodes the result, so the panel receives a state string
        // just like a hand-written one.
        return state.apply(move).encode();
    }

    private static List<VisualGuide.Page> mancala() {
        // capture and finish are encoded positions read by the mancala rules. The page list shows
        // each one before and after a single move.
        String capture = "1 - 2,1,0,4,3,2 8 3,2,3,1,2,3 14";
        String finish = "1 - 0,0,0,0,0,1 23 4,4,4,4,4,4 0";
        // Before panels mark the suggested move with from and to; after panels come from
        // after(..., -1, pocket). One after panel also adds its own 3 to 7 marker. The first page
        // builds its second board directly to pass true as the fourth Board argument.
        return List.of(
            page("Fill your big pocket",
                p("Your side", "Your six small pockets are below. Your big pocket is on the right.",
                    b("mancala", null, 1, 7)),
                p("Take turns", "Pick a small pocket on your side. Take ALL its stones.",
                    new VisualGuide.Board("mancala", null, -1, true, -1, -1))),
            page("Drop one stone in each pocket",
                p("1. Pick this pocket", "Start with four stones. Move to the right along your row.",
                    b("mancala", null, 1, 5)),
                p("2. Four stones dropped", "One stone went into each of the next four pockets.",
                    b("mancala", after("mancala", null, -1, 1)))),
            page("Go around the board",
                p("Your big pocket counts", "Drop one in your big pocket, then go left along the top row.",
                    b("mancala", null, 7, 14)),
                p("Skip their big pocket", "At the far left, skip their big pocket. Go back to your row.",
                    b("mancala", null, 9, 1))),
            page("Finish here to play again",
                p("1. Pick the third pocket", "Four stones reach your big pocket exactly.",
                    b("mancala", null, 3, 7)),
                p("2. Another turn!", "The LAST stone landed in your big pocket. You go again.",
                    b("mancala", after("mancala", null, -1, 3)))),
            page("An empty pocket can catch stones",
                p("1. Last stone lands here", "This pocket is empty. The pocket opposite has stones.",
                    b("mancala", capture, 2, 3)),
                p("2. Take both", "Your last stone AND the opposite stones go into your big pocket.",
                    b("mancala", after("mancala", capture, -1, 2), 3, 7))),
            page("One empty row ends the game",
                p("1. Only one stone left", "Play it. Your row will be empty.", b("mancala", finish, 6, 7)),
                p("2. Collect and count", "Each player keeps stones on their side. Most stones wins; equal is a draw.",
                    b("mancala", after("mancala", finish, -1, 6))))
        );
    }

    private static List<VisualGuide.Page> backgammon() {
        String start = "1 - - -2,0,0,0,0,5,0,3,0,0,0,-5,5,0,0,0,-3,0,-5,0,0,0,0,2 0,0 0,0 0 0 F";
        String roll = "1 6,3 6,3 -2,0,0,0,0,5,0,3,0,0,0,-5,5,0,0,0,-3,0,-5,0,0,0,0,2 0,0 0,0 0 1 F";
        String hit = "1 6,3 6,3 -2,0,0,0,0,5,0,3,0,0,0,-5,5,0,0,0,-3,0,-4,0,-1,0,0,2 0,0 0,0 0 1 F";
        String bar = "1 4,2 4,2 -2,0,0,0,0,5,0,5,0,0,0,-5,4,0,0,0,-3,0,-5,0,0,0,0,0 1,0 0,0 0 1 F";
        String home = "1 6,5 6,5 2,2,2,3,3,3,0,0,0,0,0,0,0,0,0,-5,-5,-5,0,0,0,0,0,0 0,0 0,0 0 1 F";
        // The pages mix route scenes, dice and counter marks, and boards. Several boards are built
        // directly to pass 26 or 6 as the third Board argument, where the helpers fix -1. Each
        // after(..., 26, 23), after(..., 6, 23) and after(..., 7, 13) must be a legal move in its
        // parsed position, or building this list throws.
        return List.of(
            page("Race your fifteen checkers home",
                p("Light: top row, then bottom", "Follow every point left, turn at the far end, then go right. Home is bottom right; bear off there.",
                    backgammonRoute(true)),
                p("Dark: bottom row, then top", "Follow every point left, turn at the far end, then go right. Home is top right; bear off there.",
                    backgammonRoute(false))),
            page("Roll, then spend the dice",
                p("Roll two dice", "Each die moves one checker that many points.", m("dice", 6, 3)),
                p("Choose a checker", "Green dots show legal places. You can move one checker twice or two once.",
                    new VisualGuide.Board("backgammon", roll, 26, false, -1, -1))),
            page("A three moves three points",
                p("1. Spend the three", "Count three points along your route.", b("backgammon", roll, 26, 23)),
                p("2. Six is left", "Now use the other die if you can.",
                    b("backgammon", after("backgammon", roll, 26, 23)))),
            page("Matching dice give four moves",
                p("Double four", "Roll two fours...", m("dice", 4, 4)),
                p("Four moves of four", "...and get FOUR moves of four points.", m("dice", 4, 4, 4, 4))),
            page("Two enemy checkers block a point",
                p("Closed point", "You cannot land on two or more enemy checkers.", m("counters", -1, -1)),
                p("Use your dice", "Use both if possible. If only one can be used, use the larger one.",
                    new VisualGuide.Board("backgammon", roll, 26, false, -1, -1))),
            page("One enemy checker can be hit",
                p("1. Land on this lone checker", "Move three points onto the enemy checker.", b("backgammon", hit, 26, 23)),
                p("2. It goes to the middle", "The hit checker waits on the middle bar.",
                    b("backgammon", after("backgammon", hit, 26, 23)))),
            page("Come back from the bar first",
                p("A checker is waiting", "Bring it back before moving your other checkers.",
                    new VisualGuide.Board("backgammon", bar, 6, false, -1, -1)),
                p("Enter on a free point", "Your die chooses the entry point. If every entry is blocked, your turn ends.",
                    b("backgammon", after("backgammon", bar, 6, 23)))),
            page("All home? Start taking them off",
                p("1. All fifteen are home", "Only now can you take checkers off. A six takes one from point six.",
                    b("backgammon", home, 7, 13)),
                p("2. One checker is off", "An exact die takes one off; an oversized die can take the furthest one.",
                    b("backgammon", after("backgammon", home, 7, 13)))),
            page("First to take off all fifteen wins",
                p("Keep going", "A hit checker must come all the way home again before you take more off.", b("backgammon", home)),
                p("Fifteen off wins", "The first player with all fifteen off wins.", m("score", 15)))
        );
    }

    /**
     * Calls with transfer false show the card already lying on the discard. The short
     * eightsTable(discard, selected) form shows a card moving from the default hand onto the
     * discard.
     */
    private static List<VisualGuide.Page> crazyEights() {
        return List.of(
            page("Get rid of all your cards",
                p("Your hand", "Keep your hand separate from the face-down draw pile and face-up discard. Play ONE card onto the discard.",
                    eightsTable(33, 12)),
                p("Your goal", "Be the first player with no cards left.", eightsTable(33, -1, false, new int[0]))),
            page("Match the suit",
                p("Pile: five of hearts", "Look at the suit symbol on the face-up discard.",
                    eightsTable(17, -1, false, 21, 43, 12)),
                p("Play: nine of hearts", "Another heart matches, even with a different number.",
                    eightsTable(21, 21, false, 43, 12, 33))),
            page("Or match the number",
                p("Pile: five of hearts", "You can match the number on the face-up discard instead.",
                    eightsTable(17, -1, false, 43, 21, 12)),
                p("Play: five of clubs", "Five matches five. The suit can be different.",
                    eightsTable(43, 43, false, 21, 12, 33))),
            page("Any eight is wild",
                p("Pile: five of hearts", "No matching card is needed for an eight.",
                    eightsTable(17, -1, false, 33, 21, 43)),
                p("Play: eight of diamonds", "Play an eight, then choose the suit in the picker.",
                    eightsTable(33, 33, false, 21, 43, 12))),
            page("Your chosen suit replaces the printed suit",
                p("Eight of diamonds; choose hearts", "Choose hearts in the suit picker.", eightsTable(17, 33)),
                p("Next player: play a heart", "They must match your chosen suit, or play another eight.", eightsTable(33, 21))),
            page("Draw when you want to",
                p("Draw one", "Click the separate face-down draw pile to take ONE card instead of playing.", eightsDrawTable()),
                p("Use it or keep it", "If your NEW card plays, play it or choose End turn. Otherwise your turn ends.", eightsDrawTable())),
            page("An empty pile is refilled",
                p("Old cards get shuffled", "The game shuffles old discards into a new face-down draw pile, keeping the top card.", eightsRefillTable()),
                p("Nothing to play or draw?", "Pass. If everyone passes in a row, the game is a draw.", eightsPassTable()))
        );
    }

    private static List<VisualGuide.Page> goFish() {
        // Go fish uses only card rows and score marks, with no board or hand-drawn scene. The
        // first argument of each c(...) call is the playable value, and the rest are card ids.
        return List.of(
            page("Collect four cards of a number",
                p("A book of sevens", "One seven from each suit makes one book.", c(-1, 6, 19, 32, 45)),
                p("Most books wins", "Collect more books than the other players.", m("score", 7, 6))),
            page("Pick a card, then a player",
                p("1. Pick your seven", "You can only ask for a number you already hold.", c(0, 19, 12)),
                p("2. Click their cards", "Click another player's face-down hand to ask for their sevens.", c(0, -1, -1))),
            page("They have sevens? You get them",
                p("They hand them over", "They give you ALL their sevens.", c(-1, 6, 32)),
                p("Ask again", "Your turn continues. Pick a number and any other player.", c(-1, 6, 19, 32))),
            page("No sevens? Go fish!",
                p("Take one from the pond", "The game draws one card for you.", c(-1, -1)),
                p("Did you get a seven?", "Yes: ask again. No: the next player goes.", c(0, 45))),
            page("Four matching cards make a book",
                p("Four sevens", "The game puts the four cards aside automatically.", c(-1, 6, 19, 32, 45)),
                p("One book scored", "Each book adds one to your score.", m("score", 1))),
            page("No cards left in your hand?",
                p("Empty hand", "On your turn, the game draws one for you if the pond has any.", c(-1)),
                p("Empty pond", "With no cards to draw, empty hands wait. A failed ask ends your turn.", c(-1, -1))),
            page("Count your books",
                p("Time to finish", "Finish when all 13 books are made, or the pond is empty with at most one hand left.", m("score", 13)),
                p("Most books wins", "Seven beats six. Equal scores mean a draw.", m("score", 7, 6)))
        );
    }

    private static List<VisualGuide.Page> hearts() {
        // Hearts also uses only card rows and score marks. The score marks carry one value per
        // player, such as 0, 26, 26, 26 for shooting the moon.
        return List.of(
            page("Keep your score LOW",
                p("Every heart adds one", "Try not to collect hearts.", c(0, 13)),
                p("Queen of spades adds 13", "This queen is the big one to avoid.", c(0, 11))),
            page("Start by passing three cards",
                p("1. Pick three", "Click three unwanted cards, then press Pass these three.", c(-1, 11, 12, 0)),
                p("2. Everyone swaps together", "Pass left, then right, then across. Every fourth deal has no pass.",
                    c(-1, -1, -1, -1))),
            page("Two of clubs starts the play",
                p("First card", "Whoever has the two of clubs plays it first.", c(0, 40)),
                p("Then take turns", "Each player adds ONE card. Four cards together are called a trick.", c(-1, 40, 44, 47, 49))),
            page("Follow the first card's suit",
                p("First card: clubs", "This trick started with a club.", c(-1, 44)),
                p("Your hand: play a club", "You have a club, so you MUST play a club.", c(0, 47, 11, 14))),
            page("No clubs? Choose another suit",
                p("Later trick: clubs led", "Look through your hand for a club.", c(-1, 44)),
                p("Your hand: no clubs", "You can play any card here. The first trick has an extra rule.", c(0, 11, 14))),
            page("Keep points out of the first trick",
                p("First trick only", "If you cannot follow suit, avoid hearts and the queen of spades.", c(-1, 13, 11)),
                p("Use a safe card", "You may throw points only if your WHOLE hand has nothing else.", c(0, 26))),
            page("Highest of the FIRST suit wins",
                p("Clubs led; ace is highest", "The ace of clubs wins these four cards. Other suits cannot win.",
                    c(0, 39, 40, 41, 11)),
                p("Winner takes all four", "They collect any points, then play the first card of the next trick.", m("score", 13))),
            page("Hearts must be opened first",
                p("A heart is thrown away", "Once someone plays a heart in a trick, hearts are open.", c(0, 14)),
                p("Then you can lead hearts", "Before that, lead another suit, unless your hand is ONLY hearts.", c(-1, 13, 19, 25))),
            page("A risky way to dodge the points",
                p("Take ALL the point cards", "Collect every heart AND the queen of spades in one deal: shoot the moon.",
                    c(-1, 13, 19, 25, 11)),
                p("Zero for you; 26 for others", "Miss even one heart and you keep your normal points instead.",
                    m("score", 0, 26, 26, 26))),
            page("Add scores after each deal",
                p("Play another deal", "Your points add up from deal to deal.", m("score", 18, 7, 11, 4)),
                p("Someone reaches 50? Stop", "Lowest total wins. Equal lowest scores mean a draw.", m("score", 50, 23, 38, 41)))
        );
    }
}
