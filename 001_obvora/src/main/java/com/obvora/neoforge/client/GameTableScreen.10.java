package com.obvora.neoforge.client;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

public class GameTableScreen extends PortScreen {

    private final BoardZoom boardZoom = new BoardZoom();
    private boolean historyOpen;
    private final List<ExpansionCanvas.Hit> expansionHits = new ArrayList<>();
    private String expansionLayout = "";
    private final ExpansionCardAnimation expansionAnimation = new ExpansionCardAnimation();

    /** A panel on the rail is a box holding lines of text. */
    private record Line(TTFonts.Face face, Component text, int x, int top, int colour, boolean centred) {}
    private record Panel(int x0, int y0, int x1, int y1, List<Line> lines) {
        void add(TTFonts.Face face, Component text, int x, int top, int colour) {
            lines.add(new Line(face, text, x, top, colour, false));
        }
        void addCentred(TTFonts.Face face, Component text, int centreX, int top, int colour) {
            lines.add(new Line(face, text, centreX, top, colour, true));
        }
        /** Lays a long line out as several, returning how many rows it became. */
        int addWrapped(Font font, TTFonts.Face face, Component text, int x, int top, int width, int colour) {
            // Each wrapped row is stored as plain text in the face and placed 11 px below the
            // previous one. Three rows at top 20 land at 20, 31 and 42.
            List<FormattedText> rows = font.getSplitter().splitLines(face.apply(text), width, Style.EMPTY);
            int count = 0;
            for (FormattedText row : rows) {
                lines.add(new Line(face, Component.literal(row.getString()), x, top + 11 * count, colour, false));
                count++;
            }
            // At least 1 is returned even if the splitter yields no rows, so callers always
            // advance one row.
            return Math.max(1, count);
        }
    }
    // Factor applied to everything the screen draws; mouse positions are divided by it.
    private float scale = 1.0f;

    /**
     * Cell sizes in scaled units; they start at 48.
     */
    private int square = 48, rowHeight = 48;
    private int boardX, boardY, boardWidth, boardHeight;
    private int frameX, frameY, frameWidth, frameHeight, railX, railY, railHeight;
    private final List<Panel> panels = new ArrayList<>();

    /** The selected square, or -1 when none is. */
    private int selected = -1;
    /**
     * Integer.MIN_VALUE means no fixed position is set. A set position only replaces the real
     * mouse while CaptureRun is capturing.
     */
    private int captureMouseX = Integer.MIN_VALUE, captureMouseY = Integer.MIN_VALUE;
    private List<Move> choices = List.of();
    private boolean resultShown;
    private boolean rulesOpen;
    private final List<RailButton> rulesWidgets = new ArrayList<>();

    private final List<TraySlot> traySlots = new ArrayList<>();

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int guiMouseX, int guiMouseY, float partialTick) {
        boardZoom.begin(graphics);
        // Mouse positions are mapped through the zoom view first and then divided by scale,
        // because everything below is drawn under a pose scaled by that factor.
        int mouseX = (int) (boardZoom.view.x(guiMouseX) / scale);
        int mouseY = (int) (boardZoom.view.y(guiMouseY) / scale);
        if (CaptureRun.isCapturing() && captureMouseX != Integer.MIN_VALUE) {
            mouseX = captureMouseX; mouseY = captureMouseY;
        }
        // Everything up to the matching popMatrix is in scaled coordinates.
        graphics.pose().pushMatrix();
        graphics.pose().scale(scale, scale);
        Optional<GameTableBlockEntity> maybe = table();
        if (maybe.isPresent()) {
            GameTableBlockEntity table = maybe.get();
            checkSync(table);
            purgeFinished();
            // This is a drop shadow offset 4 px right and 6 px down behind the frame.
            graphics.fill(frameX + 4, frameY + 6, frameX + frameWidth + 4, frameY + frameHeight + 6, 0x60000000);
            if (nativeArt()) {
                // The tray is hidden while the result is shown.
                if (!resultShown) {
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
                // The rail shadow uses the same fixed 150 px width that drawRail draws.
                graphics.fill(railX + 4, railY + 6, railX + 150 + 4, railY + railHeight + 6, 0x60000000);
                drawWood(graphics, frameX, frameY, frameWidth, frameHeight);
            }
            // The board is drawn inside the outline layer so the hovered part gets outlined.
            SelectionOutline.begin(mouseX, mouseY, !rulesOpen && choices.isEmpty() && !resultShown);
            // Reset every frame, so a layout from an earlier frame does not survive once the rules
            // stop being supported.
            expansionLayout = "";
            if (ExpansionPresenters.supports(table.rules().id())) {
                ExpansionPresenter activePresenter = presenter(table.rules().id());
                ExpansionCanvas canvas = new ExpansionCanvas(graphics, font,
                        boardX, boardY, boardWidth, boardHeight, expansionHits);
                canvas.mouseX = mouseX; canvas.mouseY = mouseY;
                expansionAnimation.begin(table.stateKey());
                canvas.animation = expansionAnimation;
                Player shown = expansionViewer(table);
                // Truco lays out its card table first. The presenter receives the resulting
                // anchors, and the viewpoint then follows the anchors' viewer instead of
                // expansionViewer.
                if (activePresenter instanceof TrucoPresenter truco
                        && table.state() instanceof TrucoState s) {
                    var anchors = drawSpanishCardTable(graphics, s, truco,
                            trucoViewer(table, s), table.canMove(viewer()), 0, uiWidth());
                    truco.anchors(anchors);
                    shown = viewpoint(anchors.viewer());
                }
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
            drawCelebration(graphics);
            if (resultShown) drawResult(graphics, table);
        }
        if (rulesOpen && maybe.isPresent()) {
            drawRules(graphics, maybe.get());
        }
        // && binds tighter than ||. A widget is skipped when it is a tray-slot button under native
        // art, or when the rules are open and it is not one of the rules widgets.
        for (Renderable renderable : children().stream().filter(Renderable.class::isInstance)
                .map(Renderable.class::cast).toList()) {
            if (nativeArt() && traySlots.stream().anyMatch(slot -> slot.button() == renderable)
                    || rulesOpen && !rulesWidgets.contains(renderable)) {
                continue;
            }
            renderable.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        // The move picker is drawn after the widgets so it sits above them.
        if (maybe.isPresent() && !choices.isEmpty() && !rulesOpen) {
            // The picker is drawn through the outline layer as well.
            SelectionOutline.begin(mouseX, mouseY, true);
            drawChoicePicker(graphics, maybe.get(), mouseX, mouseY);
            SelectionOutline.finish(graphics);
        }
        // Button labels are drawn after the picker check so they overlay the buttons. They are
        // skipped while a choice is pending.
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
        graphics.pose().popMatrix();
        // The zoom layer gets raw GUI mouse coordinates and the unscaled width and height.
        boardZoom.end(graphics, font, width, height, guiMouseX, guiMouseY);
    }

    /**
     * There is a floor of 2 px. Square 48 gives 6.
     */
    private int pitPad() {
        return Math.max(2, square / 8);
    }

    /** The two stores sit at squares 7 and 8. */
    private static boolean isStore(int square) {
        return square == 7 || square == 8;
    }

    private void drawHeap(GuiGraphicsExtractor graphics, GameRules rules, GameState state, int index, int x) {
        int count = state.countAt(index);
        boolean store = isStore(index);
        if (nativeArt()) {
            NativeMancalaArt.stones(graphics, x, store ? boardY : screenY(rules, index), square,
                    store ? boardHeight : rowHeight, count, store);
            return;
        }
        // A store is centred vertically on the whole board; pits use their row position.
        int top = store ? boardY + (boardHeight - square) / 2 : screenY(rules, index);
        int size = square / 2;
        Piece piece = state.pieceAt(index);
        if (piece != null) {
            drawPiece(graphics, rules.id(), piece, x + (square - size) / 2, top + square / 8, size);
        }
        // Stores always show their count, including 0. Pits show it only when it is non-zero.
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
            NativeBackgammonArt.background(graphics, boardX, boardY, boardWidth, boardHeight);
        } else {
            graphics.fill(boardX, boardY, right, bottom, -2509972);
        }
        int barX = screenX(rules, 6);
        int trayX = screenX(rules, 13);
        if (nativeArt()) {
            NativeBackgammonArt.lane(graphics, barX, boardY, square, boardHeight, false);
            NativeBackgammonArt.lane(graphics, trayX, boardY, square, boardHeight, true);
        } else {
            graphics.fill(barX, boardY, barX + square, bottom, -11915756);
            graphics.fill(trayX, boardY, trayX + square, bottom, -11915756);
        }
        for (int point = 1; point <= 24; point++) {
            int index = BackgammonState.squareOf(point);
            int x = screenX(rules, index);
            int y = screenY(rules, index);
            // A point counts as top-half when its y lies above the board's vertical middle.
            boolean top = y < boardY + boardHeight / 2;
            int colour = point % 2 == 0 ? -3627670 : -8762846;
            if (nativeArt()) {
                NativeBackgammonArt.point(graphics, x, y, square, rowHeight, !top, point % 2 == 0);
            } else {
                triangle(graphics, x + 1, y, square - 2, rowHeight, !top, colour);
            }
            if (index == lastFrom || index == lastTo) {
                // Native last-move marks cover 72% of the row, at least 1 px. With row 48 that is
                // 34 px, anchored at the point's base.
                int markHeight = nativeArt() ? Math.max(1, rowHeight * 72 / 100) : rowHeight;
                int markY = top ? y : y + rowHeight - markHeight;
                triangle(graphics, x + 1, markY, square - 2, markHeight, !top, 1644155466);
            }
        }
        // Checker size is capped by both the square width and a fifth of the row. With 48 and 48
        // it is min(46, 9) = 9.
        int checker = Math.min(square - 2, rowHeight / 5);
        for (int index = 0; index < rules.squareCount(); index++) {
            int count = state.countAt(index);
            Piece piece = state.pieceAt(index);
            int x = screenX(rules, index);
            int y = screenY(rules, index);
            boolean top = y < boardY + boardHeight / 2;
            boolean marked = index == selected;
            // An existing mark is kept first, then a target, then a square with single-step moves.
            // The hint cases apply only when nothing is selected.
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
                        index == selected ? -1879056310 : 1614864480);
            }
            // Targets get a second fill over any mark.
            if (isTarget(index)) {
                graphics.fill(x + 1, y + 1, x + square - 1, y + rowHeight - 1, -1941905312);
            }
            if (count != 0 && piece != null) {
                if (nativeArt()) {
                    // Squares 6 and 20 are drawn as bar stacks, and 13 and 27 as borne-off stacks.
                    boolean bar = index == 6 || index == 20;
                    boolean off = index == 13 || index == 27;
                    // Leave room on the bar for the dice drawn in its middle.
                    int clear = bar && state instanceof BackgammonState game && game.isRolled()
                            ? nativeDiceHeight(game) / 2 + 4 : 0;
                    NativeBackgammonArt.stack(graphics, x, y + (bar && !top ? clear : 0), square,
                            Math.max(1, rowHeight - clear), count, piece.owner(), top, off, bar);
                } else {
                    // At most five checkers are drawn per point.
                    int shown = Math.min(count, 5);
                    for (int i = 0; i < shown; i++) {
                        int cy = top ? y + 2 + i * checker : y + rowHeight - 2 - (i + 1) * checker;
                        drawChecker(graphics, x + (square - checker) / 2, cy, checker, piece.owner());
                    }
                    // Any extra count is printed over the last drawn checker, whose y this
                    // recomputes.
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
        SelectionOutline.paint(graphics, () -> drawDice(graphics, state, barX));
    }

    /** Fills a triangle row by row, pointing up or down. */
    private static void triangle(GuiGraphicsExtractor graphics, int x, int y, int w, int h, boolean up, int colour) {
        for (int row = 0; row < h; row++) {
            // The inset grows toward the apex, so the shape narrows to a point at the top when up
            // is set. With w=46 and h=48 the apex row is 2 px wide.
            int from = up ? h - 1 - row : row;
            int inset = w * from / (2 * h);
            graphics.fill(x + inset, y + row, x + w - inset, y + row + 1, colour);
        }
    }

    private static void drawChecker(GuiGraphicsExtractor graphics, int x, int y, int size, Player owner) {
        int radius = size / 2;
        int cx = x + radius, cy = y + radius;
        // When the outline layer takes the disc, it is handed a callback that redraws this
        // checker, and nothing is drawn now.
        if (SelectionOutline.deferDisc(graphics, cx, cy, radius, () -> drawChecker(graphics, x, y, size, owner))) {
            return;
        }
        disc(graphics, cx, cy, radius, owner == Player.ONE ? -990008 : -14017262);
        ring(graphics, cx, cy, radius, Math.max(1, size / 10), owner == Player.ONE ? -14017262 : -990008);
    }

    private void drawDice(GuiGraphicsExtractor graphics, GameState state, int barX) {
        if (!(state instanceof BackgammonState game) || !game.isRolled()) return;
        if (nativeArt()) {
            int[] rolled = game.roll();
            // A double gives four dice slots, all showing rolled[0].
            boolean doubles = rolled.length == 2 && rolled[0] == rolled[1];
            // Otherwise there is one slot per rolled value.
            int slots = doubles ? 4 : rolled.length;
            int size = nativeDiceSize();
            int gap = 2;
            // Two dice sit side by side, centred in the bar lane.
            int startX = barX + (square - (size * 2 + gap)) / 2;
            int startY = boardY + (boardHeight - nativeDiceHeight(game)) / 2;
            List<Integer> remaining = new ArrayList<>(game.remaining());
            // Dice laid out two per row; a die whose value is no longer remaining is drawn spent.
            for (int i = 0; i < slots; i++) {
                int value = rolled[doubles ? 0 : i];
                // Passing Integer.valueOf makes this remove(Object) rather than remove(int index).
                // Each remaining value is used up once, so with doubles and remaining [5, 5] the
                // first two dice are live and the last two are drawn spent.
                boolean spent = !remaining.remove(Integer.valueOf(value));
                NativeBackgammonArt.die(graphics, startX + i % 2 * (size + gap), startY + i / 2 * (size + gap),
                        size, value, spent);
            }
            return;
        }
        List<Integer> left = game.remaining();
        // The die is at least 8 px.
        int size = Math.max(8, square * 3 / 4);
        int gap = Math.max(2, size / 6);
        // The dice column height is computed with no gap after the last die. With no dice it is 0.
        int total = left.size() * size + Math.max(0, left.size() - 1) * gap;
        int y = boardY + (boardHeight - total) / 2;
        for (int die : left) {
            drawDie(graphics, barX + (square - size) / 2, y, size, die);
            y += size + gap;
        }
    }

    /**
     * Two dice plus the 2 px gap fit inside a square. With square 48 each die is 21 px, so the
     * pair spans 44.
     */
    private int nativeDiceSize() {
        return Math.max(1, (square - 6) / 2);
    }

    private int nativeDiceHeight(BackgammonState game) {
        int[] rolled = game.roll();
        // Doubles stack four dice in two rows; otherwise there is one row.
        int rows = rolled.length == 2 && rolled[0] == rolled[1] ? 2 : 1;
        return rows * nativeDiceSize() + (rows - 1) * 2;
    }

    private static void drawDie(GuiGraphicsExtractor graphics, int x, int y, int size, int pips) {
        graphics.fill(x + 2, y + 2, x + size + 2, y + size + 2, 0x60000000);
        graphics.fill(x, y, x + size, y + size, -15066598);
        graphics.fill(x + 1, y + 1, x + size - 1, y + size - 1, -527901);
        // Pips sit on a 3x3 grid. Size 36 gives dot 6 at offsets 6, 15 and 24.
        int dot = Math.max(2, size / 6);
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
            // Six, and any other value, uses the two-column layout.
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
        graphics.fillGradient(x, y, x + w, y + h, -8697050, -10865640);
        // Grain lines every five pixels.
        for (int gx = x + 5; gx < x + w - 3; gx += 5) {
            graphics.fill(gx, y + 3, gx + 1, y + h - 3, 436207616);
        }
        graphics.fill(x, y, x + w, y + 2, -12966892);
        graphics.fill(x, y + h - 2, x + w, y + h, -12966892);
        graphics.fill(x, y, x + 2, y + h, -12966892);
        graphics.fill(x + w - 2, y, x + w, y + h, -12966892);
        graphics.fill(x + 2, y + 2, x + w - 2, y + 3, -6657476);
        graphics.fill(x + 2, y + h - 3, x + w - 2, y + h - 2, -6657476);
        graphics.fill(x + 2, y + 2, x + 3, y + h - 2, -6657476);
        graphics.fill(x + w - 3, y + 2, x + w - 2, y + h - 2, -6657476);
    }

    private void drawRail(GuiGraphicsExtractor graphics) {
        drawWood(graphics, railX, railY, 150, railHeight);
        for (Panel panel : panels) {
            graphics.fill(panel.x0(), panel.y0(), panel.x1(), panel.y1(), -4945330);
            graphics.fill(panel.x0() + 1, panel.y0() + 1, panel.x1() - 1, panel.y1() - 1, -923960);
            // The scissor bounds are multiplied by scale to match the scaled pose the panels are
            // drawn under.
            boardZoom.scissor(graphics, (panel.x0() + 1) * scale, (panel.y0() + 1) * scale,
                    (panel.x1() - 1) * scale, (panel.y1() - 1) * scale);
            for (Line line : panel.lines()) {
                if (line.centred()) {
                    TTFonts.drawCentred(graphics, font, line.face(), line.text(), line.x(), line.top(), line.colour());
                } else {
                    TTFonts.draw(graphics, font, line.face(), line.text(), line.x(), line.top(), line.colour());
                }
            }
            // The clip is released after each panel, so the next panel's fill is not clipped.
            graphics.disableScissor();
        }
    }

    private void drawBoard(GuiGraphicsExtractor graphics, GameTableBlockEntity table) {
        graphics.fill(boardX - 2, boardY - 2, boardX + boardWidth + 2, boardY + boardHeight + 2, -12966892);
        // Hints are shown only when nothing is selected and the viewer may move.
        boolean hints = selected < 0 && table.canMove(viewer());
        drawPosition(graphics, table.rules(), table.state(), hints, table.lastFrom(), table.lastTo(), true, true);
    }

}
