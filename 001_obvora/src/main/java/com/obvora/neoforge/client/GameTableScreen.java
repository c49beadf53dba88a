package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.game.PublicMove;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public class GameTableScreen extends PortScreen {
    private final BoardZoom boardZoom = new BoardZoom();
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
                        // With no table present, the refusal falls back to a component translating
                        // the key itself.
                        return table().map(t -> refusalText(t, key))
                                .orElse(Component.translatable(key));
                }
            });
    private boolean historyOpen;
    /**
     * -1 means no history move is selected.
     */
    private int historySelection = -1;
    private int historyFocus;
    private ExpansionPresenter expansionPresenter;

    private void historyControl() {
        addRenderableWidget(new RailButton(8, 8, 86, 18,
                Component.literal("History [H]"), RailButton.Kind.PLAIN,
                b -> historyOpen = !historyOpen));
    }

    private void drawHistory(GuiGraphicsExtractor g,
            GameTableBlockEntity table) {
        int x = 12;
        int y = 38;
        // At most 360 px wide, keeping a 12 px margin on both sides of narrower screens.
        int w = Math.min(360, uiWidth() - 24);
        // The backing grows 16 px per move below a 40 px header; three moves make it 88 px tall.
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
            // With a rules width of 8, square 10 reads c2: 10 % 8 = 2 gives 'c' and 10 / 8 + 1 =
            // 2. Only six squares are listed, and a trailing ellipsis shows there were more.
            String text = e.number() + ". Seat " + e.seat() + " "
                    + action
                    + (cells.isEmpty() ? "" : " · " + cells)
                    + (e.squares().size() > 6 ? " …" : "");
            // historyFocus is compared with the list index, unlike historySelection, which holds a
            // move number.
            if (i == historyFocus) {
                g.fill(x + 4, y + 24 + i * 16, x + w - 4,
                        y + 39 + i * 16, 0xFF365B47);
            }
            // Text is cut to fit inside the 8 px padding on both sides of the panel.
            g.text(font, font.plainSubstrByWidth(text, w - 16),
                    x + 8, y + 26 + i * 16, 0xFFF3E9D2, false);
        }
    }

    private void drawHistorySelection(GuiGraphicsExtractor g,
            GameTableBlockEntity table) {
        // Nothing is outlined when no move is selected (-1), on table-style boards, or when an
        // expansion presenter supports these rules.
        if (historySelection < 0
                || table.rules().boardStyle() == BoardStyle.TABLE
                || ExpansionPresenters.supports(table.rules().id())) {
            return;
        }
        // historySelection holds a move number, not a list index, so the match is on
        // PublicMove.number().
        table.history().stream()
                .filter(e -> e.number() == historySelection).findFirst()
                .ifPresent(e -> {
                    for (int s : e.squares()) {
                        // Squares at or past squareCount have no board cell, so they are skipped
                        // rather than outlined.
                        if (s < table.rules().squareCount()) {
                            // The outline is inset by one pixel on each side, hence the minus two
                            // in width and height.
                            g.outline(screenX(table.rules(), s) + 1,
                                    screenY(table.rules(), s) + 1,
                                    square - 2, rowHeight - 2, 0xFF65E6E0);
                        }
                    }
                });
    }

    private String expansionId = "";
    private final List<ExpansionCanvas.Hit> expansionHits =
            new ArrayList<>();
    private String expansionLayout = "";
    private final ExpansionCardAnimation expansionAnimation =
            new ExpansionCardAnimation();

    /**
     * A new presenter is built only when the rules id changes, and the card animation is reset
     * then so it does not carry over to another game.
     */
    private ExpansionPresenter presenter(String id) {
        if (!id.equals(expansionId)) {
            expansionPresenter = ExpansionPresenters.create(id);
            expansionId = id;
            expansionAnimation.reset();
        }
        return expansionPresenter;
    }

    /** Which of the viewer's seats the expansion screen focuses on. */
    private Player expansionViewer(GameTableBlockEntity table) {
        // Prefers the seat whose turn it is when the viewer holds it, then the lowest held seat; a
        // viewer holding no seat sees seat ONE.
        Set<Player> held = table.controlledSeats(viewer());
        if (held.contains(table.state().toMove())) {
            return table.state().toMove();
        }
        return held.stream().sorted().findFirst().orElse(Player.ONE);
    }

    // ===== Layout constants =====
    private static final int PIXELS_PER_UNIT = 2;
    private static final int MIN_UI_HEIGHT = 300;
    private static final int MAX_SQUARE = 48;
    private static final int MIN_SQUARE = 8;
    private static final int TABLE_SIDE = 384;
    private static final float TRUCO_FIGURE_W = 700f;
    private static final float TRUCO_FIGURE_H = 520f;
    private static final int MIN_TABLE_SIDE = 160;
    private static final int FRAME_PAD = 20;
    private static final int FRAME_PAD_SMALL = 8;
    private static final int BOARD_EDGE = 2;
    private static final int GAP = 12;
    private static final int MARGIN = 6;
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
    private static final int CARD_WIDTH = 48;
    private static final int CARD_HEIGHT = 68;
    private static final int BACK_WIDTH = 20;
    private static final int BACK_HEIGHT = 29;
    private static final int RAISE = 11;
    // Motion timings.
    private static final long SLIDE_MILLIS = 160;
    private static final long FADE_MILLIS = 220;
    private static final long POP_MILLIS = 150;
    private static final long FLIP_MILLIS = 240;
    private static final long DROP_MILLIS_PER_ROW = 45;
    private static final long FLIGHT_MILLIS = 220;
    private static final long CELEBRATION_MILLIS = 2600;
    private static final int RESULT_WIDTH = 220;

    /**
     * When centred is set, x is the horizontal centre rather than the left edge.
     */
    private record Line(TTFonts.Face face, Component text, int x, int top, int colour, boolean centred) {}

    private record Panel(int x0, int y0, int x1, int y1, List<Line> lines) {
        void add(TTFonts.Face face, Component text, int x, int top, int colour) {
            lines.add(new Line(face, text, x, top, colour, false));
        }

        void addCentred(TTFonts.Face face, Component text, int centreX, int top, int colour) {
            lines.add(new Line(face, text, centreX, top, colour, true));
        }

        /** Adds the text wrapped to the width, one line per row; returns the row count, at least one. */
        int addWrapped(Font font, TTFonts.Face face, Component text, int x, int top, int width, int colour) {
            // Lines are split after the face is applied so widths are measured in that face.
            List<FormattedText> rows = font.getSplitter().splitLines(face.apply(text), width, Style.EMPTY);
            int count = 0;
            for (FormattedText row : rows) {
                // Each row keeps only its plain string, so styling within the text is dropped and
                // only the recorded face remains; rows sit LINE (11 px) apart.
                lines.add(new Line(face, Component.literal(row.getString()), x, top + LINE * count, colour, false));
                count++;
            }
            // Text that yields no rows still reports one, so callers always advance by at least a
            // line.
            return Math.max(1, count);
        }
    }

    // ===== One-off animation =====
    private record Anim(Kind kind, Piece piece, Piece before,
            int from, int to, long start, long duration) {
        /**
         * Progress is clamped to 0..1, so a start time still in the future renders at the
         * beginning.
         */
        float progress(long now) {
            return Mth.clamp((float) (now - start) / duration, 0f, 1f);
        }

        boolean done(long now) {
            return now - start >= duration;
        }

        /** True when the piece should render at {@code to} rather than where it was —
            every travelling kind settles there; only a fade stays in place. */
        boolean covers(int square) {
            return kind != Kind.FADE && to == square;
        }
    }

    /** A card moving between two screen rectangles. */
    private record Flight(Card card, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1, long start,
            int turn) {
        /**
         * Flights built without a turn use turn 0.
         */
        Flight(Card card, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1, long start) {
            this(card, x0, y0, w0, h0, x1, y1, w1, h1, start, 0);
        }

        float progress(long now) {
            // Flights always last FLIGHT_MILLIS; at 110 ms a card is halfway.
            return Mth.clamp((now - start) / (float) FLIGHT_MILLIS, 0f, 1f);
        }

        boolean done(long now) {
            return now - start >= FLIGHT_MILLIS;
        }
    }

    private static final int[] CONFETTI = {0xFFE7C27A,
            0xFFF7F1E3, 0xFF40E060, 0xFFD9866A, 0xFF3A4EB4,
            0xFFFFD24A};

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
    private final BlockPos pos;

    private final Identifier dimension;

    // Per-frame layout.
    private float scale = 1f;
    private int square = MAX_SQUARE;
    private int rowHeight = square;
    private float cardScale = 1f;
    private int framePad = FRAME_PAD;
    private int boardX, boardY, boardWidth, boardHeight;
    private int frameX, frameY, frameWidth, frameHeight;
    private int railX, railY, railHeight;
    private boolean compact;
    private final List<Panel> panels = new ArrayList<>();
    // Board interaction state.
    private boolean flipped;
    /**
     * -1 means no square is selected.
     */
    private int selected = -1;
    /**
     * Integer.MIN_VALUE in both means no mouse position is captured.
     */
    private int captureMouseX = Integer.MIN_VALUE, captureMouseY = Integer.MIN_VALUE;
    private List<Move> targets = List.of();

    private List<Move> choices = List.of();

    private Component notice;
    private long noticeUntil;
    private long returnedSeen = -1;
    private AbstractWidget startButton;
    private Component startRefusal;
    private String syncKey = "";
    private String interactionKey;
    private GameState previous;
    private String previousGame = "";
    private int previousMoves;
    private boolean previousOver;
    private boolean watching;
    /** The result identity the viewer dismissed. */
    private String dismissedResult = "";
    /** Whether the result panel is shown this frame. */
    private boolean resultShown;
    private int resultX, resultY, resultWidth, resultHeight;
    private long celebrationStart = -1;

    private final List<Anim> anims = new ArrayList<>();
    private final List<Flight> flights = new ArrayList<>();
    private Card discardUnder;
    private Card handArriving;
    private Card askCard;
    private final List<Card> passPicks = new ArrayList<>();
    private boolean rulesOpen;
    private int rulesPage;
    private int rulesExample;
    private final List<GuideButton> rulesSteps = new ArrayList<>();
    private int rulesTextScroll;
    private int rulesTextMaxScroll;
    private int rulesX;
    private int rulesY;
    private int rulesWidth;
    private int rulesHeight;
    private final List<RailButton> rulesWidgets = new ArrayList<>();
    private RailButton rulesPrev, rulesNext;
    private static final int ASK_GLOW = 0x50F5D585;
    private static final int SELECTED_CARD = 0xFFF5D585;
    private static final int RULES_WIDTH = 540;
    private static final int RULES_HEIGHT = 400;
    private static final int FIGURE_GAP = 10;
    private static final int DIM = 0xA0000000;
    private boolean noDiscard, noPiles;
    /** Whether the tray is open. */
    private boolean trayOpen;
    /** When the open state last flipped, and the openness it flipped from, for the slide clock. */
    private long trayChanged;
    private float trayFrom;
    private int trayX, trayY, trayWidth, trayHeight;
    private TrayIconButton trayHandle;

    public GameTableScreen(BlockPos pos) {
        super(Component.translatable("screen.obvora.game_table"));
        this.pos = pos;
        // The dimension is fixed when the screen opens; table() then refuses to read a
        // same-position block in any other dimension.
        dimension = Minecraft.getInstance().level.dimension().identifier();
    }

    /**
     * Empty when there is no level, when the client has moved to another dimension, or when the
     * block at pos is no longer a game table, so every caller must handle the table disappearing
     * while the screen is open.
     */
    private Optional<GameTableBlockEntity> table() {
        ClientLevel level = Minecraft.getInstance().level;
        if (level != null && level.dimension().identifier().equals(dimension)
                && level.getBlockEntity(pos) instanceof GameTableBlockEntity table) {
            return Optional.of(table);
        }
        return Optional.empty();
    }

    private UUID viewer() {
        return Minecraft.getInstance().player.getUUID();
    }

    /**
     * Not pausing keeps a singleplayer world ticking, so table updates keep arriving while the
     * screen is open.
     */
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void removed() {
        // The flag is cleared before sending, so the stop-watching message goes out once even if
        // removal happens again.
        if (watching) {
            watching = false;
            send(TableActionPayload.watch(dimension, pos, false));
        }
        super.removed();
    }

    private boolean canManage(GameTableBlockEntity table) {
        // Table owners and players with gamemaster command permission may manage the table.
        return table.isOwner(viewer())
                || Minecraft.getInstance().player.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
    }

    private static boolean isOnline(GameTableBlockEntity table, Player seat) {
        UUID holder = table.seat(seat);
        // A seat counts as online only when it has a holder and that holder is in the connection's
        // player list; no connection means offline.
        return holder != null && Minecraft.getInstance().getConnection() != null
                && Minecraft.getInstance().getConnection().getPlayerInfo(holder) != null;
    }

    // Eased tray openness over 320 ms (smoothstep).
    private float trayProgress() {
        // Smoothstep: 80 ms in gives t = 0.25 and eases to 0.15625; 160 ms gives exactly 0.5.
        float t = Mth.clamp((Util.getMillis() - trayChanged) / 320f, 0f, 1f);
        t = t * t * (3f - 2f * t);
        return Mth.lerp(t, trayFrom, trayOpen ? 1 : 0);
    }

    private void toggleTray() {
        // The current eased openness is captured before flipping, so reversing mid-slide starts
        // from where the tray is instead of jumping.
        trayFrom = trayProgress();
        trayOpen = !trayOpen;
        trayChanged = Util.getMillis();
        // Widgets are rebuilt so the tray's buttons match the new open state.
        rebuildWidgets();
    }

    private record TraySlot(TrayIconButton button, int x, int y, boolean enabled) {}
    private final List<TraySlot> traySlots = new ArrayList<>();

    private Player headerTurn, headerPrevious;
    private long headerChanged;
}
