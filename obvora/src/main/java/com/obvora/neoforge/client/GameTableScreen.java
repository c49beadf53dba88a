/*
 * Runs the client screen for one game table block: it looks up the table at a fixed position and
 * dimension, lays out a board or card table, draws the current game and turns clicks and keys into
 * TableActionPayload messages for the server. Layout happens in init, which stores the geometry
 * (scale, square, board, frame, rail, tray, result and rules rectangles) in fields that every draw
 * and hit test reads, so drawing and clicking depend on init having run for the current window and
 * state. There are two layouts: a native-art frame with a sliding tray and floating nameplates,
 * and a classic frame with a side rail of panels and buttons. Each frame extractRenderState first
 * runs checkSync, which compares the table's sync key with the one stored at init; a new position
 * is diffed against the previous snapshot into piece animations or card flights, and the widgets
 * are rebuilt. Public capture-only methods hover, click and report layout in the same coordinate
 * space that real input uses.
 */
package com.obvora.neoforge.client;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Suit;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.chess.ChessState;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.dominoes.DominoesState;
import com.obvora.core.dotsboxes.DotsBoxesState;
import com.obvora.core.farkle.FarkleState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.game.PublicMove;
import com.obvora.core.ginrummy.GinRummyState;
import com.obvora.core.gofish.GoFishState;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.mahjong.MahjongState;
import com.obvora.core.mancala.MancalaState;
import com.obvora.core.morris.MorrisRules;
import com.obvora.core.poker.PokerState;
import com.obvora.core.practice.PracticeLesson;
import com.obvora.core.president.PresidentState;
import com.obvora.core.reversi.ReversiState;
import com.obvora.core.spades.SpadesState;
import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.truco.TrucoState;
import com.obvora.core.yahtzee.YahtzeeState;
import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.platform.Platform;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import org.lwjgl.glfw.GLFW;

/**
 * The game table screen: board, card table, result banner, celebration and
 * move animations, all drawn through {@link GuiGraphicsExtractor}.
 *
 * Draws the card-table parts of the game table screen: hand badges, the current trick, set-aside
 * and book piles, wrapped status text and the choice picker. Positions are computed from boardX,
 * boardY, boardWidth and boardHeight, with a native-art and a classic layout.
 */
public class GameTableScreen extends PortScreen {
    /**
     * Pan and zoom view over the whole screen. Every mouse position is first mapped through
     * boardZoom.view and then divided by scale, so all hit tests below work in layout units, not
     * screen pixels.
     */
    private final BoardZoom boardZoom = new BoardZoom();
    /**
     * The settings panel reaches the table only through this host: option changes go out as
     * setOption payloads for this table, refusals appear as a notice, and a refusal key is turned
     * into text against the current table.
     */
    private final SettingsPanel settingsPanel =
            new SettingsPanel(new SettingsPanel.Host() {
                @Override
                public void send(String key, String value) {
                        GameTableScreen.this.send(
                                TableActionPayload.setOption(dimension, pos,
                                        key, value));
                }

                @Override
                public void refuse(Component reason) {
                        showNotice(reason);
                }

                @Override
                public Component refusal(String key) {
                        // With no table in reach the key is shown as a bare translation with no
                        // arguments.
                        return table().map(t -> refusalText(t, key))
                                .orElse(Component.translatable(key));
                }
            });
    /**
     * Toggled by the History button and the H key; while true the panel takes every click and key.
     */
    private boolean historyOpen;
    /**
     * The selected move's number as reported by PublicMove.number(), not a row index; -1 means
     * nothing is highlighted on the board.
     */
    private int historySelection = -1;
    /**
     * Keyboard focus as a row index into table.history(); the arrow keys wrap it and drawHistory
     * highlights that row.
     */
    private int historyFocus;
    /**
     * Cached presenter for the current expansion game; presenter() replaces it only when the game
     * id changes, so presenter state survives frames and rebuilds.
     */
    private ExpansionPresenter expansionPresenter;

    /**
     * Called at the end of both layout paths, because a rebuild drops every widget and the history
     * button has to be added again each time.
     */
    private void historyControl() {
        addRenderableWidget(new RailButton(8, 8, 86, 18,
                Component.literal("History [H]"), RailButton.Kind.PLAIN,
                b -> historyOpen = !historyOpen));
    }

    private void drawHistory(GuiGraphicsExtractor g,
            GameTableBlockEntity table) {
        // The panel's top-left corner (12, 38) is also assumed by mouseClicked, which maps a click
        // to row (mouseY - 64) / 16; 64 is 38 plus the 26 unit offset of the first row.
        int x = 12;
        int y = 38;
        // The panel is at most 360 units wide, narrower on small screens; mouseClicked uses the
        // same bound, 12 to min(372, uiWidth - 12).
        int w = Math.min(360, uiWidth() - 24);
        // The background grows by 16 units per recorded move plus 40 for the header.
        g.fill(x, y, x + w, y + 40 + table.history().size() * 16,
                0xF2183027);
        g.text(font, "Public moves · select a row to highlight",
                x + 8, y + 8, 0xFFFFD36E, false);
        if (table.history().isEmpty()) {
            g.text(font, "No moves recorded for this game", x + 8, y + 26,
                    0xFFF3E9D2, false);
        }
        for (int i = 0; i < table.history().size(); i++) {
            PublicMove e = table.history().get(i);
            // Known action codes become past-tense verbs; any other code gets a generic phrase
            // rather than an error.
            String action = switch (e.action()) {
                case "pass" -> "passed";
                case "draw" -> "drew";
                case "roll" -> "rolled";
                case "claim" -> "claimed a draw";
                case "move" -> "moved";
                case "place" -> "placed";
                default -> "completed an action";
            };
            // Squares as board coordinates: column letter, then row number.
            String cells = e.squares().stream().limit(6)
                    .map(s -> "" + (char) ('a'
                            + s % table.rules().width())
                            + (s / table.rules().width() + 1))
                    .collect(Collectors.joining(", "));
            // For example move 7 by seat 2 of type "move" over squares 12 and 28 on an eight-wide
            // board reads "7. Seat 2 moved · e2, e4".
            String text = e.number() + ". Seat " + e.seat() + " "
                    + action
                    + (cells.isEmpty() ? "" : " · " + cells)
                    + (e.squares().size() > 6 ? " …" : "");
            // Only the keyboard-focused row gets the highlight band; mouse hover does not change
            // it.
            if (i == historyFocus) {
                g.fill(x + 4, y + 24 + i * 16, x + w - 4,
                        y + 39 + i * 16, 0xFF365B47);
            }
            // Long rows are cut to the panel width minus the 16 units of side padding.
            g.text(font, font.plainSubstrByWidth(text, w - 16),
                    x + 8, y + 26 + i * 16, 0xFFF3E9D2, false);
        }
    }

    private void drawHistorySelection(GuiGraphicsExtractor g,
            GameTableBlockEntity table) {
        // Card tables and expansion games have no square grid for screenX and screenY to address,
        // so nothing is outlined there.
        if (historySelection < 0
                || table.rules().boardStyle() == BoardStyle.TABLE
                || ExpansionPresenters.supports(table.rules().id())) {
            return;
        }
        // The entry is found by move number, so the highlight still finds its move after new moves
        // are appended.
        table.history().stream()
                .filter(e -> e.number() == historySelection).findFirst()
                .ifPresent(e -> {
                    for (int s : e.squares()) {
                        // Squares at or past squareCount have no cell on the board and are
                        // skipped.
                        if (s < table.rules().squareCount()) {
                            g.outline(screenX(table.rules(), s) + 1,
                                    screenY(table.rules(), s) + 1,
                                    square - 2, rowHeight - 2, 0xFF65E6E0);
                        }
                    }
                });
    }

    /**
     * Id of the game the cached presenter was built for; starts empty, so the first presenter()
     * call always creates one.
     */
    private String expansionId = "";
    /**
     * Filled by the ExpansionCanvas during each draw with the clickable regions of an expansion
     * game; the capture methods look labels up here.
     */
    private final List<ExpansionCanvas.Hit> expansionHits =
            new ArrayList<>();
    /**
     * The canvas's layout report from the last frame, appended to captureLayout's output.
     */
    private String expansionLayout = "";
    private final ExpansionCardAnimation expansionAnimation =
            new ExpansionCardAnimation();

    private ExpansionPresenter presenter(String id) {
        // A different game id means the cached presenter and its card animation belong to the old
        // game, so both are replaced before use.
        if (!id.equals(expansionId)) {
            expansionPresenter = ExpansionPresenters.create(id);
            expansionId = id;
            expansionAnimation.reset();
        }
        return expansionPresenter;
    }

    /** Which of the viewer's seats the expansion screen focuses on. */
    private Player expansionViewer(GameTableBlockEntity table) {
        // The seat to move wins when the viewer holds it; otherwise the lowest held seat in Player
        // order, and Player.ONE for a viewer who holds none.
        Set<Player> held = table.controlledSeats(viewer());
        if (held.contains(table.state().toMove())) {
            return table.state().toMove();
        }
        return held.stream().sorted().findFirst().orElse(Player.ONE);
    }

    // ===== Layout constants =====
    private static final int PIXELS_PER_UNIT = 2;
    /**
     * Below this many layout units of height, init falls back to the base scale to get more room.
     */
    private static final int MIN_UI_HEIGHT = 300;
    /**
     * Largest square edge the classic board uses; fitBoard clamps to 48 there as well.
     */
    private static final int MAX_SQUARE = 48;
    private static final int MIN_SQUARE = 8;
    /**
     * Upper bound of a classic card table's side; fitBoard derives cardScale as side / 384, so
     * this size means scale 1.
     */
    private static final int TABLE_SIDE = 384;
    private static final float TRUCO_FIGURE_W = 700f;
    private static final float TRUCO_FIGURE_H = 520f;
    /**
     * Lower bound of a classic card table's side, used even when the screen leaves less room.
     */
    private static final int MIN_TABLE_SIDE = 160;
    private static final int FRAME_PAD = 20;
    private static final int FRAME_PAD_SMALL = 8;
    private static final int BOARD_EDGE = 2;
    private static final int GAP = 12;
    private static final int MARGIN = 6;
    /**
     * Width of the classic side rail; the assembly width is the frame plus GAP plus this rail.
     */
    private static final int RAIL_WIDTH = 150;
    private static final int RAIL_PAD_X = 8;
    private static final int RAIL_PAD_Y = 10;
    private static final int CARD_PAD_X = 11;
    private static final int CARD_PAD_Y = 10;
    /** Vertical card padding in the compact layout. */
    private static final int CARD_PAD_Y_COMPACT = 6;
    private static final int CARD_GAP = 8;
    private static final int LINE = 11;
    private static final int TITLE_LINE = 13;
    private static final int BUTTON = 22;
    private static final int BUTTON_SMALL = 18;
    /** Button height in the compact layout. */
    private static final int BUTTON_COMPACT = 16;
    private static final int BUTTON_GAP = 5;
    private static final int ARROW = 22;
    private static final int SEAT_GAP = 6;
    private static final int SEAT_GAP_COMPACT = 3;
    /**
     * Base card size in layout units at cardScale 1; cardWidth and cardHeight scale it through cs.
     */
    private static final int CARD_WIDTH = 48;
    private static final int CARD_HEIGHT = 68;
    /**
     * Base size of a small card back in the classic layout, also used for set-aside and book
     * cards.
     */
    private static final int BACK_WIDTH = 20;
    private static final int BACK_HEIGHT = 29;
    /**
     * How far a playable or picked hand card is lifted, before card scaling.
     */
    private static final int RAISE = 11;
    // Motion timings.
    private static final long SLIDE_MILLIS = 160;
    private static final long FADE_MILLIS = 220;
    private static final long POP_MILLIS = 150;
    private static final long FLIP_MILLIS = 240;
    /**
     * A dropped piece takes this long per row fallen, never under 150 ms; a six-row fall takes 45
     * × 6 = 270 ms.
     */
    private static final long DROP_MILLIS_PER_ROW = 45;
    /**
     * Every card flight takes this long regardless of distance.
     */
    private static final long FLIGHT_MILLIS = 220;
    /**
     * Confetti is drawn for this long after a win; after that drawCelebration returns at once.
     */
    private static final long CELEBRATION_MILLIS = 2600;
    /**
     * Cap on the result panel width in the classic layout.
     */
    private static final int RESULT_WIDTH = 220;

    /**
     * One deferred text draw; when centred is true, x is the centre of the text rather than its
     * left edge.
     */
    private record Line(TTFonts.Face face, Component text, int x, int top, int colour, boolean centred) {}

    /**
     * A rail panel: its rectangle plus the text lines collected for it during layout, drawn later
     * by drawRail and clipped to the panel's inside.
     */
    private record Panel(int x0, int y0, int x1, int y1, List<Line> lines) {
        void add(TTFonts.Face face, Component text, int x, int top, int colour) {
            lines.add(new Line(face, text, x, top, colour, false));
        }

        void addCentred(TTFonts.Face face, Component text, int centreX, int top, int colour) {
            lines.add(new Line(face, text, centreX, top, colour, true));
        }

        /** Adds the text wrapped to the width, one line per row; returns the row count, at least one. */
        int addWrapped(Font font, TTFonts.Face face, Component text, int x, int top, int width, int colour) {
            // The text is styled with the face first so the splitter measures the same glyphs that
            // will be drawn.
            List<FormattedText> rows = font.getSplitter().splitLines(face.apply(text), width, Style.EMPTY);
            int count = 0;
            for (FormattedText row : rows) {
                // Each row is stored as a plain literal, LINE (11) units below the previous one.
                lines.add(new Line(face, Component.literal(row.getString()), x, top + LINE * count, colour, false));
                count++;
            }
            // At least one so the caller, which advances by 11 times this count, still moves down
            // a line for an empty text.
            return Math.max(1, count);
        }
    }

    // ===== One-off animation =====
    private record Anim(Kind kind, Piece piece, Piece before,
            int from, int to, long start, long duration) {
        /**
         * Fraction of the animation done, clamped to 0..1; 80 ms into a 160 ms slide gives 0.5.
         */
        float progress(long now) {
            return Mth.clamp((float) (now - start) / duration, 0f, 1f);
        }

        /**
         * Used by purgeFinished to drop the animation once its full duration has passed.
         */
        boolean done(long now) {
            return now - start >= duration;
        }

        /** True when the piece should render at {@code to} rather than where it was —
            every travelling kind settles there; only a fade stays in place. */
        boolean covers(int square) {
            // Used by covered() so the board does not also draw the settled piece at the
            // destination while it is still travelling there.
            return kind != Kind.FADE && to == square;
        }
    }

    /** A card moving between two screen rectangles. */
    private record Flight(Card card, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1, long start,
            int turn) {
        /**
         * Flights built with this constructor are drawn unrotated; turn 0 means no turn.
         */
        Flight(Card card, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1, long start) {
            this(card, x0, y0, w0, h0, x1, y1, w1, h1, start, 0);
        }

        /**
         * Every flight runs over the same fixed FLIGHT_MILLIS, measured from its start time.
         */
        float progress(long now) {
            return Mth.clamp((now - start) / (float) FLIGHT_MILLIS, 0f, 1f);
        }

        boolean done(long now) {
            return now - start >= FLIGHT_MILLIS;
        }
    }

    /**
     * Particle colours, picked by particle index modulo the array length.
     */
    private static final int[] CONFETTI = {0xFFE7C27A,
            0xFFF7F1E3, 0xFF40E060, 0xFFD9866A, 0xFF3A4EB4,
            0xFFFFD24A};

    /**
     * How a square's change is shown: SLIDE moves between squares, FADE shows the old piece
     * vanishing, POP grows a new piece, DROP falls down a column and FLIP squeezes one piece into
     * another.
     */
    private enum Kind { SLIDE, FADE, POP, DROP, FLIP }

    // ===== Board palette =====
    private static final int LIGHT_SQUARE = 0xFFEED2B0;
    private static final int DARK_SQUARE = 0xFF8B5A2B;
    private static final int WOOD_TOP = 0xFF7B4B26;
    private static final int WOOD_BOTTOM = 0xFF5A3418;
    private static final int WOOD_GRAIN = 0x1A000000;
    private static final int WOOD_EDGE = 0xFF3A2414;
    private static final int WOOD_INNER = 0xFF9A6A3C;
    private static final int SHADOW = 0x60000000;
    private static final int BOARD_WOOD = 0xFFD9B36C;
    private static final int GRID_LINE = 0xFF3A2414;
    private static final int GREEN = 0xFF2E7D32;
    private static final int FELT_TOP = 0xFF237A3A;
    private static final int FELT_BOTTOM = 0xFF113D1E;
    private static final int FRAME_BLUE = 0xFF1E4FB5;
    private static final int HOLE = 0xFF0F2A66;
    private static final int PIT = 0xFF6B4423;
    /** Backgammon point wedge colours. */
    private static final int POINT_LIGHT = 0xFFC8A56A;
    private static final int POINT_DARK = 0xFF7A4A22;
    /** The bar between the quadrants, and the checker colours. */
    private static final int POINT_BAR = 0xFF4A2E14;
    private static final int CHECKER_LIGHT = 0xFFF0E4C8;
    private static final int CHECKER_DARK = 0xFF2A1D12;
    // ===== Highlights =====
    private static final int LAST_MOVE = 0x61FFD24A;
    private static final int SELECTED = 0x8FFFE04A;
    private static final int TARGET = 0x8C40E060;
    private static final int HINT = 0x6040E060;
    private static final int CHECK = 0x80FF3030;
    // ===== Text =====
    private static final int LABEL = 0xFFD9B36C;
    private static final int CARD_BG = 0xFFF1E6C8;
    private static final int CARD_BORDER = 0xFFB48A4E;
    private static final int INK = 0xFF2B1D10;
    private static final int MUTED = 0xFF6B5238;
    private static final int STATUS = 0xFF7A3B12;
    private static final int ALERT = 0xFFB3261E;
    private static final int GOLD = 0xFF8A6A2A;
    private static final int PHASE = 0xFF1F6B2E;
    private static final int MINE = 0xFF1F6B2E;
    private static final int FAINT = 0xFF9A8A70;
    private static final int PICK_FACE = 0xFFEED2B0;
    private static final int PICK_CARD = 0xFFF7F1E3;
    private static final int PICK_HOVER = 0xFFE0B458;
    /** A card face. */
    private static final int CARD_FACE = 0xFFF7F1E3;
    private static final int CARD_BLACK = 0xFF1A1A1A;
    private static final int FELT_TEXT = 0xFFD8E8C8;
    private static final int FELT_GOLD = 0xFFF5D585;
    /**
     * Together with dimension this identifies the table; table() only returns it while the client
     * is in that same dimension.
     */
    private final BlockPos pos;

    private final Identifier dimension;

    // Per-frame layout.
    private float scale = 1f;
    private int square = MAX_SQUARE;
    /**
     * Equal to square for most boards; points boards and native pit boards use taller rows, set in
     * fitBoard.
     */
    private int rowHeight = square;
    /**
     * Multiplier for every card measure through cs(); 1 at a 384 side classic table, and the
     * native plate's fit scale otherwise.
     */
    private float cardScale = 1f;
    /**
     * Width of the frame border around the board: 20 or 8 in the classic layout, 12 in the native
     * one.
     */
    private int framePad = FRAME_PAD;
    private int boardX, boardY, boardWidth, boardHeight;
    private int frameX, frameY, frameWidth, frameHeight;
    private int railX, railY, railHeight;
    /**
     * Set in init when the normal rail would not fit the screen height; layoutRail then uses
     * smaller gaps and buttons and drops the moves and owner lines.
     */
    private boolean compact;
    /**
     * Rail panels rebuilt on each layout and drawn by drawRail.
     */
    private final List<Panel> panels = new ArrayList<>();
    // Board interaction state.
    private boolean flipped;
    /**
     * Index of the picked-up piece's square, or -1 when nothing is picked.
     */
    private int selected = -1;
    /**
     * Synthetic pointer for capture runs; Integer.MIN_VALUE means none is set and the real mouse
     * is used.
     */
    private int captureMouseX = Integer.MIN_VALUE, captureMouseY = Integer.MIN_VALUE;
    /**
     * Moves from the selected square; clicking one of their destinations plays it or opens the
     * picker.
     */
    private List<Move> targets = List.of();

    /**
     * A non-empty list means the choice picker is open; the next click is spent on it, whether or
     * not it hits a cell.
     */
    private List<Move> choices = List.of();

    private Component notice;
    /**
     * The notice shows until this Util.getMillis time.
     */
    private long noticeUntil;
    /**
     * The last returnedAt value already announced, so each return of items is noticed once.
     */
    private long returnedSeen = -1;
    /**
     * The most recent start button and, when the table would refuse a start, the reason; a click
     * on that disabled button shows the reason instead of doing nothing.
     */
    private AbstractWidget startButton;
    private Component startRefusal;
    /**
     * Keys captured in init; checkSync compares them with the table's current keys to tell whether
     * anything changed.
     */
    private String syncKey = "";
    private String interactionKey;
    /**
     * Snapshot of the last seen position, game, move count and finished flag; checkSync diffs the
     * next state against it.
     */
    private GameState previous;
    private String previousGame = "";
    private int previousMoves;
    private boolean previousOver;
    /**
     * True once a watch(true) message has been sent, so removed() sends the matching watch(false)
     * exactly once.
     */
    private boolean watching;
    /** The result identity the viewer dismissed. */
    private String dismissedResult = "";
    /** Whether the result panel is shown this frame. */
    private boolean resultShown;
    /**
     * Result panel rectangle in layout units, set by layoutResult; clicks inside it plus a 6 unit
     * rim are swallowed.
     */
    private int resultX, resultY, resultWidth, resultHeight;
    /**
     * Util.getMillis time the confetti started, or -1 for none.
     */
    private long celebrationStart = -1;

    /**
     * Running piece animations and card flights; purgeFinished removes finished ones each frame.
     */
    private final List<Anim> anims = new ArrayList<>();
    private final List<Flight> flights = new ArrayList<>();
    /**
     * The discard pile's old top, drawn under a card that is still flying onto the pile.
     */
    private Card discardUnder;
    /**
     * The card just drawn into the viewer's hand; it is left out of the hand while a flight
     * carries it there.
     */
    private Card handArriving;
    /**
     * The Go Fish rank card the viewer picked; clicking another seat's area then asks that seat
     * for it.
     */
    private Card askCard;
    /**
     * Hearts cards picked for passing, at most three; three picks enable the pass button.
     */
    private final List<Card> passPicks = new ArrayList<>();
    private boolean rulesOpen;
    /**
     * Current page of the rules book and selected example on it; both are clamped to what the book
     * holds whenever they are used.
     */
    private int rulesPage;
    private int rulesExample;
    /**
     * The example step buttons of the native rules page, in the same order as the page's panels.
     */
    private final List<GuideButton> rulesSteps = new ArrayList<>();
    private int rulesTextScroll;
    private int rulesTextMaxScroll;
    private int rulesX;
    private int rulesY;
    private int rulesWidth;
    private int rulesHeight;
    /**
     * Every widget that belongs to the open rules book; while it is open only these are drawn and
     * take clicks and focus.
     */
    private final List<RailButton> rulesWidgets = new ArrayList<>();
    private RailButton rulesPrev, rulesNext;
    private static final int ASK_GLOW = 0x50F5D585;
    private static final int SELECTED_CARD = 0xFFF5D585;
    private static final int RULES_WIDTH = 540;
    private static final int RULES_HEIGHT = 400;
    private static final int FIGURE_GAP = 10;
    private static final int DIM = 0xA0000000;
    /**
     * Set from the game id in init: Hearts draws no piles and shows the trick instead; Hearts and
     * Go Fish draw no discard pile, which centres the draw pile.
     */
    private boolean noDiscard, noPiles;
    /** Whether the tray is open. */
    private boolean trayOpen;
    /** When the open state last flipped, and the openness it flipped from, for the slide clock. */
    private long trayChanged;
    /**
     * Openness the tray slid from when last toggled; trayProgress eases from it toward the new
     * target.
     */
    private float trayFrom;
    /**
     * Tray rectangle at full openness; positionTray shifts buttons left from it as the tray
     * closes.
     */
    private int trayX, trayY, trayWidth, trayHeight;
    /**
     * The arrow button that opens and closes the tray; it stays outside the slots so it remains
     * clickable while closed.
     */
    private TrayIconButton trayHandle;

    public GameTableScreen(BlockPos pos) {
        // The client level must exist while the screen is built, since the dimension is read from
        // it at once.
        super(Component.translatable("screen.obvora.game_table"));
        this.pos = pos;
        dimension = Minecraft.getInstance().level.dimension().identifier();
    }

    private Optional<GameTableBlockEntity> table() {
        // A level change, another dimension or a different block at pos all give an empty result,
        // and init and tick then close the screen.
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.dimension().identifier().equals(dimension)
                && level.getBlockEntity(pos) instanceof GameTableBlockEntity table) {
            return Optional.of(table);
        }
        return Optional.empty();
    }

    private UUID viewer() {
        // The local player's id, used for every seat and permission check.
        return Minecraft.getInstance().player.getUUID();
    }

    public boolean isPauseScreen() {
        // Returning false keeps the game running while the screen is open.
        return false;
    }

    @Override
    public void removed() {
        // Stops watching only if this screen started watching, then lets the base class finish
        // closing.
        if (watching) {
            watching = false;
            send(TableActionPayload.watch(dimension, pos, false));
        }
        super.removed();
    }

    private boolean canManage(GameTableBlockEntity table) {
        // Owners and players with gamemaster permission may kick any seat, and their start buttons
        // are enabled even when canStartGame is false.
        return table.isOwner(viewer())
                || Minecraft.getInstance().player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static boolean isOnline(GameTableBlockEntity table, Player seat) {
        // An empty seat, a missing connection or a holder absent from the player list all count as
        // offline.
        UUID holder = table.seat(seat);
        return holder != null && Minecraft.getInstance().getConnection() != null
                && Minecraft.getInstance().getConnection().getPlayerInfo(holder) != null;
    }

    // Eased tray openness over 320 ms (smoothstep).
    private float trayProgress() {
        // Elapsed time as a 0..1 fraction of 320 ms, then smoothstep 3t² - 2t³; 80 ms in gives t
        // 0.25 and eased 0.156.
        float t = Mth.clamp((Util.getMillis() - trayChanged) / 320f, 0f, 1f);
        t = t * t * (3f - 2f * t);
        // Eases from where the tray was when toggled to fully open or fully closed.
        return Mth.lerp(t, trayFrom, trayOpen ? 1 : 0);
    }

    private void toggleTray() {
        // The current openness is captured first so a toggle in mid-slide reverses from where the
        // tray is instead of jumping.
        trayFrom = trayProgress();
        trayOpen = !trayOpen;
        trayChanged = Util.getMillis();
        // Rebuilding re-creates the tray buttons, whose visibility and the handle's icon depend on
        // trayOpen.
        rebuildWidgets();
    }

    /**
     * Keeps each tray button's resting position and intended enabled state, because positionTray
     * overwrites the button's position and active flag every frame.
     */
    private record TraySlot(TrayIconButton button, int x, int y, boolean enabled) {}
    private final List<TraySlot> traySlots = new ArrayList<>();

    /**
     * The nameplate highlight fades from headerPrevious to headerTurn, timed from headerChanged.
     */
    private Player headerTurn, headerPrevious;
    private long headerChanged;

    /** Truco message rows the native layout sets aside below the frame; zero for other games. */
    private int trucoRows;

    private void layoutNative(GameTableBlockEntity table, GameState state) {
        // The native frame border is fixed before fitBoard, which subtracts it from the available
        // room.
        framePad = 12;
        trucoRows = 0;
        // Truco rows are measured before fitBoard because fitBoard subtracts their height from the
        // room left for the board.
        if (state instanceof TrucoState truco) {
            trucoRows = TrucoPresenter.rowsNeeded(
                    font, truco, TrucoPresenter.rowWidth(uiWidth()));
        }
        fitBoard(table.rules());
        frameWidth = boardWidth + 2 * framePad;
        frameHeight = boardHeight + 2 * framePad;
        frameX = (uiWidth() - frameWidth) / 2;
        frameY = (uiHeight() - frameHeight) / 2;
        // Keep room below the frame for the Truco rows.
        if (trucoRows > 0) frameY = Math.min(frameY, uiHeight() - trucoRowsHeight() - frameHeight);
        // The board sits inside the frame border on both axes.
        boardX = frameX + framePad;
        boardY = frameY + framePad;

        // Layout runs again on every rebuild, so the previous panels and tray slots are dropped
        // first.
        panels.clear();
        traySlots.clear();

        // Quick-access tray: one column holding the seat and game actions for the viewer.
        List<TrayIconButton> trayButtons = new ArrayList<>();
        trayButtons.add(trayButton(key("rules"), 0, "", true, () -> showRules(0)));
        UUID who = viewer();
        // Covers the larger of the game's seat count and the highest occupied seat, so a player
        // left sitting beyond the current game's seats can still stand or be kicked.
        for (int i = 0; i < Math.max(table.rules().maxPlayers(), table.occupiedSeatSpan()); i++) {
            Player seat = Player.of(i);
            // Per seat: your own seat offers stand, plus take back while stakes are open and you
            // staked something; an empty seat on a shared table offers sit, enabled only with a
            // chair and canSit; someone else's seat offers kick to managers, and to seated players
            // only when that holder is offline. Badges show the seat number counted from 1.
            if (table.isSeated(who, seat)) {
                trayButtons.add(trayButton(key("stand"), 1, "",
                        true, () -> send(TableActionPayload.stand(dimension, pos))));
                if (!table.stake(seat).isEmpty() && table.stakesOpen()) trayButtons.add(trayButton(key("take_back"), 16, "",
                        true, () -> send(TableActionPayload.unstake(dimension, pos))));
            }
            else if (table.seat(seat) == null && !table.isSolo()) trayButtons.add(trayButton(key("sit").append(" ")
                    .append(sideName(table.rules().id(), seat)), 9, String.valueOf(i + 1),
                    table.hasChair(seat) && table.canSit(who, seat),
                    () -> send(TableActionPayload.sit(dimension, pos, seat))));
            else if (table.seat(seat) != null && (canManage(table)
                    || (table.isSeated(who) && !isOnline(table, seat))))
                trayButtons.add(trayButton(key("kick").append(" ").append(Component.literal(table.seatName(seat))),
                        17, String.valueOf(i + 1), true, () -> send(TableActionPayload.kick(dimension, pos, seat))));
        }
        // Play alone is enabled only when exactly one seat is taken; once solo the same button
        // reopens the seats and is always enabled.
        if (table.isSeated(who)) trayButtons.add(trayButton(
                key(table.isSolo() ? "open_seats" : "play_alone"),
                table.isSolo() ? 15 : 2, "", table.isSolo() || table.occupiedSeats() == 1,
                () -> send(TableActionPayload.solo(dimension, pos, !table.isSolo()))));
        GameRules chosen = table.rules();
        // On a solo table for more than two, one button per seat count from max(2, minPlayers) up
        // to maxPlayers.
        if (table.isSolo() && chosen.maxPlayers() > 2)
            for (int n = Math.max(2, chosen.minPlayers()); n <= chosen.maxPlayers(); n++) {
                // A per-iteration copy, since the lambda below cannot capture the changing loop
                // variable.
                int seats = n;
                trayButtons.add(trayButton(key("solo_seats", seats), 16 + n, "", true,
                        () -> send(TableActionPayload.soloSeats(dimension, pos, seats))));
            }
        // Forfeit takes the start button's place while the viewer may forfeit.
        if (table.canForfeit(who)) trayButtons.add(trayButton(
                key("forfeit"), 5, "", true, () -> send(TableActionPayload.forfeit(dimension, pos))));
        else {
            // Start is enabled when the chosen game has a player count above zero and the viewer
            // may start or manage; rememberStart keeps the refusal reason for the click handler.
            TrayIconButton start = trayButton(key("start"), 8, "",
                    table.playersFor(chosen) > 0 && (table.canStartGame(who) || canManage(table)),
                    () -> send(TableActionPayload.newGame(dimension, pos, chosen.id())));
            rememberStart(table, chosen, start);
            trayButtons.add(start);
        }
        // Up to two columns, rows rounded up; there is always at least the rules button, so cols
        // is never zero. Five buttons give 2 columns and 3 rows, a tray 80 wide and 124 tall.
        int cols = Math.min(2, trayButtons.size()), rows = (trayButtons.size() + cols - 1) / cols;
        trayWidth = cols * 32 + 16;
        trayHeight = rows * 32 + 28;
        // The tray overlaps the frame's right edge by 3 units and is centred on the frame
        // vertically.
        trayX = frameX + frameWidth - 3;
        trayY = frameY + (frameHeight - trayHeight) / 2;
        for (int i = 0; i < trayButtons.size(); i++) {
            TrayIconButton b = trayButtons.get(i);
            int x = trayX + 8 + (i % cols) * 32, y = trayY + 18 + (i / cols) * 32;
            // The slot keeps the button's resting position and its enabled state before
            // positionTray starts overwriting them.
            traySlots.add(new TraySlot(b, x, y, b.active));
            b.setX(x); b.setY(y); b.visible = trayOpen;
            addRenderableWidget(b);
        }
        // The handle that slides the tray in and out.
        int arrowIdx = trayOpen ? 6 : 7;
        // A fresh handle on every layout, its label and icon matching the current open state.
        trayHandle = new TrayIconButton(0, 0, 24, key(trayOpen ? "collapse_tray" : "expand_tray"),
                arrowIdx, "", b -> toggleTray());
        addRenderableWidget(trayHandle);
        // Applied now so the buttons sit at the right slide offset before the first frame draws.
        positionTray();
        // The action strip below the frame, shown only to a player who may move.
        boolean canConfirmPass = state instanceof HeartsState h
                && h.isPassing() && passPicks.size() == 3;
        // A draw claim on repetition gets its own labelled button in the strip.
        boolean canClaim = state instanceof ChessState chessState && chessState.canClaimRepetition();
        // A pass-the-cards confirmation reads as a button, not an icon: it carries text. So the
        // strip is widened by exactly its surplus, and the icon buttons are dealt from the left.
        int actionCount = (canClaim ? 1 : 0) + (state.canDraw() ? 1 : 0) + (state.canRoll() ? 1 : 0)
                + (state.canPass() ? 1 : 0) + (canConfirmPass ? 1 : 0);
        int actionWidth = actionCount * 34 - 6
                + (canConfirmPass ? TrayIconButton.widthWithText(key("pass_cards")) - 28 : 0)
                + (canClaim ? TrayIconButton.widthWithText(claimLabel((ChessState) state)) - 28 : 0);
        int actionX = frameX + (frameWidth - actionWidth) / 2, actionY = frameY + frameHeight + 6;
        // Only a viewer allowed to move gets the strip; expansion games get none here.
        if (table.canMove(who)
                && !ExpansionPresenters.supports(state.rules().id())) {
            if (canClaim) {
                Component label = claimLabel((ChessState) state);
                TrayIconButton b = trayButton(label, 12, "",
                        true, () -> send(TableActionPayload.move(dimension, pos, -1, -1, "claim_draw"))).withText(label);
                b.setX(actionX); b.setY(actionY);
                addRenderableWidget(b);
                // A text button is wider than an icon, so the next button starts after its actual
                // width.
                actionX += b.getWidth() + 6;
            }
            if (state.canDraw()) {
                TrayIconButton b = trayButton(key("draw_card"), 11, "", true,
                        () -> send(TableActionPayload.draw(dimension, pos)));
                b.setX(actionX); b.setY(actionY); addRenderableWidget(b); actionX += 34;
            }
            if (state.canRoll()) {
                TrayIconButton b = trayButton(key("roll"), 10, "", true,
                        () -> send(TableActionPayload.move(dimension, pos, -1, -1, "roll")));
                b.setX(actionX); b.setY(actionY);
                addRenderableWidget(b); actionX += 34;
            }
            if (state.canPass()) {
                TrayIconButton b = trayButton(key(state instanceof CrazyEightsState ? "end_turn" : "pass"), 12, "",
                        true, () -> send(TableActionPayload.pass(dimension, pos)));
                b.setX(actionX); b.setY(actionY); addRenderableWidget(b); actionX += 34;
            }
            // Three picks are turned into one pass move; the picks are cleared once it is sent.
            if (state instanceof HeartsState h && h.isPassing() && passPicks.size() == 3) {
                Move move = HeartsState.passMove(
                        passPicks.get(0), passPicks.get(1), passPicks.get(2));
                TrayIconButton confirm = trayButton(key("pass_three"), 12, "", true,
                        () -> {
                            send(TableActionPayload.move(dimension, pos,
                                    move.from(), move.to(), move.promotion()));
                            clearSelection();
                        }).withText(key("pass_cards"));
                confirm.setX(actionX); confirm.setY(actionY);
                addRenderableWidget(confirm);
            }
        }
        // Settings, result and rules are laid out last: under native art layoutResult hides every
        // widget added before it, so the result panel's own buttons and the rules widgets added
        // after it stay visible.
        settingsPanel.layout(frameX, frameY, frameWidth, frameHeight, uiHeight());
        layoutResult(table, state);
        layoutRules(table);
    }

    private static Component claimLabel(ChessState chess) {
        // Names the squares of the move the claim is tied to when the chess state knows one;
        // otherwise the generic claim label.
        return chess.intendedClaimMove()
                .map(move -> key("claim_draw_move", ChessState.squareName(move.from()),
                        ChessState.squareName(move.to())))
                .orElse(key("claim_draw"));
    }

    private TrayIconButton trayButton(Component label, int icon, String badge, boolean enabled,
            Runnable action) {
        // Tray buttons are 28 units square and placed later; the press handler ignores the button
        // and runs the action.
        TrayIconButton b = new TrayIconButton(0, 0, 28, label, icon, badge, ignored -> action.run());
        b.active = enabled;
        return b;
    }

    private int[] positionTray() {
        // dx runs from -(trayWidth - 3) when fully closed to 0 when open; with trayWidth 80 and
        // openness 0.5 that is -39.
        float p = trayProgress();
        int dx = -Math.round((1f - p) * (trayWidth - 3)), dy = 0;
        for (TraySlot s : traySlots) {
            s.button().setX(s.x() + dx); s.button().setY(s.y() + dy);
            // Buttons show as soon as the tray starts to open but only accept clicks once it is
            // fully open, and only if they were enabled at layout.
            s.button().visible = p > 0; s.button().active = s.enabled() && trayOpen && p >= .999f;
        }
        // The handle rides on the tray's right edge and is centred vertically on it.
        int hx = trayX + trayWidth + dx - 3, hy = trayY + (trayHeight - 24) / 2;
        trayHandle.setX(hx);
        trayHandle.setY(hy);
        // Returned as {dx, dy}; dy is always 0 here.
        return new int[] {dx, dy};
    }

    private void drawNativeTray(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int[] offset = positionTray();
        // A fully closed tray draws nothing but the handle, which is drawn with the other widgets.
        if (trayProgress() <= 0f) return;
        int x = trayX + offset[0], y = trayY + offset[1];
        g.fill(x + 2, y + 3, x + trayWidth + 2, y + trayHeight + 3, 0x70000000);
        ControlArt.panel(g, x, y, trayWidth, trayHeight);
        // Only called while a table is present, so orElseThrow does not fire here.
        Component chosen = gameName(table().orElseThrow().rules().id());
        // The game name is shrunk to fit the tray, never enlarged; the max with 1 avoids a divide
        // by zero.
        float scale = Math.min(1f, (trayWidth - 16f) / Math.max(1, TTFonts.width(font, TTFonts.Face.BODY, chosen)));
        g.pose().pushMatrix();
        g.pose().translate(x + trayWidth / 2, y + 8);
        g.pose().scale(scale, scale);
        TTFonts.drawCentred(g, font, TTFonts.Face.BODY, chosen, 0, 0, 0xFFDFCFAD);
        g.pose().popMatrix();
        // The tray buttons are drawn here, with the slide offset applied, because the main widget
        // loop skips tray slots under native art.
        for (TraySlot s : traySlots) s.button().extractRenderState(g, mx, my, dt);
    }

    /** The item stakes: who put up which stack. */
    private void drawNativeWagers(GuiGraphicsExtractor g, GameTableBlockEntity table, int mx, int my) {
        List<Player> staked = new ArrayList<>();
        // Seats in Player order with a non-empty stake; with none the panel is not drawn.
        for (Player seat : Player.values()) if (!table.stake(seat).isEmpty()) staked.add(seat);
        if (staked.isEmpty()) return;
        // One 38 unit row per staked seat below a 21 unit header; the panel sits 6 units left of
        // the frame, centred on it vertically.
        int w = 106, row = 38, h = 21 + row * staked.size();
        int x = frameX - w - 6, y = frameY + (frameHeight - h) / 2;
        ControlArt.panel(g, x, y, w, h);
        TTFonts.drawCentred(g, font, TTFonts.Face.BODY, Component.literal("Item stakes"), x + w / 2, y + 7, 0xFFE1B14B);
        Component hovered = null;
        for (int i = 0; i < staked.size(); i++) {
            Player seat = staked.get(i);
            ItemStack stake = table.stake(seat); int yy = y + 21 + i * row;
            Component who = Component.literal((seat.ordinal() + 1) + " · ")
                    .append(table.seat(seat) == null ? sideName(table.rules().id(), seat) : Component.literal(table.seatName(seat)));
            Component staker = Component.literal(stake.getCount() + " \u00D7 ").append(stake.getHoverName());
            // A thin divider separates each row from the one above.
            if (i > 0) g.fill(x + 5, yy - 3, x + w - 5, yy - 2, 0xFF526B60);
            drawWagerLine(g, who, x + 6, yy, w - 12, 0xFFF2DFB3);
            g.item(stake, x + 6, yy + 12);
            g.itemDecorations(font, stake, x + 6, yy + 12);
            drawWagerLine(g, staker, x + 27, yy + 17, w - 33, 0xFFF2DFB3);
            // Hover covers the whole row band, and the tooltip names the seat and the stake in
            // full.
            if (mx >= x && mx < x + w && my >= yy - 2 && my < yy + row - 2)
                hovered = who.copy().append(" \u2014 ").append(key("stake", stake.getCount(), stake.getHoverName()));
        }
        if (hovered != null) g.setTooltipForNextFrame(font, TTFonts.Face.BODY.apply(hovered), mx, my);
    }

    private void drawWagerLine(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth, int color) {
        String value = text.getString();
        // Text that fits is drawn as is; otherwise whole code points come off the end until the
        // text plus an ellipsis fits.
        if (TTFonts.width(font, TTFonts.Face.BODY, text) > maxWidth) {
            // If nothing fits, the loop empties the text and only the ellipsis is drawn.
            while (!value.isEmpty() && TTFonts.width(font, TTFonts.Face.BODY,
                    Component.literal(value + "\u2026")) > maxWidth)
                value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            value += "\u2026";
        }
        TTFonts.draw(g, font, TTFonts.Face.BODY, Component.literal(value), x, y, color);
    }

    private static Integer nativeScore(GameState state, Player seat) {
        // Each game reports its own measure: disc count, points, store, books, chips and so on;
        // Truco uses the seat's team score.
        if (state instanceof ReversiState r) return r.count(seat);
        if (state instanceof HeartsState h) return h.score(seat);
        if (state instanceof MancalaState m) return m.store(seat);
        if (state instanceof GoFishState fish) return fish.books(seat).size();
        if (state instanceof DominoesState dominoes) return dominoes.score(seat);
        if (state instanceof DotsBoxesState dotsBoxes) return dotsBoxes.score(seat);
        if (state instanceof FarkleState farkle) return farkle.score(seat);
        if (state instanceof GinRummyState gin) return gin.score(seat);
        if (state instanceof CribbageState cribbage) return cribbage.score(seat);
        if (state instanceof SpadesState spades) return spades.score(seat);
        if (state instanceof YahtzeeState yahtzee) return yahtzee.total(seat);
        if (state instanceof PresidentState president) return president.points(seat);
        if (state instanceof MahjongState mahjong) return mahjong.score(seat);
        if (state instanceof CarromState carrom) return carrom.score(seat);
        if (state instanceof TrucoState truco) return truco.score(truco.team(seat));
        if (state instanceof PokerState poker) return poker.chipStack(seat);
        if (state instanceof BlackjackState blackjack) return blackjack.chipStack(seat);
        // Null means the game keeps no per-seat score and the nameplate gets no score box.
        return null;
    }

    /** Floating nameplates above the frame, each with the seat's score where the game keeps one. */
    private void drawFloatingPlayers(GuiGraphicsExtractor g, GameTableBlockEntity table) {
        Player current = table.state().toMove();
        // A change of seat to move starts a new 240 ms crossfade of the highlight from the
        // previous seat.
        if (headerTurn != current) {
            headerPrevious = headerTurn;
            headerTurn = current;
            headerChanged = Util.getMillis();
        }
        // With no previous seat the highlight is at full strength at once.
        float p = headerPrevious == null ? 1f
                : Mth.clamp((Util.getMillis() - headerChanged) / 240f, 0f, 1f);
        int count = table.state().players();
        // Only seat one is checked; its answer decides whether every nameplate gets a score box.
        boolean hasScores = nativeScore(table.state(), Player.ONE) != null;
        // Seats share a span of 112 units each, or 144 with scores, capped at the frame width
        // minus 12, then split into equal slots.
        int span = Math.min(frameWidth - 12, count * (hasScores ? 144 : 112)), slot = span / count;
        int left = frameX + frameWidth / 2 - span / 2;
        // Score boxes are at least as wide as "00" so one-digit scores do not make them tiny.
        int widestScore = font.width("00");
        if (hasScores) for (int i = 0; i < count; i++) {
            Integer score = nativeScore(table.state(), Player.of(i));
            if (score != null) widestScore = Math.max(widestScore, font.width(score.toString()));
        }
        // Score boxes fit the widest score, capped at a share of the slot.
        int reservedScoreWidth = Math.min(Math.round(slot * .42f), Math.round(widestScore * 2f) + 14);
        for (int i = 0; i < count; i++) {
            Player seat = Player.of(i);
            // The highlight fades from the previous seat to the one to move; none once the game is over.
            float active = table.status().isOver() ? 0f
                    : current == seat ? p : headerPrevious == seat ? 1f - p : 0f;
            Component name = table.seat(seat) != null ? Component.literal(table.seatName(seat))
                    : sideName(table.rules().id(), seat);
            if (table.seat(seat) == null && table.state() instanceof CarromState carrom) {
                name = sideName("chess", seat == carrom.whitePlayer() ? Player.ONE : Player.TWO);
            }
            Integer score = nativeScore(table.state(), seat);
            int reservedScore = score == null ? 0 : reservedScoreWidth;
            int scoreGap = score == null ? 0 : 4;
            int nameRegionW = slot - 6 - reservedScore - scoreGap;
            int nameW = TTFonts.width(font, TTFonts.Face.TITLE, name);
            // The name grows from 0.95 to 1.3 as the highlight comes in, but never past the room
            // left beside the score box.
            float scale = Math.min(.95f + .35f * active,
                    Math.max(1f, nameRegionW - 12f) / Math.max(1, nameW));
            // Centre of seat i's slot: slot i spans left + i × slot to left + (i + 1) × slot.
            int center = left + (2 * i + 1) * span / (2 * count);
            int w = Math.min(nameRegionW, Math.max(68, Math.round(nameW * scale) + 12));
            int h = Math.round(24f + 6f * active);
            // Seats in the first half keep their score at the slot's right edge and the rest at
            // its left edge, so scores face the middle; with four seats, seats 3 and 4 have theirs
            // on the left.
            boolean scoreOnLeft = score != null && i >= (count + 1) / 2;
            int scoreX = scoreOnLeft ? left + i * slot + 3 : left + (i + 1) * slot - 3 - reservedScore;
            int x = score == null ? center - w / 2
                    : scoreOnLeft ? scoreX + reservedScore + scoreGap : scoreX - scoreGap - w;
            // Nameplates float 5 units above the frame.
            int y = frameY - 5 - h;
            // Carrom plates use the white and black skins; score boxes share the nameplate skin.
            int skin = nameBoxSkin(table.rules().id(), seat, count);
            if (table.state() instanceof CarromState carrom) skin = seat == carrom.whitePlayer() ? 0 : 1;
            // Inactive plates are drawn at 66% brightness, rising to full as the highlight comes
            // in.
            float brightness = .66f + .34f * active;
            GuiArt.setColor(g, brightness, brightness, brightness, 1f);
            NativeTableArt.patch(g, skin * 32, 96, x, y, w, h);
            GuiArt.setColor(g, 1f, 1f, 1f, 1f);
            // Skins 0 and 3 take dark ink and every other skin light ink; the same rule is used
            // for badges and book labels.
            int ink = skin == 0 || skin == 3 ? 0xFF302C25 : 0xFFF4E8CE;
            g.pose().pushMatrix();
            g.pose().translate(x + w / 2, y + (h - TTFonts.Face.TITLE.capHeight * scale) / 2f);
            g.pose().scale(scale, scale);
            TTFonts.drawCentred(g, font, TTFonts.Face.TITLE, name, 0, 0, ink);
            g.pose().popMatrix();
            if (score != null) {
                float scoreBrightness = .82f + .18f * active;
                GuiArt.setColor(g, scoreBrightness, scoreBrightness, scoreBrightness, 1f);
                NativeTableArt.patch(g, skin * 32, 96, scoreX, y, reservedScore, h);
                GuiArt.setColor(g, 1f, 1f, 1f, 1f);
                Component label = Component.literal(score.toString());
                int labelW = font.width(label);
                // The score grows up to 2.5 times while active, capped so it fits the box minus
                // 12.
                float labelScale = Math.min(2f + .5f * active, (reservedScore - 12f) / Math.max(1, labelW));
                g.pose().pushMatrix();
                g.pose().translate(scoreX + reservedScore / 2, y + (h - 7f * labelScale) / 2f);
                g.pose().scale(labelScale, labelScale);
                g.text(font, label, -labelW / 2, 0, ink, false);
                g.pose().popMatrix();
                if (active > .05f) {
                    // The underline's alpha grows with the highlight, up to 240.
                    int c = (Math.round(240f * active) << 24) | 0x00E6BF70;
                    g.fill(scoreX + 3, y + h - 2, scoreX + reservedScore - 3, y + h, c);
                }
            }
            if (active > .05f) {
                // The seat to move gets a brass underline.
                int c = (Math.round(240f * active) << 24) | 0x00E6BF70;
                g.fill(x + 3, y + h - 2, x + w - 3, y + h, c);
            }
        }
    }

    /** Skin index of the name box shown behind a seat's name. */
    private static int nameBoxSkin(String gameId, Player seat, int players) {
        // Truco colours by team; the four-entry tables below are indexed by seat ordinal, so they
        // cover four seats.
        if (gameId.equals("truco")) return TrucoState.team(seat, players) == 0 ? 5 : 4;
        if (gameId.equals("chinese_checkers")) return new int[]{5, 4, 2, 3}[seat.ordinal()];
        if (gameId.equals("ludo")) return new int[]{2, 4, 5, 3}[seat.ordinal()];
        if (gameId.equals("dots_boxes")) return seat == Player.ONE ? 4 : 2;
        if (gameId.equals("connect_four")) return seat == Player.ONE ? 2 : 3;
        // Games with more than two seats use a fixed four-colour palette.
        if (players > 2) return new int[]{5, 4, 2, 3}[seat.ordinal()];
        // Two-seat games use the sprite row of a pawn owned by that seat.
        return PieceSprites.row(gameId, new Piece("pawn", seat));
    }

    /**
     * Whether the board is drawn with native table art rather than the vector board:
     * always when {@link NativeTableArt#ENABLED}, otherwise for physical tables and
     * games with an expansion presenter.
     */
    private boolean nativeArt() {
        // Resolves the table on every call, so it is re-evaluated each time it is asked rather
        // than cached.
        return NativeTableArt.ENABLED || table().map(t -> t.isPhysicalTable()
                || ExpansionPresenters.supports(t.rules().id())).orElse(false);
    }

    @Override
    protected void init() {
        // The zoom view is resized first, since init also runs on window resize.
        boardZoom.view.resize(width, height); // keep the pan/zoom scissor current
        Optional<GameTableBlockEntity> found = table();
        // A table that is gone or no longer playable closes the screen before any layout.
        if (found.isEmpty() || !found.get().isPlayable()) {
            onClose();
            return;
        }
        GameTableBlockEntity table = found.get();
        // Stored so checkSync can tell when the table changes.
        syncKey = table.syncKey();
        interactionKey = table.interactionKey();
        startButton = null;
        startRefusal = null;
        // Hearts shows no piles; neither Hearts nor Go Fish shows a discard pile.
        noPiles = table.rules().id().equals("hearts");
        noDiscard = noPiles || table.rules().id().equals("go_fish");
        // The diff baseline is set only on the first init; later runs for resize or rebuild keep
        // it, so animations still compare against the last seen position.
        if (previous == null) { // baseline once; init re-runs on resize
            previous = table.state();
            previousGame = table.rules().id();
            previousMoves = table.moveCount();
            previousOver = table.status().isOver();
        }
        GameRules rules = table.rules();
        GameState state = table.state();

        // The first init tells the server this player is watching; removed() undoes it.
        if (!watching) {
            watching = true;
            send(TableActionPayload.watch(dimension, pos, true));
        }

        // The board is turned when the viewer holds seat two but not seat one.
        flipped = table.isSeated(viewer(), Player.TWO) && !table.isSeated(viewer(), Player.ONE);
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Start at twice the base scale; fall back to the base scale where the layout would not fit.
        scale = (float) (2.0 / guiScale);
        // Half that scale when the layout would not fit: a short screen, or under native art a
        // table narrower than 540, an open rules book on a screen smaller than 584 × 364, or a
        // result on a screen narrower than 360.
        if (uiHeight() < MIN_UI_HEIGHT
                || nativeArt() && (rules.boardStyle() == BoardStyle.TABLE && uiWidth() < 540
                || (rulesOpen && (uiWidth() < 584 || uiHeight() < 364))
                || (table.status().isOver() && uiWidth() < 360))) {
            scale = (float) (1.0 / guiScale);
        }
        // The native path does its own layout and returns before the rail layout below.
        if (nativeArt()) {
            layoutNative(table, state);
            historyControl();
            // A selection that is no longer a legal pick after the change is dropped.
            if (selected >= 0 && !canPick(table, state, selected)) clearSelection();
            return;
        }

        framePad = 20;
        fitBoard(rules);
        // Small squares get a narrower frame, then the board is refitted.
        if (rules.boardStyle() != BoardStyle.TABLE && square < 24) {
            framePad = 8;
            fitBoard(rules);
        }
        frameWidth = boardWidth + 2 * framePad;
        frameHeight = boardHeight + 2 * framePad;

        compact = false;
        // A first pass only measures the rail; if it is taller than the screen minus 12, the
        // compact rail is measured instead.
        int panelHigh = layoutRail(table, state, false);
        if (panelHigh > uiHeight() - 12) {
            compact = true;
            panelHigh = layoutRail(table, state, false);
        }

        int assemblyHigh = Math.max(frameHeight, panelHigh);
        // The frame and rail are centred together, and the frame never sits closer than 6 units to
        // the top.
        int assemblyWide = frameWidth + GAP + RAIL_WIDTH;
        frameX = (uiWidth() - assemblyWide) / 2;
        frameY = Math.max(6, (uiHeight() - assemblyHigh) / 2);

        boardX = frameX + framePad;
        boardY = frameY + framePad;

        // The rail starts 12 units (GAP) right of the frame and is as tall as the taller of the
        // two.
        railX = frameX + frameWidth + 12;
        railY = frameY;
        railHeight = assemblyHigh;
        panels.clear();
        // The second pass adds the widgets and panels at the final rail position.
        layoutRail(table, state, true);
        layoutResult(table, state);
        layoutRules(table);
        historyControl();
        // Drop a selection that is no longer a legal pick.
        if (selected >= 0 && !canPick(table, state, selected)) clearSelection();
    }

    /** Screen width in UI units. */
    private int uiWidth() {
        // Screen width in GUI pixels divided by scale; 640 wide at scale 0.667 gives 960 units.
        return (int) (width / scale);
    }

    private int uiHeight() {
        return (int) (height / scale);
    }

    private void fitBoard(GameRules rules) {
        // Room left for the board beside the rail.
        int avail = uiHeight() - 2 * framePad - 12;
        int availW = uiWidth() - 2 * framePad - GAP - RAIL_WIDTH - 12;
        if (nativeArt()) {
            // Native art keeps room for the card rows below the board.
            avail = trucoRows > 0
                    ? uiHeight() - 40 - trucoRowsHeight() - 2 * framePad
                    : uiHeight() - 80 - 2 * framePad;
            availW = uiWidth() - 2 * framePad - 232;
        }
        if (rules.boardStyle() != BoardStyle.TABLE && !ExpansionPresenters.supports(rules.id())) {
            // The square is the largest size that fits both axes; an 8 × 8 board with 300 units of
            // height and 400 of width gets min(37, 50) = 37.
            int addressed = Math.min(avail / rules.height(), availW / rules.width());
            // Points boards size squares by width only; their row height is chosen separately
            // below.
            if (rules.boardStyle() == BoardStyle.POINTS) addressed = availW / rules.width();
            boolean pitBeans = nativeArt() && rules.boardStyle() == BoardStyle.PITS;
            // Native pit rows are a quarter taller than the square, so the height fit divides by
            // 5/4 of the row count.
            if (pitBeans) addressed = Math.min(availW / rules.width(), avail * 4 / (rules.height() * 5));
            int boardMax = pitBeans ? 96 : rules.boardStyle() == BoardStyle.FRAME ? 80 : 64;
            // Clamped between 8 (20 for native pits) and 48 in the classic layout, or 64, 80 for
            // frame boards or 96 for native pits.
            square = Math.max(pitBeans ? 20 : 8, Math.min(nativeArt() ? boardMax : 48, addressed));
            // Native frame boards snap to whole multiples of 32 px.
            if (nativeArt() && rules.boardStyle() == BoardStyle.FRAME && square >= 32)
                square = square / 32 * 32;
            rowHeight = rules.boardStyle() != BoardStyle.POINTS ? square
                    : Math.max(square, Math.min(nativeArt() ? square * 7 / 2 : square * 4, avail / rules.height()));
            if (pitBeans) rowHeight = square * 5 / 4; // pit rows are a quarter taller
            boardWidth = rules.width() * square;
            boardHeight = rules.height() * rowHeight;
        } else {
            if (nativeArt()) {
                // Native table art is a 640x416 plate, scaled to fit but never below 0.42.
                float artScale = Math.min(1.0F, Math.min(availW / 640.0F, avail / 416.0F));
                // The plate is never enlarged past 1 and never shrunk below 0.42, even if it then
                // overflows a small screen; the same factor scales the cards.
                artScale = Math.max(0.42F, artScale);
                boardWidth = Math.round(640.0F * artScale);
                boardHeight = Math.round(416.0F * artScale);
                cardScale = artScale;
            } else {
                // Classic tables are square, between 160 and 384 units; a 300 unit side gives
                // cardScale 0.78.
                int size = Math.max(MIN_TABLE_SIDE, Math.min(TABLE_SIDE, Math.min(avail, availW)));
                cardScale = size / 384.0F;
                boardWidth = size;
                boardHeight = size;
            }
            // A square of 0 marks a table layout; pickerCell reads it to choose card-sized cells.
            square = 0;
        }
    }

    /**
     * Lays the side rail out at {@link #railX}: the information panel, the seats panel,
     * the action buttons, then the game selector with the start and done buttons. With
     * {@code place} false nothing is added to the screen and only the height is measured.
     *
     * @return the height the rail needs, in UI units
     */
    private int layoutRail(GameTableBlockEntity table, GameState state, boolean place) {
        // The same method both measures (place false) and places (place true), so every height it
        // adds must match in both passes or the placed rail will not fit what was measured.
        GameRules rules = table.rules();
        String gameId = rules.id();
        UUID viewer = viewer();
        boolean manages = canManage(table);

        int maxSeats = Math.max(rules.maxPlayers(), table.occupiedSeatSpan());

        // The panels are 134 wide inside the 150 wide rail, with the text inset a further 11.
        int railWidth = 134;
        int x0 = railX + 8;
        int infoWidth = railWidth - 22;
        int ix = x0 + 11;

        // Compact layout trims padding, row gaps and button heights.
        int panelPad = compact ? 6 : 10;
        int rowGap = compact ? 3 : 6;
        int smallBtn = compact ? 16 : 18;
        int button = compact ? 18 : 22;

        int top = railY + 10;
        int iy = top;
        iy += panelPad;
        List<Line> rows = new ArrayList<>();
        // The bottom edge is not known yet, so a second Panel with the final bottom is added once
        // the content is laid out.
        Panel info = new Panel(x0, top, x0 + railWidth, 0, rows);
        info.add(TTFonts.Face.TITLE, gameName(gameId), ix, iy, INK);
        iy += 15;
        Component status = statusText(table, state);
        info.add(TTFonts.Face.BODY, status, ix, iy, statusColour(table, state));
        iy += 11;
        if (state.phaseKey() != null) {
            Component phase = Component.translatable("game.obvora." + gameId + ".phase." + state.phaseKey());
            // A wrapped phase text moves the cursor down 11 units per row.
            iy += 11 * info.addWrapped(font, TTFonts.Face.BODY, phase, ix, iy, infoWidth, PHASE);
        }
        // Card tables show their info lines only when the game asks to show them beside the cards.
        if (rules.boardStyle() != BoardStyle.TABLE || state.infoBesideCards()) {
            for (GameState.Info stat : state.info()) {
                info.add(TTFonts.Face.BODY,
                        Component.translatable("game.obvora." + gameId + ".info." + stat.key(), stat.value()),
                        ix, iy, MUTED);
                iy += 11;
            }
        }
        // Compact layout drops the move/watcher line and the owner line.
        if (!compact) {
            iy += 2;
            info.add(TTFonts.Face.BODY, key("moves_watching", table.moveCount(), table.watching()), ix, iy, -9743816);
            iy += 11;
            info.add(TTFonts.Face.BODY, table.owner() == null ? key("no_owner") : key("owner", table.ownerName()), ix, iy, -9743816);
            iy += 11;
        }
        iy += 3;
        if (place) addRenderableWidget(new RailButton(ix, iy, infoWidth, smallBtn,
                key("rules"), RailButton.Kind.PLAIN, b -> showRules(0)));
        iy += smallBtn;
        iy += panelPad;
        // The info panel is added only when placing; in the measuring pass nothing is kept.
        if (place) panels.add(new Panel(info.x0(), info.y0(), info.x1(), iy, rows));
        iy += 8;

        top = iy;
        iy += panelPad;
        rows = new ArrayList<>();
        Panel seats = new Panel(x0, top, x0 + railWidth, 0, rows);
        for (int i = 0; i < maxSeats; i++) {
            Player seat = Player.of(i);
            String name = table.seat(seat) == null ? null : table.seatName(seat);
            boolean mine = table.isSeated(viewer, seat);
            boolean absent = name != null && !mine && !isOnline(table, seat);
            // While playing alone, the unseated seats the game uses are shown as played by the
            // solo player rather than empty.
            boolean solo = table.isSolo() && name == null && i < table.playersFor(rules);

            Component line;
            TTFonts.Face lineFace;
            int lineColour;
            if (solo) {
                line = key("alone", soloName(table));
                lineFace = TTFonts.Face.BODY;
                // The solo line is shown in the own-seat colour only when the viewer is the one
                // seated.
                lineColour = table.isSeated(viewer) ? MINE : FAINT;
            } else if (name == null) {
                line = table.hasChair(seat) ? key("empty") : key("no_chair");
                lineFace = TTFonts.Face.BODY;
                lineColour = -6649232;
            } else if (absent) {
                line = key("offline", name);
                lineFace = TTFonts.Face.BODY;
                lineColour = -6649232;
            } else {
                line = Component.literal(name);
                lineFace = TTFonts.Face.BOLD;
                lineColour = mine ? MINE : INK;
            }
            Component side = sideName(gameId, seat);
            int rowHeight;
            // Compact rows put the side name and the occupant on one 11 unit line; full rows use
            // two lines, 22 units.
            if (compact) {
                // Compact rows put the side and the name on one line.
                seats.add(TTFonts.Face.BODY, side, ix, iy, -9743816);
                seats.add(lineFace, line, ix + TTFonts.width(font, TTFonts.Face.BODY, side) + 5, iy, lineColour);
                rowHeight = 11;
            } else {
                seats.add(TTFonts.Face.BODY, side, ix, iy, -9743816);
                seats.add(lineFace, line, ix, iy + 11, lineColour);
                rowHeight = 22;
            }
            Component action = null;
            RailButton.Kind actionKind = RailButton.Kind.PLAIN;
            TableActionPayload payload = null;
            if (mine) {
                action = key("stand");
                payload = TableActionPayload.stand(dimension, pos);
            } else if (name == null && !solo && table.hasChair(seat) && table.canSit(viewer, seat)) {
                action = key("sit");
                payload = TableActionPayload.sit(dimension, pos, seat);
            } else if (name != null && (manages || (table.isSeated(viewer) && absent))) {
                // Managers may kick anyone; seated players only someone who is offline.
                action = key("kick");
                actionKind = RailButton.Kind.WARN;
                payload = TableActionPayload.kick(dimension, pos, seat);
            }
            if (action != null && place) {
                // The button is right-aligned in the panel and centred on the row.
                int buttonWidth = RailButton.widthFor(action, 7);
                // An effectively final copy so the lambda can capture it.
                TableActionPayload send = payload;
                addRenderableWidget(new RailButton(ix + infoWidth - buttonWidth,
                        iy + (rowHeight - smallBtn) / 2 - 1, buttonWidth, smallBtn,
                        action, actionKind, b -> send(send)));
            }
            iy += rowHeight;
            ItemStack stake = table.stake(seat);
            // A staked seat gets one extra line, and its owner gets a take-back button while
            // stakes are still open.
            if (!stake.isEmpty()) {
                // The seat's stake, with a take-back button for its owner while stakes are open.
                iy++;
                seats.add(TTFonts.Face.BODY, key("stake", stake.getCount(), stake.getHoverName()), ix, iy, GOLD);
                iy += 11;
                if (mine && table.stakesOpen()) {
                    if (place) {
                        Component out = key("take_back");
                        int w = RailButton.widthFor(out, 7);
                        addRenderableWidget(new RailButton(ix + infoWidth - w, iy + 1, w, smallBtn,
                                out, RailButton.Kind.PLAIN, b -> send(TableActionPayload.unstake(dimension, pos))));
                    }
                    iy += smallBtn + 2;
                }
            }
            iy += rowGap;
        }
        if (table.isSeated(viewer)) {
            iy += 2;
            if (place) {
                boolean alone = table.isSolo();
                RailButton solo = new RailButton(ix, iy, infoWidth, smallBtn,
                        key(alone ? "open_seats" : "play_alone"), RailButton.Kind.PLAIN,
                        b -> send(TableActionPayload.solo(dimension, pos, !alone)));
                // Playing alone is only offered while a single seat is taken.
                solo.active = alone || table.occupiedSeats() == 1;
                addRenderableWidget(solo);
            }
            iy += smallBtn + rowGap;
            // Solo play on a table for more than two: choose how many seats are in play.
            GameRules chosen = table.rules();
            if (table.isSolo() && chosen.maxPlayers() > 2) {
                int min = Math.max(2, chosen.minPlayers());
                // The seat count shown is soloSeats clamped to the game's range; the arrows send
                // one less or one more and switch off at the bounds.
                int count = Math.max(min, Math.min(chosen.maxPlayers(), table.soloSeats()));
                if (place) {
                    RailButton less = new RailButton(ix, iy, smallBtn, smallBtn,
                            Component.literal("<"), RailButton.Kind.PLAIN,
                            b -> send(TableActionPayload.soloSeats(dimension, pos, count - 1)));
                    less.active = count > min;
                    addRenderableWidget(less);
                    RailButton more = new RailButton(ix + infoWidth - smallBtn, iy, smallBtn, smallBtn,
                            Component.literal(">"), RailButton.Kind.PLAIN,
                            b -> send(TableActionPayload.soloSeats(dimension, pos, count + 1)));
                    more.active = count < chosen.maxPlayers();
                    addRenderableWidget(more);
                }
                seats.addCentred(TTFonts.Face.BODY, key("solo_seats", count), ix + infoWidth / 2,
                        iy + (smallBtn - TTFonts.Face.BODY.capHeight) / 2, INK);
                iy += smallBtn + rowGap;
            }
        }

        // The last row gap is swapped for the panel's bottom padding.
        iy += panelPad - rowGap;
        if (place) panels.add(new Panel(seats.x0(), seats.y0(), seats.x1(), iy, rows));
        iy += 8;

        // Each action button below the seats adds its height plus 5 units.
        boolean myTurn = table.canMove(viewer);

        if (myTurn && state instanceof ChessState chess && chess.canClaimRepetition()) {
            if (place) addRenderableWidget(new RailButton(x0, iy, railWidth, button, claimLabel(chess),
                    RailButton.Kind.GOLD, b -> send(TableActionPayload.move(dimension, pos, -1, -1, "claim_draw"))));
            iy += button + 5;
        }
        if (myTurn && state.canDraw()) {
            if (place) addRenderableWidget(new RailButton(x0, iy, railWidth, button, key("draw_card"),
                    RailButton.Kind.GOLD, b -> send(TableActionPayload.draw(dimension, pos))));
            iy += button + 5;
        }
        if (myTurn && state.canRoll()) {
            if (place) addRenderableWidget(new RailButton(x0, iy, railWidth, button, key("roll"),
                    RailButton.Kind.GOLD, b -> send(TableActionPayload.move(dimension, pos, -1, -1, "roll"))));
            iy += button + 5;
        }
        if (myTurn && state.canPass()) {
            if (place) {
                // Crazy Eights labels its pass as ending the turn.
                Component pass = state instanceof CrazyEightsState ? key("end_turn") : key("pass");
                // Pass is plain when drawing is also offered.
                addRenderableWidget(new RailButton(x0, iy, railWidth, button, pass,
                        state.canDraw() ? RailButton.Kind.PLAIN : RailButton.Kind.GOLD,
                        b -> send(TableActionPayload.pass(dimension, pos))));
            }
            iy += button + 5;
        }

        // Hearts: once three cards are picked, offer the pass.
        if (myTurn && state instanceof HeartsState hearts && hearts.isPassing()
                && passPicks.size() == 3) {
            if (place) {
                Move pass = HeartsState.passMove(passPicks.get(0), passPicks.get(1), passPicks.get(2));
                addRenderableWidget(new RailButton(x0, iy, railWidth, button, key("pass_three"),
                        RailButton.Kind.GOLD, b -> {
                            send(TableActionPayload.move(dimension, pos, pass.from(), pass.to(), pass.promotion()));
                            clearSelection();
                        }));
            }
            iy += button + 8;
        }

        // A little more space under the action buttons when any are shown.
        if (myTurn && (state.canDraw() || state.canPass() || state.canRoll())) iy += 3;
        // Selector strip, start or forfeit button and done button at the bottom of the rail.
        int startBottom = 27 + button + 5 + button;
        int needed = iy + startBottom + 10 - railY;
        // The measuring pass stops here, before the bottom band and its buttons are built.
        if (!place) return needed;

        GameRules chosen = table.rules();
        // The bottom block is pinned to the rail's foot unless the content above already reaches
        // lower.
        int bandTop = Math.max(iy, railY + railHeight - 10 - startBottom);
        Panel band = new Panel(x0, bandTop, x0 + railWidth, bandTop + 22, new ArrayList<>());
        band.addCentred(TTFonts.Face.BODY, gameName(chosen.id()),
                (band.x0() + band.x1()) / 2, bandTop + (22 - TTFonts.Face.BODY.capHeight) / 2, INK);
        panels.add(band);
        iy = bandTop + 27;
        if (table.canForfeit(viewer)) {
            addRenderableWidget(new RailButton(x0, iy, railWidth, button, key("forfeit"),
                    RailButton.Kind.WARN, b -> send(TableActionPayload.forfeit(dimension, pos))));
        } else {
            RailButton start = new RailButton(x0, iy, railWidth, button, key("start"),
                    RailButton.Kind.GOLD, b -> send(TableActionPayload.newGame(dimension, pos, chosen.id())));
            start.active = table.playersFor(chosen) > 0 && (table.canStartGame(viewer) || manages);
            rememberStart(table, chosen, start);
            addRenderableWidget(start);
        }
        iy += button + 5;
        addRenderableWidget(new RailButton(x0, iy, railWidth, button, Component.translatable("gui.done"),
                RailButton.Kind.PLAIN, b -> onClose()));
        return needed;
    }

    /** Identifies the game and move count a result belongs to. */
    private static String resultKey(GameTableBlockEntity table) {
        // For example "chess|42"; a dismissed result stays dismissed until the game or its move
        // count changes.
        return table.rules().id() + "|" + table.moveCount();
    }

    private void layoutResult(GameTableBlockEntity table, GameState state) {
        // Shown only for a finished game whose result the viewer has not dismissed.
        resultShown = table.status().isOver() && !resultKey(table).equals(dismissedResult);
        if (!resultShown) return;
        if (nativeArt()) {
            // Under native art the result covers the table, so every widget added so far is
            // hidden; widgets added after this call stay visible.
            children().stream().filter(Renderable.class::isInstance).map(Renderable.class::cast)
                .toList().forEach(widget -> {
                    if (widget instanceof AbstractWidget aw) aw.visible = false;
                });
        }
        GameRules rules = table.rules();
        boolean manage = canManage(table);
        // Native panels are up to 310 wide and 190 tall; classic ones fit the board, up to 220
        // wide and 79 tall.
        resultWidth = nativeArt() ? Math.min(uiWidth() - 36, 310) : Math.min(boardWidth - 12 - 8, RESULT_WIDTH);
        resultHeight = nativeArt() ? 190 : 79;
        resultX = boardX + (boardWidth - resultWidth) / 2;
        resultY = boardY + (boardHeight - resultHeight) / 2;
        if (nativeArt()) {
            int maxY = Math.max(6, uiHeight() - resultHeight - 12);
            // Native panels keep at least 68 units from the top when there is room, and always 12
            // units clear of the bottom.
            resultY = Math.clamp(resultY, Math.min(68, maxY), maxY);
        }
        int margin = nativeArt() ? 18 : 11, bw = resultWidth - 2 * margin;
        int by = resultY + resultHeight - (nativeArt() ? 48 : 32);
        // Two buttons share the row with a 5 unit gap; in a 220 wide classic panel the inner width
        // is 198, giving 96 and 97.
        int w = (bw - 5) / 2;
        RailButton rematch = resultButton(resultX + margin, by, w, key("rematch"), true, b -> send(TableActionPayload.newGame(dimension, pos, rules.id())));
        // Rematch follows the same rule as the start button.
        rematch.active = table.playersFor(rules) > 0 && (table.canStartGame(viewer()) || manage);
        addRenderableWidget(rematch);
        addRenderableWidget(resultButton(resultX + margin + w + 5, by, bw - w - 5,
            key(nativeArt() ? "view_board" : "close"), false, b -> {
                // Dismissing records the current result key and rebuilds, so layoutResult no
                // longer shows the panel.
                dismissedResult = resultKey(table);
                rebuildWidgets();
        }));
    }

    private RailButton resultButton(int ax, int ay, int aw, Component message, boolean primary,
                                    Button.OnPress onPress) {
        // Native art uses its result buttons; the classic layout uses gold and plain rail buttons
        // 22 tall.
        return nativeArt()
            ? new ResultButton(ax, ay, aw, message, primary, onPress)
            : new RailButton(ax, ay, aw, 22, message, primary ? RailButton.Kind.GOLD : RailButton.Kind.PLAIN, onPress);
    }

    // --- rules -------------------------------------------------------------

    /** Open the illustrated rules book at a page, or close it. Rebuilds, so the paging widgets exist. */
    public void showRules(int page) {
        rulesTextScroll = 0;
        // With no table the page count comes from the chess book.
        int total = rulePageCount(table().map(t -> t.rules().id()).orElse("chess"));
        // A negative page closes the book; any other page is clamped into range.
        rulesOpen = page >= 0;
        rulesPage = Math.max(0, Math.min(total - 1, page));
        rulesExample = 0;
        clearSelection();
        // Rebuilding re-runs layout, which creates or removes the rules widgets.
        rebuildWidgets();
    }

    private void turnRules(int direction) {
        rulesTextScroll = 0;
        // Paging clamps at both ends rather than wrapping.
        int total = rulePageCount(table().map(t -> t.rules().id()).orElse("chess"));
        rulesPage = Math.max(0, Math.min(total - 1, rulesPage + direction));
        rulesExample = 0;
        rebuildWidgets();
        // The paging buttons are switched off at the first and last page.
        rulesPrev.active = rulesPage > 0;
        rulesNext.active = rulesPage < total - 1;
    }

    private void layoutRules(GameTableBlockEntity table) {
        // The lists are cleared on every layout; with the book closed they stay empty.
        rulesWidgets.clear();
        rulesSteps.clear();
        if (!rulesOpen) return;
        int total = rulePageCount(table.rules().id());
        rulesPage = Math.max(0, Math.min(total - 1, rulesPage));
        // Native books are up to 660 wide, classic up to 540; both keep 12 units clear of every
        // screen edge and are centred.
        rulesWidth = Math.min(uiWidth() - 12 * 2, nativeArt() ? 660 : RULES_WIDTH);
        rulesHeight = Math.min(uiHeight() - 12 * 2, RULES_HEIGHT);
        rulesX = (uiWidth() - rulesWidth) / 2;
        rulesY = (uiHeight() - rulesHeight) / 2;
        // The bottom button row sits 10 units above the book's lower edge.
        int by = rulesY + rulesHeight - 10 - 22;
        int closeW = 120;
        int closeX = rulesX + (rulesWidth - closeW) / 2;
        // Native books place previous and next at the edges; the classic one puts small arrows
        // beside a centred close button.
        rulesPrev = nativeArt()
            ? new GuideButton(rulesX + 14, by, 72, 22, guideText("< Previous"), false, b -> turnRules(-1))
            : new RailButton(closeX - 5 - 22, by, 22, 22, Component.literal("<"), RailButton.Kind.PLAIN, b -> turnRules(-1));
        rulesNext = nativeArt()
            ? new GuideButton(rulesX + rulesWidth - 86, by, 72, 22, guideText("Next >"), false, b -> turnRules(1))
            : new RailButton(closeX + closeW + 5, by, 22, 22, Component.literal(">"), RailButton.Kind.PLAIN, b -> turnRules(1));
        RailButton close = nativeArt()
            ? new GuideButton(closeX, by, closeW, 22, key("back_to_game"), false, b -> showRules(-1))
            : secondaryButton(closeX, by, closeW, key("close"), 7, RailButton.Kind.GOLD, b -> showRules(-1));
        if (nativeArt()) {
            var pages = visualPages(table.rules().id());
            var diagrams = pages.get(rulesPage).panels();
            // Keeps the chosen example inside the page's example count.
            rulesExample = Math.min(rulesExample, diagrams.size() - 1);
            int lowerRailX = 26;
            int lowerRailY = 28;
            // The art takes three fifths of the inner width and the example buttons fill the rest;
            // with a 540 wide book the art is 300 wide and the buttons 200.
            int artW = (rulesWidth - 40) * 3 / 5;
            int artX = rulesX + lowerRailX + artW;
            int artY = rulesY + lowerRailY + 38;
            int artH = rulesHeight - 124;
            int exampleW = rulesX + rulesWidth - 14 - artX;
            // The example buttons split the art height evenly and are 8 units shorter than their
            // share.
            int exampleH = artH / diagrams.size();
            for (int i = 0; i < diagrams.size(); i++) {
                int index = i;
                GuideButton choice = new GuideButton(artX, artY + i * exampleH, exampleW, exampleH - 8,
                    guideText(diagrams.get(i).label()), true, b -> {
                    rulesExample = index;
                    // Selecting an example updates the buttons' selected state directly, without a
                    // rebuild.
                    for (int j = 0; j < rulesSteps.size(); j++) rulesSteps.get(j).selected(j == rulesExample);
                });
                choice.selected(i == rulesExample);
                rulesSteps.add(choice);
                rulesWidgets.add(choice);
                addRenderableWidget(choice);
            }
        }
        // A practice button appears only for games with a practice lesson, and is disabled while
        // the board is busy.
        if (PracticeLesson.forGame(table.rules().id()).isPresent()) {
            GuideButton practice = new GuideButton(rulesX + rulesWidth - 102, rulesY + 6, 88, 18,
                PracticeScreen.text("try"), false, b -> minecraft.gui.setScreen(
                new PracticeScreen(this, dimension, pos, table.rules().id())));
            practice.active = !table.boardBusy();
            rulesWidgets.add(practice);
            addRenderableWidget(practice);
        }
        rulesPrev.active = rulesPage > 0;
        rulesNext.active = rulesPage < total - 1;
        // Previous, close and next are added last, in tab order.
        for (RailButton b : java.util.List.of(rulesPrev, close, rulesNext)) {
            rulesWidgets.add(b);
            addRenderableWidget(b);
        }
    }

    private void drawRules(GuiGraphicsExtractor g, GameTableBlockEntity table) {
        if (nativeArt()) {
            drawNativeRules(g, table);
            return;
        }
        String game = table.rules().id();
        String bookId = Rulebook.bookFor(game);
        java.util.List<Rulebook.Page> book = Rulebook.pages(game);
        // The page index is clamped to the book in case it changed since layout.
        Rulebook.Page page = book.get(Math.min(rulesPage, book.size() - 1));
        String prefix = "rules.obvora." + bookId + "." + page.key();

        g.fill(0, 0, uiWidth(), uiHeight(), DIM);
        drawWood(g, rulesX - 6, rulesY - 6, rulesWidth + 12, rulesHeight + 12);
        g.fill(rulesX, rulesY, rulesX + rulesWidth, rulesY + rulesHeight, CARD_BORDER);
        g.fill(rulesX + 1, rulesY + 1, rulesX + rulesWidth - 1, rulesY + rulesHeight - 1, CARD_BG);

        int pad = 11;
        int x = rulesX + pad;
        int width = rulesWidth - pad * 2;
        int y = rulesY + 10;

        Component heading = Component.empty().append(gameName(game)).append(" · ")
            .append(Component.translatable(prefix + ".title"));
        boolean practiceButton = PracticeLesson.forGame(game).isPresent();
        // With a practice button in the corner the heading is shrunk to leave it 102 units, never
        // enlarged.
        float headingScale = practiceButton
            ? Math.min(1.0f, (width - 102.0f) / TTFonts.width(font, TTFonts.Face.TITLE, heading))
            : 1.0f;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(headingScale, headingScale);
        TTFonts.draw(g, font, TTFonts.Face.TITLE, heading, 0, 0, INK);
        g.pose().popMatrix();
        Component number = Component.literal((rulesPage + 1) + " / " + book.size());
        // The page number moves to the bottom-left when the practice button takes the top-right.
        TTFonts.draw(g, font, TTFonts.Face.BODY, number,
            practiceButton ? x : x + width - TTFonts.width(font, TTFonts.Face.BODY, number),
            practiceButton ? rulesY + rulesHeight - 10 - 22 + 5 : y + 2, MUTED);
        y += 21;

        // Figures are 200 units tall in a tall book and 110 otherwise.
        int thumb = rulesHeight >= 340 ? 200 : 110;
        java.util.List<Rulebook.Figure> figures = page.figures();
        if (!figures.isEmpty()) {
            // Figures share the width in equal slots with 10 unit gaps.
            int slot = (width - (figures.size() - 1) * 10) / figures.size();
            for (int i = 0; i < figures.size(); i++) {
                int slotX = x + i * (slot + 10);
                try {
                    if (figures.get(i) instanceof Rulebook.Board board) {
                        drawBoardFigure(g, game, board, slotX, y, slot, thumb);
                    } else if (figures.get(i) instanceof Rulebook.Cards cards) {
                        drawCardsFigure(g, game, cards, slotX, y, slot, thumb);
                    }
                } catch (IllegalArgumentException e) {
                    ObvoRa.LOGGER.warn("Rulebook figure {} of {}/{} is not a position: {}",
                        i, bookId, page.key(), e.getMessage());
                }
            }
            y += thumb + 8;
        }

        // Text stops above the button row: 10 units margin, 22 for the buttons, and 6 more.
        int available = rulesY + rulesHeight - 10 - 22 - 6;
        Component dots = Component.translatable(prefix + ".text");
        for (FormattedText line : font.getSplitter().splitLines(TTFonts.Face.BODY.apply(dots), width, Style.EMPTY)) {
            // Lines that would run into the button row are not drawn.
            if (y + 11 > available) break;
            TTFonts.draw(g, font, TTFonts.Face.BODY, Component.literal(line.getString()), x, y, 0xFF2B1D10);
            y += 11;
        }
    }

    private RailButton secondaryButton(int x, int y, int width, Component message, int icon,
                                       RailButton.Kind fallbackKind, Button.OnPress onPress) {
        // Classic layouts use a rail button of the given kind; native art uses a tray icon button
        // with the label beside the icon, stretched to the width.
        if (!nativeArt()) return new RailButton(x, y, width, 22, message, fallbackKind, onPress);
        TrayIconButton button = new TrayIconButton(x, y, 22, message, icon, "", onPress).withText(message);
        button.setWidth(width);
        return button;
    }

    private int rulePageCount(String game) {
        // Native art pages through the visual guide, the classic layout through the rulebook; each
        // has its own page count.
        return nativeArt() ? visualPages(game).size() : Rulebook.pages(game).size();
    }

    private java.util.List<VisualGuide.Page> visualPages(String game) {
        // A guide that cannot be built becomes a single page with a plain board, so the book still
        // opens and can be closed.
        try {
            return VisualGuide.pages(game);
        } catch (IllegalArgumentException | IllegalStateException e) {
            ObvoRa.LOGGER.warn("Cannot build visual guide for {}: {}", game, e.getMessage());
            return java.util.List.of(new VisualGuide.Page("Guide unavailable",
                new VisualGuide.Panel("Back to game", "You can still close this book and play.",
                    new VisualGuide.Board(game, null, -1, false, -1, -1))));
        }
    }

    private static Component guideText(String text) {
        // The translation key is derived from the English guide text, and that text is shown when
        // no translation exists.
        return Component.translatableWithFallback(VisualGuide.translationKey(text), text);
    }

    private void drawNativeRules(GuiGraphicsExtractor g, GameTableBlockEntity table) {
        var pages = visualPages(table.rules().id());
        // Page and example are clamped again here in case they changed since layout.
        var page = pages.get(Math.min(rulesPage, pages.size() - 1));
        var panel = page.panels().get(Math.min(rulesExample, page.panels().size() - 1));
        // The native guide draws without text scrolling, so both scroll fields are reset each
        // draw.
        rulesTextMaxScroll = 0;
        rulesTextScroll = 0;
        g.fill(0, 0, uiWidth(), uiHeight(), DIM);
        g.fill(rulesX, rulesY, rulesX + rulesWidth, rulesY + rulesHeight, 0xFF12291F);

        int x = rulesX + 14;

        var pageHeading = gameName(table.rules().id()).copy().append(" / ").append(key("rules"))
            .withStyle(Style.EMPTY.withFont(FontDescription.DEFAULT).withBold(false));
        g.text(font, pageHeading, x, rulesY + 10, 0xFFD9BC70, false);
        var title = guideText(page.title()).copy().withStyle(Style.EMPTY
            .withFont(FontDescription.DEFAULT).withBold(false));
        g.pose().pushMatrix();
        g.pose().translate(x, rulesY + 29);
        g.pose().scale(1.5f, 1.5f);
        int titleY = 0;
        // The title is drawn at 1.5 times, so it is wrapped to the width divided by 1.5 to fill
        // the line once scaled.
        for (FormattedText line : font.getSplitter().splitLines(title, (int) ((rulesWidth - 28) / 1.5f), Style.EMPTY)) {
            g.text(font, Component.literal(line.getString()), 0, titleY, 0xFFECE4CA, false);
            titleY += 10;
        }
        g.pose().popMatrix();

        int artWidth = (rulesWidth - 40) * 3 / 5;
        int artY = rulesY + 66, artHeight = rulesHeight - 124;
        g.fill(x, artY, x + artWidth, artY + artHeight, 0xFFE6D5A7);
        // The diagram gets the art box minus an 8 unit inset on each side.
        drawGuideDiagram(g, panel.diagram(), x + 8, artY + 8, artWidth - 16, artHeight - 16);

        // Relies on rulesSteps having one button per panel of this page, which layoutRules builds
        // from the same page.
        for (int i = 0; i < page.panels().size(); i++) {
            var example = page.panels().get(i);
            var button = rulesSteps.get(i);
            g.fill(button.getX() + 1, button.getY() + 1,
                button.getX() + button.getWidth() - 1, button.getY() + button.getHeight() - 1,
                i == rulesExample ? 0xFF274735 : 0xFF152F24);
            int pillX = button.getX() + 9, pillY = button.getY() + 10;
            g.fill(pillX, pillY, pillX + 16, pillY + 16, 0xFFD9BC70);
            g.text(font, Integer.toString(i + 1), pillX + 5, pillY + 4, 0xFF12291F, false);
            // Drop a leading "1. " style number; the pill already shows it.
            Component label = Component.literal(guideText(example.label()).getString().replaceFirst("^\\d+\\.\\s*", ""));
            int labelY = pillY + 3;
            for (FormattedText line : font.getSplitter().splitLines(label, button.getWidth() - 45, Style.EMPTY)) {
                g.text(font, Component.literal(line.getString()), pillX + 26, labelY, 0xFFECE4CA, false);
                labelY += 10;
            }
            Component caption = guideText(example.caption()).copy().withStyle(Style.EMPTY
                .withFont(FontDescription.DEFAULT).withBold(false));
            // The caption starts 8 units below the label, and no higher than 25 units below the
            // pill.
            int captionY = Math.max(pillY + 25, labelY + 8);
            for (FormattedText line : font.getSplitter().splitLines(caption, button.getWidth() - 18, Style.EMPTY)) {
                g.text(font, Component.literal(line.getString()), pillX, captionY, 0xFFD6DFCB, false);
                captionY += 10;
            }
        }

        int dividerY = rulesY + rulesHeight - 48;
        g.fill(x, dividerY, rulesX + rulesWidth - 14, dividerY + 1, 0xFF4D6454);
        Component number = Component.literal((rulesPage + 1) + " / " + pages.size());
        g.text(font, number, rulesX + (rulesWidth - font.width(number)) / 2, dividerY + 3, 0xFFD6DFCB, false);
    }

    private void drawGuideDiagram(GuiGraphicsExtractor g, VisualGuide.Diagram diagram, int x, int y, int w, int h) {
        // A diagram with no room is skipped.
        if (w <= 0 || h <= 0) return;
        if (diagram instanceof VisualGuide.Board b && b.game().equals("truco")) {
            // Truco is drawn in a 700 × 520 space scaled down to fit, and the figure fills the
            // whole area in those units.
            int docW = 700, docH = 520;
            float scale = Math.min(w / (float) docW, h / (float) docH);
            int figureW = Math.round(w / scale), figureH = Math.round(h / scale);
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(scale, scale);
            try {
                drawBoardFigure(g, b.game(), new Rulebook.Board(
                    b.encoded(), b.selected(), b.hints(), b.from(), b.to()), 0, 0, figureW, figureH);
            } catch (IllegalArgumentException e) {
                ObvoRa.LOGGER.warn("Visual guide figure for {} is invalid: {}", b.game(), e.getMessage());
            } finally {
                // The pose is popped in finally so a failed figure still leaves the matrix stack
                // balanced.
                g.pose().popMatrix();
            }
        } else if (diagram instanceof VisualGuide.Board b) {
            // Boards are drawn in a space at least 240 × 180, so small areas scale down and larger
            // ones draw 1:1, centred; a 200 × 150 area gives scale 0.833.
            int docW = Math.max(240, w), docH = Math.max(180, h);
            float scale = Math.min(w / (float) docW, h / (float) docH);
            float ox = x + (w - docW * scale) / 2, oy = y + (h - docH * scale) / 2;
            g.pose().pushMatrix();
            g.pose().translate(ox, oy);
            g.pose().scale(scale, scale);
            try {
                drawBoardFigure(g, b.game(), new Rulebook.Board(
                    b.encoded(), b.selected(), b.hints(), b.from(), b.to()), 7, 7, docW - 14, docH - 14, true);
            } catch (IllegalArgumentException e) {
                ObvoRa.LOGGER.warn("Visual guide figure for {} is invalid: {}", b.game(), e.getMessage());
            } finally {
                g.pose().popMatrix();
            }
        } else {
            VisualGuideArt.draw(g, font, diagram, x, y, w, h);
        }
    }

    private void drawRuleFigure(GuiGraphicsExtractor g, String game, Rulebook.Figure figure,
                                int x, int y, int w, int h) {
        try {
            // Board figures and card figures are drawn by their own methods; an invalid position
            // is logged and skipped.
            if (figure instanceof Rulebook.Board board) drawBoardFigure(g, game, board, x, y, w, h);
            else if (figure instanceof Rulebook.Cards cards) drawCardsFigure(g, game, cards, x, y, w, h);
        } catch (IllegalArgumentException e) {
            ObvoRa.LOGGER.warn("Rulebook figure for {} is not a valid position: {}", game, e.getMessage());
        }
    }

    private void drawBoardFigure(GuiGraphicsExtractor graphics, String game, Rulebook.Board board,
            int left, int top, int size, int height) {
        // Rulebook figures get no move arrow.
        drawBoardFigure(graphics, game, board, left, top, size, height, false);
    }

    /** Draws a rulebook board figure from its position. */
    private void drawBoardFigure(GuiGraphicsExtractor graphics, String gameId,
                                 Rulebook.Board figure, int x, int y, int w, int h, boolean arrow) {
        // The figure carries its own encoded position, built here for the game's rules.
        var rules = Rulebook.rulesFor(gameId);
        var state = Rulebook.position(gameId, figure);
        if (state instanceof TrucoState truco) {
            // a still presenter: seat one's hand shown when it is visible
            final Player seat = truco.handVisible(Player.ONE) ? Player.ONE : null;
            var seats = new ExpansionCanvas(graphics, this.font, x, y, w, h, new ArrayList<>());
            drawTrucoFigure(graphics, seats, truco, new TrucoPresenter().still(), seat,
                    figure.hints(), figure.hints(), x, y, w, h);
            return;
        }
        if (ExpansionPresenters.supports(gameId)) {
            // the expansion presenter draws the figure, scaled whole into the cell
            final int bw = 640;
            final int bh = 416;
            float zoom = Math.min(w / (float) bw, h / (float) bh);
            int dw = Math.round(bw * zoom);
            int dh = Math.round(bh * zoom);
            ExpansionPresenters.create(gameId).draw(
                    new ExpansionCanvas(graphics, this.font, x + (w - dw) / 2,
                            y + (h - dh) / 2, dw, dh, new ArrayList<>()),
                    state, Player.ONE, false);
            return;
        }
        // borrow the widget fields the grid renderer reads, for one draw
        int savedX = boardX, savedY = boardY, savedSquare = square, savedRow = rowHeight;
        int savedWidth = boardWidth, savedHeight = boardHeight;
        int savedSel = selected;
        List<Move> savedTargets = targets;
        boolean savedFlip = flipped;
        try {
            // Squares between 8 and 44 that fit both axes; points boards use rows three squares
            // tall, so the height is divided by three times the row count.
            square = Math.max(8, Math.min(44, Math.min(w / rules.width(), h / rules.height())));
            if (rules.boardStyle() == BoardStyle.POINTS) {
                square = Math.max(6, Math.min(w / rules.width(), h / (rules.height() * 3)));
            }
            if (nativeArt() && rules.boardStyle() == BoardStyle.PITS) {
                // Native pit rows are a quarter taller, so the height fit uses 4/5 of the rows.
                square = Math.max(20, Math.min(44, Math.min(w / rules.width(), h * 4 / (rules.height() * 5))));
            }
            if (nativeArt() && rules.boardStyle() == BoardStyle.POINTS) {
                // Native points rows are 3.5 squares tall, so the height fit uses 2/7.
                square = Math.max(6, Math.min(w / rules.width(), h * 2 / (rules.height() * 7)));
            }
            if (nativeArt() && rules.boardStyle() == BoardStyle.FRAME && square >= 32) {
                square = square / 32 * 32;
            }
            // Row height follows the same rules as fitBoard, with 3 squares per row for classic
            // points.
            rowHeight = rules.boardStyle() == BoardStyle.POINTS ? (nativeArt() ? square * 7 / 2 : square * 3)
                    : nativeArt() && rules.boardStyle() == BoardStyle.PITS ? square * 5 / 4 : square;
            boardWidth = rules.width() * square;
            boardHeight = rules.height() * rowHeight;
            boardX = x + (w - boardWidth) / 2;
            boardY = y + (h - boardHeight) / 2;
            flipped = false; // figures always show the rulebook's own orientation
            selected = figure.selected();
            // A figure's selected square shows its legal destinations as on the live board.
            targets = selected >= 0 ? state.movesFrom(selected) : List.of();

            graphics.fill(boardX - 2, boardY - 2, boardX + boardWidth + 2, boardY + boardHeight + 2, 0xFF3A2414);
            // No coordinates and no animations in a figure.
            drawPosition(graphics, rules, state, figure.hints(), figure.from(), figure.to(), false, false);

            // movement arrow between the figure's two squares
            if (arrow && figure.from() >= 0 && figure.to() >= 0 && figure.from() != figure.to()) {
                int ax = screenX(rules, figure.from()) + square / 2;
                int ay = screenY(rules, figure.from()) + rowHeight / 2;
                int bx = screenX(rules, figure.to()) + square / 2;
                int by = screenY(rules, figure.to()) + rowHeight / 2;
                var moving = state.pieceAt(figure.from());
                var route = state.findMove(figure.from(), figure.to(), null);
                // A checkers route whose first step crosses more than one row is a jump; each hop
                // is drawn and numbered. A first hop from square 18 (row 2) to 36 (row 4) is a
                // jump.
                if (gameId.equals("checkers") && route.isPresent() && Math.abs(route.get().path().get(1) / 8 - figure.from() / 8) > 1) {
                    var path = route.get().path();
                    for (int step = 1; step < path.size(); step++) {
                        int from = path.get(step - 1), to = path.get(step);
                        int px = screenX(rules, from) + square / 2, py = screenY(rules, from) + rowHeight / 2;
                        int tx = screenX(rules, to) + square / 2, ty = screenY(rules, to) + rowHeight / 2;
                        VisualGuideArt.jump(graphics, px, py, tx, ty, square);
                        graphics.text(this.font, Integer.toString(step), tx - 2, ty - 3, 0xFF35251A, false);
                    }
                } else if (moving != null && moving.type().equals("knight")) {
                    int inset = Math.max(4, square / 3);
                    int legX = ax + (bx > ax ? inset : -inset);
                    VisualGuideArt.line(graphics, legX, ay, legX, by);
                    VisualGuideArt.arrow(graphics, legX, by, bx + (bx > ax ? -inset : inset), by);
                } else {
                    double length = Math.hypot(bx - ax, by - ay);
                    int inset = Math.max(4, square / 3);
                    // A straight arrow is shortened by the inset at both ends; a 40 unit
                    // horizontal move with a 10 unit inset runs from 10 in to 10 short.
                    int sx = (int) Math.round((bx - ax) * inset / length);
                    int sy = (int) Math.round((by - ay) * inset / length);
                    VisualGuideArt.arrow(graphics, ax + sx, ay + sy, bx - sx, by - sy);
                }
            }
        } finally {
            // Restored even when drawing throws, so the live board is not left with the figure's
            // geometry.
            boardX = savedX; boardY = savedY; square = savedSquare; rowHeight = savedRow;
            boardWidth = savedWidth; boardHeight = savedHeight; selected = savedSel;
            targets = savedTargets; flipped = savedFlip;
        }
    }

    /** A card table in miniature: seat-2 backs, pile, trick, your fan, books. */
    private void drawCardsFigure(GuiGraphicsExtractor graphics, String gameId,
                                 Rulebook.Cards figure, int x, int y, int w, int h) {
        // Card figures decode to a card game position.
        var cards = (CardGameState) Rulebook.position(gameId, figure);
        if (nativeArt()) NativeCardMatArt.background(graphics, x, y, w, h);
        else {
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF3A2414);
            graphics.fillGradient(x, y, x + w, y + h, 0xFF237A3A, 0xFF113D1E); // felt
        }
        // Card width is a fifth of the figure height, clamped to 14 or 26 up to 36; a 110 tall
        // figure in the classic layout gets 26, cards 36 tall, backs 13 × 18.
        int cw = Math.max(nativeArt() ? 14 : 26, Math.min(36, h / 5));
        int ch = cw * 7 / 5;
        int bw = cw / 2;
        int bh = bw * 7 / 5;
        int raise = cw / 4;

        int centreX = x + w / 2;
        // seat 2 across the top
        int backs = Math.min(cards.handSize(Player.TWO), 8);
        int span = backs == 0 ? 0 : backs * bw + (backs - 1) * 3;
        int bx0 = centreX - span / 2;
        for (int i = 0; i < backs; i++) drawCardBack(graphics, bx0 + i * (bw + 3), y + 6, bw, bh);
        var opponentBooks = cards.books(Player.TWO);
        for (int i = 0; i < opponentBooks.size(); i++)
            drawBookCard(graphics, bx0 + span + 8 + i * 6, y + 6, bw, bh, opponentBooks.get(i));
        // pile + discard in the middle
        int py = y + (h - ch) / 2 - 2;
        boolean discard = !cards.discardPile().isEmpty();
        // With a discard pile the draw pile sits left of centre; without one it is centred.
        int pileX = discard ? centreX - cw - 4 : centreX - cw / 2;
        if (cards.drawPileSize() > 0) drawCardBack(graphics, pileX, py, cw, ch);
        if (discard) drawCardFace(graphics, centreX + 4, py, cw, ch, cards.discardTop());
        // trick cards, toward their seat
        var leader = cards.trickLeader();
        if (leader != null) {
            // The trick is laid out around the midpoint between the top row of backs and the hand.
            int tw = cw * 3 / 5, th = ch * 3 / 5, mid = (y + 6 + bh + y + h - ch - 6) / 2;
            for (int i = 0; i < cards.trick().size(); i++) {
                // Each trick card belongs to the seat found by counting from the leader; ring
                // place 0 sits below the midpoint, 1 to its right, 2 above and 3 to its left.
                int place = ringPlace(Player.ONE, Player.of((leader.ordinal() + i) % cards.players()));
                int tx = switch (place) { case 1 -> centreX + tw / 2 + 3; case 3 -> centreX - tw / 2 - 3 - tw; default -> centreX - tw / 2; };
                int ty = switch (place) { case 0 -> mid + th / 2 + 3; case 2 -> mid - th / 2 - 3 - th; default -> mid - th / 2; };
                drawCardFace(graphics, tx, ty, tw, th, cards.trick().get(i));
            }
        }
        // your fan along the bottom; playable cards rise
        var mine = cards.hand(Player.ONE);
        int hy = y + h - ch - 6;
        // Cards overlap only when they would not fit; the step is at most a card width plus 3.
        int spacing = mine.size() <= 1 ? 0 : Math.min(cw + 3, (w - 16 - cw) / (mine.size() - 1));
        int hand0 = centreX - (cw + (mine.size() - 1) * spacing) / 2;
        for (int i = 0; i < mine.size(); i++) {
            // Cards with a legal single move are raised by a quarter card.
            boolean playable = !cards.singleMovesAt(mine.get(i).id()).isEmpty();
            drawCardFace(graphics, hand0 + i * spacing, hy - (playable ? raise : 0), cw, ch, mine.get(i));
        }
        // your books
        var ownBooks = cards.books(Player.ONE);
        for (int i = 0; i < ownBooks.size(); i++)
            drawBookCard(graphics, x + 6 + i * 6, y + h - bh - 6, bw, bh, ownBooks.get(i));

        // Hearts: the set-aside cards above the hand line
        if (cards instanceof HeartsState hearts) {
            // Hearts shows seat one's cards set aside for passing above its hand, at three
            // quarters size.
            var keep = hearts.chosen(Player.ONE);
            int pw = cw * 3 / 4, ph = ch * 3 / 4;
            for (int i = 0; i < keep.size(); i++)
                drawCardFace(graphics, x + 6 + i * (pw + 3), hy - ph - 8, pw, ph, keep.get(i));
        }
    }

    // ---- result banner ------------------------------------------------------

    private void drawResult(GuiGraphicsExtractor graphics, GameTableBlockEntity table) {
        var status = table.status();
        String gameId = table.rules().id();

        // native art: dim the finished board and frame the result
        if (nativeArt()) {
            // Native art dims the finished board, then draws the frame, crest, plaque and divider;
            // draws and losses get the other crest.
            graphics.fill(boardX, boardY, boardX + boardWidth, boardY + boardHeight, 0x65000000);
            NativeResultArt.frame(graphics, resultX - 6, resultY - 6, resultWidth + 12, resultHeight + 12);
            int mx = resultX + resultWidth / 2;
            graphics.fill(resultX + 22, resultY + 36, mx - 38, resultY + 37, 0xFF8D7749);
            graphics.fill(mx + 38, resultY + 36, resultX + resultWidth - 22, resultY + 37, 0xFF8D7749);
            NativeResultArt.crest(graphics, mx - 32, resultY + 5, status.isDraw() || status.isLoss());
            NativeResultArt.plaque(graphics, resultX + 18, resultY + 74, resultWidth - 36, 31);
            graphics.fill(resultX + 26, resultY + 134, resultX + resultWidth - 26, resultY + 135, 0xFF566149);
        } else {
            // backdrop: a card on a small wooden rim
            drawWood(graphics, resultX - 6, resultY - 6, resultWidth + 12, resultHeight + 12);
            graphics.fill(resultX, resultY, resultX + resultWidth, resultY + resultHeight, CARD_BORDER);
            graphics.fill(resultX + 1, resultY + 1, resultX + resultWidth - 1, resultY + resultHeight - 1, CARD_BG);
        }

        // keyed lines
        int cx = resultX + resultWidth / 2;
        // The heading sits on the plaque in native art and 10 units from the top in the classic
        // layout.
        int y = resultY + (nativeArt() ? 84 : 10);
        Component heading = outcomeTitle(gameId, status);
        TTFonts.drawCentred(graphics, this.font, TTFonts.Face.TITLE, heading, cx, y,
                nativeArt() ? 0xFF2B1D10 : status.isDraw() ? 0xFF6B5238 : 0xFF8A6A2A);
        y += nativeArt() ? 30 : 16;

        Component line;
        // The detail line is chosen in order: a forfeit, a draw, a loss, a shared win, then a
        // single winner.
        if (table.forfeitedBy().isPresent()) {
            Player out = table.forfeitedBy().get();
            String name = table.seat(out) == null ? null : table.seatName(out);
            line = key("forfeited", name != null ? Component.literal(name) : sideName(gameId, out));
        } else if (status.isDraw()) {
            line = key("no_winner");
        } else if (status.isLoss()) {
            line = key("no_moves_left");
        } else if (status.winners().size() > 1) {
            line = key("team_shares");
        } else {
            Player winner = status.winner().orElseThrow();
            String name = table.seat(winner) == null ? null : table.seatName(winner);
            int seats = table.state().players();
            // Solo play names the solo player, with different wording for more than two seats.
            line = table.isSolo()
                    ? key(seats > 2 ? "played_every_hand" : "played_alone", soloName(table))
                    : name != null ? key("winner_takes", name)
                    : key("winner_takes", sideName(gameId, winner));
        }
        if (nativeArt()) {
            // Native art wraps the line and stops above the buttons: 18 units margin, 30 for the
            // buttons and 5 more.
            var rows = this.font.getSplitter().splitLines(TTFonts.Face.BODY.apply(line), resultWidth - 24, Style.EMPTY);
            for (var row : rows) {
                if (y + 11 > resultY + resultHeight - 18 - 30 - 5) break;
                TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY,
                        Component.literal(row.getString()), cx, y, 0xFFE6D3A8);
                y += 11;
            }
        } else TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY, line, cx, y, MUTED);
    }

    /** A deterministic hash to unit float, so the burst is the same every frame. */
    private static float noise(int i, int k) {
        // An integer hash of particle and channel, so each particle's delay, angle and speed are
        // the same every frame and the burst does not flicker.
        int v = i * 374761393 + k * 668265263;
        v = (v ^ (v >>> 13)) * 1274126177;
        // The low 16 bits divided by 65535 give a value in 0..1.
        return ((v ^ (v >>> 16)) & 0xFFFF) / 65535.0f;
    }

    private void drawCelebration(GuiGraphicsExtractor graphics) {
        long elapsed = Util.getMillis() - celebrationStart;
        // Nothing is drawn before a win or once the burst's time is up.
        if (celebrationStart < 0 || elapsed > CELEBRATION_MILLIS) return;
        final int count = 90;
        int originX = boardX + boardWidth / 2;
        // The burst comes from just above the result panel when it is shown, else from the board's
        // centre.
        int originY = resultShown ? resultY - 6 : boardY + boardHeight / 2;
        // clipped to the board
        boardZoom.scissor(graphics, boardX * scale, boardY * scale,
                (boardX + boardWidth) * scale, (boardY + boardHeight) * scale);
        for (int i = 0; i < count; i++) {
            // Each particle starts up to half a second late and lives 2.1 seconds after that.
            float delay = noise(i, 1) * 0.5f;
            float t = elapsed / 1000f - delay;
            if (t < 0 || t > 2.1f) continue;
            // Launch angles spread about 1.1 radians either side of straight up, at speeds of 70
            // to 220 units per second.
            float angle = -Mth.HALF_PI + (noise(i, 2) - 0.5f) * 2.2f;
            float speed = 70 + noise(i, 3) * 150;
            float x = originX + Mth.cos(angle) * speed * t + Mth.sin(t * 6 + i) * 4;
            // Height follows the launch direction plus 150 t² of gravity, so particles rise, slow
            // and fall.
            float g = originY + Mth.sin(angle) * speed * t + 150 * t * t; // arc, then gravity
            int color = CONFETTI[i % CONFETTI.length];
            // Particles fade over their last 0.6 seconds; at t 1.8 alpha is 255 × 0.3 / 0.6 = 128.
            int alpha = t > 1.5f ? Math.round(255 * (2.1f - t) / 0.6f) : 255;
            int size = 2 + (i % 3);
            graphics.fill(Math.round(x), Math.round(g), Math.round(x) + size, Math.round(g) + size,
                    (alpha << 24) | (color & 0xFFFFFF));
        }
        graphics.disableScissor();
    }

    private static String soloName(GameTableBlockEntity table) {
        // The first seated player's name in Player order, or empty when nobody sits.
        for (Player p : Player.values()) if (table.seat(p) != null) return table.seatName(p);
        return "";
    }

    /** Closes when the table is gone or no longer playable, otherwise syncs with it. */
    @Override
    public void tick() {
        // Closes when the table is gone or unplayable; otherwise the same sync check runs on every
        // tick as on every frame.
        var table = table();
        if (table.isEmpty() || !table.get().isPlayable()) {
            this.onClose();
            return;
        }
        var game = table.get();
        checkSync(game);
    }

    private void checkSync(GameTableBlockEntity table) {
        // An unchanged sync key means nothing to do.
        if (table.syncKey().equals(syncKey)) return;
        // When only the sync key changed but the interaction key did not, widgets are rebuilt and
        // the selection and animation baseline are kept. The rebuild re-runs init, which stores
        // the new sync key; without it this check would fire every frame.
        if (table.interactionKey().equals(interactionKey)) {
            rebuildWidgets();
            return;
        }
        GameState now = table.state();
        boolean sameGame = table.rules().id().equals(previousGame);
        // a new game, an undo or an empty history drops the history selection
        if (!sameGame || table.moveCount() < previousMoves || table.history().isEmpty()) {
            historySelection = -1;
        }
        boolean overNow = table.status().isOver();
        // confetti only when this game just ended with a winner
        if (previous != null && sameGame && !previousOver && overNow && table.status().winner().isPresent()) {
            celebrationStart = Util.getMillis();
        }
        previousOver = overNow;
        // Animates only within the same game when the move count did not drop; a reset or new game
        // clears every running animation and flight instead.
        if (previous != null && sameGame && table.moveCount() > 0 && table.moveCount() >= previousMoves) {
            animate(table, previous, now);
        } else {
            anims.clear();
            flights.clear();
            discardUnder = null;
            handArriving = null;
        }
        previous = now;
        previousGame = table.rules().id();
        previousMoves = table.moveCount();
        // A changed position makes any half-made selection stale, so it is dropped before the
        // rebuild.
        clearSelection();
        rebuildWidgets();
    }

    /** Turns the difference between two positions into per-square animations. */
    private void animate(GameTableBlockEntity table, GameState before, GameState after) {
        // Expansion games animate through their own presenter, so nothing is queued here.
        if (ExpansionPresenters.supports(table.rules().id())) return;
        if (after instanceof CardGameState cards && before instanceof CardGameState previousCards) {
            animateCards(table, previousCards, cards);
            return;
        }
        GameRules rules = table.rules();
        long now = Util.getMillis();
        List<Integer> gone = new ArrayList<>();
        List<Integer> came = new ArrayList<>();
        List<Integer> changed = new ArrayList<>();
        // Each square is sorted: emptied (gone), newly filled (came) or holding a different piece
        // (changed).
        for (int index = 0; index < rules.squareCount(); index++) {
            var old = before.pieceAt(index);
            var current = after.pieceAt(index);
            if (old != null && current == null) gone.add(index);
            else if (old == null && current != null) came.add(index);
            else if (old != null && !old.equals(current)) changed.add(index);
        }
        if (gone.isEmpty() && came.isEmpty() && changed.isEmpty()) return;

        // the reported move slides; whatever it landed on fades out
        int from = table.lastFrom();
        int to = table.lastTo();
        // The reported move slides only when its origin was emptied and its destination holds a
        // piece.
        if (from >= 0 && to >= 0 && from != to && gone.remove(Integer.valueOf(from)) && after.pieceAt(to) != null) {
            anims.add(new Anim(Kind.SLIDE, after.pieceAt(to), null, from, to, now, SLIDE_MILLIS));
            came.remove(Integer.valueOf(to));
            // A destination that held a different piece was a capture, so the captured piece fades
            // under the slider.
            if (changed.remove(Integer.valueOf(to))) {
                anims.add(new Anim(Kind.FADE, null, before.pieceAt(to), to, to, now, FADE_MILLIS));
            }
        }
        // pair other vanished pieces with identical arrivals
        for (Integer left : new ArrayList<>(gone)) {
            for (Integer arrived : came) {
                if (before.pieceAt(left).equals(after.pieceAt(arrived))) {
                    anims.add(new Anim(Kind.SLIDE, after.pieceAt(arrived), null, left, arrived, now, SLIDE_MILLIS));
                    gone.remove(left);
                    came.remove(arrived);
                    break;
                }
            }
        }
        // Unpaired emptied squares fade out.
        for (int index : gone) {
            anims.add(new Anim(Kind.FADE, null, before.pieceAt(index), index, index, now, FADE_MILLIS));
        }
        for (int index : came) {
            if (rules.columnMoves()) {
                // dropped in from the top of its column
                int top = rules.square(rules.file(index), rules.height() - 1);
                int rows = rules.height() - 1 - rules.rank(index);
                anims.add(new Anim(Kind.DROP, after.pieceAt(index), null, top, index, now,
                        Math.max(150L, DROP_MILLIS_PER_ROW * (rows + 1))));
                continue;
            }
            // Other new pieces pop in.
            anims.add(new Anim(Kind.POP, after.pieceAt(index), null, index, index, now, POP_MILLIS));
        }
        for (int index : changed) {
            // A square whose piece changed in place flips from the old piece to the new.
            anims.add(new Anim(Kind.FLIP, after.pieceAt(index), before.pieceAt(index), index, index, now, FLIP_MILLIS));
        }
    }

  // ---- Card animations ----

  /** A seat's card position on the table. */
  private record Spot(int x, int y, boolean column, int place) {}

  /**
   * Turns the change between two card states into card flights: discards, Go Fish
   * exchanges, trick plays and draws.
   */
  private void animateCards(GameTableBlockEntity table, CardGameState before,
                            CardGameState after) {
    // The seat that moved is the one to move in the old state.
    Player actor = before.toMove();
    Player mine = myHandSeat(table, after);
    long now = Util.getMillis();
    int cardW = cardWidth();
    int cardH = cardHeight();
    int backW = opponentCardWidth();
    int backH = opponentCardHeight();
    // A grown discard pile means a card was played onto it.
    if (after.discardPile().size() > before.discardPile().size()) {
      Card played = after.discardTop();
      if (actor == mine && before.handVisible(mine)) {
        // My own card leaves MY hand, so it really flies from where it sat.
        int index = before.hand(mine).indexOf(played);
        int count = before.hand(mine).size();
        if (index >= 0) {
          flights.add(new Flight(played, handX(index, count), handY() - cs(RAISE), cardW, cardH,
              discardX(), pilesY(), cardW, cardH, now));
        }
      } else {
        // An opponent's card comes from their visible back.
        Spot spot = spotFor(before, mine, actor);
        flights.add(new Flight(played, spot.x(), spot.y(), backW, backH,
            discardX(), pilesY(), cardW, cardH, now));
      }
      // The old top stays visible under the card in flight.
      discardUnder = before.discardTop();
    }
    // A Go Fish ask that received cards moves them from the asked seat to the asker.
    if (after instanceof GoFishState fish && before instanceof GoFishState was
        && fish.lastAsk() != null && !fish.lastAsk().equals(was.lastAsk())
        && fish.lastAsk().received() > 0) {
      GoFishState.Ask ask = fish.lastAsk();
      Spot from = spotFor(before, mine, ask.target());
      if (ask.asker() == mine && after.handVisible(mine)) {
        // Cards new to my own hand fly face up into their slots.
        List<Card> had = new ArrayList<>(before.hand(mine));
        List<Card> hand = after.hand(mine);
        for (int i = 0; i < hand.size(); i++) {
          if (!had.remove(hand.get(i))) {
            flights.add(new Flight(hand.get(i), from.x(), from.y(), backW, backH,
                handX(i, hand.size()), handY(), cardW, cardH, now));
          }
        }
      } else {
        Spot to = spotFor(after, mine, ask.asker());
        // Otherwise one back per received card flies to the asker, each starting 4 units further
        // right.
        for (int i = 0; i < ask.received(); i++) {
          flights.add(new Flight(null, from.x() + i * cs(4), from.y(),
              backW, backH, to.x(), to.y(), backW, backH, now,
              trickTurn(mine, ask.asker())));
        }
      }
    }
    // The newest trick entry flies to its slot.
    if (!after.trick().isEmpty() && !after.trick().equals(before.trick())) {
      Card played = after.trick().get(after.trick().size() - 1);
      int[] to = trickSlot(after, mine, actor);
      if (actor == mine && before.handVisible(mine)) {
        int index = before.hand(mine).indexOf(played);
        if (index >= 0) {
          flights.add(new Flight(played, handX(index, before.hand(mine).size()), handY() - cs(RAISE),
              cardW, cardH, to[0], to[1], cardW, cardH, now, trickTurn(mine, actor)));
        }
      } else {
        Spot spot = spotFor(before, mine, actor);
        flights.add(new Flight(played, spot.x(), spot.y(), backW, backH,
            to[0], to[1], cardW, cardH, now, trickTurn(mine, actor)));
      }
    }
    // A draw: the draw pile shrank without a reshuffle. My own new card flies face up
    // into my hand; otherwise a back flies to the drawer's seat.
    boolean reshuffled = after.discardPile().size() < before.discardPile().size();
    if (after.drawPileSize() < before.drawPileSize() && !reshuffled) {
      if (actor == mine && after.handVisible(mine)
          && after.hand(mine).size() > before.hand(mine).size()) {
        // The first card not in the old hand is what was drawn.
        List<Card> remaining = new ArrayList<>(before.hand(mine));
        List<Card> hand = after.hand(mine);
        for (int i = 0; i < hand.size(); i++) {
          if (!remaining.remove(hand.get(i))) {
            handArriving = hand.get(i);
            flights.add(new Flight(hand.get(i), drawPileX(), pilesY(), cardW, cardH,
                handX(i, hand.size()), handY(), cardW, cardH, now));
            // Only one drawn card flies; the method ends here.
            return;
          }
        }
      } else {
        // Otherwise a back flies from the pile to the drawer's seat.
        Spot spot = spotFor(after, mine, actor);
        flights.add(new Flight(null, drawPileX(), pilesY(), cardW, cardH, spot.x(), spot.y(),
            backW, backH, now, trickTurn(mine, actor)));
      }
    }
  }

  private void purgeFinished() {
    // Called each frame before drawing, so finished motion is not drawn again.
    long now = Util.getMillis();
    anims.removeIf(anim -> anim.done(now));
    flights.removeIf(flight -> flight.done(now));
    // With no flights left, the real discard top shows and the drawn card appears in the hand.
    if (flights.isEmpty()) {
      discardUnder = null;
      handArriving = null;
    }
  }

  /** True while a slid piece is arriving at {@code square}, so its settled occupant hides. */
  private boolean covered(int square) {
    // Any travelling animation ending at the square hides its settled piece; fades do not.
    for (Anim anim : anims) {
      if (anim.covers(square)) {
        return true;
      }
    }
    return false;
  }

  private static float easeOut(float t) {
    // Starts fast and slows down; halfway in time it is three quarters of the way.
    return 1f - (1f - t) * (1f - t);
  }

  /**
   * Fingerprint of every pending client selection.
   */
  String captureSelection() {
    // Any change to the selection, targets, picker, ask card or picks changes this string.
    return selected + ":" + targets + ":" + choices + ":" + askCard + ":" + passPicks;
  }

  /** Forget a half-made move. */
  private void clearSelection() {
    selected = -1;
    targets = List.of();
    choices = List.of();
    askCard = null;
    passPicks.clear();
  }

  @Override
  public boolean mouseClicked(double guiX, double guiY, int button) {
    // Board pan/zoom gestures come first.
    if (boardZoom.click(guiX, guiY, button, width, height)) {
      return true;
    }
    // From here on the click is in layout units, like every rectangle the layout stores.
    double mouseX = boardZoom.view.x(guiX) / scale;
    double mouseY = boardZoom.view.y(guiY) / scale;
    if (historyOpen) {
      if (button == 0) {
        // Rows start at y 64 and are 16 units apart, matching drawHistory.
        int row = (int) ((mouseY - 64.0) / 16.0);
        table().ifPresent(t -> {
          // A click on a row selects that move; any left click closes the panel.
          if (mouseX >= 12.0 && mouseX < Math.min(372, uiWidth() - 12)
              && mouseY >= 64.0 && row >= 0 && row < t.history().size()) {
            historySelection = t.history().get(row).number();
          }
        });
        // Any left click closes the panel, and every click is consumed while it is open.
        historyOpen = false;
      }
      return true;
    }
    if (rulesOpen) {
      // While the book is open only its widgets take clicks, and every click is consumed.
      for (RailButton widget : rulesWidgets) {
        if (widget.mouseClicked(PortScreen.mouse(mouseX, mouseY, button), false)) {
          return true;
        }
      }
      return true;
    }
    if (!choices.isEmpty()) {
      // A left click on a cell sends that move with its choice token; any click closes the picker.
      if (button == 0) {
        int pick = choiceCellAt(mouseX, mouseY);
        if (pick >= 0) {
          Move move = choices.get(pick);
          send(TableActionPayload.move(
              dimension,
              pos,
              move.from(),
              move.to(),
              choiceToken(move)));
        }
      }
      clearSelection();
      return true;
    }
    // Widgets get the click in layout coordinates.
    if (super.mouseClicked(mouseX, mouseY, button)) {
      return true;
    }
    // Only the left button reaches the board.
    if (button != 0) {
      return false;
    }
    // The truco call strip below the table panel.
    if (nativeArt() && !resultShown && mouseY >= frameY + frameHeight && trucoCallClicked(mouseX, mouseY)) {
      return true;
    }
    // The settings panel, before the board can take the click.
    if (nativeArt() && !resultShown && settingsPanel.click(mouseX, mouseY)) {
      return true;
    }
    // A refused Start/New game button swallows its click and shows the reason.
    if (startRefusal != null && startButton != null && startButton.visible && !startButton.active
        && mouseX >= startButton.getX() && mouseX < startButton.getX() + startButton.getWidth()
        && mouseY >= startButton.getY() && mouseY < startButton.getY() + startButton.getHeight()) {
      showNotice(startRefusal);
      return true;
    }

    Optional<GameTableBlockEntity> maybe = table();
    if (maybe.isEmpty() || !maybe.get().isPlayable()) {
      return false;
    }
    GameTableBlockEntity table = maybe.get();
    GameRules rules = table.rules();
    GameState state = table.state();
    // Clicks on the result overlay are swallowed.
    if (resultShown
        && mouseX >= resultX - 6 && mouseX < resultX + resultWidth + 6
        && mouseY >= resultY - 6 && mouseY < resultY + resultHeight + 6) {
      return true;
    }

    // Expansion games hand the click to their presenter, and only for a player allowed to move.
    if (ExpansionPresenters.supports(rules.id())) {
      // While the result shows, the board takes no clicks.
      if (resultShown) {
        return false;
      }
      // A click on the board while the table refuses moves shows why and is consumed.
      if (refuseBoardClick(table, mouseX, mouseY)) {
        return true;
      }
      // Only a player who may move reaches the presenter.
      if (!table.canMove(viewer())) {
        return false;
      }
      return presenter(rules.id()).click(mouseX, mouseY,
          m -> send(TableActionPayload.move(dimension, pos, m.from(), m.to(), m.promotion())));
    }

    if (rules.boardStyle() == BoardStyle.TABLE) {
      // Card games hand the click to cardClicked.
      if (refuseBoardClick(table, mouseX, mouseY)) {
        return true;
      }
      return cardClicked(table, state, mouseX, mouseY);
    }

    int clicked = squareAt(rules, mouseX, mouseY);
    // A click off the board drops the selection and is not consumed.
    if (clicked < 0) {
      clearSelection();
      return false;
    }
    if (refuseBoardClick(table, mouseX, mouseY)) {
      clearSelection();
      return true;
    }

    // Clicking a highlighted target plays that move, or offers a choice between several.
    if (selected >= 0) {
      // With a piece picked, clicking one of its targets plays that move or opens a choice between
      // the moves ending there.
      List<Move> chosen = targets.stream().filter(m -> m.to() == clicked).toList();
      if (!chosen.isEmpty()) {
        offer(chosen);
        return true;
      }
    }

    // Otherwise a single move at the square is played, or the piece is picked up.
    if (table.canMove(viewer())) {
      List<Move> single = singleMovesFor(rules, state, clicked);
      if (!single.isEmpty()) {
        offer(single);
        return true;
      }
    }
    // Otherwise the click picks up the viewer's own movable piece or clears the selection.
    if (canPick(table, state, clicked)) {
      selected = clicked;
      targets = state.movesFrom(clicked);
    } else {
      clearSelection();
    }
    return true;
  }

  @Override
  public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
    // Board zoom keys come first.
    if (boardZoom.key(keyCode, modifiers, width, height)) {
      return true;
    }
    // H toggles the match history panel; while it is open it takes every key.
    if (!rulesOpen && keyCode == GLFW.GLFW_KEY_H) {
      historyOpen = !historyOpen;
      return true;
    }
    if (historyOpen) {
      if (keyCode == org.lwjgl.glfw.GLFW.GLFW_KEY_ESCAPE) {
        historyOpen = false;
      }
      // Enter picks the focused move and closes the panel; the arrows move the focus.
      table().ifPresent(t -> {
        if (!t.history().isEmpty()) {
          if (keyCode == GLFW.GLFW_KEY_DOWN || keyCode == GLFW.GLFW_KEY_UP) {
            // Arrows wrap; with 5 entries, up from row 0 goes to row 4.
            historyFocus = Math.floorMod(
                historyFocus + (keyCode == GLFW.GLFW_KEY_DOWN ? 1 : -1), t.history().size());
          }
          // Clamped again in case the history got shorter since the focus was set.
          historyFocus = Math.min(historyFocus, t.history().size() - 1);
          if (keyCode == GLFW.GLFW_KEY_ENTER) {
            historySelection = t.history().get(historyFocus).number();
            historyOpen = false;
          }
        }
      });
      return true;
    }
    if (rulesOpen) {
      // While the book is open every key is consumed: escape closes, arrows and page keys turn
      // pages, space and enter press the focused rules widget, and tab cycles focus.
      switch (keyCode) {
        case GLFW.GLFW_KEY_ESCAPE ->
            showRules(-1);
        case GLFW.GLFW_KEY_RIGHT,
            GLFW.GLFW_KEY_DOWN,
            GLFW.GLFW_KEY_PAGE_DOWN -> turnRules(1);
        case GLFW.GLFW_KEY_LEFT,
            GLFW.GLFW_KEY_UP,
            GLFW.GLFW_KEY_PAGE_UP -> turnRules(-1);
        case GLFW.GLFW_KEY_SPACE,
            GLFW.GLFW_KEY_ENTER -> {
          if (getFocused() instanceof RailButton focused
              && rulesWidgets.contains(focused)
              && focused.active) {
            focused.onPress(new KeyEvent(org.lwjgl.glfw.GLFW.GLFW_KEY_ENTER, 0, 0));
          }
        }
        case GLFW.GLFW_KEY_TAB -> {
          int current = rulesWidgets.indexOf(getFocused());
          // Modifier bit 1 is shift, which cycles backwards; with nothing focused indexOf is -1,
          // so tab goes to the first widget and shift-tab to the second to last.
          int next = Math.floorMod(current + (((modifiers & 1) != 0) ? -1 : 1), rulesWidgets.size());
          setFocused(rulesWidgets.get(next));
        }
        default -> {
        }
      }
      return true;
    }
    return super.keyPressed(keyCode, scanCode, modifiers);
  }

  @Override
  public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
    // The settings panel scrolls first, in board coordinates.
    if (nativeArt()
        && !resultShown
        && !rulesOpen
        && settingsPanel.scroll(
            boardZoom.view.x(mouseX) / scale, boardZoom.view.y(mouseY) / scale, scrollY)) {
      return true;
    }
    // Then the board window takes the scroll.
    if (boardZoom.scroll(mouseX, mouseY, scrollY, width, height)) {
      return true;
    }
    // Native rules turn a page per scroll step, up for previous.
    if (rulesOpen && nativeArt()) {
      turnRules(-(int) Math.signum(scrollY));
      return true;
    }
    return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
  }

  @Override
  public boolean mouseReleased(double guiX, double guiY, int button) {
    // Release is passed on in the same coordinates as press and drag.
    return super.mouseReleased(boardZoom.view.x(guiX) / scale, boardZoom.view.y(guiY) / scale, button);
  }

  @Override
  public boolean mouseDragged(double guiX, double guiY, int button, double dragX, double dragY) {
    // Drags used by the zoom view are consumed; others reach the widgets with their deltas scaled
    // down by scale and zoom too.
    if (boardZoom.drag(button, dragX, dragY, width, height)) {
      return true;
    }
    return super.mouseDragged(
        boardZoom.view.x(guiX) / scale,
        boardZoom.view.y(guiY) / scale,
        button,
        dragX / scale / boardZoom.view.zoom(),
        dragY / scale / boardZoom.view.zoom());
  }

  @Override
  public void mouseMoved(double guiX, double guiY) {
    // Hover is passed on in layout units as well.
    super.mouseMoved(boardZoom.view.x(guiX) / scale, boardZoom.view.y(guiY) / scale);
  }

  /** Play one move, or pop the chooser when the move is ambiguous. */
  private void offer(List<Move> moves) {
    // More than one move opens the picker when all are promotions or all are routes with different
    // paths; otherwise the first move is sent. Four pawn promotions open the picker.
    if (moves.size() > 1 && (moves.stream().allMatch(m -> m.promotion() != null) || routeChoice(moves))) {
      choices = moves;
    } else {
      Move move = moves.get(0);
      send(TableActionPayload.move(dimension, pos, move.from(), move.to(), move.promotion()));
      clearSelection();
    }
  }

  /**
   * Several moves are a route choice when none of them is a promotion and all their
   * paths differ.
   */
  private static boolean routeChoice(List<Move> moves) {
    // All moves must be plain and every path different.
    return moves.stream().allMatch(m -> m.promotion() == null)
        && moves.stream().map(Move::path).distinct().count() == moves.size();
  }

  /**
   * The token a choice sends: the promotion, or {@code path:} followed by the route's
   * square indices joined by commas.
   */
  private static String choiceToken(Move move) {
    // A promotion is sent as is.
    if (move.promotion() != null) {
      return move.promotion();
    }
    // A route is sent as its full path; [10, 19, 28] becomes "path:10,19,28".
    StringBuilder token = new StringBuilder("path:");
    for (int i = 0; i < move.path().size(); i++) {
      if (i > 0) {
        token.append(',');
      }
      token.append(move.path().get(i));
    }
    return token.toString();
  }

  /**
   * A route's label: the intermediate squares in coordinate notation, joined by spaces.
   */
  private static String routeLabel(GameRules rules, Move move) {
    StringBuilder label = new StringBuilder();
    // Only the squares between start and end are named, so a route labels as its stops; a path 10,
    // 19, 28 on an eight-wide board reads "d3".
    for (int i = 1; i < move.path().size() - 1; i++) {
      int square = move.path().get(i);
      if (label.length() > 0) {
        label.append(' ');
      }
      label.append((char) ('a' + rules.file(square))).append(rules.rank(square) + 1);
    }
    return label.toString();
  }

  /**
   * Shows why a board click can't act and swallows it; clicks off the board are not
   * refused.
   */
  private boolean refuseBoardClick(GameTableBlockEntity table, double mouseX, double mouseY) {
    // Clicks off the board are not refused, so the caller can run its own off-board handling.
    if (mouseX < boardX
        || mouseX >= boardX + boardWidth
        || mouseY < boardY
        || mouseY >= boardY + boardHeight) {
      return false; // off the board: the caller's clear-the-selection path
    }
    // No refusal key means the viewer may act on the board.
    String refusal = table.moveRefusal(viewer());
    if (refusal == null) {
      return false;
    }
    showNotice(refusalText(table, refusal));
    return true;
  }

  /**
   * The refusal as text: seat refusals get the minimum player count, the others the
   * name of whoever is to move.
   */
  private Component refusalText(GameTableBlockEntity table, String key) {
    // Seat refusals take the game's minimum player count as their argument.
    if (key.contains(".seats_refused.")) {
      return Component.translatable(key, table.rules().minPlayers());
    }
    Player turn = table.state().toMove();
    // The seated player's name, or the side name when that seat is empty.
    String holder = table.seat(turn) == null ? "" : table.seatName(turn);
    Component who = holder.isEmpty() ? sideName(table.rules().id(), turn) : Component.literal(holder);
    return Component.translatable(key, who);
  }

  /**
   * Stash the Start button and reevaluate the reason for a possible refusal.
   */
  private void rememberStart(GameTableBlockEntity table, GameRules rules, AbstractWidget start) {
    // Called on every layout with the fresh start button, so the refusal is worked out again each
    // time; a table that would allow the start clears it.
    startButton = start;
    String refusal = table.seatRefusal(rules);
    startRefusal = refusal == null ? null : Component.translatable(refusal, rules.minPlayers());
  }

  /** Flash a transient message for 2.5 seconds. */
  private void showNotice(Component text) {
    notice = text;
    // A new notice replaces any notice still showing.
    noticeUntil = Util.getMillis() + 2500L;
  }

  /**
   * Draw the transient message centred over the frame. The returned-items check
   * runs here too so it needs no poll loop of its own.
   */
  private void drawNotice(GuiGraphicsExtractor graphics, GameTableBlockEntity table) {
    // Each new returnedAt time is noted once; the notice only shows when the return happened
    // within the last 100 game ticks.
    long returned = table.returnedAt(viewer());
    if (returned > returnedSeen && minecraft != null && minecraft.level != null) {
      returnedSeen = returned;
      // Only when it just happened.
      if (minecraft.level.getGameTime() - returned < 100) {
        showNotice(key("items_returned"));
      }
    }
    // Nothing more to draw once the notice has expired.
    if (notice == null || Util.getMillis() >= noticeUntil) {
      return;
    }
    // The strip is 16 units wider than the text and centred at the top of the frame.
    int width = TTFonts.width(font, TTFonts.Face.BODY, notice) + 16;
    int x = frameX + (frameWidth - width) / 2;
    int y = frameY + 10;
    graphics.fill(x, y, x + width, y + 18, 0xe0201810);
    graphics.fill(x, y + 18 - 1, x + width, y + 18, 0xffc9a45c);
    TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, notice, x + width / 2,
        y + (18 - TTFonts.Face.BODY.capHeight) / 2, 0xfff0d397);
  }

  /**
   * The single moves at the clicked square; with column moves and none there, the
   * first single move into the clicked file.
   */
  private static List<Move> singleMovesFor(GameRules rules, GameState state, int clicked) {
    // Moves that start at the clicked square come first.
    List<Move> exact = state.singleMovesAt(clicked);
    if (!exact.isEmpty() || !rules.columnMoves()) {
      return exact;
    }
    // Games whose rules have column moves accept a click anywhere in the column: the first single
    // move landing in that file is used.
    int file = rules.file(clicked);
    return state.legalMoves().stream()
        .filter(m -> m.isSingle() && rules.file(m.to()) == file)
        .findFirst()
        .map(List::of)
        .orElse(List.of());
  }

  /** True when the click should arm a piece — it is your piece, and you may move it. */
  private boolean canPick(GameTableBlockEntity table, GameState state, int square) {
    Piece piece = state.pieceAt(square);
    // A piece can be picked when it belongs to the side to move, the viewer may move, and it has
    // at least one move.
    return piece != null
        && piece.owner() == state.toMove()
        && table.canMove(viewer())
        && !state.movesFrom(square).isEmpty();
  }

  private int squareAt(GameRules rules, double mouseX, double mouseY) {
    // floor keeps clicks left of or above the board negative; an int cast would round -0.5 to 0
    // and hit the first square.
    int file = (int) Math.floor((mouseX - boardX) / square);
    int row = (int) Math.floor((mouseY - boardY) / rowHeight);
    if (file < 0 || file >= rules.width() || row < 0 || row >= rules.height()) {
      return -1;
    }
    // With boardX 100 and squares 37 wide, x 180 is column 2; the column is then turned into a
    // file and rank for the current orientation.
    return rules.square(displayToFile(rules, file), displayToRank(rules, row));
  }

  private int displayToFile(GameRules rules, int column) {
    // Flipped boards mirror files, so column 0 shows the last file.
    return flipped ? rules.width() - 1 - column : column;
  }

  private int displayToRank(GameRules rules, int row) {
    // Unflipped, row 0 is the top and shows the highest rank.
    return flipped ? row : rules.height() - 1 - row;
  }

  private int screenX(GameRules rules, int square) {
    int file = rules.file(square);
    // The inverse of displayToFile, giving the left edge of the square's column.
    int column = flipped ? rules.width() - 1 - file : file;
    return boardX + column * this.square;
  }

  private int screenY(GameRules rules, int square) {
    int rank = rules.rank(square);
    // The inverse of displayToRank, using the row height so taller rows stay aligned.
    int row = flipped ? rank : rules.height() - 1 - rank;
    return boardY + row * rowHeight;
  }

  /**
   * Sends an action tagged with the table's current deal.
   */
  private void send(TableActionPayload payload) {
    // Each action carries the table's current deal; with no table in reach it goes untagged.
    Platform.sendToServer(
        table().map(t -> payload.withDeal(t.deal())).orElse(payload)
    );
  }

  /** Hovers the centre of a board square; false when it is off the board. */
  public boolean hoverSquare(int file, int rank) {
    Optional<GameTableBlockEntity> current = table();
    // False when no table is in reach or the square is off the board.
    if (current.isEmpty()) {
      return false;
    }
    GameRules rules = current.get().rules();
    if (file < 0 || rank < 0 || file >= rules.width() || rank >= rules.height()) {
      return false;
    }
    int index = rules.square(file, rank);
    return hoverAt(screenX(rules, index) + square / 2.0, screenY(rules, index) + square / 2.0);
  }

  /** Hovers a card of my hand; false when there is no such card. */
  public boolean hoverCard(int index) {
    Optional<GameTableBlockEntity> current = table();
    // Only card games have a hand to hover.
    if (current.isEmpty() || !(current.get().state() instanceof CardGameState cards)) {
      return false;
    }
    Player mine = myHandSeat(current.get(), cards);
    if (mine == null || index < 0 || index >= cards.hand(mine).size()) {
      return false;
    }
    // Aims 4 units inside the card's left edge, at half its unraised height.
    return hoverAt(handX(index, cards.hand(mine).size()) + 4, handY() + cardHeight() / 2.0);
  }

  /** Clicks a cell of the choice picker; false for an index out of range. */
  public boolean clickChoice(int index) {
    // Out-of-range indices are rejected before any click.
    if (index < 0 || index >= choices.size()) {
      return false;
    }
    // Aims at the centre of cell index in the picker's row, where cells are cell + 4 units apart.
    return clickAtLayout(
        pickerX() + index * (pickerCell() + 4) + pickerCell() / 2.0,
        pickerY() + pickerCell() / 2.0);
  }

    /** Capture-only left click at layout coordinates, mapped through the board zoom. */
    public boolean clickAtLayout(double x, double y) {
        // Layout units are turned into screen pixels and through the zoom view, so mouseClicked's
        // reverse mapping lands on the same layout point.
        return CaptureRun.isCapturing()
                && mouseClicked(boardZoom.view.screenX(x * scale), boardZoom.view.screenY(y * scale), 0);
    }

    /** Capture-only click on the center of the expansion hit with the given label. */
    public boolean clickTarget(String label) {
        if (!CaptureRun.isCapturing()) return false;
        // Iterates a copy, so changes to the list during the click do not affect the loop.
        for (var hit : java.util.List.copyOf(expansionHits))
            if (hit.label().equals(label)) return clickAtLayout(hit.x() + hit.w() / 2.0, hit.y() + hit.h() / 2.0);
        return false;
    }

    /** Truco call click, forwarded to the presenter; resulting moves are sent to the server. */
    private boolean trucoCallClicked(double mouseX, double mouseY) {
        var table = table();
        // Only a Truco table where the viewer may move takes a call click.
        if (table.isEmpty() || !table.get().isPlayable()
                || !(table.get().state() instanceof TrucoState) || !table.get().canMove(viewer())) return false;
        return presenter(table.get().rules().id()).click(mouseX, mouseY, move ->
                send(TableActionPayload.move(dimension, pos, move.from(), move.to(), move.promotion())));
    }

    /** Capture canvas coordinates (640x416 space) mapped into layout space. */
    public boolean captureCanvasPoint(double canvasX, double canvasY, boolean click) {
        // The 640 × 416 canvas is stretched over the board; x 320 lands at boardX plus half the
        // board width.
        double layoutX = boardX + canvasX * boardWidth / 640.0;
        double layoutY = boardY + canvasY * boardHeight / 416.0;
        return CaptureRun.isCapturing() && (click ? clickAtLayout(layoutX, layoutY) : hoverAt(layoutX, layoutY));
    }

    /** Capture-only: opens or closes the settings panel when the table offers it. */
    public boolean captureSettings(boolean open) {
        // Only during a capture run, and only when the table offers the settings panel.
        if (!CaptureRun.isCapturing() || !table().map(SettingsPanel::offered).orElse(false)) return false;
        settingsPanel.set(open); return true;
    }

    /** Hovers the center of the visible widget with the given label. Capture-only. */
    public boolean hoverButton(String label) {
        // Matches the first visible widget whose label equals the text, ignoring case.
        for (var child : children())
            if (child instanceof AbstractWidget widget
                    && widget.visible && widget.getMessage().getString().equalsIgnoreCase(label))
                return hoverAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
        return false;
    }

    /** One-line layout report: viewport, board, visible widgets (flagging those
     *  outside the viewport) and the expansion layout. */
    public String captureLayout() {
        // The report lists viewport size, board rectangle, pass picks and game id, then every
        // visible widget, flagging any that reach past the viewport.
        StringBuilder out = new StringBuilder("viewport="
                + uiWidth() + "x" + uiHeight() + " board=" + boardX + "," + boardY + ","
                + boardWidth + "," + boardHeight + " passPicks=" + passPicks.size()
                + " game=" + table().map(t -> t.rules().id()).orElse("unknown"));
        for (var child : children()) if (child instanceof AbstractWidget w && w.visible) {
            out.append(" widget[").append(w.getMessage().getString()).append("]=")
                    .append(w.getX()).append(',').append(w.getY()).append(',').append(w.getWidth()).append(',').append(w.getHeight());
            if (w.getX() < 0 || w.getY() < 0 || w.getX() + w.getWidth() > uiWidth() || w.getY() + w.getHeight() > uiHeight())
                out.append(" OUT_OF_BOUNDS");
        }
        out.append(expansionLayout);
        return out.toString();
    }

    /** Places the synthetic capture pointer at layout coordinates. Capture-only. */
    public boolean hoverAt(double layoutX, double layoutY) {
        if (!CaptureRun.isCapturing()) return false;
        // The pointer stays here until moved again; extractRenderState uses it in place of the
        // real mouse.
        captureMouseX = (int) Math.floor(layoutX); captureMouseY = (int) Math.floor(layoutY); return true;
    }

    /** Synthetic key press into the open guide. Capture-only. */
    public boolean guideKey(int key, int modifiers) {
        // Only during a capture run and only while the book is open.
        return CaptureRun.isCapturing() && rulesOpen && keyPressed(key, 0, modifiers);
    }

    public String captureGuideState() {
        return "guideOpen=" + rulesOpen + " guidePage=" + rulesPage + " guideExample=" + rulesExample;
    }

    /** Opens a guide page and clicks one of its example steps. Capture-only. */
    public boolean captureGuide(int page, int example) {
        // Opens the page first, so the step buttons are built before one is chosen.
        if (!CaptureRun.isCapturing()) return false;
        showRules(page);
        if (example < 0 || example >= rulesSteps.size()) return false;
        GuideButton choice = rulesSteps.get(example);
        // True only when the click was taken and the chosen example is now selected.
        return clickAtLayout(choice.getX() + choice.getWidth() / 2.0,
                choice.getY() + choice.getHeight() / 2.0)
                && rulesExample == example;
    }

    /** Clicks a board square by file and rank. */
    public boolean clickSquare(int file, int rank) {
        var table = table();
        // Card tables have no squares to click.
        if (table.isEmpty() || table.get().rules().boardStyle() == BoardStyle.TABLE) return false;
        GameRules rules = table.get().rules();
        if (file < 0 || file >= rules.width() || rank < 0 || rank >= rules.height()) return false;
        int square = rules.square(file, rank);
        // The centre of the cell in layout units, using the row height for y, then scaled to
        // screen pixels.
        double x = (screenX(rules, square) + this.square / 2.0) * scale;
        double y = (screenY(rules, square) + rowHeight / 2.0) * scale;
        return mouseClicked(boardZoom.view.screenX(x), boardZoom.view.screenY(y), 0);
    }

    /** Card games: clicks the i-th card in the viewer's hand, accounting for raised cards. */
    public boolean clickCard(int index) {
        var table = table();
        // Only card games whose viewer controls a seat have a hand.
        if (table.isEmpty() || !(table.get().state() instanceof CardGameState cards)) return false;
        Player mine = myHandSeat(table.get(), cards); if (mine == null) return false;
        var hand = cards.hand(mine);
        if (index < 0 || index >= hand.size()) return false;
        // A card's raised state follows the drawing rules: while passing in Hearts picked cards
        // are raised, otherwise cards with moves.
        boolean raised = cards instanceof HeartsState hearts && hearts.isPassing()
                ? passPicks.contains(hand.get(index))
                : !cards.singleMovesAt(hand.get(index).id()).isEmpty();
        int x = handX(index, hand.size()) + cardWidth() / 2;
        int y = handY() - (raised ? cs(RAISE) : 0) + cardHeight() / 2;
        return clickAtLayout(x, y);
    }

    /** Clicks the i-th card that has a legal single move. */
    public boolean clickPlayable(int index) {
        var table = table();
        if (table.isEmpty() || !(table.get().state() instanceof CardGameState cards)) return false;
        Player mine = myHandSeat(table.get(), cards); if (mine == null) return false;
        var hand = cards.hand(mine);
        // Counts only playable cards; if cards 1 and 4 are playable, index 1 clicks card 4.
        for (int i = 0, seen = 0; i < hand.size(); i++)
            if (!cards.singleMovesAt(hand.get(i).id()).isEmpty() && seen++ == index) return clickCard(i);
        return false;
    }

    /** Card games: clicks the center of a seat's hand area. */
    public boolean clickHand(Player opponent) {
        var table = table();
        // Seats past the game's player count have no area.
        if (table.isEmpty() || !(table.get().state() instanceof CardGameState cards)
                || opponent.ordinal() >= cards.players()) return false;
        int[] r = seatRect(cards, myHandSeat(table.get(), cards), opponent);
        // Aims at the centre of the seat's clickable area.
        return clickAtLayout((r[0] + r[2]) / 2.0, (r[1] + r[3]) / 2.0);
    }

    /** Clicks the center of the active, visible rail button with the given label;
     *  false when there is none. */
    public boolean press(String label) {
        // Only active, visible rail buttons count, matched ignoring case.
        for (var child : children()) if (child instanceof RailButton b && b.active && b.visible && b.getMessage().getString().equalsIgnoreCase(label)) return clickAtLayout(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0);
        return false;
    }

    /** The viewer's seat to show a hand for: the mover if controlled, else the first controlled seat. */
    private Player myHandSeat(GameTableBlockEntity table, CardGameState cards) {
        // The seat to move comes first when held; otherwise the lowest held seat inside the game's
        // player count, or null for a viewer who holds none.
        Set<Player> mine = table.controlledSeats(viewer());
        if (mine.contains(cards.toMove())) return cards.toMove();
        for (Player p : Player.values()) if (mine.contains(p) && p.ordinal() < cards.players()) return p;
        return null;
    }

    // ---- card geometry, scaled by cardScale ----
    private int cs(int px) { return Math.round(px * cardScale); }
    /**
     * Base card size 48 × 68 at cardScale 1; at 0.5 cards are 24 × 34.
     */
    private int cardWidth() { return cs(CARD_WIDTH); }
    private int cardHeight() { return cs(CARD_HEIGHT); }
    /**
     * The hand's cards sit 10 scaled units above the board's bottom edge.
     */
    private int handY() { return boardY + boardHeight - cs(10) - cardHeight(); }
    /**
     * A hand of one has no spacing; otherwise cards step a card width plus 3, or less so the fan
     * fits the board minus 12. Thirteen cards on a 384 board step min(51, 27) = 27.
     */
    private int handSpacing(int n) { return n <= 1 ? 0 : Math.min(cardWidth() + 3, (boardWidth - cs(12) - cardWidth()) / (n - 1)); }
    /**
     * The fan is centred on the board, card i at i steps from its left edge.
     */
    private int handX(int i, int n) { int sp = handSpacing(n), w = cardWidth() + (n - 1) * sp; return boardX + (boardWidth - w) / 2 + i * sp; }

    /** Seats in ring order around the table. */
    private static final Player[] RING =
            {Player.ONE, Player.FOUR, Player.TWO, Player.THREE};

    /** Steps around the ring from the viewpoint seat to the given seat. */
    private static int ringPlace(Player viewpoint, Player seat) {
        // The ring runs ONE, FOUR, TWO, THREE; steps from the viewpoint give 0 for the viewpoint,
        // then 1, 2 and 3. Viewed from ONE, TWO is 2 and sits opposite.
        int viewpointIndex = 0, seatIndex = 0;
        for (int i = 0; i < RING.length; i++) {
            if (RING[i] == viewpoint) viewpointIndex = i;
            if (RING[i] == seat) seatIndex = i;
        }
        // Adding the ring length before the modulo keeps the result non-negative.
        return (seatIndex - viewpointIndex + RING.length) % RING.length;
    }

    /**
     * Opponent backs are larger under native art.
     */
    private int opponentCardWidth() { return cs(nativeArt() ? 38 : 20); }
    private int opponentCardHeight() { return cs(nativeArt() ? 54 : 29); }

    /** Geometry of one opponent's fan of card backs; {@code column} = side seats, fanned vertically. */
    private record OpponentHand(int x, int y, int w, int h, int step,
                                int count, int turn, boolean column) {
        /**
         * Rows grow across and columns grow down, by one step per extra card.
         */
        int width() { return w + (column ? 0 : Math.max(0, count - 1) * step); }
        int height() { return h + (column ? Math.max(0, count - 1) * step : 0); }
    }

    /** Hand sizes per seat for a game. */
    private record SeatHands(String gameId, int players, ToIntFunction<Player> handSize) {
        static SeatHands of(CardGameState cards) {
            // Hand sizes are read through the state on demand.
            return new SeatHands(cards.rules().id(), cards.players(), cards::handSize);
        }

        static SeatHands of(TrucoState truco) {
            return new SeatHands(truco.rules().id(), truco.players(), truco::handSize);
        }
    }

    @FunctionalInterface private interface BackPainter {
        void paint(GuiGraphicsExtractor g, int x, int y, int w, int h, int turn); }
    /**
     * The French back painter for ordinary card games.
     */
    private static final BackPainter FRENCH_BACK = NativeCardArt::backTurned;
    /**
     * A null card paints the Spanish card back.
     */
    private static final BackPainter SPANISH_BACK = (g, x, y, w, h, turn) ->
            NativeSpanishArt.cardTurned(g, null, x, y, w, h, turn);
    private static final int PICK_GAP = 4;
    private static final int PICK_PAD = 6;

    /** Layout of one opponent's fan: odd ring places are side columns, even places
     *  rows at the top or bottom; at most 13 backs are shown. */
    private OpponentHand opponentHand(SeatHands hands, Player mine, Player seat) {
        // Odd ring places are the side seats, whose fans run down the board with cards turned
        // sideways, so width and height swap.
        int place = ringPlace(viewpoint(mine), seat);
        boolean column = (place & 1) != 0;
        // At most 13 backs per fan.
        int count = Math.min(hands.handSize().applyAsInt(seat), 13);
        int w = column ? opponentCardHeight() : opponentCardWidth();
        int h = column ? opponentCardWidth() : opponentCardHeight();
        // Side fans step 13 scaled units; rows step a card width plus 3, or less to fit the board
        // width minus 180.
        int step = column ? cs(13) : Math.min(w + cs(3), (boardWidth - cs(180) - w) / Math.max(1, count - 1));
        int span = (column ? h : w) + Math.max(0, count - 1) * step;
        // The left seat sits 20 units in from the left edge, the right seat 20 in from the right;
        // rows are centred.
        int x = column
                ? place == 3 ? boardX + cs(20) : boardX + boardWidth - cs(20) - w
                : boardX + (boardWidth - span) / 2;
        // Side fans are centred vertically, 6 units high; the bottom row sits 20 above the board's
        // bottom, the top row 20 below its top.
        int y = column
                ? boardY + boardHeight / 2 - cs(6) - span / 2
                : place == 0 ? boardY + boardHeight - cs(20) - h : boardY + cs(20);
        return new OpponentHand(x, y, w, h, step, count, trickTurn(mine, seat), column);
    }
    private int[] drawNativeOpponentHand(GuiGraphicsExtractor g, SeatHands hands, Player mine,
                                         Player seat, BackPainter back) {
        // The fan's layout is worked out once and used for the backs and the badge.
        OpponentHand hand = opponentHand(hands, mine, seat);
        for (int card = 0; card < hand.count(); card++)
            back.paint(g, hand.x() + (hand.column() ? 0 : card * hand.step()),
                    hand.y() + (hand.column() ? card * hand.step() : 0),
                    opponentCardWidth(), opponentCardHeight(), hand.turn());
        // side hands put the badge below the fan; top/bottom hands put it to the right
        int badgeX = hand.column() ? hand.x() + hand.w() / 2 - cs(23) : hand.x() + hand.width() + cs(6);
        int badgeY = hand.column() ? hand.y() + hand.height() + cs(5) : hand.y() + (hand.h() - cs(15)) / 2;
        return drawNativeHandBadge(g, hands, seat, badgeX, badgeY);
    }
    /**
     * Five units plus 34 per row: two rows take 73 units.
     */
    private int trucoRowsHeight() { return 5 + trucoRows * 34; }
    /** The viewer's Truco seat: the mover if controlled, else the first controlled
     *  seat; {@code null} when none or its hand is not visible. */
    private Player trucoViewer(GameTableBlockEntity table, TrucoState state) {
        // The seat to move comes first when held; otherwise the first held seat in the game.
        Set<Player> mine = table.controlledSeats(viewer());
        Player actual = null;
        if (!mine.contains(state.toMove())) {
            for (Player seat : Player.values())
                if (mine.contains(seat) && seat.ordinal() < state.players()) { actual = seat; break; }
        } else {
            actual = state.toMove();
        }
        // A seat whose hand is hidden is treated as no viewer.
        return actual != null && state.handVisible(actual) ? actual : null;
    }

    /** Draws the Truco card table (opponent fans, deck and muestra, trick zones,
     *  current trick, own hand) and returns the anchors the presenter draws against. */
    private TrucoPresenter.TrucoAnchors drawSpanishCardTable(GuiGraphicsExtractor g,
            TrucoState state, TrucoPresenter presenter, Player mine, boolean live,
            int promptX, int promptWidth) {
        long now = Util.getMillis();
        // The presenter observes the state before anything is drawn.
        presenter.observe(state, now);
        NativeCardMatArt.background(g, boardX, boardY, boardWidth, boardHeight);
        // Truco opponents show Spanish card backs.
        BackPainter back = SPANISH_BACK;
        SeatHands hands = SeatHands.of(state);
        EnumMap<Player, int[]> badges = new EnumMap<>(Player.class);
        EnumMap<Player, int[]> opponentHands = new EnumMap<>(Player.class);
        EnumMap<Player, int[]> zonePlates = new EnumMap<>(Player.class);
        EnumMap<Player, Integer> ringPlaces = new EnumMap<>(Player.class);
        int cardWidth = cardWidth(), cardHeight = cardHeight();
        // Ring places are recorded for every seat; fans and badges are drawn only for the others.
        for (int seat = 0; seat < state.players(); seat++) {
            Player player = Player.of(seat);
            ringPlaces.put(player, ringPlace(viewpoint(mine), player));
            if (player == mine) continue;
            OpponentHand fan = opponentHand(hands, mine, player);
            opponentHands.put(player, new int[]{fan.x(), fan.y(), fan.width(), fan.height()});
            badges.put(player, drawNativeOpponentHand(g, hands, mine, player, back));
        }
        // The stock sits 108 scaled units in from the board's left, level with the piles.
        int deckX = boardX + cs(108), deckY = pilesY() - 4;
        NativeCardMatArt.zone(g, deckX, deckY, cardWidth + 8, cardHeight + 8, 0);
        // The muestra sits half a card right of the stock, drawn under it; without a muestra there
        // is no plate.
        int[] muestraPlate = state.muestra() == null ? null : new int[]{deckX + 4 + cardWidth() / 2, deckY + 4, cardWidth(), cardHeight()};
        SelectionOutline.paint(g, () -> {
            if (muestraPlate != null)
                NativeSpanishArt.card(g, state.muestra(), muestraPlate[0], muestraPlate[1], muestraPlate[2], muestraPlate[3]);
            // face-down stock, two cards offset
            NativeSpanishArt.card(g, null, deckX + 4, deckY + 6, cardWidth, cardHeight);
            NativeSpanishArt.card(g, null, deckX + 4, deckY + 4, cardWidth, cardHeight);
        });
        for (int seat = 0; seat < state.players(); seat++) {
            Player player = Player.of(seat);
            int[] slot = trickSlot(mine, player);
            int turn = trickTurn(mine, player);
            // Each seat's trick zone is turned toward that seat.
            NativeCardMatArt.zoneTurned(g, slot[0] - 3, slot[1] - 3, cardWidth + 6, cardHeight + 6, -1, turn);
            // Sideways zones swap width and height in the plate passed to the presenter.
            int[] plate = (turn & 1) == 0
                    ? new int[]{slot[0] - 3, slot[1] - 3, cardWidth + 6, cardHeight + 6}
                    : new int[]{slot[0] - 3, slot[1] - 3, cardHeight + 6, cardWidth + 6};
            zonePlates.put(player, plate);
        }
        List<Player> visibleSeats = new ArrayList<>();
        List<SpanishCard> visibleCards = new ArrayList<>();
        int captured = state.playSeats().size();
        if (captured > 0) {
            // Only the current round is shown: with 2 players, 3 plays show the third alone; 4
            // plays show the last full round, plays 3 and 4.
            int start = captured % state.players() == 0 ? captured - state.players() : captured - captured % state.players();
            visibleSeats.addAll(state.playSeats().subList(start, captured));
            visibleCards.addAll(state.playCards().subList(start, captured));
        } else if (presenter.showsLastTrick(state, now)) {
            visibleSeats.addAll(state.lastHand().finalSeats());
            visibleCards.addAll(state.lastHand().finalCards());
        }
        SelectionOutline.paint(g, () -> {
            for (int trick = 0; trick < visibleSeats.size(); trick++) {
                int[] slot = trickSlot(mine, visibleSeats.get(trick));
                NativeSpanishArt.cardTurned(g, visibleCards.get(trick), slot[0], slot[1],
                        cardWidth, cardHeight, trickTurn(mine, visibleSeats.get(trick)));
            }
        });
        List<int[]> handPlates = new ArrayList<>();
        int[] handArea;
        if (mine != null) {
            List<SpanishCard> myHand = state.hand(mine);
            // Cards are raised only on the viewer's live turn, for cards that have a place move.
            List<Move> myMoves = live && state.toMove() == mine ? state.legalMoves() : List.of();
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            for (int index = 0; index < myHand.size(); index++) {
                SpanishCard card = myHand.get(index);
                int x = handX(index, myHand.size()), y = handY() - (myMoves.contains(Move.place(card.id())) ? cs(RAISE) : 0);
                NativeSpanishArt.card(g, card, x, y, cardWidth, cardHeight);
                handPlates.add(new int[]{x, y, cardWidth, cardHeight});
                minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x + cardWidth);
            }
            // The hand area bounds every drawn card; an empty hand gets a zero-width area at the
            // centre.
            handArea = myHand.isEmpty() ? new int[]{boardX + boardWidth / 2, handY(), 0, cardHeight}
                    : new int[]{minX, minY, maxX - minX, handY() + cardHeight - minY};
        } else {
            // With no viewer seat, seat one's fan stands in as the hand area.
            int[] plate = opponentHands.get(Player.ONE);
            handArea = plate != null ? plate : new int[]{boardX + boardWidth / 2, handY(), 0, cardHeight};
        }
        // The anchors carry every rectangle drawn here so the presenter can draw prompts and hit
        // areas against them.
        return new TrucoPresenter.TrucoAnchors(mine, Math.min(1f, cardScale / 0.9f), cardScale, badges, opponentHands,
                zonePlates, ringPlaces, new int[]{deckX, deckY, cardWidth + 8, cardHeight + 8},
                muestraPlate, handPlates, handArea, handX(0, 3), handY(), handY() + cardHeight, cs(RAISE),
                new int[]{boardX, boardY, boardWidth, boardHeight}, new int[]{frameX, frameY, frameWidth, frameHeight},
                frameY + frameHeight + 5, trucoRows, promptX, promptWidth);
    }

    /** Draws the Truco table fitted into the given rect, with room for call rows
     *  when {@code owns} is set; the screen's layout is restored afterwards. */
    void drawTrucoFigure(GuiGraphicsExtractor g, ExpansionCanvas canvas,
                         TrucoState state, TrucoPresenter presenter, Player mine,
                         boolean live, boolean owns, int x, int y, int w, int h) {
        // The screen's board, frame, truco rows and card scale are saved because this draw
        // overwrites them.
        int bx = boardX, by = boardY, bw = boardWidth, bh = boardHeight;
        int fx = frameX, fy = frameY, fw = frameWidth, fh = frameHeight;
        int rows = trucoRows; float scale = cardScale;
        try {
            // Call rows are reserved only when the figure owns them.
            trucoRows = owns ? TrucoPresenter.rowsNeeded(font, state, TrucoPresenter.rowWidth(w)) : 0;
            int rowsHeight = trucoRows > 0 ? trucoRowsHeight() : 0;
            // The 640 × 416 table is fitted into the rect, never enlarged, with card scale no
            // lower than 0.2; a 400 × 300 rect with a 12 unit pad gives 0.5875, a 376 × 244 table.
            float fit = Math.min(1f, Math.min(
                    (w - 2 * framePad) / 640f,
                    (h - rowsHeight - 2 * framePad) / 416f));
            cardScale = Math.max(0.2f, fit);
            boardWidth = Math.round(640f * cardScale); boardHeight = Math.round(416f * cardScale);
            frameWidth = boardWidth + 2 * framePad; frameHeight = boardHeight + 2 * framePad;
            frameX = x + (w - frameWidth) / 2;
            // The frame is centred horizontally and, together with the rows, vertically.
            frameY = y + Math.max(0, (h - frameHeight - rowsHeight) / 2);
            boardX = frameX + framePad; boardY = frameY + framePad;
            g.fill(frameX + 4, frameY + 6, frameX + frameWidth + 4, frameY + frameHeight + 6, SHADOW);
            NativeTableArt.patch(g, 64, frameX, frameY, frameWidth, frameHeight);
            TrucoPresenter.TrucoAnchors anchors = drawSpanishCardTable(g, state, presenter, mine, live, x, w);
            presenter.anchors(anchors);
            presenter.draw(canvas, state, viewpoint(mine), live);
        } finally {
            // Restore the screen's layout even if drawing throws.
            boardX = bx; boardY = by; boardWidth = bw; boardHeight = bh;
            frameX = fx; frameY = fy; frameWidth = fw; frameHeight = fh;
            trucoRows = rows; cardScale = scale;
        }
    }

    public boolean captureTarget(String label) {
        // Only during a capture run and only for expansion games.
        if (!CaptureRun.isCapturing()) return false;
        Optional<GameTableBlockEntity> maybe = table();
        if (maybe.isEmpty() || !ExpansionPresenters.supports(maybe.get().rules().id())) return false;
        for (ExpansionCanvas.Hit hit : List.copyOf(expansionHits)) {
            if (hit.label().equals(label)) {
                // The hit is activated through the presenter directly rather than by a simulated
                // click.
                presenter(maybe.get().rules().id()).activate(hit, move -> send(TableActionPayload.move(dimension, pos,
                        move.from(), move.to(), move.promotion())));
                return true;
            }
        }
        return false;
    }

    // Every capturable spot as "label@x,y".
    public String captureTargets() {
        // Reports every hit of the last frame as label@x,y.
        return expansionHits.stream().map(h -> h.label() + "@" + h.x() + "," + h.y()).toList().toString();
    }

    // The seat the ring is laid out from; with no viewer seat, the first seat.
    private static Player viewpoint(Player mine) {
        // With no viewer seat the ring is laid out from seat one.
        return mine == null ? Player.ONE : mine;
    }

    private Spot spotFor(CardGameState cards, Player mine, Player seat) {
        // Under native art the spot comes from the same measured layout the hit-test uses.
        if (nativeArt()) {
            OpponentHand hand = opponentHand(SeatHands.of(cards), mine, seat);
            return new Spot(hand.x(), hand.y(), hand.column(), ringPlace(viewpoint(mine), seat));
        }
        // Classic spots use small 20 × 29 backs, at most 8 of them.
        int w = cs(BACK_WIDTH), h = cs(BACK_HEIGHT), cap = 8;
        int backs = Math.min(cards.handSize(seat), nativeArt() ? 13 : cap);
        int place = ringPlace(viewpoint(mine), seat);
        int cx = boardX + boardWidth / 2, cy = boardY + boardHeight / 2;
        switch (place) {
            // The bottom row sits 12 units above the board's bottom edge.
            case 0 -> { // bottom, in a row
                int span = backs == 0 ? 0 : backs * w + (backs - 1) * cs(5);
                return new Spot(cx - span / 2, boardY + boardHeight - cs(12) - h, false, place);
            }
            // Side stacks step 9 units per card and sit 6 units above centre.
            case 1 -> { // right side, stacked
                int span = h + Math.max(0, backs - 1) * cs(9);
                return new Spot(boardX + boardWidth - cs(12) - w, cy - span / 2 - cs(6), true, place);
            }
            case 3 -> { // left side, stacked
                int span = h + Math.max(0, backs - 1) * cs(9);
                return new Spot(boardX + cs(12), cy - span / 2 - cs(6), true, place);
            }
            default -> { // top, in a row
                int span = backs == 0 ? 0 : backs * w + (backs - 1) * cs(5);
                return new Spot(cx - span / 2, boardY + cs(12), false, place);
            }
        }
    }

    // The draw pile sits left of centre, or centred when there is no discard pile.
    private int drawPileX() {
        // The draw pile ends 11 units left of centre, mirroring discardX; with no discard pile it
        // is centred.
        return noDiscard ? boardX + (boardWidth - cardWidth()) / 2 : boardX + boardWidth / 2 - cs(11) - cardWidth();
    }

    // The clickable area of a seat's hand and label, as {left, top, right, bottom}.
    private int[] seatRect(CardGameState cards, Player mine, Player seat) {
        // Native fans are padded by 5, with 55 extra units to the right of rows and 24 below
        // columns to cover the badge.
        if (nativeArt()) {
            OpponentHand hand = opponentHand(SeatHands.of(cards), mine, seat);
            int pad = cs(5);
            return new int[]{hand.x() - pad, hand.y() - pad, hand.x() + hand.width() + (hand.column() ? pad : cs(55)),
                    hand.y() + hand.height() + (hand.column() ? cs(24) : pad)};
        }
        Spot spot = spotFor(cards, mine, seat);
        // At least one back, so an empty hand still has an area to click.
        int backs = Math.max(1, Math.min(cards.handSize(seat), nativeArt() ? 13 : 8));
        int w = cs(BACK_WIDTH), h = cs(BACK_HEIGHT), pad = cs(10);
        if (spot.column()) {
            // Columns add 22 units below the stack for the two label lines.
            int tall = h + (backs - 1) * cs(9);
            return new int[]{spot.x() - pad, spot.y() - pad, spot.x() + w + pad, spot.y() + tall + 22 + pad};
        }
        int span = backs * w + (backs - 1) * cs(5);
        // The bottom row's label is above its cards, the others' labels below.
        int top = spot.place() == 0 ? spot.y() - 11 - pad : spot.y() - pad;
        int bottom = spot.place() == 0 ? spot.y() + h + pad : spot.y() + h + 11 + pad;
        return new int[]{spot.x() - pad, top, spot.x() + span + pad, bottom};
    }

    private static boolean inside(int[] rect, double x, double y) {
        // Half-open: the right and bottom edges are outside.
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    // The move asking {@code seat} for the selected rank; the ask carries the seat's code as its promotion.
    private Optional<Move> askFor(GameState state, Player seat) {
        if (askCard == null) return Optional.empty();
        // Go Fish asks carry the asked seat's code in the promotion field, so the move for that
        // seat is found by matching it.
        return state.singleMovesAt(askCard.id()).stream()
                .filter(move -> String.valueOf(seat.code()).equals(move.promotion())).findFirst();
    }

    private int discardX() {
        // The discard pile starts 11 units right of centre.
        return boardX + boardWidth / 2 + cs(11);
    }

    private int pilesY() {
        // Native piles are centred vertically; classic ones sit 6 scaled units higher.
        return boardY + boardHeight / 2 - cardHeight() / 2 - (nativeArt() ? 0 : cs(6));
    }

    // A playable card (or, while passing, a picked one) is lifted out of the hand.
    private boolean handRaised(CardGameState cards, Card card, boolean myTurn) {
        // Only on the viewer's turn: while passing in Hearts picked cards are raised, otherwise
        // cards with a move.
        return myTurn && (cards instanceof HeartsState hearts && hearts.isPassing() ? passPicks.contains(card)
                : !cards.singleMovesAt(card.id()).isEmpty());
    }

    private boolean handChosen(CardGameState cards, Card card) {
        // The ask card and, while passing, picked cards are marked as chosen.
        return card.equals(askCard)
                || cards instanceof HeartsState hearts && hearts.isPassing() && passPicks.contains(card);
    }

    private int renderedHandY(CardGameState cards, Card card, boolean myTurn) {
        // Raised cards lift by RAISE and chosen ones by 4 more; at scale 1 a raised, chosen card
        // sits 15 above handY.
        return handY() - (handRaised(cards, card, myTurn) ? cs(RAISE) : 0) - (handChosen(cards, card) ? cs(4) : 0);
    }

    // Hand indices topmost first: raised or chosen cards, then the rest, each right to left.
    private List<Integer> handHitOrder(CardGameState cards, List<Card> hand, boolean myTurn) {
        List<Integer> order = new ArrayList<>();
        // Hit order matches drawing: raised or chosen cards are drawn on top, and later cards over
        // earlier ones, so the upper layer is tested first, right to left.
        for (int layer = 1; layer >= 0; layer--) {
            for (int i = hand.size() - 1; i >= 0; i--) {
                Card card = hand.get(i);
                // The arriving card is not drawn while flights run, so it cannot be hit either.
                if (card.equals(handArriving) && !flights.isEmpty()) continue;
                boolean up = handRaised(cards, card, myTurn) || handChosen(cards, card);
                if (up == (layer == 1)) order.add(i);
            }
        }
        return order;
    }

    private boolean cardClicked(GameTableBlockEntity table, GameState state, double mouseX, double mouseY) {
        // Only a viewer who may move and can see their own hand can click cards.
        if (!(state instanceof CardGameState cards) || !table.canMove(viewer())) return false;

        Player seat = myHandSeat(table, cards);
        if (seat == null || !cards.handVisible(seat)) return false;
        List<Card> hand = cards.hand(seat);

        // Hearts passing: a click toggles a card, up to three.
        if (cards instanceof HeartsState hearts && hearts.isPassing()) {
            // While passing, a click toggles the card: removing a picked one, or adding up to
            // three.
            for (int i : handHitOrder(cards, hand, true)) {
                Card card = hand.get(i);
                int x = handX(i, hand.size()), y = renderedHandY(cards, card, true);
                if (mouseX >= x && mouseX < x + cardWidth() && mouseY >= y && mouseY < y + cardHeight()) {
                    if (!passPicks.remove(card) && passPicks.size() < 3) passPicks.add(card);
                    // Rebuild so the pass button appears or disappears with the third pick.
                    rebuildWidgets();
                    return true;
                }
            }
            return false;
        }

        boolean goFish = cards instanceof GoFishState;
        // With a rank selected, clicking another player's seat asks them for it.
        if (askCard != null) {
            // With a rank picked, a click in another seat's area sends the ask when that seat can
            // be asked.
            for (int i = 0; i < cards.players(); i++) {
                Player target = Player.of(i);
                if (target == seat || !inside(seatRect(cards, seat, target), mouseX, mouseY)) continue;
                Optional<Move> ask = askFor(state, target);
                if (ask.isPresent()) { send(TableActionPayload.move(dimension, pos, ask.get().from(),
                        ask.get().to(), ask.get().promotion())); clearSelection(); return true; }
            }
        }
        // A hand card: in Go Fish it selects (or deselects) the rank to ask for, otherwise it offers its moves.
        for (int i : handHitOrder(cards, hand, true)) {
            int x = handX(i, hand.size()), y = renderedHandY(cards, hand.get(i), true);
            if (mouseX >= x && mouseX < x + cardWidth() && mouseY >= y && mouseY < y + cardHeight()) {
                List<Move> plays = state.singleMovesAt(hand.get(i).id());
                if (plays.isEmpty()) clearSelection();          // a dead card
                else if (goFish) askCard = hand.get(i).equals(askCard) ? null : hand.get(i);
                else offer(plays);
                return true;
            }
        }
        // A click that hit no card drops the picked rank.
        askCard = null;
        // Draw a card from the pile.
        if (state.canDraw() && mouseX >= drawPileX() && mouseX < drawPileX() + cardWidth()
                && mouseY >= pilesY() && mouseY < pilesY() + cardHeight()) {
            send(TableActionPayload.draw(dimension, pos)); return true;
        }
        return false;
    }

    // ==================================================================
    // drawing
    // ==================================================================

    private void drawCardTable(GuiGraphicsExtractor graphics, GameTableBlockEntity table, CardGameState cards) {
        String gameId = table.rules().id();
        // The border is drawn first, then the mat: painted under native art, a felt gradient
        // otherwise.
        graphics.fill(boardX - 2, boardY - 2, boardX + boardWidth + 2, boardY + boardHeight + 2, 0xFF3A2414); // border
        if (nativeArt()) NativeCardMatArt.background(graphics, boardX, boardY, boardWidth, boardHeight);
        else graphics.fillGradient(boardX, boardY, boardX + boardWidth, boardY + boardHeight, 0xFF237A3A, 0xFF113D1E);

        Player mine = myHandSeat(table, cards);
        int w = cs(BACK_WIDTH), h = cs(BACK_HEIGHT), gap = cs(5);
        int cx = boardX + boardWidth / 2;

        // Every hand but the viewer's shows as backs + a seat/count label.
        for (int i = 0; i < cards.players(); i++) {
            Player seat = Player.of(i);
            if (seat == mine) continue;
            if (nativeArt()) {
                drawNativeOpponentHand(graphics, SeatHands.of(cards), mine, seat, FRENCH_BACK);
                continue;
            }
            Spot sp = spotFor(cards, mine, seat);
            // The classic layout shows at most 8 backs.
            int backs = Math.min(cards.handSize(seat), nativeArt() ? 13 : 8);
            // The seat to move is labelled in gold.
            int color = seat == cards.toMove() ? 0xFFF5D585 : 0xFFD8E8C8;
            // "Empty" only when no one sits in the seat and the table is not solo.
            String seated = table.seat(seat) == null ? null : table.seatName(seat);
            Component who = seated != null ? Component.literal(seated)
                    : table.isSolo() ? Component.literal(soloName(table)) : key("empty");
            if (sp.column()) {
                for (int b = 0; b < backs; b++) drawCardBack(graphics, sp.x(), sp.y() + b * cs(9), w, h);
                int span = h + Math.max(0, backs - 1) * cs(9);
                int ty = sp.y() + span + cs(5);
                Component cnt = key("cards_count", cards.handSize(seat));
                if (nativeArt()) {
                    drawNativeHandBadge(graphics, SeatHands.of(cards), seat, sp.x() + w / 2 - cs(23), ty);
                } else if (sp.place() == 3) { // left side stack
                    int sx = boardX + cs(8);
                    TTFonts.draw(graphics, font, TTFonts.Face.BODY, who, sx, ty, color);
                    TTFonts.draw(graphics, font, TTFonts.Face.BODY, cnt, sx, ty + 11, color);
                } else { // right side stack: right-aligned to the board edge
                    int rx = boardX + boardWidth - cs(8);
                    TTFonts.draw(graphics, font, TTFonts.Face.BODY, who,
                            rx - TTFonts.width(font, TTFonts.Face.BODY, who), ty, color);
                    TTFonts.draw(graphics, font, TTFonts.Face.BODY, cnt,
                            rx - TTFonts.width(font, TTFonts.Face.BODY, cnt), ty + 11, color);
                }
            } else {
                for (int b = 0; b < backs; b++) drawCardBack(graphics, sp.x() + b * (w + gap), sp.y(), w, h);
                Component line = Component.empty()
                        .append(sideName(gameId, seat))
                        .append(" · ").append(who)
                        .append(" · ").append(key("cards_count", cards.handSize(seat)));
                // The bottom row's label sits above its backs, the top row's below.
                int labelY = sp.place() == 0 ? sp.y() - cs(5) - 11 : sp.y() + h + cs(5);
                if (nativeArt()) {
                    // Name + hand size as a badge beside the hand.
                    int span = backs * w + Math.max(0, backs - 1) * gap;
                    drawNativeHandBadge(graphics, SeatHands.of(cards), seat, sp.x() + span + cs(6), sp.y() + (h - cs(15)) / 2);
                }
                else TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, line, cx, labelY, color);
            }
        }

        // Every seat's books and Hearts set-aside cards, and a highlight on the
        // seats the selected rank can be asked of.
        for (int i = 0; i < cards.players(); i++) {
            // Books and Hearts set-aside cards are drawn for every seat, the viewer's included.
            Player seat = Player.of(i);
            drawBooks(graphics, cards, mine, seat);
            if (cards instanceof HeartsState hearts) drawSetAside(graphics, hearts, mine, seat);
            // Seats that can be asked for the picked rank get a soft highlight over their area.
            if (seat != mine && askFor(cards, seat).isPresent()) {
                int[] r = seatRect(cards, mine, seat);
                SelectionOutline.paint(graphics, () -> graphics.fill(r[0], r[1], r[2], r[3], 0x50F5D585));
            }
        }

        // Draw pile + discard pile, or the trick; under native art they sit on painted mats.
        int py = pilesY();
        if (nativeArt()) {
            // Without piles, a mat goes under each seat's trick slot, turned toward the seat.
            if (noPiles) // a mat under each seat's trick slot
                for (int i = 0; i < cards.players(); i++) {
                    int[] s = trickSlot(cards, mine, Player.of(i));
                    NativeCardMatArt.zoneTurned(graphics, s[0] - 3, s[1] - 3, cardWidth() + 6, cardHeight() + 6, 5, trickTurn(mine, Player.of(i)));
                }
            else { NativeCardMatArt.zone(graphics, drawPileX() - 4, py - 4, cardWidth() + 8, cardHeight() + 8, 0);
                if (!noDiscard) NativeCardMatArt.zone(graphics, discardX() - 4, py - 4, cardWidth() + 8, cardHeight() + 8, 1); }
        }
        // Hearts draws the trick where other games draw the piles.
        if (noPiles) {
            drawTrick(graphics, cards, mine);
        } else {
            if (cards.drawPileSize() > 0) drawCardBack(graphics, drawPileX(), py, cardWidth(), cardHeight());
            else if (!nativeArt()) graphics.fill(drawPileX(), py, drawPileX() + cardWidth(), py + cardHeight(), 0x40000000); // dark placeholder = pile is spent
            if (nativeArt()) drawNativeCardCount(graphics, 0, cards.drawPileSize(), drawPileX() + cardWidth() / 2, py + cardHeight() + cs(7));
            else TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, key("to_draw", cards.drawPileSize()), drawPileX() + cardWidth() / 2, py + cardHeight() + cs(6), 0xFFD8E8C8);
            // While a flight is live, show the card held back under it.
            Card paintUnder = discardUnder;
            Card shown = (paintUnder != null && !flights.isEmpty()) ? paintUnder : cards.discardTop();
            if (shown != null) {
                drawCardFace(graphics, discardX(), py, cardWidth(), cardHeight(), shown);
            }
        }
        if (cards instanceof GoFishState gf && gf.lastAsk() != null) {
            // The message says who asked whom for which rank and how it went; native art shows a
            // shorter status.
            GoFishState.Ask a = gf.lastAsk();
            Component who = seatLabel(table, gameId, a.asker());
            Component msg;
            if (a.target() == null) msg = key("drew", who);
            else {
                Component from = seatLabel(table, gameId, a.target());
                Component rank = rankName(a.rank());
                msg = a.received() > 0 ? key("asked_got", who, from, rank, a.received())
                        : a.fished() ? key("asked_fished", who, from, rank) : key("asked_fish", who, from, rank);
            }
            if (nativeArt()) drawNativeCardStatus(graphics, a.target() == null
                    ? Component.literal("Drew a card")
                    : Component.empty().append(a.received() > 0 ? "Received " + a.received() + " "
                            : a.fished() ? "Found " : "Go fish · ").append(rankName(a.rank())),
                    cx, py + cardHeight() + cs(30));
            else TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, msg, cx, py + cardHeight() + cs(6) + 11 + cs(3), 0xFFF5D585);
        }
        // Crazy Eights shows its phase on the native mat.
        if (nativeArt() && cards instanceof CrazyEightsState && cards.phaseKey() != null)
            drawNativeCardStatus(graphics, Component.translatable("game.obvora.crazy_eights.phase." + cards.phaseKey()),
                    cx, py + cardHeight() + cs(31));

        // The Eights chosen suit, next to the discard (only while one is in play).
        if (cards instanceof CrazyEightsState ce && ce.activeSuit() != null) {
            Component label = Component.translatable("screen.obvora.game_table.suit." + ce.activeSuit().key());
            if (nativeArt()) {
                int ss = cs(18), sx = discardX() + (cardWidth() - ss) / 2, sy = py + cardHeight() + cs(7);
                NativeTableArt.patch(graphics, 96, 96, sx - 4, sy - 3, ss + 8, ss + 6);
                NativeCardArt.suit(graphics, ce.activeSuit(), sx, sy, ss);
            } else TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, key("suit_in_play", label), cx, py + cardHeight() + cs(6) + 11 + cs(3), 0xFFF5D585);
        }

        // The viewer's own hand, drawn last.
        if (mine != null && cards.handVisible(mine)) {
            List<Card> hand = cards.hand(mine);
            // Your turn needs both the seat to move and permission to move.
            boolean yourTurn = mine == cards.toMove() && table.canMove(viewer());
            MutableComponent handHeader = Component.empty()
                    .append(sideName(gameId, mine))
                    .append(" · ")
                    .append(table.seat(mine) != null ? Component.literal(table.seatName(mine))
                            : table.isSolo() ? Component.literal(soloName(table)) : key("empty"));
            if (yourTurn) handHeader.append(" · ").append(key("your_turn"));
            if (!nativeArt()) TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, handHeader, cx, handY() - cs(RAISE) - 11 - cs(4), yourTurn ? 0xFFF5D585 : 0xFFD8E8C8);
            // With a rank picked on your turn, a prompt asks which seat to ask.
            if (askCard != null && yourTurn)
                TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, key("ask_prompt", rankName(askCard.rank())), cx,
                        handY() - cs(11) - 22 - cs(7), 0xFFF5D585);
            // The pass prompt; native art draws its own.
            boolean passing = cards instanceof HeartsState hp && hp.isPassing();
            if (passing && yourTurn) {
                if (nativeArt()) drawNativePassPrompt(graphics, cards, cx);
                else TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, key("prompt_" + cards.phaseKey()), cx, handY() - cs(11) - 22 - cs(7), 0xFFF5D585);
            }
            // Hearts cards just received in the pass get a soft glow.
            List<Card> arrivals = cards instanceof HeartsState hr ? hr.received(mine) : List.of();
            // Raised and selected cards are drawn in a second pass so they sit on
            // top; hits walk the same order.
            for (int orderPass = 0; orderPass < 2; orderPass++) for (int i = 0; i < hand.size(); i++) {
                Card card = hand.get(i);
                if (card.equals(handArriving) && !flights.isEmpty()) continue;
                // The first pass draws cards that are neither raised nor chosen; the second draws
                // the rest on top.
                boolean selectable = yourTurn && (passing ? passPicks.contains(card) : !cards.singleMovesAt(card.id()).isEmpty());
                boolean selected = card.equals(askCard) || (passing && passPicks.contains(card));
                if ((selectable || selected) != (orderPass == 1)) continue;
                int x = handX(i, hand.size()), y = renderedHandY(cards, card, yourTurn);
                if (selected) {
                    SelectionOutline.paint(graphics, () -> graphics.fill(x - 2, y - 2, x + cardWidth() + 2,
                            y + cardHeight() + 2, 0xFFF5D585)); // bright rim = queued to pass / picked ask
                } else if (arrivals.contains(card)) {
                    SelectionOutline.paint(graphics, () -> graphics.fill(x - 3, y - 3, x + cardWidth() + 3,
                            y + cardHeight() + 3, 0x50F5D585)); // soft glow = just received this pass
                }
                drawCardFace(graphics, x, y, cardWidth(), cardHeight(), card);
            }
        }
    }

    private int[] drawNativeHandBadge(GuiGraphicsExtractor graphics, SeatHands hands, Player seat, int x, int y) {
        // The badge shows the seat number and the hand size with a card icon.
        int cards = hands.handSize().applyAsInt(seat);
        int size = Math.max(13, cs(15));
        int width = size * 2 + 5 + TTFonts.width(font, TTFonts.Face.BOLD,
                Component.literal(Integer.toString(cards))) + 2;
        int margin = Math.max(10, cs(18));
        // The badge is kept inside the board with at least 10 scaled units of margin.
        x = Math.max(boardX + margin, Math.min(boardX + boardWidth - width - margin, x));
        int tile = nameBoxSkin(hands.gameId(), seat, hands.players());
        NativeTableArt.patch(graphics, tile * 32, 96, x, y, size, size);
        int ink = tile == 0 || tile == 3 ? 0xFF302C25 : 0xFFF4E8CE;
        Component seatNumber = Component.literal(String.valueOf(seat.code()));
        TTFonts.drawCentred(graphics, font, TTFonts.Face.BOLD, seatNumber,
                x + size / 2, y + (size - TTFonts.Face.BOLD.capHeight) / 2, ink);
        NativeCardMatArt.icon(graphics, 0, x + size + 3, y + 1, size - 2);
        TTFonts.draw(graphics, font, TTFonts.Face.BOLD, Component.literal(Integer.toString(cards)),
                x + size * 2 + 5, y + (size - TTFonts.Face.BOLD.capHeight) / 2, 0xFFD8E8C8);
        return new int[]{x, y, width, size};
    }

    private void drawNativeCardCount(GuiGraphicsExtractor graphics, int icon, int count, int cx, int y) {
        // Icon 6 shows the count out of three.
        Component value = Component.literal(icon == 6 ? count + "/3" : Integer.toString(count));
        int size = Math.max(12, cs(15));
        int width = size + 5 + TTFonts.width(font, TTFonts.Face.BOLD, value);
        NativeCardMatArt.icon(graphics, icon, cx - width / 2, y, size);
        TTFonts.draw(graphics, font, TTFonts.Face.BOLD, value, cx - width / 2 + size + 5,
                y + (size - TTFonts.Face.BOLD.capHeight) / 2, 0xFFD8E8C8);
    }

    private void drawNativePassPrompt(GuiGraphicsExtractor graphics, CardGameState cards, int centreX) {
        Component prompt = key("prompt_" + cards.phaseKey());
        // The prompt and the pick counter are centred together above the hand.
        int iconSize = Math.max(12, cs(15));
        int countWidth = iconSize + 5 + TTFonts.width(font, TTFonts.Face.BOLD,
                Component.literal(passPicks.size() + "/3"));
        int textWidth = TTFonts.width(font, TTFonts.Face.BODY, prompt);
        int gap = cs(12);
        int left = centreX - (textWidth + gap + countWidth) / 2;
        int y = handY() - cs(11) - iconSize - 4;
        TTFonts.draw(graphics, font, TTFonts.Face.BODY, prompt,
                left, y + (iconSize - TTFonts.Face.BODY.capHeight) / 2, 0xFFF5D585);
        drawNativeCardCount(graphics, 6, passPicks.size(), left + textWidth + gap + countWidth / 2, y);
    }

    private int[] trickSlot(CardGameState cards, Player mine, Player seat) {
        // The card state is not needed; slots depend only on seats.
        return trickSlot(mine, seat);
    }

    private int[] trickSlot(Player mine, Player seat) {
        // Native slots centre on the board; classic ones centre half a card higher.
        int cx = boardX + boardWidth / 2, cy = boardY + boardHeight / 2 - (nativeArt() ? 0 : cardHeight() / 2);
        int w = cardWidth(), h = cardHeight();
        if (nativeArt()) {
            int gap = Math.max(10, cs(10));
            int verticalGap = Math.max(2, cs(2));
            return switch (ringPlace(viewpoint(mine), seat)) {
                // Native side slots hold turned cards, so their vertical offset uses the card
                // width; the right slot starts at cx + w / 2 + gap.
                case 1 -> new int[]{cx + w / 2 + gap, cy - w / 2};
                case 2 -> new int[]{cx - w / 2, cy - w / 2 - verticalGap - h};
                case 3 -> new int[]{cx - w / 2 - gap - h, cy - w / 2};
                default -> new int[]{cx - w / 2, cy + w / 2 + verticalGap};
            };
        }
        // Classic slots sit half a card plus 3 units from the centre on each side.
        int gx = w / 2 + cs(3), gy = h / 2 + cs(3);
        return switch (ringPlace(viewpoint(mine), seat)) {
            case 1 -> new int[]{cx + gx, cy - h / 2};
            case 2 -> new int[]{cx - w / 2, cy - gy - h};
            case 3 -> new int[]{cx - gx - w, cy - h / 2};
            default -> new int[]{cx - w / 2, cy + gy};
        };
    }

    private int trickTurn(Player mine, Player seat) {
        // Only native art turns cards; each ring place has its own turn code.
        if (!nativeArt()) return 0;
        return switch (ringPlace(viewpoint(mine), seat)) {
            case 1 -> 3;
            case 2 -> 2;
            case 3 -> 1;
            default -> 0;
        };
    }

    private void drawTrick(GuiGraphicsExtractor graphics, CardGameState cards, Player mine) {
        List<Card> trick = cards.trick();
        Player leader = cards.trickLeader();
        if (trick.isEmpty() || leader == null) return;
        for (int i = 0; i < trick.size(); i++) {
            // The card at index i was played by the seat i steps after the leader.
            Player seat = Player.of(Math.floorMod(leader.ordinal() + i, cards.players()));
            int[] at = trickSlot(cards, mine, seat);
            if (nativeArt()) {
                NativeCardArt.faceTurned(graphics, at[0], at[1], cardWidth(), cardHeight(),
                        trick.get(i), trickTurn(mine, seat));
            } else {
                drawCardFace(graphics, at[0], at[1], cardWidth(), cardHeight(), trick.get(i));
            }
        }
    }

    private void drawSetAside(GuiGraphicsExtractor graphics, HeartsState hearts, Player mine, Player seat) {
        // Nothing is drawn for a seat with no set-aside cards.
        int count = hearts.chosenSize(seat);
        if (count == 0) return;
        int w = cs(20), h = cs(29), step = cs(9), x, y;
        boolean column;
        // The viewer's set-aside cards sit at the left of the hand.
        if (seat == mine) {
            x = boardX + cs(nativeArt() ? 84 : 12);
            y = nativeArt() ? handY() - h - cs(12) : handY() + cardHeight() - h;
            column = false;
        } else if (nativeArt()) {
            OpponentHand hand = opponentHand(SeatHands.of(hearts), mine, seat);
            column = hand.column();
            if (column) {
                // Native side fans put the cards on the side facing the centre.
                x = hand.turn() == 3 ? hand.x() - cs(8) - w : hand.x() + hand.width() + cs(8);
                y = hand.y();
            } else {
                x = Math.min(boardX + boardWidth - cs(12) - w - 2 * step,
                        hand.x() + hand.width() + cs(10));
                y = hand.y() + hand.height() + cs(8);
            }
        } else {
            Spot spot = spotFor(hearts, mine, seat);
            column = spot.column();
            if (column) {
                x = spot.place() == 1 ? spot.x() - cs(8) - w : spot.x() + w + cs(8);
                y = spot.y();
            } else {
                int backs = Math.min(hearts.handSize(seat), nativeArt() ? 13 : 8);
                int span = backs == 0 ? 0 : backs * w + (backs - 1) * cs(5);
                x = spot.x() + span + cs(10);
                y = nativeArt() ? spot.y() + h + cs(8) : spot.y();
            }
        }
        // The count comes from chosenSize but faces only from chosen, so cards not revealed to
        // this viewer are drawn as backs.
        List<Card> faces = hearts.chosen(seat);
        for (int i = 0; i < count; i++) {
            int bx = column ? x : x + i * step, by = column ? y + i * step : y;
            if (i < faces.size()) drawCardFace(graphics, bx, by, w, h, faces.get(i));
            else drawCardBack(graphics, bx, by, w, h);
        }
    }

    private void drawBooks(GuiGraphicsExtractor graphics, CardGameState cards, Player mine, Player seat) {
        // Seats with no books draw nothing.
        List<Integer> books = cards.books(seat);
        if (books.isEmpty()) return;
        if (nativeArt()) {
            drawNativeBooks(graphics, cards, mine, seat, books);
            return;
        }
        int w = cs(20), h = cs(29), step = cs(9), x, y;
        boolean column;
        // The viewer's books sit at the left edge, level with the hand's bottom.
        if (seat == mine) {
            x = boardX + cs(nativeArt() ? 60 : 12);
            y = nativeArt() ? handY() - h - cs(12) : handY() + cardHeight() - h;
            column = false;
        } else {
            Spot spot = spotFor(cards, mine, seat);
            int backs = Math.min(cards.handSize(seat), nativeArt() ? 13 : 8);
            column = spot.column();
            if (column) {
                // Side seats put their books on the side facing the centre.
                x = spot.place() == 1 ? spot.x() - cs(8) - w : spot.x() + w + cs(8);
                y = spot.y();
            } else {
                int span = backs == 0 ? 0 : backs * w + (backs - 1) * cs(5);
                x = spot.x() + span + cs(10);
                y = nativeArt() ? spot.y() + h + cs(8) : spot.y();
            }
        }
        if (nativeArt() && !column) {
            int span = w + Math.max(0, books.size() - 1) * step;
            x = Math.max(boardX + cs(8), Math.min(boardX + boardWidth - cs(8) - span, x));
        }
        for (int i = 0; i < books.size(); i++) {
            int bx = column ? x : x + i * step;
            int by = column ? y + i * step : y;
            drawBookCard(graphics, bx, by, w, h, books.get(i));
        }
    }

    private void drawNativeBooks(GuiGraphicsExtractor graphics, CardGameState cards, Player mine, Player seat,
                                 List<Integer> books) {
        // Native books are small cards in a grid up to 4 wide, placed in the corner for the seat's
        // place with a seat badge above.
        int w = cs(28), h = cs(19), gap = Math.max(2, cs(3));
        int columns = Math.min(books.size(), 4);
        // Rows round up; 6 books make 4 columns and 2 rows.
        int rows = (books.size() + columns - 1) / columns;
        int span = columns * w + (columns - 1) * gap;
        int tall = rows * h + (rows - 1) * gap;
        int place = ringPlace(viewpoint(mine), seat);
        // Places 1 and 2 go right; places 2 and 3 go to the upper part of the board.
        boolean right = place == 1 || place == 2;
        boolean upper = place == 2 || place == 3;
        int x = right ? boardX + boardWidth - cs(84) - span : boardX + cs(84);
        int y = upper ? boardY + cs(96) : handY() - tall - cs(12);
        int tile = nameBoxSkin(cards.rules().id(), seat, cards.players());
        NativeTableArt.patch(graphics, tile * 32, 96, x, y - 18, 15, 15);
        int ink = tile == 0 || tile == 3 ? 0xFF302C25 : 0xFFF4E8CE;
        Component seatNumber = Component.literal(String.valueOf(seat.code()));
        TTFonts.drawCentred(graphics, font, TTFonts.Face.BOLD, seatNumber, x + 7, y - 14, ink);
        for (int i = 0; i < books.size(); i++) NativeCardArt.book(graphics,
                x + (i % columns) * (w + gap), y + (i / columns) * (h + gap),
                w, h, books.get(i));
    }

    private void drawNativeCardStatus(GuiGraphicsExtractor graphics, Component text, int cx, int y) {
        // Status text wraps to the board width minus 300, and at least 100.
        int width = Math.max(100, boardWidth - cs(300));
        List<FormattedText> lines = font.getSplitter().splitLines(TTFonts.Face.BODY.apply(text), width, Style.EMPTY);
        int available = handY() - cs(11) - 4 - y;
        // Only as many lines as fit above the hand; 30 units of room with a cap height of 7 allow
        // 3.
        int limit = Math.max(1, (available - TTFonts.Face.BODY.capHeight) / 11 + 1);
        for (int i = 0; i < Math.min(limit, lines.size()); i++) {
            String value = lines.get(i).getString();
            // The last line that fits is shortened and ends with an ellipsis when more text follows.
            if (i == limit - 1 && lines.size() > limit) {
                while (!value.isEmpty()
                        && TTFonts.width(font, TTFonts.Face.BODY, Component.literal(value + "\u2026")) > width) {
                    value = value.substring(0, value.length() - 1);
                }
                value = value + "\u2026";
            }
            TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, Component.literal(value), cx, y + i * 11,
                    0xFFF5D585);
        }
    }

    private void drawBookCard(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int rank) {
        // Books are drawn by rank.
        NativeCardArt.book(graphics, x, y, w, h, rank);
    }

    private static Component seatLabel(GameTableBlockEntity table, String gameId, Player seat) {
        // The seated player's name, or the side name for an empty seat.
        String name = table.seat(seat) == null ? null : table.seatName(seat);
        return name != null ? Component.literal(name) : sideName(gameId, seat);
    }

    private static Component rankName(int rank) {
        return Component.translatable("screen.obvora.game_table.rank." + rank);
    }

    private void drawCardFace(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                              com.obvora.core.cards.Card card) {
        NativeCardArt.face(graphics, x, y, w, h, card);
    }

    private void drawCardBack(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        NativeCardArt.back(graphics, x, y, w, h);
    }

    private int pickerCell() {
        // Grid boards use cells at least 24 wide; card tables use 48 scaled units.
        return square > 0 ? Math.max(24, square) : cs(48);
    }

    private int pickerX() {
        int cells = choices.size();
        // Cells are centred on the board in one row, 4 units apart.
        return boardX + (boardWidth - (cells * pickerCell() + (cells - 1) * 4)) / 2;
    }

    private int pickerY() {
        return boardY + (boardHeight - pickerCell()) / 2;
    }

    private int choiceCellAt(double mouseX, double mouseY) {
        // One cell plus its 4 unit gap per step.
        int stride = pickerCell() + 4;
        int x = (int) Math.floor((mouseX - pickerX()) / stride);
        int y = (int) Math.floor((mouseY - pickerY()) / pickerCell());
        // Clicks off the row, past the cells or in a gap return -1; with 40 unit cells, an offset
        // of 86 is step 1 at 42 into it, in the gap.
        if (y != 0 || x < 0 || x >= choices.size() || mouseX - pickerX() - x * stride >= pickerCell()) {
            return -1;
        }
        return x;
    }

    private void drawChoicePicker(GuiGraphicsExtractor graphics, GameTableBlockEntity table, int mouseX, int mouseY) {
        GameRules rules = table.rules();
        GameState state = table.state();
        int cell = pickerCell();
        int x = pickerX(), y = pickerY();
        int cells = choices.size();
        int panelWidth = cells * cell + (cells - 1) * 4 + 12;
        if (nativeArt()) {
            // Native art draws a panel with a title naming what is chosen: a route, a suit or a
            // promotion.
            NativeSecondaryArt.panel(graphics, x - 6 - 3, y - 29, panelWidth + 6, cell + 38, false);
            boolean suits = suitOrNull(choices.getFirst().promotion()) != null;
            boolean routes = choices.getFirst().promotion() == null;
            TTFonts.drawCentred(graphics, font, TTFonts.Face.BOLD,
                    key(routes ? "choose_route" : suits ? "choose_suit" : "choose_promotion"),
                    x + (panelWidth - 12) / 2, y - 18, 0xFFF0D397);
        } else drawWood(graphics, x - 6, y - 6, panelWidth, cell + 12);
        for (int i = 0; i < cells; i++) {
            int cx = x + i * (cell + 4);
            String promotion = choices.get(i).promotion();
            Suit suit = suitOrNull(promotion);
            if (nativeArt()) ControlArt.button(graphics, cx, y, cell, cell, true,
                    choiceCellAt(mouseX, mouseY) == i);
            else graphics.fill(cx, y, cx + cell, y + cell, suit != null ? 0xFFF7F1E3 : 0xFFEED2B0);
            // A route cell lists its stops, one per line, 9 units apart and centred.
            if (promotion == null) {
                List<String> stops = List.of(routeLabel(rules, choices.get(i)).split(" "));
                int top = y + (cell - stops.size() * 9) / 2;
                for (int line = 0; line < stops.size(); line++)
                    TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, Component.literal(stops.get(line)),
                            cx + cell / 2, top + line * 9, nativeArt() ? 0xFFF0D397 : 0xFF2A1A0E);
            } else if (suit != null) {
                // A suit cell shows the suit at 11/24 of the cell.
                int size = cell * 11 / 24;
                NativeCardArt.choiceSuit(graphics, suit, cx + (cell - size) / 2,
                        y + (cell - size) / 2, size);
            } else {
                // A promotion cell shows the piece for the side to move at two thirds of the cell.
                int size = cell * 2 / 3;
                drawPiece(graphics, rules.id(), new Piece(promotion, state.toMove()),
                        cx + (cell - size) / 2, y + (cell - size) / 2, size);
            }
        }
    }

    private static Suit suitOrNull(String key) {
        // Null when the key names no suit.
        for (Suit suit : Suit.values()) if (suit.key().equals(key)) return suit;
        return null;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int guiMouseX, int guiMouseY, float partialTick) {
        boardZoom.begin(graphics);
        // The mouse is mapped to layout units like clicks are.
        int mouseX = (int) (boardZoom.view.x(guiMouseX) / scale);
        int mouseY = (int) (boardZoom.view.y(guiMouseY) / scale);
        // A capture run's synthetic pointer replaces the real mouse.
        if (CaptureRun.isCapturing() && captureMouseX != Integer.MIN_VALUE) {
            mouseX = captureMouseX; mouseY = captureMouseY;
        }
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        Optional<GameTableBlockEntity> maybe = table();
        if (maybe.isPresent()) {
            GameTableBlockEntity table = maybe.get();
            // The sync check and purge run before drawing, so this frame shows the newest state
            // and only live motion.
            checkSync(table);
            purgeFinished();
            // The frame's drop shadow is drawn first, offset 4 and 6 units.
            graphics.fill(frameX + 4, frameY + 6, frameX + frameWidth + 4, frameY + frameHeight + 6, SHADOW);
            if (nativeArt()) {
                if (!resultShown) {
                    // The tray and settings panel are drawn under the frame and hidden while a
                    // result shows.
                    drawNativeTray(graphics, mouseX, mouseY, partialTick);
                }
                if (!resultShown && !rulesOpen) settingsPanel.drawPanel(graphics, font, table, viewer(), mouseX, mouseY);
                if (table.rules().boardStyle()
                        == BoardStyle.FRAME) {
                    graphics.fill(frameX, frameY, frameX + frameWidth, frameY + frameHeight, 0xFF173A76);
                    graphics.fill(frameX + 2, frameY + 2, frameX + frameWidth - 2,
                            frameY + frameHeight - 2, 0xFF327CCB);
                } else {
                    NativeTableArt.patch(graphics, 64, frameX, frameY, frameWidth, frameHeight);
                }
            } else {
                graphics.fill(railX + 4, railY + 6, railX + RAIL_WIDTH + 4, railY + railHeight + 6, SHADOW);
                drawWood(graphics, frameX, frameY, frameWidth, frameHeight);
            }
            // The board is drawn inside the outline layer so the hovered part gets outlined.
            SelectionOutline.begin(mouseX, mouseY, !rulesOpen && choices.isEmpty() && !resultShown);
            expansionLayout = "";
            if (ExpansionPresenters.supports(table.rules().id())) {
                ExpansionPresenter activePresenter = presenter(table.rules().id());
                ExpansionCanvas canvas = new ExpansionCanvas(graphics, font,
                        boardX, boardY, boardWidth, boardHeight, expansionHits);
                canvas.mouseX = mouseX; canvas.mouseY = mouseY;
                // The expansion card animation follows the table's state key.
                expansionAnimation.begin(table.stateKey());
                canvas.animation = expansionAnimation;
                Player shown = expansionViewer(table);
                // Truco draws its Spanish card table first, and the presenter then draws against
                // its anchors from the viewer's point of view.
                if (activePresenter instanceof TrucoPresenter truco
                        && table.state() instanceof TrucoState s) {
                    var anchors = drawSpanishCardTable(graphics, s, truco,
                            trucoViewer(table, s), table.canMove(viewer()), 0, uiWidth());
                    truco.anchors(anchors);
                    shown = viewpoint(anchors.viewer());
                }
                // The presenter plays live only for a viewer who may move, and Truco not while the
                // book is open.
                activePresenter.draw(canvas, table.state(), shown,
                        table.canMove(viewer()) && (!rulesOpen || !(activePresenter instanceof TrucoPresenter)));
                expansionLayout = canvas.captureLayout();
            } else if (table.state() instanceof CardGameState cards) {
                drawCardTable(graphics, table, cards);
                drawFlights(graphics);
            } else {
                drawBoard(graphics, table);
            }
            SelectionOutline.finish(graphics);
            // The history highlight goes over the board.
            drawHistorySelection(graphics, table);
            if (nativeArt()) {
                drawFloatingPlayers(graphics, table);
                if (!rulesOpen && !resultShown && !settingsPanel.showing()) {
                    drawNativeWagers(graphics, table, mouseX, mouseY);
                }
                if (!rulesOpen && !resultShown) {
                    settingsPanel.drawTab(graphics, mouseX, mouseY);
                }
            } else {
                drawRail(graphics);
            }
            // Confetti and then the result panel go above the board.
            drawCelebration(graphics);
            if (resultShown) drawResult(graphics, table);
        }
        if (rulesOpen && maybe.isPresent()) {
            drawRules(graphics, maybe.get());
        }
        // Tray buttons were drawn with the tray, and while the book is open only its widgets are
        // drawn.
        for (Renderable renderable : children().stream().filter(Renderable.class::isInstance)
                .map(Renderable.class::cast).toList()) {
            if (nativeArt() && traySlots.stream().anyMatch(slot -> slot.button() == renderable)
                    || rulesOpen && !rulesWidgets.contains(renderable)) {
                continue;
            }
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        // The picker is drawn through the outline layer too, above the widgets.
        if (maybe.isPresent() && !choices.isEmpty() && !rulesOpen) {
            // The picker is drawn through the outline layer as well.
            SelectionOutline.begin(mouseX, mouseY, true);
            drawChoicePicker(graphics, maybe.get(), mouseX, mouseY);
            SelectionOutline.finish(graphics);
        }
        // Tray labels are drawn after every widget so they are not covered.
        if (nativeArt() && choices.isEmpty()) {
            for (Renderable renderable : children().stream().filter(Renderable.class::isInstance)
                    .map(Renderable.class::cast).toList()) {
                if (renderable instanceof TrayIconButton button
                        && (!rulesOpen || rulesWidgets.contains(button))) {
                    button.drawLabel(graphics, uiWidth(), uiHeight());
                }
            }
        }
        if (maybe.isPresent() && !rulesOpen) {
            drawNotice(graphics, maybe.get());
        }
        if (historyOpen && maybe.isPresent()) {
            drawHistory(graphics, maybe.get());
        }
        // The scale is popped before the zoom view finishes the frame.
        graphics.pose().popMatrix();
        boardZoom.end(graphics, font, width, height, guiMouseX, guiMouseY);
    }

    private int pitPad() {
        // An eighth of the square, at least 2 units.
        return Math.max(2, square / 8);
    }

    /** The two stores sit at squares 7 and 8. */
    private static boolean isStore(int square) {
        // Squares 7 and 8 are the stores.
        return square == 7 || square == 8;
    }

    private void drawHeap(GuiGraphicsExtractor graphics, GameRules rules, GameState state, int index, int x) {
        // Native art draws the stones; the classic layout draws a piece and the count.
        int count = state.countAt(index);
        boolean store = isStore(index);
        if (nativeArt()) {
            NativeMancalaArt.stones(graphics, x, store ? boardY : screenY(rules, index), square,
                    store ? boardHeight : rowHeight, count, store);
            return;
        }
        // Stores are centred on the board's height; pits use their own row.
        int top = store ? boardY + (boardHeight - square) / 2 : screenY(rules, index);
        int size = square / 2;
        Piece piece = state.pieceAt(index);
        if (piece != null) {
            drawPiece(graphics, rules.id(), piece, x + (square - size) / 2, top + square / 8, size);
        }
        // Stores always show their count, pits only when not empty.
        if (count > 0 || store) {
            TTFonts.Face face = store ? TTFonts.Face.TITLE : TTFonts.Face.BODY;
            SelectionOutline.paint(graphics, () -> TTFonts.drawCentred(graphics, font, face,
                    Component.literal(Integer.toString(count)),
                    x + square / 2, top + square * 2 / 3, store ? -666235 : -2561848));
        }
    }

    private void drawPoints(GuiGraphicsExtractor graphics, GameRules rules, GameState state, boolean showHints,
                            int lastFrom, int lastTo) {
        int right = boardX + boardWidth;
        int bottom = boardY + boardHeight;
        if (nativeArt()) {
            // A lane at square 6 and another at 13, for the bar and the off tray.
            NativeBackgammonArt.background(graphics, boardX, boardY, boardWidth, boardHeight);
        } else {
            graphics.fill(boardX, boardY, right, bottom, BOARD_WOOD);
        }
        int barX = screenX(rules, 6);
        int trayX = screenX(rules, 13);
        if (nativeArt()) {
            NativeBackgammonArt.lane(graphics, barX, boardY, square, boardHeight, false);
            NativeBackgammonArt.lane(graphics, trayX, boardY, square, boardHeight, true);
        } else {
            graphics.fill(barX, boardY, barX + square, bottom, POINT_BAR);
            graphics.fill(trayX, boardY, trayX + square, bottom, POINT_BAR);
        }
        // Points 1 to 24 map to squares through BackgammonState.squareOf.
        for (int point = 1; point <= 24; point++) {
            int index = BackgammonState.squareOf(point);
            int x = screenX(rules, index);
            int y = screenY(rules, index);
            // Points in the upper half point down and lower ones point up.
            boolean top = y < boardY + boardHeight / 2;
            int colour = point % 2 == 0 ? POINT_LIGHT : POINT_DARK;
            if (nativeArt()) {
                NativeBackgammonArt.point(graphics, x, y, square, rowHeight, !top, point % 2 == 0);
            } else {
                triangle(graphics, x + 1, y, square - 2, rowHeight, !top, colour);
            }
            if (index == lastFrom || index == lastTo) {
                // Native marks cover 72% of the point's height, from its outer edge.
                int markHeight = nativeArt() ? Math.max(1, rowHeight * 72 / 100) : rowHeight;
                int markY = top ? y : y + rowHeight - markHeight;
                triangle(graphics, x + 1, markY, square - 2, markHeight, !top, LAST_MOVE);
            }
        }
        // Checkers are small enough that 5 fit in a point.
        int checker = Math.min(square - 2, rowHeight / 5);
        for (int index = 0; index < rules.squareCount(); index++) {
            int count = state.countAt(index);
            Piece piece = state.pieceAt(index);
            int x = screenX(rules, index);
            int y = screenY(rules, index);
            boolean top = y < boardY + boardHeight / 2;
            boolean marked = index == selected;
            if (!marked && isTarget(index)) {
                marked = true;
            } else if (!marked && showHints && selected < 0 && !state.singleMovesAt(index).isEmpty()) {
                marked = true;
            }
            // A multi-step move starting here also marks the square.
            if (!marked && selected < 0 && showHints) {
                for (Move move : state.legalMoves()) {
                    if (move.path().size() >= 2 && move.from() == index) {
                        marked = true;
                        break;
                    }
                }
            }
            if (marked) {
                graphics.fill(x + 1, y + 1, x + square - 1, y + rowHeight - 1,
                        index == selected ? SELECTED : HINT);
            }
            if (isTarget(index)) {
                graphics.fill(x + 1, y + 1, x + square - 1, y + rowHeight - 1, TARGET);
            }
            if (count != 0 && piece != null) {
                if (nativeArt()) {
                    // Squares 6 and 20 are bar squares, 13 and 27 the off squares.
                    boolean bar = index == 6 || index == 20;
                    boolean off = index == 13 || index == 27;
                    // Leave room on the bar for the dice drawn in its middle.
                    int clear = bar && state instanceof BackgammonState game && game.isRolled()
                            ? nativeDiceHeight(game) / 2 + 4 : 0;
                    NativeBackgammonArt.stack(graphics, x, y + (bar && !top ? clear : 0), square,
                            Math.max(1, rowHeight - clear), count, piece.owner(), top, off, bar);
                } else {
                    // The classic layout shows at most 5 checkers; the count is written on the
                    // last one.
                    int shown = Math.min(count, 5);
                    for (int i = 0; i < shown; i++) {
                        int cy = top ? y + 2 + i * checker : y + rowHeight - 2 - (i + 1) * checker;
                        drawChecker(graphics, x + (square - checker) / 2, cy, checker, piece.owner());
                    }
                    if (count > shown) {
                        int cy = top ? y + 2 + (shown - 1) * checker : y + rowHeight - 2 - shown * checker;
                        SelectionOutline.paint(graphics, () -> TTFonts.drawCentred(graphics, font,
                                TTFonts.Face.BODY, Component.literal(Integer.toString(count)), x + square / 2,
                                cy + (checker - TTFonts.Face.BODY.capHeight) / 2,
                                piece.owner() == Player.ONE ? -15066598 : -527901));
                    }
                }
            }
        }
        // The dice are drawn last, through the outline layer.
        SelectionOutline.paint(graphics, () -> drawDice(graphics, state, barX));
    }

    /** Fills a triangle row by row, pointing up or down. */
    private static void triangle(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean up, int colour) {
        // Each row is inset toward the tip; a 20 wide, 10 tall upward triangle is 2 wide at its
        // top row and full width at the bottom.
        for (int row = 0; row < h; row++) {
            int from = up ? h - 1 - row : row;
            int inset = w * from / (2 * h);
            graphics.fill(x + inset, y + row, x + w - inset, y + row + 1, colour);
        }
    }

    private static void drawChecker(GuiGraphicsExtractor graphics, int x, int y, int size, Player owner) {
        int radius = size / 2;
        int cx = x + radius, cy = y + radius;
        // When the outline layer defers the disc it keeps a callback that draws this checker
        // again, and nothing is drawn now.
        if (SelectionOutline.deferDisc(graphics, cx, cy, radius, () -> drawChecker(graphics, x, y, size, owner))) {
            return;
        }
        disc(graphics, cx, cy, radius, owner == Player.ONE ? CHECKER_LIGHT : CHECKER_DARK);
        ring(graphics, cx, cy, radius, Math.max(1, size / 10), owner == Player.ONE ? CHECKER_DARK : CHECKER_LIGHT);
    }

    private void drawDice(GuiGraphicsExtractor graphics, GameState state, int barX) {
        if (!(state instanceof BackgammonState game) || !game.isRolled()) return;
        if (nativeArt()) {
            int[] rolled = game.roll();
            // Doubles show four dice in a 2 × 2 grid; other rolls show their dice in one row.
            boolean doubles = rolled.length == 2 && rolled[0] == rolled[1];
            int slots = doubles ? 4 : rolled.length;
            int size = nativeDiceSize();
            int gap = 2;
            int startX = barX + (square - (size * 2 + gap)) / 2;
            int startY = boardY + (boardHeight - nativeDiceHeight(game)) / 2;
            List<Integer> remaining = new ArrayList<>(game.remaining());
            // Dice laid out two per row; a die whose value is no longer remaining is drawn spent.
            for (int i = 0; i < slots; i++) {
                int value = rolled[doubles ? 0 : i];
                // Values are spent one die at a time: a roll of 3 and 3 with [3, 3] left shows two
                // live dice and two spent.
                boolean spent = !remaining.remove(Integer.valueOf(value));
                NativeBackgammonArt.die(graphics, startX + i % 2 * (size + gap), startY + i / 2 * (size + gap),
                        size, value, spent);
            }
            return;
        }
        // The classic layout shows only the dice left, stacked down the bar and centred.
        List<Integer> left = game.remaining();
        int size = Math.max(8, square * 3 / 4);
        int gap = Math.max(2, size / 6);
        int total = left.size() * size + Math.max(0, left.size() - 1) * gap;
        int y = boardY + (boardHeight - total) / 2;
        for (int die : left) {
            drawDie(graphics, barX + (square - size) / 2, y, size, die);
            y += size + gap;
        }
    }

    private int nativeDiceSize() {
        // Two dice and a 2 unit gap fit across the square with 2 units to spare; a 40 unit square
        // gives 17 unit dice.
        return Math.max(1, (square - 6) / 2);
    }

    private int nativeDiceHeight(BackgammonState game) {
        int[] rolled = game.roll();
        // Doubles take two rows of dice.
        int rows = rolled.length == 2 && rolled[0] == rolled[1] ? 2 : 1;
        return rows * nativeDiceSize() + (rows - 1) * 2;
    }

    private static void drawDie(GuiGraphicsExtractor graphics, int x, int y, int size, int pips) {
        graphics.fill(x + 2, y + 2, x + size + 2, y + size + 2, 0x60000000);
        graphics.fill(x, y, x + size, y + size, -15066598);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, -527901);
        int dot = Math.max(2, size / 6);
        // Pips sit at a quarter, half and three quarters of the face.
        int near = size / 4 - dot / 2;
        int mid = size / 2 - dot / 2;
        int far = size - size / 4 - dot / 2;
        // Which cells of a 3x3 grid carry a pip for each face.
        boolean[][] layout = switch (pips) {
            case 1 -> new boolean[][]{{false, false, false}, {false, true, false}, {false, false, false}};
            case 2 -> new boolean[][]{{true, false, false}, {false, false, false}, {false, false, true}};
            case 3 -> new boolean[][]{{true, false, false}, {false, true, false}, {false, false, true}};
            case 4 -> new boolean[][]{{true, false, true}, {false, false, false}, {true, false, true}};
            case 5 -> new boolean[][]{{true, false, true}, {false, true, false}, {true, false, true}};
            default -> new boolean[][]{{true, false, true}, {true, false, true}, {true, false, true}};
        };
        int[] at = {near, mid, far};
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                if (layout[row][column]) {
                    graphics.fill(x + at[column], y + at[row], x + at[column] + dot, y + at[row] + dot, -15066598);
                }
            }
        }
    }

    private static void drawWood(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        graphics.fillGradient(x, y, x + w, y + h, WOOD_TOP, WOOD_BOTTOM);
        // Grain lines every five pixels.
        for (int gx = x + 5; gx < x + w - 3; gx += 5) {
            graphics.fill(gx, y + 3, gx + 1, y + h - 3, WOOD_GRAIN);
        }
        // A 2 unit dark edge with a 1 unit light bevel inside it.
        graphics.fill(x, y, x + w, y + 2, WOOD_EDGE);
        graphics.fill(x, y + h - 2, x + w, y + h, WOOD_EDGE);
        graphics.fill(x, y, x + 2, y + h, WOOD_EDGE);
        graphics.fill(x + w - 2, y, x + w, y + h, WOOD_EDGE);
        graphics.fill(x + 2, y + 2, x + w - 2, y + 3, WOOD_INNER);
        graphics.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, WOOD_INNER);
        graphics.fill(x + 2, y + 2, x + 3, y + h - 2, WOOD_INNER);
        graphics.fill(x + w - 3, y + 2, x + w - 2, y + h - 2, WOOD_INNER);
    }

    private void drawRail(GuiGraphicsExtractor graphics) {
        drawWood(graphics, railX, railY, RAIL_WIDTH, railHeight);
        for (Panel panel : panels) {
            graphics.fill(panel.x0(), panel.y0(), panel.x1(), panel.y1(), CARD_BORDER);
            graphics.fill(panel.x0() + 1, panel.y0() + 1, panel.x1() - 1, panel.y1() - 1, CARD_BG);
            // Text is clipped to the panel's inside; the scissor is in screen pixels, hence the
            // multiplication by scale.
            boardZoom.scissor(graphics, (panel.x0() + 1) * scale, (panel.y0() + 1) * scale,
                    (panel.x1() - 1) * scale, (panel.y1() - 1) * scale);
            for (Line line : panel.lines()) {
                if (line.centred()) {
                    TTFonts.drawCentred(graphics, font, line.face(), line.text(), line.x(), line.top(), line.colour());
                } else {
                    TTFonts.draw(graphics, font, line.face(), line.text(), line.x(), line.top(), line.colour());
                }
            }
            graphics.disableScissor();
        }
    }

    private void drawBoard(GuiGraphicsExtractor graphics, GameTableBlockEntity table) {
        graphics.fill(boardX - 2, boardY - 2, boardX + boardWidth + 2, boardY + boardHeight + 2, WOOD_EDGE);
        // Hints are shown only when nothing is picked and the viewer may move.
        boolean hints = selected < 0 && table.canMove(viewer());
        drawPosition(graphics, table.rules(), table.state(), hints, table.lastFrom(), table.lastTo(), true, true);
    }

    private void drawPosition(
            GuiGraphicsExtractor graphics, GameRules rules, GameState state,
            boolean showHints, int lastFrom, int lastTo, boolean coords, boolean animate
    ) {
        BoardStyle style = rules.boardStyle();
        // Points boards are drawn on their own.
        if (style == BoardStyle.POINTS) {
            drawPoints(graphics, rules, state, showHints, lastFrom, lastTo);
            return;
        }

        drawSurface(graphics, rules, style);
        // Coordinates are drawn only on checkered boards with squares at least 20 units wide and a
        // frame border at least 16 units wide to hold them.
        if (coords && style == BoardStyle.CHECKERED && square >= 20 && this.framePad >= 16) {
            drawCoordinates(graphics, rules);
        }

        // Mark the king of the side to move when it is in check.
        int checkedKing = -1;
        // A king in check gets a red square.
        if (state instanceof ChessState chess && chess.inCheck()) {
            checkedKing = kingSquare(state, state.toMove());
        }

        // Hint the squares that have moves, except while a piece is selected and on line boards.
        boolean hints = showHints && this.selected < 0
                && style != BoardStyle.LINES;
        boolean nativePieces = nativeArt() && (rules.id().equals("chess")
                || rules.id().equals("checkers") || rules.id().equals("reversi")
                || rules.id().equals("connect_four")
                || style == BoardStyle.LINES || style == BoardStyle.MORRIS);
        // Native frame and line boards draw pieces a full square wide; native pieces otherwise
        // take 4/5 of the square, others 2/3, at least 6.
        int pieceSize = nativeArt() && (style == BoardStyle.FRAME || style == BoardStyle.LINES)
                ? this.square
                : Math.max(6, nativePieces ? this.square * 4 / 5 : this.square * 2 / 3);
        if (nativePieces) {
            // Makes the margin even so the piece is centred on whole units: a 45 square gives 36,
            // margin 9, trimmed to 35 with margin 5.
            pieceSize -= (this.square - pieceSize) & 1;
        }
        int off = (this.square - pieceSize) / 2;

        for (int inner = 0; inner < rules.squareCount(); inner++) {
            // Squares the rules mark as unplayable get nothing.
            if (!rules.isPlayable(inner)) {
                continue;
            }
            int x = screenX(rules, inner);
            int y = screenY(rules, inner);
            if (nativeArt() && style == BoardStyle.PITS) {
                boolean store = isStore(inner);
                // On native pit boards the highlight follows the order selected, target, last
                // move, hint.
                int colour = inner == this.selected
                        ? SELECTED
                        : isTarget(inner) ? TARGET
                        : inner == lastFrom || inner == lastTo ? LAST_MOVE
                        : hints && !state.singleMovesAt(inner).isEmpty() ? 0xCCDF_C18B : 0;
                if (colour != 0) {
                    NativeMancalaArt.highlight(
                            graphics,
                            x,
                            store ? this.boardY : y,
                            this.square,
                            store ? this.boardHeight : this.rowHeight,
                            store,
                            colour
                    );
                }
                drawHeap(graphics, rules, state, inner, x);
                continue;
            }

            // Last move first, so a selection and its targets still sit on top.
            if (inner == lastFrom || inner == lastTo) {
                if (style != BoardStyle.PITS) {
                    graphics.fill(x, y, x + this.square, y + this.square, LAST_MOVE);
                } else {
                    // On pit boards the highlight takes the pit's shape.
                    if (isStore(inner)) {
                        graphics.fill(
                                x + pitPad(), this.boardY + pitPad(),
                                x + this.square - pitPad(), this.boardY + this.boardHeight - pitPad(),
                                LAST_MOVE
                        );
                    } else {
                        // Pit squares get a round highlight.
                        disc(graphics, x + this.square / 2, y + this.square / 2, this.square / 2 - pitPad(), LAST_MOVE);
                    }
                }
            }
            if (inner == checkedKing) {
                graphics.fill(x, y, x + this.square, y + this.square, CHECK);
            }

            Piece piece = state.pieceAt(inner);
            if (inner == this.selected) {
                graphics.fill(x, y, x + this.square, y + this.square, SELECTED);
            } else if (isTarget(inner)) {
                // Occupied targets get a ring so the piece stays visible; empty targets a dot.
                if (piece != null) {
                    ring(graphics, x + this.square / 2, y + this.square / 2,
                            this.square / 2 - this.square / 16, this.square / 16, TARGET);
                } else {
                    disc(graphics, x + this.square / 2, y + this.square / 2,
                            Math.max(2, this.square * 16 / 100), TARGET);
                }
            } else if (hints && !state.singleMovesAt(inner).isEmpty()) {
                if (piece != null) {
                    ring(graphics, x + this.square / 2, y + this.square / 2,
                            this.square / 2 - this.square / 16, this.square / 16, HINT);
                } else {
                    // The native Reversi board gets its own hint colour.
                    int hintColour = nativeArt() && rules.id().equals("reversi") ? 0xFFB1_D2AC : HINT;
                    disc(graphics, x + this.square / 2, y + this.square / 2,
                            Math.max(2, this.square * 11 / 100), hintColour);
                }
            }

            if (style == BoardStyle.PITS) {
                drawHeap(graphics, rules, state, inner, x);
            } else if (piece != null && (!animate || !covered(inner))) {
                drawPiece(graphics, rules.id(), piece, x + off, y + off, pieceSize);
            }
        }
        // Animations are drawn after the board, except on native pit boards.
        if (animate && (!nativeArt() || style != BoardStyle.PITS)) {
            drawAnims(graphics, rules, pieceSize, off);
        }
    }

    private void drawAnims(GuiGraphicsExtractor graphics, GameRules rules, int pieceSize, int off) {
        long now = Util.getMillis();
        String game = rules.id();

        // Fading pieces go first, underneath the moving ones.
        for (Anim anim : this.anims) {
            if (anim.kind() == Kind.FADE) {
                // Alpha falls with the eased progress, so a fade is at 25% alpha halfway through.
                float alpha = 1F - easeOut(anim.progress(now));
                GuiArt.setColor(graphics, 1F, 1F, 1F, alpha);
                drawPiece(graphics, game, anim.before(),
                        screenX(rules, anim.to()) + off, screenY(rules, anim.to()) + off, pieceSize);
                GuiArt.setColor(graphics, 1F, 1F, 1F, 1F);
            }
        }
        for (Anim anim : this.anims) {
            float t = anim.progress(now);
            int x = screenX(rules, anim.to()) + off;
            int y = screenY(rules, anim.to()) + off;
            switch (anim.kind()) {
                case SLIDE -> {
                    // Slides ease between square positions.
                    float e = easeOut(t);
                    int sx = Math.round(Mth.lerp(e,
                            screenX(rules, anim.from()), screenX(rules, anim.to()))) + off;
                    int sy = Math.round(Mth.lerp(e,
                            screenY(rules, anim.from()), screenY(rules, anim.to()))) + off;
                    drawPiece(graphics, game, anim.piece(), sx, sy, pieceSize);
                }
                case POP -> {
                    // Grows from half size to full, centred on the square.
                    int size = Math.round(pieceSize * (0.5F + 0.5F * easeOut(t)));
                    int inset = (pieceSize - size) / 2;
                    drawPiece(graphics, game, anim.piece(), x + inset, y + inset, size, size);
                }
                case DROP -> {
                    // Falls from one square above the source, speeding up as it goes.
                    int fromY = screenY(rules, anim.from()) - this.square;
                    int sy = Math.round(Mth.lerp(t * t, fromY, screenY(rules, anim.to()))) + off;
                    drawPiece(graphics, game, anim.piece(), x, sy, pieceSize);
                }
                case FLIP -> {
                    // Squeezed edge-on at the midpoint, where the face switches.
                    float turn = Math.abs(Mth.cos(t * (float) Math.PI));
                    int width = Math.max(1, Math.round(pieceSize * turn));
                    Piece face = t < 0.5F ? anim.before() : anim.piece();
                    drawPiece(graphics, game, face, x + (pieceSize - width) / 2, y, width, pieceSize);
                }
            }
        }
    }

    /** Draws the cards in flight. */
    private void drawFlights(GuiGraphicsExtractor graphics) {
        long now = Util.getMillis();
        for (Flight flight : this.flights) {
            // Position and size are both eased from start to end.
            float t = easeOut(flight.progress(now));
            int x = Math.round(Mth.lerp(t, flight.x0(), flight.x1()));
            int y = Math.round(Mth.lerp(t, flight.y0(), flight.y1()));
            int w = Math.round(Mth.lerp(t, flight.w0(), flight.w1()));
            int h = Math.round(Mth.lerp(t, flight.h0(), flight.h1()));
            if (flight.card() != null) {
                // Native art turns flights with a turn code; the others draw plain.
                if (nativeArt() && flight.turn() != 0) {
                    NativeCardArt.faceTurned(graphics, x, y, w, h, flight.card(), flight.turn());
                } else {
                    drawCardFace(graphics, x, y, w, h, flight.card());
                }
            } else if (nativeArt() && flight.turn() != 0) {
                NativeCardArt.backTurned(graphics, x, y, w, h, flight.turn());
            } else {
                drawCardBack(graphics, x, y, w, h);
            }
        }
    }

    /** Board coordinates in the frame, in display orientation: files as letters, ranks from 1. */
    private void drawCoordinates(GuiGraphicsExtractor graphics, GameRules rules) {
        // Letters sit in the top frame strip and numbers in the left one, following the board's
        // orientation.
        int y = this.frameY + (this.framePad - TTFonts.Face.BODY.capHeight) / 2;
        for (int column = 0; column < rules.width(); column++) {
            int file = displayToFile(rules, column);
            String letter = String.valueOf((char) ('a' + file));
            TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY, Component.literal(letter),
                    this.boardX + column * this.square + this.square / 2, y, 0xFFD9_B36C);
        }
        for (int row = 0; row < rules.height(); row++) {
            int rank = displayToRank(rules, row);
            String number = Integer.toString(rank + 1);
            TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY, Component.literal(number),
                    this.frameX + this.framePad / 2,
                    this.boardY + row * this.square + (this.square - TTFonts.Face.BODY.capHeight) / 2,
                    0xFFD9_B36C);
        }
    }

    private void drawSurface(GuiGraphicsExtractor graphics, GameRules rules, BoardStyle style) {
        int right = this.boardX + this.boardWidth;
        int bottom = this.boardY + this.boardHeight;
        // Native art has its own surface for pits, lines, morris and frame boards and for Reversi.
        if (nativeArt() && style == BoardStyle.PITS) {
            NativeMancalaArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight);
            for (int inner = 0; inner < rules.squareCount(); inner++) {
                if (rules.isPlayable(inner)) {
                    boolean store = isStore(inner);
                    NativeMancalaArt.pit(
                            graphics,
                            screenX(rules, inner),
                            store ? this.boardY : screenY(rules, inner),
                            this.square,
                            store ? this.boardHeight : this.rowHeight,
                            store
                    );
                }
            }
            return;
        }
        if (nativeArt() && style == BoardStyle.LINES) {
            NativeGoArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight,
                rules.width(), this.square);
            return;
        }
        if (nativeArt() && style == BoardStyle.MORRIS) {
            NativeMorrisArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight, this.square);
            return;
        }
        if (nativeArt() && style == BoardStyle.FRAME) {
            NativeConnectFourArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight, this.square);
            return;
        }
        if (nativeArt() && rules.id().equals("reversi")) {
            for (int inner = 0; inner < rules.height(); inner++) {
                for (int file = 0; file < rules.width(); file++) {
                    GuiArt.blit(
                            graphics,
                            NativeTableArt.REVERSI_SURFACE,
                            this.boardX + file * this.square,
                            this.boardY + inner * this.square,
                            this.square,
                            this.square,
                            0.0F,
                            0.0F,
                            64,
                            64,
                            64,
                            64
                    );
                }
            }
            return;
        }
        switch (style) {
            case CHECKERED -> {
                for (int inner = 0; inner < rules.squareCount(); inner++) {
                    int x = screenX(rules, inner);
                    int y = screenY(rules, inner);
                    // Squares whose file and rank sum is even are dark, so the corner square at
                    // file 0, rank 0 is dark.
                    boolean dark = (rules.file(inner) + rules.rank(inner)) % 2 == 0;
                    if (nativeArt()) {
                        NativeTableArt.square(graphics, dark, x, y, this.square);
                    } else {
                        graphics.fill(x, y, x + this.square, y + this.square, dark ? 0xFF8B_5A2B : 0xFFEE_D2B0);
                    }
                }
            }
            case LINES -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFFD9_B36C);
                // Line boards draw their grid through the centres of the squares.
                int half = this.square / 2;
                int x0 = this.boardX + half;
                int x1 = this.boardX + (rules.width() - 1) * this.square + half;
                int y0 = this.boardY + half;
                int y1 = this.boardY + (rules.height() - 1) * this.square + half;
                for (int file = 0; file < rules.width(); file++) {
                    int lx = this.boardX + file * this.square + half;
                    graphics.fill(lx, y0, lx + 1, y1 + 1, 0xFF3A_2414);
                }
                for (int rank = 0; rank < rules.height(); rank++) {
                    int ly = this.boardY + rank * this.square + half;
                    graphics.fill(x0, ly, x1 + 1, ly + 1, 0xFF3A_2414);
                }
            }
            case CELLS -> {
                // Cell boards draw lines between the cells.
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFF2E_7D32);
                for (int file = 1; file < rules.width(); file++) {
                    int x = this.boardX + file * this.square;
                    graphics.fill(x, this.boardY, x + 1, bottom, 0xFF3A_2414);
                }
                for (int rank = 1; rank < rules.height(); rank++) {
                    int y = this.boardY + rank * this.square;
                    graphics.fill(this.boardX, y, right, y + 1, 0xFF3A_2414);
                }
            }
            case PITS -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFFD9_B36C);
                // The two stores run down the board; every other playable square is a round pit.
                for (int store : new int[]{7, 8}) {
                    int x = screenX(rules, store);
                    graphics.fill(x + pitPad(), this.boardY + pitPad(),
                            x + this.square - pitPad(), bottom - pitPad(), 0xFF6B_4423);
                }
                for (int inner = 0; inner < rules.squareCount(); inner++) {
                    if (rules.isPlayable(inner) && !isStore(inner)) {
                        disc(graphics, screenX(rules, inner) + this.square / 2,
                                screenY(rules, inner) + this.square / 2,
                                this.square / 2 - pitPad(), 0xFF6B_4423);
                    }
                }
            }
            case FRAME -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFF1E_4FB5);
                // Frame boards are a blue field with a hole for every square.
                int rim = Math.max(2, this.square / 6);
                for (int inner = 0; inner < rules.squareCount(); inner++) {
                    int x = screenX(rules, inner);
                    int y = screenY(rules, inner);
                    disc(graphics, x + this.square / 2, y + this.square / 2,
                            this.square / 2 - rim, 0xFF0F_2A66);
                }
            }
            case MORRIS -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFFD9_B36C);
                int half = this.square / 2;
                // Each morris line is drawn from its first to its third point as an axis-aligned
                // bar.
                for (int[] line : MorrisRules.LINES) {
                    int x0 = screenX(rules, line[0]) + half;
                    int y0 = screenY(rules, line[0]) + half;
                    int x1 = screenX(rules, line[2]) + half;
                    int y1 = screenY(rules, line[2]) + half;
                    graphics.fill(Math.min(x0, x1), Math.min(y0, y1),
                            Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, 0xFF3A_2414);
                }
                for (int point : MorrisRules.POINTS) {
                    int x = screenX(rules, point) + half;
                    int y = screenY(rules, point) + half;
                    graphics.fill(x - 2, y - 2, x + 3, y + 3, 0xFF3A_2414);
                }
            }
            case TABLE -> graphics.fillGradient(
                    this.boardX, this.boardY, right, bottom, 0xFF23_7A3A, 0xFF11_3D1E
            );
        }
    }

    private void drawPiece(GuiGraphicsExtractor graphics, String gameId, Piece piece, int x, int y, int size) {
        // The square form of drawPiece.
        drawPiece(graphics, gameId, piece, x, y, size, size);
    }

    /** Draws a piece stretched to the given size, using the native art where there is some. */
    private void drawPiece(GuiGraphicsExtractor graphics, String gameId, Piece piece, int x, int y, int w, int h) {
        int column = PieceSprites.column(gameId, piece);
        // A piece with no sprite column is not drawn.
        if (column < 0) {
            return;
        }
        int row = PieceSprites.row(gameId, piece);

        // Native chess uses the first 6 columns of its own 384 × 128 sheet with 64 unit cells.
        if (nativeArt() && gameId.equals("chess") && column < 6) {
            SelectionOutline.blit(
                    graphics,
                    NativeTableArt.CHESS,
                    x,
                    y,
                    w,
                    h,
                    column * 64,
                    row * 64,
                    64,
                    64,
                    384,
                    128
            );
            return;
        }
        // Native checkers map columns 6 and 7 into a 128 × 128 sheet.
        if (nativeArt() && gameId.equals("checkers") && column >= 6 && column <= 7) {
            SelectionOutline.blit(
                    graphics,
                    NativeTableArt.CHECKERS,
                    x,
                    y,
                    w,
                    h,
                    (column - 6) * 64,
                    row * 64,
                    64,
                    64,
                    128,
                    128
            );
            return;
        }
        // Native Reversi uses only the row for colour.
        if (nativeArt() && gameId.equals("reversi")) {
            SelectionOutline.blit(
                    graphics,
                    NativeTableArt.REVERSI,
                    x,
                    y,
                    w,
                    h,
                    0,
                    row * 64,
                    64,
                    64,
                    64,
                    128
            );
            return;
        }
        if (nativeArt() && gameId.equals("connect_four")) {
            NativeConnectFourArt.disc(graphics, x, y, w, h, piece.owner());
            return;
        }
        // Every game id starting with "go" except go_fish gets stones.
        if (nativeArt() && gameId.startsWith("go") && !gameId.equals("go_fish")) {
            NativeGoArt.stone(graphics, x, y, w, h, piece.owner());
            return;
        }
        if (nativeArt() && gameId.equals("morris")) {
            NativeMorrisArt.man(graphics, x, y, w, h, piece.owner());
            return;
        }
        // Everything else uses the shared sheet, 15 columns by 3 rows of 32 unit cells.
        SelectionOutline.blit(
                graphics,
                PieceSprites.SHEET,
                x,
                y,
                w,
                h,
                column * 32,
                row * 32,
                32,
                32,
                480,
                96
        );
    }

    /** Fills a disc of {@code colour} row by row. */
    private static void disc(GuiGraphicsExtractor graphics, int cx, int cy, int r, int colour) {
        for (int y = -r; y < r; y++) {
            // Rows above the centre use the next row's height, so the upper and lower halves
            // mirror; with radius 3 the first and last rows are both 4 wide.
            int ry = y + (y < 0 ? 1 : 0);
            int half = (int) Math.floor(Math.sqrt(r * r - ry * ry));
            graphics.fill(cx - half, cy + y, cx + half, cy + y + 1, colour);
        }
    }

    /** Draws a ring of {@code thickness} row by row. */
    private static void ring(GuiGraphicsExtractor graphics, int cx, int cy, int r, int thickness, int colour) {
        int inner = r - thickness;
        for (int y = -r; y < r; y++) {
            int ry = y + (y < 0 ? 1 : 0);
            int outerHalf = (int) Math.floor(Math.sqrt(r * r - ry * ry));
            // Rows that reach inside the inner radius are drawn as two spans; other rows are
            // filled across.
            int innerHalf = Math.abs(ry) >= inner ? 0 : (int) Math.floor(Math.sqrt(inner * inner - ry * ry));
            if (innerHalf == 0) {
                graphics.fill(cx - outerHalf, cy + y, cx + outerHalf, cy + y + 1, colour);
            } else {
                graphics.fill(cx - outerHalf, cy + y, cx - innerHalf, cy + y + 1, colour);
                graphics.fill(cx + innerHalf, cy + y, cx + outerHalf, cy + y + 1, colour);
            }
        }
    }

    private boolean isTarget(int index) {
        // True when any selected move ends at the square.
        for (Move move : this.targets) {
            if (move.to() == index) {
                return true;
            }
        }
        return false;
    }

    private static int kingSquare(GameState state, Player owner) {
        // The first king of the owner in square order, or -1.
        for (int index = 0; index < state.rules().squareCount(); index++) {
            Piece piece = state.pieceAt(index);
            if (piece != null && piece.owner() == owner && "king".equals(piece.type())) {
                return index;
            }
        }
        return -1;
    }

    private static MutableComponent key(String id, Object... args) {
        // Every screen text key shares this prefix.
        return Component.translatable("screen.obvora.game_table." + id, args);
    }

    /** The translated name of a game. */
    static MutableComponent gameName(String gameId) {
        // Game names come from the game's own key.
        return Component.translatable("game.obvora." + gameId);
    }

    /** Translation key suffixes of the seats, by player ordinal. */
    private static final String[] SEAT_KEYS = {"one", "two", "three", "four"};

    static MutableComponent sideName(String gameId, Player player) {
        // Only four keys, so seat ordinals above three have no side name.
        return Component.translatable("game.obvora." + gameId + "." + SEAT_KEYS[player.ordinal()]);
    }

    private Component statusText(GameTableBlockEntity table, GameState state) {
        String gameId = table.rules().id();
        GameStatus status = table.status();
        // A running game shows check, your turn or who is to move; a finished one shows the
        // outcome.
        if (!status.isOver()) {
            if (state instanceof ChessState chess && chess.inCheck()) {
                return key("check", sideName(gameId, state.toMove()));
            }
            return table.canMove(viewer()) ? key("your_turn") : key("to_move", sideName(gameId, state.toMove()));
        }
        if (status.isDraw()) {
            return key("draw");
        }
        return outcomeTitle(gameId, status);
    }

    private Component outcomeTitle(String game, GameStatus status) {
        if (status.isDraw()) {
            return key("draw");
        }
        if (status.isLoss()) {
            return key("game_over");
        }
        // A shared win names the first two winners in Player order.
        if (status.winners().size() > 1) {
            List<Player> winners = status.winners().stream().sorted().toList();
            return key("team_wins", sideName(game, winners.get(0)), sideName(game, winners.get(1)));
        }
        return key("wins", sideName(game, status.winner().orElseThrow()));
    }

    private static int statusColour(GameTableBlockEntity table, GameState state) {
        GameStatus status = table.status();
        if (!status.isOver()) {
            // Check shows in the alert colour, any other running state in the status colour, draws
            // muted and wins gold.
            return state instanceof ChessState chess && chess.inCheck() ? ALERT : STATUS;
        }
        return status.isDraw() ? MUTED : GOLD;
    }
}
