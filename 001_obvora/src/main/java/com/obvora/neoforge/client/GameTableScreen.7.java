package com.obvora.neoforge.client;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Set;
import java.util.function.ToIntFunction;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

public class GameTableScreen extends PortScreen {
    /** Zoom and pan over the rendered board; clicks are mapped through its view. */
    private final BoardZoom boardZoom = new BoardZoom();
    private final List<ExpansionCanvas.Hit> expansionHits = new ArrayList<>();
    private String expansionLayout = "";

    private final BlockPos pos;
    private final Identifier dimension;

    private float scale = 1.0f;
    private int square = 48, rowHeight = 48;
    /** Size factor for card hands and center piles, applied through {@link #cs}. */
    private float cardScale = 1.0f;
    private int framePad = 20;
    private int boardX, boardY, boardWidth, boardHeight;
    private int frameX, frameY, frameWidth, frameHeight;

    // Synthetic pointer position set while capturing.
    private int captureMouseX = Integer.MIN_VALUE, captureMouseY = Integer.MIN_VALUE;

    // Cards picked for a Hearts pass.
    private final List<Card> passPicks = new ArrayList<>();
    private boolean rulesOpen;
    private int rulesPage;
    private int rulesExample;
    private final List<GuideButton> rulesSteps = new ArrayList<>();

    /** Capture-only left click at layout coordinates, mapped through the board zoom. */
    public boolean clickAtLayout(double x, double y) {
        // Layout coordinates are scaled to screen units first, then mapped through the zoom view,
        // matching how real clicks arrive.
        return CaptureRun.isCapturing()
                && mouseClicked(boardZoom.view.screenX(x * scale), boardZoom.view.screenY(y * scale), 0);
    }

    /** Capture-only click on the center of the expansion hit with the given label. */
    public boolean clickTarget(String label) {
        if (!CaptureRun.isCapturing()) return false;
        // Iterates over a snapshot, so changes to expansionHits during the click do not disturb
        // the loop.
        for (var hit : java.util.List.copyOf(expansionHits))
            if (hit.label().equals(label)) return clickAtLayout(hit.x() + hit.w() / 2.0, hit.y() + hit.h() / 2.0);
        return false;
    }

    /** Truco call click, forwarded to the presenter; resulting moves are sent to the server. */
    private boolean trucoCallClicked(double mouseX, double mouseY) {
        var table = table();
        if (table.isEmpty() || !table.get().isPlayable()
                || !(table.get().state() instanceof TrucoState) || !table.get().canMove(viewer())) return false;
        return presenter(table.get().rules().id()).click(mouseX, mouseY, move ->
                send(TableActionPayload.move(dimension, pos, move.from(), move.to(), move.promotion())));
    }

    /** Capture canvas coordinates (640x416 space) mapped into layout space. */
    public boolean captureCanvasPoint(double canvasX, double canvasY, boolean click) {
        // Canvas space is fixed at 640x416 and stretched onto the board rect. A board 320 wide
        // maps canvas x 320 to boardX + 160.
        double layoutX = boardX + canvasX * boardWidth / 640.0;
        double layoutY = boardY + canvasY * boardHeight / 416.0;
        return CaptureRun.isCapturing() && (click ? clickAtLayout(layoutX, layoutY) : hoverAt(layoutX, layoutY));
    }

    /** Capture-only: opens or closes the settings panel when the table offers it. */
    public boolean captureSettings(boolean open) {
        if (!CaptureRun.isCapturing() || !table().map(SettingsPanel::offered).orElse(false)) return false;
        settingsPanel.set(open); return true;
    }

    /** Hovers the center of the visible widget with the given label. Capture-only. */
    public boolean hoverButton(String label) {
        for (var child : children())
            if (child instanceof AbstractWidget widget
                    && widget.visible && widget.getMessage().getString().equalsIgnoreCase(label))
                return hoverAt(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0);
        return false;
    }

    /** One-line layout report: viewport, board, visible widgets (flagging those
     *  outside the viewport) and the expansion layout. */
    public String captureLayout() {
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
        // floor keeps fractional and negative positions on the pixel at or below them.
        captureMouseX = (int) Math.floor(layoutX); captureMouseY = (int) Math.floor(layoutY); return true;
    }

    /** Synthetic key press into the open guide. Capture-only. */
    public boolean guideKey(int key, int modifiers) {
        return CaptureRun.isCapturing() && rulesOpen && keyPressed(key, 0, modifiers);
    }

    public String captureGuideState() {
        return "guideOpen=" + rulesOpen + " guidePage=" + rulesPage + " guideExample=" + rulesExample;
    }

    /** Opens a guide page and clicks one of its example steps. Capture-only. */
    public boolean captureGuide(int page, int example) {
        if (!CaptureRun.isCapturing()) return false;
        // The page must be shown first so rulesSteps holds that page's example buttons before the
        // bounds check.
        showRules(page);
        if (example < 0 || example >= rulesSteps.size()) return false;
        GuideButton choice = rulesSteps.get(example);
        // Succeeds only if the click actually selected the requested example.
        return clickAtLayout(choice.getX() + choice.getWidth() / 2.0,
                choice.getY() + choice.getHeight() / 2.0)
                && rulesExample == example;
    }

    /** Clicks a board square by file and rank. */
    public boolean clickSquare(int file, int rank) {
        var table = table();
        // TABLE-style games have no squares to click.
        if (table.isEmpty() || table.get().rules().boardStyle() == BoardStyle.TABLE) return false;
        GameRules rules = table.get().rules();
        if (file < 0 || file >= rules.width() || rank < 0 || rank >= rules.height()) return false;
        int square = rules.square(file, rank);
        // Targets the square's center in layout units, then scales it like any layout point.
        double x = (screenX(rules, square) + this.square / 2.0) * scale;
        double y = (screenY(rules, square) + rowHeight / 2.0) * scale;
        return mouseClicked(boardZoom.view.screenX(x), boardZoom.view.screenY(y), 0);
    }

    /** Card games: clicks the i-th card in the viewer's hand, accounting for raised cards. */
    public boolean clickCard(int index) {
        var table = table();
        if (table.isEmpty() || !(table.get().state() instanceof CardGameState cards)) return false;
        Player mine = myHandSeat(table.get(), cards); if (mine == null) return false;
        var hand = cards.hand(mine);
        if (index < 0 || index >= hand.size()) return false;
        // Must match how the hand is drawn. During a Hearts pass the picked cards are raised;
        // otherwise cards with a legal single move are raised, each by cs(11).
        boolean raised = cards instanceof HeartsState hearts && hearts.isPassing()
                ? passPicks.contains(hand.get(index))
                : !cards.singleMovesAt(hand.get(index).id()).isEmpty();
        int x = handX(index, hand.size()) + cardWidth() / 2;
        int y = handY() - (raised ? cs(11) : 0) + cardHeight() / 2;
        return clickAtLayout(x, y);
    }

    /** Clicks the i-th card that has a legal single move. */
    public boolean clickPlayable(int index) {
        var table = table();
        if (table.isEmpty() || !(table.get().state() instanceof CardGameState cards)) return false;
        Player mine = myHandSeat(table.get(), cards); if (mine == null) return false;
        var hand = cards.hand(mine);
        for (int i = 0, seen = 0; i < hand.size(); i++)
            if (!cards.singleMovesAt(hand.get(i).id()).isEmpty() && seen++ == index) return clickCard(i);
        return false;
    }

    /** Card games: clicks the center of a seat's hand area. */
    public boolean clickHand(Player opponent) {
        var table = table();
        if (table.isEmpty() || !(table.get().state() instanceof CardGameState cards)
                || opponent.ordinal() >= cards.players()) return false;
        int[] r = seatRect(cards, myHandSeat(table.get(), cards), opponent);
        return clickAtLayout((r[0] + r[2]) / 2.0, (r[1] + r[3]) / 2.0);
    }

    /** Clicks the center of the active, visible rail button with the given label;
     *  false when there is none. */
    public boolean press(String label) {
        for (var child : children()) if (child instanceof RailButton b && b.active && b.visible && b.getMessage().getString().equalsIgnoreCase(label)) return clickAtLayout(b.getX() + b.getWidth() / 2.0, b.getY() + b.getHeight() / 2.0);
        return false;
    }

    /** The viewer's seat to show a hand for: the mover if controlled, else the first controlled seat. */
    private Player myHandSeat(GameTableBlockEntity table, CardGameState cards) {
        Set<Player> mine = table.controlledSeats(viewer());
        // The mover is preferred so the hand in play is the one shown.
        if (mine.contains(cards.toMove())) return cards.toMove();
        // Only seats inside the game's player count qualify, in enum order.
        for (Player p : Player.values()) if (mine.contains(p) && p.ordinal() < cards.players()) return p;
        return null;
    }

    // ---- card geometry, scaled by cardScale ----
    private int cs(int px) { return Math.round(px * cardScale); }
    private int cardWidth() { return cs(48); }
    private int cardHeight() { return cs(68); }
    private int handY() { return boardY + boardHeight - cs(10) - cardHeight(); }
    /**
     * One card or none needs no spacing, which also avoids division by zero. Spacing is capped at
     * a card width plus 3 and otherwise compressed to fit. At cardScale 1, board 640 and 13 cards:
     * min(51, (640 - 12 - 48) / 12 = 48) = 48.
     */
    private int handSpacing(int n) { return n <= 1 ? 0 : Math.min(cardWidth() + 3, (boardWidth - cs(12) - cardWidth()) / (n - 1)); }
    /**
     * w is the whole fan's width, so the fan is centered on the board.
     */
    private int handX(int i, int n) { int sp = handSpacing(n), w = cardWidth() + (n - 1) * sp; return boardX + (boardWidth - w) / 2 + i * sp; }

    /** Seats in ring order around the table. */
    private static final Player[] RING =
            {Player.ONE, Player.FOUR, Player.TWO, Player.THREE};

    /** Steps around the ring from the viewpoint seat to the given seat. */
    private static int ringPlace(Player viewpoint, Player seat) {
        int m = 0, o = 0;
        for (int i = 0; i < RING.length; i++) {
            if (RING[i] == viewpoint) m = i;
            if (RING[i] == seat) o = i;
        }
        // Adding RING.length keeps the difference non-negative before the modulo. With viewpoint
        // TWO (index 2) and seat ONE (index 0), this gives (0 - 2 + 4) % 4 = 2, the opposite
        // place.
        return (o - m + RING.length) % RING.length;
    }

    private record Spot(int x, int y, boolean column, int place) {}

    private int opponentCardWidth() { return cs(nativeArt() ? 38 : 20); }
    private int opponentCardHeight() { return cs(nativeArt() ? 54 : 29); }

    /** Geometry of one opponent's fan of card backs; {@code column} = side seats, fanned vertically. */
    private record OpponentHand(int x, int y, int w, int h, int step,
                                int count, int turn, boolean column) {
        /**
         * Only the fanned axis grows by one step per extra card. With count 5, w 20 and step 23, a
         * row fan is 20 + 4 * 23 = 112 wide.
         */
        int width() { return w + (column ? 0 : Math.max(0, count - 1) * step); }
        int height() { return h + (column ? Math.max(0, count - 1) * step : 0); }
    }

    /** Hand sizes per seat for a game. */
    private record SeatHands(String gameId, int players, ToIntFunction<Player> handSize) {
        static SeatHands of(CardGameState cards) {
            return new SeatHands(cards.rules().id(), cards.players(), cards::handSize);
        }

        static SeatHands of(TrucoState truco) {
            return new SeatHands(truco.rules().id(), truco.players(), truco::handSize);
        }
    }

    @FunctionalInterface private interface BackPainter {
        void paint(GuiGraphicsExtractor g, int x, int y, int w, int h, int turn); }
    private static final BackPainter FRENCH_BACK = NativeCardArt::backTurned;
    private static final BackPainter SPANISH_BACK = (g, x, y, w, h, turn) ->
            NativeSpanishArt.cardTurned(g, null, x, y, w, h, turn);
    private int trucoRows;
    private static final int PICK_GAP = 4;
    private static final int PICK_PAD = 6;

    /** Layout of one opponent's fan: odd ring places are side columns, even places
     *  rows at the top or bottom; at most 13 backs are shown. */
    private OpponentHand opponentHand(SeatHands hands, Player mine, Player seat) {
        int place = ringPlace(viewpoint(mine), seat);
        // Odd ring places (1 and 3) are the side seats, so their fans run vertically.
        boolean column = (place & 1) != 0;
        int count = Math.min(hands.handSize().applyAsInt(seat), 13);
        // Side-seat backs are drawn turned, so width and height swap for column fans.
        int w = column ? opponentCardHeight() : opponentCardWidth();
        int h = column ? opponentCardWidth() : opponentCardHeight();
        // Row fans shrink their step to fit the board less a 180-unit margin. Math.max(1, count -
        // 1) avoids division by zero for hands of 0 or 1 card.
        int step = column ? cs(13) : Math.min(w + cs(3), (boardWidth - cs(180) - w) / Math.max(1, count - 1));
        int span = (column ? h : w) + Math.max(0, count - 1) * step;
        int x = column
                ? place == 3 ? boardX + cs(20) : boardX + boardWidth - cs(20) - w
                : boardX + (boardWidth - span) / 2;
        int y = column
                ? boardY + boardHeight / 2 - cs(6) - span / 2
                : place == 0 ? boardY + boardHeight - cs(20) - h : boardY + cs(20);
        return new OpponentHand(x, y, w, h, step, count, trickTurn(mine, seat), column);
    }
    private int[] drawNativeOpponentHand(GuiGraphicsExtractor g, SeatHands hands, Player mine,
                                         Player seat, BackPainter back) {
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
     * 5 units of padding plus 34 per call row; 2 rows need 73.
     */
    private int trucoRowsHeight() { return 5 + trucoRows * 34; }
    /** The viewer's Truco seat: the mover if controlled, else the first controlled
     *  seat; {@code null} when none or its hand is not visible. */
    private Player trucoViewer(GameTableBlockEntity table, TrucoState state) {
        Set<Player> mine = table.controlledSeats(viewer());
        Player actual = null;
        if (!mine.contains(state.toMove())) {
            for (Player seat : Player.values())
                if (mine.contains(seat) && seat.ordinal() < state.players()) { actual = seat; break; }
        } else {
            actual = state.toMove();
        }
        // A controlled seat whose hand is not visible yields null, the same as no seat.
        return actual != null && state.handVisible(actual) ? actual : null;
    }

    /** Draws the Truco card table (opponent fans, deck and muestra, trick zones,
     *  current trick, own hand) and returns the anchors the presenter draws against. */
    private TrucoPresenter.TrucoAnchors drawSpanishCardTable(GuiGraphicsExtractor g,
            TrucoState state, TrucoPresenter presenter, Player mine, boolean live,
            int promptX, int promptWidth) {
        long now = Util.getMillis();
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
        for (int seat = 0; seat < state.players(); seat++) {
            Player player = Player.of(seat);
            ringPlaces.put(player, ringPlace(viewpoint(mine), player));
            if (player == mine) continue;
            OpponentHand fan = opponentHand(hands, mine, player);
            opponentHands.put(player, new int[]{fan.x(), fan.y(), fan.width(), fan.height()});
            badges.put(player, drawNativeOpponentHand(g, hands, mine, player, back));
        }
        int deckX = boardX + cs(108), deckY = pilesY() - 4;
        NativeCardMatArt.zone(g, deckX, deckY, cardWidth + 8, cardHeight + 8, 0);
        // The muestra lies half a card to the right of the stock, partly tucked under it.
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
            NativeCardMatArt.zoneTurned(g, slot[0] - 3, slot[1] - 3, cardWidth + 6, cardHeight + 6, -1, turn);
            // Odd turns are quarter-rotations, so the plate swaps width and height.
            int[] plate = (turn & 1) == 0
                    ? new int[]{slot[0] - 3, slot[1] - 3, cardWidth + 6, cardHeight + 6}
                    : new int[]{slot[0] - 3, slot[1] - 3, cardHeight + 6, cardWidth + 6};
            zonePlates.put(player, plate);
        }
        List<Player> visibleSeats = new ArrayList<>();
        List<SpanishCard> visibleCards = new ArrayList<>();
        int captured = state.playSeats().size();
        if (captured > 0) {
            // Picks the cards of the trick in progress. When the count divides evenly by the seat
            // count, the last complete trick is shown instead of an empty one. With 2 seats, 4
            // played gives start 2 (cards 2–3) and 3 played gives start 2 (card 2 only).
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
            // Cards are raised only when play is live and it is the viewer's turn.
            List<Move> myMoves = live && state.toMove() == mine ? state.legalMoves() : List.of();
            int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            for (int index = 0; index < myHand.size(); index++) {
                SpanishCard card = myHand.get(index);
                int x = handX(index, myHand.size()), y = handY() - (myMoves.contains(Move.place(card.id())) ? cs(11) : 0);
                NativeSpanishArt.card(g, card, x, y, cardWidth, cardHeight);
                handPlates.add(new int[]{x, y, cardWidth, cardHeight});
                minX = Math.min(minX, x); minY = Math.min(minY, y); maxX = Math.max(maxX, x + cardWidth);
            }
            // An empty hand still gets a zero-width area at the board's horizontal center, so
            // anchors stay usable.
            handArea = myHand.isEmpty() ? new int[]{boardX + boardWidth / 2, handY(), 0, cardHeight}
                    : new int[]{minX, minY, maxX - minX, handY() + cardHeight - minY};
        } else {
            // Without a viewer seat, seat ONE's fan stands in as the hand area; if ONE has no fan,
            // the centered empty area is used.
            int[] plate = opponentHands.get(Player.ONE);
            handArea = plate != null ? plate : new int[]{boardX + boardWidth / 2, handY(), 0, cardHeight};
        }
        // The first factor reaches 1 at cardScale 0.9; cardScale 0.45 gives 0.5. handX(0, 3) is
        // the left edge of a three-card hand.
        return new TrucoPresenter.TrucoAnchors(mine, Math.min(1f, cardScale / 0.9f), cardScale, badges, opponentHands,
                zonePlates, ringPlaces, new int[]{deckX, deckY, cardWidth + 8, cardHeight + 8},
                muestraPlate, handPlates, handArea, handX(0, 3), handY(), handY() + cardHeight, cs(11),
                new int[]{boardX, boardY, boardWidth, boardHeight}, new int[]{frameX, frameY, frameWidth, frameHeight},
                frameY + frameHeight + 5, trucoRows, promptX, promptWidth);
    }

    /** Draws the Truco table fitted into the given rect, with room for call rows
     *  when {@code owns} is set; the screen's layout is restored afterwards. */
    void drawTrucoFigure(GuiGraphicsExtractor g, ExpansionCanvas canvas,
                         TrucoState state, TrucoPresenter presenter, Player mine,
                         boolean live, boolean owns, int x, int y, int w, int h) {
        // Saves every field changed below so the finally block can put the screen's layout back.
        int bx = boardX, by = boardY, bw = boardWidth, bh = boardHeight;
        int fx = frameX, fy = frameY, fw = frameWidth, fh = frameHeight;
        int rows = trucoRows; float scale = cardScale;
        try {
            // Call rows take space only when this figure owns the prompt.
            trucoRows = owns ? TrucoPresenter.rowsNeeded(font, state, TrucoPresenter.rowWidth(w)) : 0;
            int rowsHeight = trucoRows > 0 ? trucoRowsHeight() : 0;
            // The largest scale at which the 640x416 board fits inside the frame padding and any
            // rows. With w 500, h 400, padding 20 and no rows: min(460/640, 360/416) = 0.71875,
            // giving a 460x299 board.
            float fit = Math.min(1f, Math.min(
                    (w - 2 * framePad) / 640f,
                    (h - rowsHeight - 2 * framePad) / 416f));
            // fit can be tiny or negative in a small rect; 0.2 is the floor so the board never
            // collapses.
            cardScale = Math.max(0.2f, fit);
            boardWidth = Math.round(640f * cardScale); boardHeight = Math.round(416f * cardScale);
            frameWidth = boardWidth + 2 * framePad; frameHeight = boardHeight + 2 * framePad;
            frameX = x + (w - frameWidth) / 2;
            // Math.max(0, …) keeps the frame from rising above y when space is short.
            frameY = y + Math.max(0, (h - frameHeight - rowsHeight) / 2);
            boardX = frameX + framePad; boardY = frameY + framePad;
            // Drop shadow offset 4 right and 6 down, painted before the frame.
            g.fill(frameX + 4, frameY + 6, frameX + frameWidth + 4, frameY + frameHeight + 6, 0x60000000);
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
}
