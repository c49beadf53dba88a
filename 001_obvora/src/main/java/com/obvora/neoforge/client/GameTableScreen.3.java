package com.obvora.neoforge.client;
import com.obvora.core.cards.Card;
import com.obvora.core.chess.ChessState;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public class GameTableScreen extends PortScreen {

    // Pan and zoom state of the board view.
    private final BoardZoom boardZoom = new BoardZoom();

    private final BlockPos pos;
    private final Identifier dimension;

    /** A text run laid out at an absolute position; {@code centred} anchors on the x given. */
    private record Line(TTFonts.Face face, Component text, int x, int top, int colour, boolean centred) {}

    /** One framed area of the side rail: its box and the text to draw inside it. */
    private record Panel(int x0, int y0, int x1, int y1, List<Line> lines) {

        void add(TTFonts.Face face, Component text, int x, int top, int colour) {
            lines.add(new Line(face, text, x, top, colour, false));
        }

        void addCentred(TTFonts.Face face, Component text, int centreX, int top, int colour) {
            lines.add(new Line(face, text, centreX, top, colour, true));
        }

        /**
         * Wraps {@code text} to {@code width} pixels in the given face and queues the rows
         * downward from {@code top}, returning how many rows were queued (at least one).
         */
        int addWrapped(Font font, TTFonts.Face face, Component text, int x, int top, int width, int colour) {
            List<FormattedText> rows = font.getSplitter()
                    .splitLines(face.apply(text), width, Style.EMPTY);
            int count = 0;
            for (FormattedText row : rows) {
                // Each row keeps only its plain string; the face travels with the Line and is
                // applied when drawing.
                lines.add(new Line(face, Component.literal(row.getString()), x, top + 11 * count, colour, false));
                count++;
            }
            // Text that yields no rows still reserves one row height, so callers advancing by 11 *
            // count always move down.
            return Math.max(1, count);
        }
    }

    // Layout (GUI-scaled pixels).

    // UI scale relative to the GUI scale; chosen in init.
    private float scale = 1.0F;

    private int square = 48;
    private int rowHeight = 48;
    // Scale applied to card art on table boards.
    private float cardScale = 1.0F;

    private int framePad = 20;

    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;

    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;

    private int railX;
    private int railY;
    private int railHeight;
    private boolean compact;
    private final List<Panel> panels = new ArrayList<>();

    /** Whether the board is shown from player two's side. */
    private boolean flipped;

    /**
     * -1 means nothing is selected; checks test selected >= 0.
     */
    private int selected = -1;

    private AbstractWidget startButton;
    private Component startRefusal;
    private String syncKey = "";
    private String interactionKey;
    private GameState previous;
    private String previousGame = "";
    private int previousMoves;
    private boolean previousOver;
    private boolean watching;
    private final List<Card> passPicks = new ArrayList<>();
    private boolean rulesOpen;
    private boolean noDiscard;
    private boolean noPiles;
    private int trucoRows;

    /** Skin index of the name box shown behind a seat's name. */
    private static int nameBoxSkin(String gameId, Player seat, int players) {
        if (gameId.equals("truco")) return TrucoState.team(seat, players) == 0 ? 5 : 4;
        // These tables have four entries, so only seats with ordinals 0 to 3 are valid for these
        // games.
        if (gameId.equals("chinese_checkers")) return new int[]{5, 4, 2, 3}[seat.ordinal()];
        if (gameId.equals("ludo")) return new int[]{2, 4, 5, 3}[seat.ordinal()];
        if (gameId.equals("dots_boxes")) return seat == Player.ONE ? 4 : 2;
        if (gameId.equals("connect_four")) return seat == Player.ONE ? 2 : 3;
        // Games with more than two seats use a fixed four-colour palette.
        if (players > 2) return new int[]{5, 4, 2, 3}[seat.ordinal()];
        return PieceSprites.row(gameId, new Piece("pawn", seat));
    }

    /**
     * Whether the board is drawn with native table art rather than the vector board:
     * always when {@link NativeTableArt#ENABLED}, otherwise for physical tables and
     * games with an expansion presenter.
     */
    private boolean nativeArt() {
        return NativeTableArt.ENABLED || table().map(t -> t.isPhysicalTable()
                || ExpansionPresenters.supports(t.rules().id())).orElse(false);
    }

    @Override
    protected void init() {
        boardZoom.view.resize(width, height); // keep the pan/zoom scissor current
        Optional<GameTableBlockEntity> found = table();
        if (found.isEmpty() || !found.get().isPlayable()) {
            onClose();
            return;
        }
        GameTableBlockEntity table = found.get();
        syncKey = table.syncKey();
        interactionKey = table.interactionKey();
        startButton = null;
        startRefusal = null;
        // Hearts shows no piles; neither Hearts nor Go Fish shows a discard pile.
        noPiles = table.rules().id().equals("hearts");
        noDiscard = noPiles || table.rules().id().equals("go_fish");
        if (previous == null) { // baseline once; init re-runs on resize
            previous = table.state();
            previousGame = table.rules().id();
            previousMoves = table.moveCount();
            previousOver = table.status().isOver();
        }
        GameRules rules = table.rules();
        GameState state = table.state();

        // The watch request is sent once per screen, even though init runs again on every resize.
        if (!watching) {
            watching = true;
            send(TableActionPayload.watch(dimension, pos, true));
        }

        // A viewer seated in both seats one and two sees the board from player one's side.
        flipped = table.isSeated(viewer(), Player.TWO) && !table.isSeated(viewer(), Player.ONE);
        double guiScale = Minecraft.getInstance().getWindow().getGuiScale();
        // Start at twice the base scale; fall back to the base scale where the layout would not fit.
        scale = (float) (2.0 / guiScale);
        // && binds tighter than ||, so the width checks apply only with native art, while a UI
        // height under 300 always falls back. Each check uses the doubled scale just set; with a
        // GUI scale of 2 that is scale 1.0, and the fallback of 0.5 doubles the UI units
        // available.
        if (uiHeight() < 300
                || nativeArt() && (rules.boardStyle() == BoardStyle.TABLE && uiWidth() < 540
                || (rulesOpen && (uiWidth() < 584 || uiHeight() < 364))
                || (table.status().isOver() && uiWidth() < 360))) {
            scale = (float) (1.0 / guiScale);
        }
        // Native art has its own layout and skips the frame and rail layout below.
        if (nativeArt()) {
            layoutNative(table, state);
            historyControl();
            // A state change may have made the selected index illegal.
            if (selected >= 0 && !canPick(table, state, selected)) clearSelection();
            return;
        }

        // The pad is reset because init re-runs on resize and an earlier run may have narrowed it
        // to 8.
        framePad = 20;
        fitBoard(rules);
        // Small squares get a narrower frame, then the board is refitted.
        if (rules.boardStyle() != BoardStyle.TABLE && square < 24) {
            framePad = 8;
            fitBoard(rules);
        }
        frameWidth = boardWidth + 2 * framePad;
        frameHeight = boardHeight + 2 * framePad;

        // The rail is measured full-size first and switches to compact only if it overflows the
        // screen height less 12.
        compact = false;
        int panelHigh = layoutRail(table, state, false);
        if (panelHigh > uiHeight() - 12) {
            compact = true;
            panelHigh = layoutRail(table, state, false);
        }

        int assemblyHigh = Math.max(frameHeight, panelHigh);
        // The assembly is the frame, a 12-pixel gap and the 150-pixel rail.
        int assemblyWide = frameWidth + 12 + 150;
        frameX = (uiWidth() - assemblyWide) / 2;
        frameY = Math.max(6, (uiHeight() - assemblyHigh) / 2);

        boardX = frameX + framePad;
        boardY = frameY + framePad;

        railX = frameX + frameWidth + 12;
        railY = frameY;
        railHeight = assemblyHigh;
        // Only the placing pass adds panels, so clearing here drops the panels left from the
        // previous init.
        panels.clear();
        layoutRail(table, state, true);
        layoutResult(table, state);
        layoutRules(table);
        historyControl();
        // Drop a selection that is no longer a legal pick.
        if (selected >= 0 && !canPick(table, state, selected)) clearSelection();
    }

    /** Screen width in UI units. */
    private int uiWidth() {
        // The cast truncates. A width of 960 at scale 0.5 gives 1920 UI units.
        return (int) (width / scale);
    }

    private int uiHeight() {
        return (int) (height / scale);
    }

    private void fitBoard(GameRules rules) {
        // Room left for the board beside the rail.
        int avail = uiHeight() - 2 * framePad - 12;
        int availW = uiWidth() - 2 * framePad - 12 - 150 - 12;
        if (nativeArt()) {
            // Native art keeps room for the card rows below the board.
            avail = trucoRows > 0
                    ? uiHeight() - 40 - trucoRowsHeight() - 2 * framePad
                    : uiHeight() - 80 - 2 * framePad;
            availW = uiWidth() - 2 * framePad - 232;
        }
        if (rules.boardStyle() != BoardStyle.TABLE && !ExpansionPresenters.supports(rules.id())) {
            // Non-table rules must report a nonzero width and height, because both are used as
            // divisors.
            int addressed = Math.min(avail / rules.height(), availW / rules.width());
            // Point boards size cells by width alone, since their row height is worked out
            // separately below.
            if (rules.boardStyle() == BoardStyle.POINTS) addressed = availW / rules.width();
            boolean pitBeans = nativeArt() && rules.boardStyle() == BoardStyle.PITS;
            // Pit rows are drawn 5/4 of a square tall, so the height budget is divided by height *
            // 5 / 4. For example, avail 400 over 2 rows gives 400 * 4 / 10 = 160.
            if (pitBeans) addressed = Math.min(availW / rules.width(), avail * 4 / (rules.height() * 5));
            int boardMax = pitBeans ? 96 : rules.boardStyle() == BoardStyle.FRAME ? 80 : 64;
            // A negative budget on a tiny screen is clamped up to the minimum of 8, or 20 for
            // pits. The maximum is 48 for the vector board or boardMax with native art.
            square = Math.max(pitBeans ? 20 : 8, Math.min(nativeArt() ? boardMax : 48, addressed));
            // Native frame boards snap to whole multiples of 32 px.
            if (nativeArt() && rules.boardStyle() == BoardStyle.FRAME && square >= 32)
                square = square / 32 * 32;
            // Point rows are at least one square tall and at most 3.5 squares with native art or 4
            // squares otherwise, and are also limited by avail / height. A 40-pixel square allows
            // up to 140 or 160.
            rowHeight = rules.boardStyle() != BoardStyle.POINTS ? square
                    : Math.max(square, Math.min(nativeArt() ? square * 7 / 2 : square * 4, avail / rules.height()));
            if (pitBeans) rowHeight = square * 5 / 4; // pit rows are a quarter taller
            boardWidth = rules.width() * square;
            boardHeight = rules.height() * rowHeight;
        } else {
            if (nativeArt()) {
                // Native table art is a 640x416 plate, scaled to fit but never below 0.42.
                float artScale = Math.min(1.0F, Math.min(availW / 640.0F, avail / 416.0F));
                artScale = Math.max(0.42F, artScale);
                boardWidth = Math.round(640.0F * artScale);
                boardHeight = Math.round(416.0F * artScale);
                cardScale = artScale;
            } else {
                // The vector table board is square, between 160 and 384 pixels. At 192 the card
                // scale is 0.5.
                int size = Math.max(160, Math.min(384, Math.min(avail, availW)));
                cardScale = size / 384.0F;
                boardWidth = size;
                boardHeight = size;
            }
            // Table boards have no grid cells, so square is zero for them.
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
        GameRules rules = table.rules();
        String gameId = rules.id();
        UUID viewer = viewer();
        boolean manages = canManage(table);

        // Taken seats beyond the current rules' maximum still get a row.
        int maxSeats = Math.max(rules.maxPlayers(), table.occupiedSeatSpan());

        int railWidth = 134;
        int x0 = railX + 8;
        int infoWidth = railWidth - 22;
        int ix = x0 + 11;

        int panelPad = compact ? 6 : 10;
        int rowGap = compact ? 3 : 6;
        int smallBtn = compact ? 16 : 18;
        int button = compact ? 18 : 22;

        int top = railY + 10;
        int iy = top;
        iy += panelPad;
        List<Line> rows = new ArrayList<>();
        // The bottom edge is zero until the panel is rebuilt with the final iy once its rows are
        // known.
        Panel info = new Panel(x0, top, x0 + railWidth, 0, rows);
        info.add(TTFonts.Face.TITLE, gameName(gameId), ix, iy, -13951728);
        iy += 15;
        Component status = statusText(table, state);
        info.add(TTFonts.Face.BODY, status, ix, iy, statusColour(table, state));
        iy += 11;
        if (state.phaseKey() != null) {
            Component phase = Component.translatable("game.obvora." + gameId + ".phase." + state.phaseKey());
            iy += 11 * info.addWrapped(font, TTFonts.Face.BODY, phase, ix, iy, infoWidth, -14718162);
        }
        // Table-style boards show these stats elsewhere unless the state asks for them beside the
        // cards.
        if (rules.boardStyle() != BoardStyle.TABLE || state.infoBesideCards()) {
            for (GameState.Info stat : state.info()) {
                info.add(TTFonts.Face.BODY,
                        Component.translatable("game.obvora." + gameId + ".info." + stat.key(), stat.value()),
                        ix, iy, -9743816);
                iy += 11;
            }
        }
        // Compact mode drops the move, watcher and owner lines to save height.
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
            // The viewer's own seat is never shown as offline.
            boolean absent = name != null && !mine && !isOnline(table, seat);
            // In solo play, empty seats below the player count for the rules are shown as played
            // by the solo player.
            boolean solo = table.isSolo() && name == null && i < table.playersFor(rules);

            Component line;
            TTFonts.Face lineFace;
            int lineColour;
            if (solo) {
                line = key("alone", soloName(table));
                lineFace = TTFonts.Face.BODY;
                lineColour = table.isSeated(viewer) ? -14718162 : -6649232;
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
                lineColour = mine ? -14718162 : -13951728;
            }
            Component side = sideName(gameId, seat);
            int rowHeight;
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
                int buttonWidth = RailButton.widthFor(action, 7);
                // The payload is copied to a local that is never reassigned so the lambda can
                // capture it; payload itself is reassigned above.
                TableActionPayload send = payload;
                addRenderableWidget(new RailButton(ix + infoWidth - buttonWidth,
                        iy + (rowHeight - smallBtn) / 2 - 1, buttonWidth, smallBtn,
                        action, actionKind, b -> send(send)));
            }
            iy += rowHeight;
            ItemStack stake = table.stake(seat);
            if (!stake.isEmpty()) {
                // The seat's stake, with a take-back button for its owner while stakes are open.
                iy++;
                seats.add(TTFonts.Face.BODY, key("stake", stake.getCount(), stake.getHoverName()), ix, iy, -7706070);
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
                // The count is kept within the range from the larger of 2 and the minimum player
                // count up to the maximum, and the arrow buttons are disabled at each end.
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
                        iy + (smallBtn - TTFonts.Face.BODY.capHeight) / 2, -13951728);
                iy += smallBtn + rowGap;
            }
        }

        // The last row's gap is replaced by the panel padding.
        iy += panelPad - rowGap;
        if (place) panels.add(new Panel(seats.x0(), seats.y0(), seats.x1(), iy, rows));
        iy += 8;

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
                // The move is built from the three picks held when the button is placed.
                Move pass = HeartsState.passMove(passPicks.get(0), passPicks.get(1), passPicks.get(2));
                addRenderableWidget(new RailButton(x0, iy, railWidth, button, key("pass_three"),
                        RailButton.Kind.GOLD, b -> {
                            send(TableActionPayload.move(dimension, pos, pass.from(), pass.to(), pass.promotion()));
                            // The picks are cleared once the pass is sent.
                            clearSelection();
                        }));
            }
            iy += button + 8;
        }

        // A 3-pixel gap follows the action buttons, but only when a draw, pass or roll button was
        // shown.
        if (myTurn && (state.canDraw() || state.canPass() || state.canRoll())) iy += 3;
        // Selector strip, start or forfeit button and done button at the bottom of the rail.
        int startBottom = 27 + button + 5 + button;
        int needed = iy + startBottom + 10 - railY;
        // The measuring pass stops here because the bottom block's height is already counted in
        // startBottom.
        if (!place) return needed;

        GameRules chosen = table.rules();
        // The selector band sits at the bottom of the rail but never rises above the content
        // already placed, so it cannot overlap the action buttons.
        int bandTop = Math.max(iy, railY + railHeight - 10 - startBottom);
        Panel band = new Panel(x0, bandTop, x0 + railWidth, bandTop + 22, new ArrayList<>());
        band.addCentred(TTFonts.Face.BODY, gameName(chosen.id()),
                (band.x0() + band.x1()) / 2, bandTop + (22 - TTFonts.Face.BODY.capHeight) / 2, -13951728);
        panels.add(band);
        iy = bandTop + 27;
        // While the viewer can forfeit, the forfeit button takes the start button's place.
        if (table.canForfeit(viewer)) {
            addRenderableWidget(new RailButton(x0, iy, railWidth, button, key("forfeit"),
                    RailButton.Kind.WARN, b -> send(TableActionPayload.forfeit(dimension, pos))));
        } else {
            RailButton start = new RailButton(x0, iy, railWidth, button, key("start"),
                    RailButton.Kind.GOLD, b -> send(TableActionPayload.newGame(dimension, pos, chosen.id())));
            // Starting needs at least one player for the chosen rules, and either the viewer is
            // allowed to start or is a manager.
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
        // The key has the form "hearts|42": the game id and the move count.
        return table.rules().id() + "|" + table.moveCount();
    }
}
