/*
 * Runs a three-stage practice lesson for a game table on the client by trading action payloads for
 * view payloads with the server. Each user action goes through send, which keeps one request as
 * pending and greys out the inputs; tick resends it every 20 ticks until receive accepts a newer
 * view, and closes the screen after 200 ticks. receive parses the view into a GameState, updates
 * stage, outcome and feedback, drops local selection and rebuilds widgets. init picks one of three
 * layouts: a presenter canvas with hit targets, a row of cards, or a square grid. Drawing and
 * mouse input both pass through a BoardZoom view transform.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Suit;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.PracticeActionPayload;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.platform.Platform;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import org.lwjgl.glfw.GLFW;

/**
 * Layout fields are recomputed by init on every rebuild; the lesson fields change only in receive,
 * choose and the key handlers.
 */
public final class PracticeScreen extends PortScreen {
    /**
     * The screen returned to by onClose, but only while the table is still playable and in reach.
     */
    private final GameTableScreen parent;
    private final BoardZoom boardZoom = new BoardZoom();
    private final Identifier dimension;
    private final BlockPos pos;
    private final String game;
    /**
     * Random for each screen instance; receive drops any view that carries a different session.
     */
    private final UUID session = UUID.randomUUID();
    /**
     * Rebuilt by init; a cell's index is its board square, its hand position, or its suit index
     * while the suit picker is open.
     */
    private final List<Cell> cells = new ArrayList<>();
    /**
     * After init the order is hint, reset, previous, next, back; Tab cycling walks this order,
     * with an extra slot for the board.
     */
    private final List<Button> controls = new ArrayList<>();

    private GameState state;
    /**
     * Starts at -1 so the first view, at any revision of 0 or more, passes the staleness check in
     * receive.
     */
    private int revision = -1;
    /**
     * Outcome 0 means play is open and inputs are enabled; 2 enables Next and the green feedback
     * colour.
     */
    private int outcome, stage;
    /**
     * Non-empty while the promotion dialog is open, which also disables every cell.
     */
    private List<Move> promotionChoices = List.of();
    private final List<Button> promotionButtons = new ArrayList<>();
    /**
     * A key suffix for lessonText; while it is "objective" no feedback line is drawn.
     */
    private String feedback = "objective";
    private boolean hinted, started;
    /**
     * The action awaiting a reply; while set, send ignores new actions and all move inputs are
     * disabled.
     */
    private PracticeActionPayload pending;
    /**
     * selected is a board square, or -1 for none, in grid games, and the chosen card id while the
     * suit picker is open. focusSquare 4 is the chess default, which receive restores after START
     * and RESET.
     */
    private int waitingTicks, selected = -1, focusSquare = 4;
    private int boardX, boardY, cellSize, columns = 8, rows = 8, cardWidth, cardHeight, handY;
    /**
     * True after an eight is picked: the hand row is replaced by four suit buttons.
     */
    private boolean suitPicker;
    private ExpansionPresenter presenter;
    /**
     * Handed to every ExpansionCanvas while drawing; hitFocus indexes into it for keyboard focus
     * and activation.
     */
    private final List<ExpansionCanvas.Hit> practiceHits = new ArrayList<>();
    /**
     * Invisible button over the canvas so it can hold focus and react to Enter; its contents draw
     * nothing.
     */
    private Button surface;
    private int hitFocus;
    /**
     * NaN means no free keyboard pointer; shift with the arrow keys sets one inside the focused
     * hit.
     */
    private double keyboardX = Double.NaN, keyboardY = Double.NaN;
    private int canvasX, canvasY, canvasWidth, canvasHeight;
    /**
     * Canvas units per GUI pixel apply only to the truco table; the other games draw unscaled.
     */
    private float tableScale = 1f;

    PracticeScreen(GameTableScreen parent, Identifier dimension, BlockPos pos, String game) {
        super(text("title", Component.translatable("game.obvora." + game)));
        this.parent = parent;
        this.dimension = dimension;
        this.pos = pos;
        this.game = game;
        // Chess, connect four and crazy eights get the built-in grid or hand rendering (null
        // presenter); every other game gets an expansion presenter when one is supported,
        // otherwise the legacy practice presenter.
        this.presenter = Set.of("chess", "connect_four", "crazy_eights").contains(game) ? null
                : ExpansionPresenters.supports(game) ? ExpansionPresenters.create(game) : new PracticeLegacyPresenter();
    }

    /**
     * Every practice string lives under the practice.obvora key prefix.
     */
    static Component text(String key, Object... args) {
        return Component.translatable("practice.obvora." + key, args);
    }

    private Component lessonText(String key) {
        // Stage 0, and the "invalid" and "choose_suit" keys, take no step prefix. For example,
        // chess at stage 2 with key "objective" gives practice.obvora.chess.step2.objective,
        // and at stage 0 it gives practice.obvora.chess.objective.
        return text(game + "." + ((stage == 0 || key.equals("invalid") || key.equals("choose_suit")) ? "" : "step" + stage + ".") + key);
    }

    /**
     * Runs on first open and on every rebuildWidgets, so all widget lists and focus are rebuilt
     * from the current fields each time.
     */
    @Override protected void init() {
        boardZoom.view.resize(width, height);
        cells.clear();
        controls.clear();
        promotionButtons.clear();
        surface = null;
        if (presenter != null) practiceHits.clear();
        // Keeps 182 pixels for the title, text lines and button rail, with at least 64 for the
        // play area.
        int areaHeight = Math.max(64, height - 182);
        columns = game.equals("connect_four") ? 7 : 8;
        rows = game.equals("connect_four") ? 6 : 8;
        // Cells are 8 to 38 pixels. Example: a 480x320 screen gives an area of 138, chess cells of
        // min(55, 17) = 17, boardX = (480 - 136) / 2 = 172, boardY = 64 + 1 = 65.
        cellSize = Math.max(8, Math.min(38, Math.min((width - 40) / columns, areaHeight / rows)));
        boardX = (width - cellSize * columns) / 2;
        boardY = 64 + Math.max(0, (areaHeight - cellSize * rows) / 2);

        if (presenter != null) {
            // The canvas keeps a 640x416 aspect ratio below the wrapped objective.
            canvasY = 40 + Math.min(3, font.split(lessonText("objective"), Math.max(80, width - 48)).size()) * 10;
            canvasHeight = Math.max(64, height - 88 - canvasY);
            // Example: height 320 and canvasY 50 give a height of 182 and a width of min(width -
            // 32, 280); with a wide screen that is 280, and 280 * 416 / 640 gives 182 back.
            canvasWidth = Math.min(width - 32, canvasHeight * 640 / 416);
            canvasHeight = canvasWidth * 416 / 640;
            canvasX = (width - canvasWidth) / 2;
            // The truco table instead fills the full width and height, with no fixed aspect ratio.
            if (game.equals("truco")) {
                canvasX = 16;
                canvasWidth = width - 32;
                canvasHeight = Math.max(64, height - 88 - canvasY);
                double guiScale = minecraft.getWindow().getGuiScale();
                // Aims for 2 framebuffer pixels per table unit, then drops to 1 if the table would
                // be smaller than 540x300 units. Example: GUI scale 3 gives 0.667; a height of 180
                // / 0.667 = 270 is below 300, so the scale becomes 0.333.
                tableScale = (float) (2d / guiScale);
                if (canvasWidth / tableScale < 540 || canvasHeight / tableScale < 300) tableScale = (float) (1d / guiScale);
            }
            surface = addRenderableWidget(new Button(canvasX, canvasY, canvasWidth, canvasHeight,
                    text("board_controls"), button -> activateHit(), Button.DEFAULT_NARRATION) {
                @Override protected void extractContents(GuiGraphicsExtractor graphics, int mx, int my, float partial) { }
            });
        } else if (state instanceof CardGameState cards) {
            // The row holds one cell per card in hand, or the four suits.
            columns = suitPicker ? 4 : cards.hand(Player.ONE).size();
            // Cards keep a 96:136 ratio. The hand sits below the half-height opponent backs, an 8
            // pixel gap, the discard card and a 10 pixel gap.
            rows = 1; cardHeight = Math.max(24, Math.min(100, (areaHeight - 18) * 2 / 5));
            cardWidth = cardHeight * 96 / 136; boardY = 64; handY = boardY + cardHeight / 2 + 8 + cardHeight + 10;
            int w = suitPicker ? Math.min(76, (width - 56) / 4) : cardWidth;
            // Centres the row: the total width is columns * (w + 8) minus the trailing 8 pixel
            // gap.
            boardX = (width - columns * (w + 8) + 8) / 2;
            for (int i = 0; i < columns; i++) {
                Cell c = new Cell(i, boardX + i * (w + 8), handY, w, suitPicker ? 38 : cardHeight);
                // Cells take input only while play is open, nothing is pending and no promotion
                // dialog is shown.
                c.active = outcome == 0 && pending == null && promotionChoices.isEmpty();
                cells.add(addRenderableWidget(c));
            }
        } else if (state != null) {
            for (int i = 0; i < columns * rows; i++) {
                int x = boardX + (i % columns) * cellSize;
                // Rows are flipped so square 0 sits bottom-left and square = rank * columns +
                // file. Example: chess square 12 is file 4, rank 1, drawn at boardY + 6 *
                // cellSize.
                int y = boardY + (rows - 1 - i / columns) * cellSize;
                Cell c = new Cell(i, x, y, cellSize, cellSize);
                c.active = outcome == 0 && pending == null && promotionChoices.isEmpty();
                cells.add(addRenderableWidget(c));
            }
        }

        // Three rail buttons 54 to 130 pixels wide, with two 8 pixel gaps, centred on the screen.
        int w = Math.max(54, Math.min(130, (width - 40) / 3));
        int left = (width - w * 3 - 16) / 2;
        controls.add(addRenderableWidget(new RailButton(left, height - 30, w, 20, text("hint"),
                RailButton.Kind.PLAIN, b -> send(PracticeActionPayload.Action.HINT, -1, -1, ""))));
        controls.add(addRenderableWidget(new RailButton(left + w + 8, height - 30, w, 20, text("reset"),
                RailButton.Kind.PLAIN, b -> send(PracticeActionPayload.Action.RESET, -1, -1, ""))));
        controls.add(addRenderableWidget(new RailButton(left + w * 2 + 16, height - 30, w, 20, text("back"),
                RailButton.Kind.GOLD, b -> onClose())));
        // Hint and reset need a loaded state and no request in flight.
        controls.get(0).active = state != null && pending == null;
        controls.get(1).active = state != null && pending == null;
        // Back moves behind the lesson navigation buttons in Tab order.
        Button back = controls.remove(2);
        RailButton previous = addRenderableWidget(new RailButton(12, 12, 76, 18, text("previous"),
                RailButton.Kind.PLAIN, b -> send(PracticeActionPayload.Action.PREVIOUS, -1, -1, "")));
        RailButton next = addRenderableWidget(new RailButton(width - 88, 12, 76, 18, text("next"),
                RailButton.Kind.GOLD, b -> send(PracticeActionPayload.Action.NEXT, -1, -1, "")));
        previous.active = state != null && pending == null && stage > 0;
        // Next opens only after a success outcome and never past the third stage.
        next.active = state != null && pending == null && outcome == 2 && stage + 1 < 3;
        controls.add(previous); controls.add(next); controls.add(back);
        if (!promotionChoices.isEmpty()) {
            // Promotion buttons sit 56 pixels apart, centred across the middle of the screen.
            int choicesLeft = (width - promotionChoices.size() * 56) / 2;
            for (int i = 0; i < promotionChoices.size(); i++) {
                Move m = promotionChoices.get(i);
                Button b = addRenderableWidget(new RailButton(choicesLeft + i * 56, height / 2 - 10, 54, 20, text("piece." + m.promotion()),
                        RailButton.Kind.GOLD, button -> sendMove(m)));
                b.active = pending == null;
                promotionButtons.add(b);
            }
        }
        // The cell count can shrink between rebuilds, such as a hand losing a card, so the saved
        // focus is clamped back into range.
        focusSquare = Math.clamp(focusSquare, 0, Math.max(0, cells.size() - 1));
        // Focus goes to the canvas, then to the remembered cell, then to Reset (controls index 1);
        // an open promotion dialog overrides all of these.
        if (surface != null && outcome == 0) setFocused(surface);
        else if (!cells.isEmpty() && outcome == 0) setFocused(cells.get(focusSquare));
        else setFocused(controls.get(1));
        if (!promotionButtons.isEmpty()) setFocused(promotionButtons.get(0));
        // init reruns on every rebuild, so the started flag makes START go out once for each
        // screen.
        if (!started) { started = true; send(PracticeActionPayload.Action.START, -1, -1, ""); }
    }

    private void send(PracticeActionPayload.Action action, int from, int to, String part) {
        // Only one request is ever in flight; later actions are dropped until a view clears
        // pending.
        if (pending != null) return;
        pending = new PracticeActionPayload(dimension, pos, session, revision, action, from, to, part);
        waitingTicks = 0;
        Platform.sendToServer(pending);
        // START is sent from inside init, which is already laying out widgets, so only the other
        // actions rebuild here to grey out the inputs.
        if (action != PracticeActionPayload.Action.START) rebuildWidgets();
    }

    public void receive(PracticeViewPayload p) {
        if (!session.equals(p.session())) return;
        // A closed view ends the session: the player sees an overlay notice and the screen leaves.
        if (p.closed()) {
            if (minecraft.player != null) minecraft.player.sendOverlayMessage(text("unavailable"));
            onClose();
            return;
        }
        // Drops views for another game, older revisions, and repeats of the current revision when
        // nothing is pending. A pending non-START action also rejects any revision not newer than
        // the one it carried. Example: a MOVE sent at revision 5 ignores a view at 5 and accepts
        // one at 6.
        if (!game.equals(p.game()) || p.revision() < revision
                || (pending == null && p.revision() == revision)
                || (pending != null && pending.action() != PracticeActionPayload.Action.START
                && p.revision() <= pending.revision())) return;
        GameState newState;
        // A view that fails to parse closes the screen rather than showing a broken board.
        try { newState = Games.require(game).parse(p.view()); }
        catch (IllegalArgumentException invalid) { onClose(); return; }
        // A stage change or a reset counts as a fresh exercise and gets a new presenter; any other
        // view only resets the existing one.
        boolean newExercise = stage != p.stage()
                || pending != null && pending.action() == PracticeActionPayload.Action.RESET;
        revision = p.revision(); outcome = p.outcome(); stage = p.stage();
        if (pending != null
                && (pending.action() == PracticeActionPayload.Action.RESET
                || pending.action() == PracticeActionPayload.Action.START))
            focusSquare = game.equals("chess") ? 4 : 0;
        // The hint is narrated only on the view where hinted first turns true; otherwise the new
        // feedback is read.
        boolean newHint = p.hinted() && !hinted;
        feedback = p.feedback(); hinted = p.hinted(); pending = null;
        // The incoming state may differ from the old one, so selection, the suit picker and
        // promotion choices are all cleared.
        state = newState; selected = -1; suitPicker = false; promotionChoices = List.of();
        if (presenter != null) {
            if (newExercise)
                presenter = ExpansionPresenters.supports(game)
                        ? ExpansionPresenters.create(game) : new PracticeLegacyPresenter();
            else presenter.reset();
            hitFocus = 0; keyboardX = keyboardY = Double.NaN;
        }
        rebuildWidgets();
        minecraft.getNarrator().saySystemNow(lessonText(newHint ? "hint" : feedback));
    }

    /**
     * Decides the green outline and the "target" label. In card mode every suit is a target, and a
     * card is one when some legal move's to equals its id. In connect four only the fourth column
     * lights up, and only after a hint while play is open. On a grid board it marks destinations
     * of the selected piece.
     */
    private boolean target(int square) {
        if (state instanceof CardGameState cards)
            return suitPicker || state.legalMoves().stream().anyMatch(m -> m.to() == cards.hand(Player.ONE).get(square).id());
        if (game.equals("connect_four")) return hinted && outcome == 0 && square % 7 == 3;
        return selected >= 0 && state != null && state.movesFrom(selected).stream().anyMatch(m -> m.to() == square);
    }

    private void choose(int square) {
        // Input is ignored before the first view, after the game ends and while a request is
        // pending.
        if (state == null || outcome != 0 || pending != null) return;
        focusSquare = square;
        if (state instanceof CardGameState cards) {
            // The picked suit's key goes in the part field, and the held card's id is sent as both
            // from and to.
            if (suitPicker) send(PracticeActionPayload.Action.MOVE, selected, selected, Suit.values()[square].key());
            else {
                Card card = cards.hand(Player.ONE).get(square);
                // An eight never goes out at once: its id is kept and the suit picker opens with
                // focus on the first suit.
                if (card.rank() == 8) { selected = card.id(); suitPicker = true; focusSquare = 0; rebuildWidgets(); minecraft.getNarrator().saySystemNow(lessonText("choose_suit")); }
                else send(PracticeActionPayload.Action.MOVE, card.id(), card.id(), "");
            }
        } else if (game.equals("connect_four")) {
            // Any cell picks its column (square % 7), and the first legal move landing in that
            // column is sent.
            state.legalMoves().stream().filter(m -> m.to() % 7 == square % 7).findFirst()
                    .ifPresent(m -> send(PracticeActionPayload.Action.MOVE, m.from(), m.to(), ""));
        } else {
            var piece = state.pieceAt(square);
            // With a selection, clicking an empty or opposing square tries a move there; clicking
            // one's own piece instead changes the selection.
            if (selected >= 0 && (piece == null || piece.owner() != Player.ONE)) {
                List<Move> moves = state.movesFrom(selected).stream().filter(m -> m.to() == square).toList();
                // Several moves to one square that all promote open the promotion dialog. A single
                // move is sent with its promotion; otherwise the bare from and to pair is sent.
                if (moves.size() > 1 && moves.stream().allMatch(m -> m.promotion() != null)) {
                    promotionChoices = moves; rebuildWidgets(); minecraft.getNarrator().saySystemNow(text("choose_promotion"));
                } else if (moves.size() == 1) sendMove(moves.get(0));
                else send(PracticeActionPayload.Action.MOVE, selected, square, "");
            } else if (piece != null && piece.owner() == Player.ONE) {
                // Clicking the selected piece again clears the selection.
                selected = selected == square ? -1 : square;
                rebuildWidgets(); minecraft.getNarrator().saySystemNow(text("selected", squareName(square)));
            }
        }
    }

    private void sendMove(Move move) {
        // A move without promotion sends an empty part string.
        send(PracticeActionPayload.Action.MOVE, move.from(), move.to(), move.promotion() == null ? "" : move.promotion());
    }

    /**
     * The truco table is drawn translated to the canvas origin and scaled, so screen points map
     * back by subtracting the origin and dividing by the scale. Example: canvasX 16 and scale 0.5
     * turn x = 116 into 200.
     */
    private double tableX(double x) { return truco() ? (x - canvasX) / tableScale : x; }
    private double tableY(double y) { return truco() ? (y - canvasY) / tableScale : y; }
    private boolean truco() { return presenter instanceof TrucoPresenter; }

    private void activateHit() {
        if (pending != null || outcome != 0 || practiceHits.isEmpty()) return;
        // The hit list is refilled on each draw and may have shrunk, so the index is clamped
        // first.
        ExpansionCanvas.Hit hit = practiceHits.get(Math.clamp(hitFocus, 0, practiceHits.size() - 1));
        // Without a free pointer the presenter activates the hit directly. Carrom, or a set
        // pointer, instead clicks at a point: the pointer clamped inside the hit, or the hit
        // centre. Example: a hit at x 10 and width 20 with no pointer clicks at 20.
        if (Double.isNaN(keyboardX) && Double.isNaN(keyboardY) && !game.equals("carrom"))
            presenter.activate(hit, this::sendMove);
        else presenter.click(Double.isNaN(keyboardX) ? hit.x() + hit.w() / 2d : Math.clamp(keyboardX, hit.x(), hit.x() + hit.w() - 1),
                Double.isNaN(keyboardY) ? hit.y() + hit.h() / 2d : Math.clamp(keyboardY, hit.y(), hit.y() + hit.h() - 1), this::sendMove);
    }

    @Override public boolean mouseClicked(double mx, double my, int btn) {
        // The zoom control has first claim; after that, coordinates are converted into unzoomed
        // screen space.
        if (boardZoom.click(mx, my, btn, width, height)) return true;
        mx = boardZoom.view.x(mx); my = boardZoom.view.y(my);
        // A mouse click drops any free keyboard pointer.
        keyboardX = keyboardY = Double.NaN;
        if (presenter != null && btn == 0 && pending == null && outcome == 0
                && presenter.click(tableX(mx), tableY(my), this::sendMove)) {
            setFocused(surface);
            return true;
        }
        // Canvas clicks the presenter did not take are swallowed here, so the invisible surface
        // button does not fire activateHit on a plain mouse click.
        if (surface != null && mx >= canvasX && mx < canvasX + canvasWidth
                && my >= canvasY && my < canvasY + canvasHeight) return true;
        boolean consumed = super.mouseClicked(mx, my, btn);
        // While the promotion dialog is open, focus is kept on one of its buttons.
        if (!promotionButtons.isEmpty() && !promotionButtons.contains(getFocused()))
            setFocused(promotionButtons.get(0));
        return consumed;
    }

    @Override public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        // The zoom gets the scroll first; otherwise the scroll is passed on at unzoomed
        // coordinates.
        return boardZoom.scroll(mx, my, vertical, width, height)
                || super.mouseScrolled(boardZoom.view.x(mx), boardZoom.view.y(my), horizontal, vertical);
    }

    @Override public boolean mouseDragged(double mx, double my, int button, double deltaX, double deltaY) {
        // Drag deltas are divided by the zoom to match unzoomed units. Example: a 10 pixel drag at
        // zoom 2 moves 5 units.
        return boardZoom.drag(button, deltaX, deltaY, width, height)
                || super.mouseDragged(boardZoom.view.x(mx), boardZoom.view.y(my), button,
                        deltaX / boardZoom.view.zoom(), deltaY / boardZoom.view.zoom());
    }

    @Override public boolean mouseReleased(double mx, double my, int button) {
        return super.mouseReleased(boardZoom.view.x(mx), boardZoom.view.y(my), button);
    }

    @Override public void mouseMoved(double mx, double my) {
        super.mouseMoved(boardZoom.view.x(mx), boardZoom.view.y(my));
    }

    @Override public boolean keyPressed(int key, int scan, int mods) {
        if (boardZoom.key(key, mods, width, height)) return true;
        // The promotion dialog is modal: Enter or space presses the focused choice (or the first),
        // Escape cancels it, and Tab or the left and right arrows cycle with wrap-around.
        if (!promotionButtons.isEmpty()) {
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_SPACE) {
                Button focus = promotionButtons.contains(getFocused()) ? (Button) getFocused()
                        : promotionButtons.get(0);
                if (focus.active) focus.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
                return true;
            }
            if (key == GLFW.GLFW_KEY_ESCAPE) { promotionChoices = List.of(); rebuildWidgets(); return true; }
            if (key == GLFW.GLFW_KEY_TAB || key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_LEFT) {
                int dir = key == GLFW.GLFW_KEY_LEFT || (key == GLFW.GLFW_KEY_TAB && (mods & GLFW.GLFW_MOD_SHIFT) != 0) ? -1 : 1;
                // When focus is outside the dialog, indexOf gives -1, so forward lands on the
                // first button; backward with 4 buttons gives floorMod(-2, 4) = 2.
                int focus = Math.floorMod(promotionButtons.indexOf(getFocused()) + dir, promotionButtons.size());
                setFocused(promotionButtons.get(focus));
                return true;
            }
        }
        // Tab walks a ring of controls.size() + 1 slots: slot 0 is the board (canvas or remembered
        // cell) and slot k is control k - 1. Inactive controls are skipped, and slot 0 is always
        // taken. Example: from Reset (slot 2), Tab goes to Previous unless it is inactive, then to
        // Next.
        if (key == GLFW.GLFW_KEY_TAB && !controls.isEmpty()) {
            int focus = getFocused() == surface || getFocused() instanceof Cell ? 0
                    : controls.indexOf(getFocused()) + 1;
            int dir = (mods & GLFW.GLFW_MOD_SHIFT) != 0 ? -1 : 1;
            focus = Math.floorMod(focus + dir, controls.size() + 1);
            while (focus > 0 && !controls.get(focus - 1).active)
                focus = Math.floorMod(focus + dir, controls.size() + 1);
            if (focus == 0 && surface != null) setFocused(surface);
            else if (focus == 0 && !cells.isEmpty()) setFocused(cells.get(focusSquare));
            else setFocused(controls.get(Math.max(0, focus - 1)));
            return true;
        }
        // The four GLFW arrow key codes run consecutively from right to up, so this range catches
        // exactly the arrows.
        if (surface != null && getFocused() == surface && key >= GLFW.GLFW_KEY_RIGHT
                && key <= GLFW.GLFW_KEY_UP && !practiceHits.isEmpty()) {
            // Shift nudges a free pointer inside the focused target; control makes the step larger.
            if ((mods & GLFW.GLFW_MOD_SHIFT) != 0) {
                ExpansionCanvas.Hit hit = practiceHits.get(Math.clamp(hitFocus, 0, practiceHits.size() - 1));
                if (Double.isNaN(keyboardX)) {
                    keyboardX = hit.x() + hit.w() / 2d;
                    keyboardY = hit.y() + hit.h() / 2d;
                }
                // The pointer moves 1 canvas unit per press, or 10 with control, and is clamped
                // inside the hit's bounds.
                double step = (mods & GLFW.GLFW_MOD_CONTROL) != 0 ? 10d : 1d;
                keyboardX = Math.clamp(keyboardX + (key == GLFW.GLFW_KEY_RIGHT ? step
                        : key == GLFW.GLFW_KEY_LEFT ? -step : 0), hit.x(), hit.x() + hit.w() - 1);
                keyboardY = Math.clamp(keyboardY + (key == GLFW.GLFW_KEY_DOWN ? step
                        : key == GLFW.GLFW_KEY_UP ? -step : 0), hit.y(), hit.y() + hit.h() - 1);
                return true;
            }
            // A plain arrow drops the free pointer and moves focus through the hits in list order,
            // right and down forward, left and up back, wrapping at the ends, and narrates the new
            // label.
            keyboardX = keyboardY = Double.NaN;
            hitFocus = Math.floorMod(hitFocus + (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_DOWN ? 1 : -1),
                    practiceHits.size());
            minecraft.getNarrator().saySystemNow(Component.literal(practiceHits.get(hitFocus).label()));
            return true;
        }
        if (getFocused() instanceof Cell cell && key >= GLFW.GLFW_KEY_RIGHT && key <= GLFW.GLFW_KEY_UP) {
            // Arrows move within the grid without wrapping; up raises the rank because rank 0 is
            // drawn at the bottom. In the single-row card layout, up and down change nothing.
            int file = cell.square % columns, rank = cell.square / columns;
            if (key == GLFW.GLFW_KEY_RIGHT) file = Math.min(columns - 1, file + 1);
            if (key == GLFW.GLFW_KEY_LEFT) file = Math.max(0, file - 1);
            if (key == GLFW.GLFW_KEY_DOWN) rank = Math.max(0, rank - 1);
            if (key == GLFW.GLFW_KEY_UP) rank = Math.min(rows - 1, rank + 1);
            focusSquare = rank * columns + file;
            setFocused(cells.get(focusSquare));
            return true;
        }
        return super.keyPressed(key, scan, mods);
    }

    @Override public void tick() {
        ClientLevel level = minecraft.player == null ? null : minecraft.level;
        // Closes if the player or level is gone, the dimension changed, the block is no longer a
        // table, or the table is unplayable, on another game or out of reach.
        if (level == null || !dimension.equals(level.dimension().identifier())
                || !(level.getBlockEntity(pos) instanceof GameTableBlockEntity table)
                || (!table.isPlayable() || !game.equals(table.rules().id()) || !table.inReach(minecraft.player))) {
            onClose();
            return;
        }
        // The pending request is resent at ticks 20 to 180, nine times in all, and the screen
        // closes at tick 200, about ten seconds at the client's 20 ticks per second.
        if (pending != null && ++waitingTicks % 20 == 0) {
            if (waitingTicks >= 200) onClose();
            else Platform.sendToServer(pending);
        }
    }

    @Override public boolean isPauseScreen() { return false; }

    @Override public void onClose() {
        ClientLevel level = minecraft.player == null ? null : minecraft.level;
        // Back to the table screen only when it is still playable and in reach; otherwise all
        // screens close. Unlike tick, the game id is not checked here.
        boolean available = level != null && dimension.equals(level.dimension().identifier())
                && level.getBlockEntity(pos) instanceof GameTableBlockEntity table
                && table.isPlayable() && table.inReach(minecraft.player);
        minecraft.gui.setScreen(available ? parent : null);
    }

    @Override public void removed() {
        // Every removal, including returning to the parent, tells the server this session has
        // closed; it is skipped when there is no connection.
        if (minecraft.getConnection() != null)
            Platform.sendToServer(new PracticeActionPayload(dimension, pos, session, revision, PracticeActionPayload.Action.CLOSE, -1, -1, ""));
        super.removed();
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mx, int my, float partial) {
        // The raw mouse position is kept for the zoom overlay drawn at the end; everything else
        // uses unzoomed coordinates.
        int screenX = mx, screenY = my;
        boardZoom.begin(graphics);
        mx = (int) boardZoom.view.x(mx);
        my = (int) boardZoom.view.y(my);
        graphics.fill(8, 8, width - 8, height - 8, 0xF212291F);
        graphics.outline(8, 8, width - 16, height - 16, 0xFF749082);
        Component lessonTitle = text("course_title", title, stage + 1, 3);
        // The title is scaled down to fit width - 192 (at least 80 pixels) and never enlarged.
        float titleScale = Math.min(1f, Math.max(80, width - 192) / (float) Math.max(1, font.width(lessonTitle)));
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2f, 15);
        graphics.pose().scale(titleScale, titleScale);
        graphics.centeredText(font, lessonTitle, 0, 0, 0xFFFFD36E);
        graphics.pose().popMatrix();
        wrapped(graphics, lessonText("objective"), 32, 0xFFF3E9D2);

        if (state == null) wrapped(graphics, text("loading"), 80, 0xFFF3E9D2);
        else if (presenter != null) {
            // Truco with a truco state is drawn by the parent's table figure in scaled units;
            // other presenters draw straight onto the canvas.
            boolean table = presenter instanceof TrucoPresenter && state instanceof TrucoState;
            if (table) {
                graphics.pose().pushMatrix();
                graphics.pose().translate(canvasX, canvasY);
                graphics.pose().scale(tableScale, tableScale);
            }
            // The table's unit size is the canvas size divided by the scale. Example: a 448 pixel
            // canvas at scale 0.5 gives 896 units.
            int units = Math.round(canvasWidth / (table ? tableScale : 1));
            int unitsHigh = Math.round(canvasHeight / (table ? tableScale : 1));
            ExpansionCanvas canvas = table
                    ? new ExpansionCanvas(graphics, font, 0, 0, units, unitsHigh, practiceHits)
                    : new ExpansionCanvas(graphics, font, canvasX, canvasY, canvasWidth, canvasHeight, practiceHits);
            // The canvas sees the free keyboard pointer when the surface has focus and one is set;
            // otherwise it sees the mouse, converted for the table.
            canvas.mouseX = getFocused() == surface && !Double.isNaN(keyboardX) ? (int) keyboardX
                    : table ? (int) tableX(mx) : mx;
            canvas.mouseY = getFocused() == surface && !Double.isNaN(keyboardY) ? (int) keyboardY
                    : table ? (int) tableY(my) : my;
            if (table) parent.drawTrucoFigure(graphics, canvas, (TrucoState) state,
                    (TrucoPresenter) presenter, Player.ONE, outcome == 0 && pending == null,
                    true, 0, 0, units, unitsHigh);
            else presenter.draw(canvas, state, Player.ONE, outcome == 0 && pending == null);
            if (!practiceHits.isEmpty()) {
                hitFocus = Math.clamp(hitFocus, 0, practiceHits.size() - 1);
                ExpansionCanvas.Hit hit = practiceHits.get(hitFocus);
                // The surface button takes the focused hit's label, so its narration names the
                // current target.
                surface.setMessage(Component.literal(hit.label()));
                if (getFocused() == surface) {
                    graphics.outline(hit.x(), hit.y(), hit.w(), hit.h(), 0xFFFFD36E);
                    if (!Double.isNaN(keyboardX)) {
                        int x = (int) keyboardX, y = (int) keyboardY;
                        // A 7 pixel white crosshair marks the free pointer.
                        graphics.fill(x - 3, y, x + 4, y + 1, 0xFFFFFFFF);
                        graphics.fill(x, y - 3, x + 1, y + 4, 0xFFFFFFFF);
                    }
                }
            }
            if (table) graphics.pose().popMatrix();
        } else if (state instanceof CardGameState cards) {
            // Opponent card backs are drawn at half size above the centred discard pile, with the
            // active suit written to its right.
            int backW = cardWidth / 2, backH = cardHeight / 2, count = cards.handSize(Player.TWO);
            int left = (width - count * (backW + 4) + 4) / 2;
            for (int i = 0; i < count; i++) NativeCardArt.back(graphics, left + i * (backW + 4), boardY, backW, backH);
            int y = boardY + backH + 8, x = (width - cardWidth) / 2;
            NativeCardArt.face(graphics, x, y, cardWidth, cardHeight, cards.discardTop());
            Suit active = ((CrazyEightsState) cards).activeSuit();
            graphics.text(font, text("active_suit", text("suit." + active.key())), width / 2 + cardWidth / 2 + 8,
                    y + cardHeight / 2 - 4, 0xFFF3E9D2, false);
        } else {
            if (game.equals("connect_four")) NativeConnectFourArt.background(graphics, boardX, boardY, columns * cellSize, rows * cellSize, cellSize);
            // Chess files are labelled a to h and ranks 8 down to 1; connect four columns are
            // numbered 1 to 7.
            for (int file = 0; file < columns; file++)
                graphics.text(font, game.equals("chess") ? String.valueOf((char) ('a' + file)) : String.valueOf(file + 1),
                        boardX + file * cellSize + cellSize / 2 - 2, boardY + rows * cellSize + 3, 0xFFD9BC70, false);
            if (game.equals("chess")) for (int rank = 0; rank < rows; rank++)
                graphics.text(font, String.valueOf(rows - rank), boardX - 10, boardY + rank * cellSize + cellSize / 2 - 4, 0xFFD9BC70, false);
        }

        // The status line shows the waiting text while pending, the suit prompt in the picker, or
        // feedback other than the objective. It turns green on outcome 2 and sits higher when
        // there is no presenter.
        if (pending != null || suitPicker || !feedback.equals("objective"))
            wrapped(graphics, pending != null ? text("waiting") : suitPicker ? lessonText("choose_suit") : lessonText(feedback),
                    height - (presenter == null ? 102 : 82), outcome == 2 ? 0xFF9CDBAB : 0xFFF3E9D2);
        wrapped(graphics, hinted ? lessonText("hint") : text("keys"), height - (presenter == null ? 69 : 58), 0xFFC4D2C6);
        // Promotion buttons are skipped here and drawn after their backdrop so they appear on top
        // of it.
        for (var child : children()) if (child instanceof Renderable renderable && !promotionButtons.contains(child))
            renderable.extractRenderState(graphics, mx, my, partial);
        if (!promotionButtons.isEmpty()) {
            graphics.fill((width - promotionButtons.size() * 56) / 2 - 4, height / 2 - 28,
                    (width + promotionButtons.size() * 56) / 2 + 4, height / 2 + 14, 0xFF183B2D);
            graphics.centeredText(font, text("choose_promotion"), width / 2, height / 2 - 24, 0xFFFFD36E);
            for (Button button : promotionButtons) button.extractRenderState(graphics, mx, my, partial);
        }
        boardZoom.end(graphics, font, width, height, screenX, screenY);
    }

    private void wrapped(GuiGraphicsExtractor graphics, Component line, int y, int color) {
        List<FormattedCharSequence> wrapped = font.split(line, Math.max(80, width - 48));
        // At most three wrapped lines are drawn, each centred.
        for (int i = 0; i < Math.min(3, wrapped.size()); i++)
            graphics.text(font, wrapped.get(i), (width - font.width(wrapped.get(i))) / 2, y + i * 10, color, false);
    }

    private String squareName(int square) {
        // Assumes an 8-wide board. Example: square 12 gives "e2".
        return "" + (char) ('a' + square % 8) + (square / 8 + 1);
    }

    /**
     * Builds each cell's narration label when the cell is created, so a rebuild after every state
     * change keeps the labels current. The owner Player.ONE is called white.
     */
    private Component cellLabel(int square) {
        if (state instanceof CardGameState cards) {
            if (suitPicker) return text("choose_suit", text("suit." + Suit.values()[square].key()));
            Card card = cards.hand(Player.ONE).get(square);
            return text(target(square) ? "playable_card" : "card", card.rankLabel(), text("suit." + card.suit().key()));
        }
        if (game.equals("connect_four")) return text("column", square % 7 + 1);
        Piece piece = state.pieceAt(square);
        Component contents = piece == null ? text("empty") : text("piece",
                text(piece.owner() == Player.ONE ? "white" : "black"), text("piece." + piece.type()));
        return text(target(square) ? "target" : "cell", squareName(square), contents);
    }

    boolean captureClick(int square) {
        // With a presenter the index picks a hit target, not a cell.
        if (presenter != null) {
            if (square < 0 || square >= practiceHits.size()) return false;
            hitFocus = square;
            activateHit();
            return true;
        }
        if (square < 0 || square >= cells.size()) return false;
        Cell cell = cells.get(square);
        // The cell centre is converted to screen coordinates so that mouseClicked's inverse zoom
        // mapping lands back on the same cell.
        return mouseClicked(boardZoom.view.screenX(cell.getX() + cell.getWidth() / 2d),
                boardZoom.view.screenY(cell.getY() + cell.getHeight() / 2d), 0);
    }
    boolean captureAt(int px, int py) {
        if (presenter == null || pending != null || outcome != 0) return false;
        // px and py are in the 640x416 reference canvas and are scaled to the real canvas.
        // Example: a 320 pixel wide canvas turns px 320 into canvasX + 160.
        return mouseClicked(boardZoom.view.screenX(canvasX + px * canvasWidth / 640.0),
                boardZoom.view.screenY(canvasY + py * canvasHeight / 416.0), 0);
    }
    boolean captureTarget(String label) {
        // Activates the first hit whose label matches, always at its own position with no free
        // pointer.
        for (int i = 0; i < practiceHits.size(); i++) if (practiceHits.get(i).label().equals(label)) {
            hitFocus = i; keyboardX = keyboardY = Double.NaN; activateHit(); return true;
        }
        return false;
    }
    String captureTargets() {
        // Gives a list such as [label@x,y, ...] with each hit's top-left corner.
        return practiceHits.stream().map(h -> h.label() + "@" + h.x() + "," + h.y()).toList().toString();
    }
    boolean capturePress(String label) {
        // Promotion buttons are searched before the rail, and only active buttons whose shown text
        // matches are pressed.
        for (Button button : promotionButtons) if (button.active && button.getMessage().getString().equals(label)) {
            button.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
            return true;
        }
        for (Button button : controls) if (button.active && button.getMessage().getString().equals(label)) {
            button.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
            return true;
        }
        return false;
    }
    /**
     * These checks hold only once a view is loaded and no request is pending.
     */
    boolean captureStage(int value) { return pending == null && state != null && stage == value; }
    boolean captureMatches(int value, String message) {
        return pending == null && state != null && outcome == value && feedback.equals(message);
    }
    String captureState() {
        // A one-line summary of the lesson fields plus the encoded state, or "loading" before the
        // first view.
        return game + " stage=" + stage + " revision=" + revision + " outcome=" + outcome
                + " hinted=" + hinted + " feedback=" + feedback + " selected=" + selected
                + " view=" + (state == null ? "loading" : state.encode());
    }

    /**
     * One button per board square, hand card or suit; pressing it calls choose with its index.
     */
    private final class Cell extends Button {
        final int square;
        Cell(int square, int x, int y, int w, int h) {
            super(x, y, w, h, cellLabel(square), button -> choose(square), DEFAULT_NARRATION);
            this.square = square;
        }
        @Override protected void extractContents(GuiGraphicsExtractor g, int mx, int my, float partial) {
            int left = getX(), top = getY();
            if (state instanceof CardGameState cards) {
                if (suitPicker) {
                    ControlArt.panel(g, left, top, width, height);
                    NativeCardArt.suit(g, Suit.values()[square], left + width / 2 - 8, top + 3, 16);
                    g.centeredText(font, text("suit." + Suit.values()[square].key()), left + width / 2, top + 24, 0xFFF3E9D2);
                } else NativeCardArt.face(g, left + 2, top + 2, width - 4, height - 4, cards.hand(Player.ONE).get(square));
            } else {
                // Chess squares alternate shade by the parity of file plus rank.
                if (game.equals("chess")) NativeTableArt.square(g, (square % 8 + square / 8) % 2 == 0,
                        left, top, cellSize);
                var piece = state.pieceAt(square);
                if (piece != null && game.equals("connect_four"))
                    NativeConnectFourArt.disc(g, left, top, cellSize, cellSize, piece.owner());
                else if (piece != null) {
                    int column = PieceSprites.column(game, piece), rowIndex = PieceSprites.row(game, piece);
                    // Sprites come from a 384x128 sheet of 64 pixel tiles, 6 columns by 2 rows,
                    // inset 2 pixels inside the cell.
                    GuiArt.blit(g, NativeTableArt.CHESS, left + 2, top + 2, cellSize - 4, cellSize - 4,
                            column * 64, rowIndex * 64, 64, 64, 384, 128);
                }
            }
            // Green marks a target, gold marks the selected chess square, and white marks an
            // active cell that is hovered or focused.
            if (target(square)) g.outline(left + 3, top + 3, width - 6, height - 6, 0xFF70BA88);
            if (game.equals("chess") && square == selected) g.outline(left + 1, top + 1, width - 2, height - 2, 0xFFFFD36E);
            if (active && isHoveredOrFocused()) g.outline(left, top, width, height, 0xFFF3E9D2);
        }
    }
}
