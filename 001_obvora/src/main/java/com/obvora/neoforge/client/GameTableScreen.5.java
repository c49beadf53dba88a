package com.obvora.neoforge.client;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The game table screen: board, card table, result banner, celebration and
 * move animations, all drawn through {@link GuiGraphicsExtractor}.
 */
public class GameTableScreen extends PortScreen {

    private final BoardZoom boardZoom = new BoardZoom();
    // selected history entry, -1 when none
    private int historySelection = -1;

    // confetti colours, picked round-robin per particle
    private static final int[] CONFETTI = {-1588614, -527901, -12525472, -2521494, -12955980, -11702};

    /** Key of the table's interaction state, compared on sync. */
    private String interactionKey;

    // Move animations: the kinds of per-square change.
    private enum Kind { SLIDE, FADE, POP, DROP, FLIP }

    /** One animated change; {@code to} is also its paint-suppression square. */
    private record Anim(Kind kind, Piece piece, Piece before, int from, int to, long start, long duration) {
        float progress(long now) { return Mth.clamp((float) (now - start) / duration, 0, 1); }
        boolean done(long now) { return now - start >= duration; }
        /**
         * Fades leave the square open for painting, so the piece now standing there still shows
         * while the old one fades out over it.
         */
        boolean covers(int square) { return kind != Kind.FADE && to == square; }
    }

    private float scale = 1.0F;
    private int square = 48;
    private int rowHeight = 48;

    // board rect on screen
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;
    private boolean flipped;

    // click-to-select state
    private int selected = -1;
    private List<Move> targets = List.of();

    // server sync: repaint only on change
    private String syncKey = "";

    // move animation: last observed position + the animations in flight
    private GameState previous;
    private String previousGame = "";
    private int previousMoves;
    private boolean previousOver;
    private final List<Anim> anims = new ArrayList<>();
    // card games: cards moving between seats and zones
    private final List<Flight> flights = new ArrayList<>();
    private Card discardUnder;
    private Card handArriving; // card arriving in the hand

    // result banner geometry, drawn by drawResult
    private boolean resultShown;
    private int resultX;
    private int resultY;
    private int resultWidth;
    private int resultHeight;
    // win celebration: confetti burst start time, -1 when none
    private long celebrationStart = -1L;

    /** Draws a rulebook board figure from its position. */
    private void drawBoardFigure(GuiGraphicsExtractor graphics, String gameId,
                                 Rulebook.Board figure, int x, int y, int w, int h, boolean arrow) {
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
            // The presenter draws on a fixed 640x416 canvas, scaled uniformly and centred. For
            // example, a 320x260 cell gives zoom 0.5, so 320x208 drawn 26 pixels down.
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
            // Fits the board to the cell and clamps the result to 8..44 pixels. For example, a
            // 200x160 cell holding an 8x8 board gives min(25, 20) = 20.
            square = Math.max(8, Math.min(44, Math.min(w / rules.width(), h / rules.height())));
            if (rules.boardStyle() == BoardStyle.POINTS) {
                // Points rows are square * 3 tall, so the height is divided by three rows' worth.
                square = Math.max(6, Math.min(w / rules.width(), h / (rules.height() * 3)));
            }
            if (nativeArt() && rules.boardStyle() == BoardStyle.PITS) {
                // Pit rows are square * 5 / 4 tall, so h * 4 / (height * 5) is the height that
                // fits.
                square = Math.max(20, Math.min(44, Math.min(w / rules.width(), h * 4 / (rules.height() * 5))));
            }
            if (nativeArt() && rules.boardStyle() == BoardStyle.POINTS) {
                // Native points rows are square * 7 / 2 tall, hence h * 2 / (height * 7).
                square = Math.max(6, Math.min(w / rules.width(), h * 2 / (rules.height() * 7)));
            }
            if (nativeArt() && rules.boardStyle() == BoardStyle.FRAME && square >= 32) {
                // Snaps down to a multiple of 32. For example, 44 becomes 32.
                square = square / 32 * 32;
            }
            rowHeight = rules.boardStyle() == BoardStyle.POINTS ? (nativeArt() ? square * 7 / 2 : square * 3)
                    : nativeArt() && rules.boardStyle() == BoardStyle.PITS ? square * 5 / 4 : square;
            boardWidth = rules.width() * square;
            boardHeight = rules.height() * rowHeight;
            boardX = x + (w - boardWidth) / 2;
            boardY = y + (h - boardHeight) / 2;
            flipped = false; // figures always show the rulebook's own orientation
            selected = figure.selected();
            targets = selected >= 0 ? state.movesFrom(selected) : List.of();

            graphics.fill(boardX - 2, boardY - 2, boardX + boardWidth + 2, boardY + boardHeight + 2, 0xFF3A2414);
            drawPosition(graphics, rules, state, figure.hints(), figure.from(), figure.to(), false, false);

            // movement arrow between the figure's two squares
            if (arrow && figure.from() >= 0 && figure.to() >= 0 && figure.from() != figure.to()) {
                int ax = screenX(rules, figure.from()) + square / 2;
                int ay = screenY(rules, figure.from()) + rowHeight / 2;
                int bx = screenX(rules, figure.to()) + square / 2;
                int by = screenY(rules, figure.to()) + rowHeight / 2;
                var moving = state.pieceAt(figure.from());
                var route = state.findMove(figure.from(), figure.to(), null);
                // On an 8-wide board, a first hop that crosses more than one row is a jump. Each
                // hop of the route is then drawn and numbered. This reads path index 1, so the
                // route has at least two squares.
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
                    // Knight arrow: a vertical leg offset toward the target column, then a
                    // horizontal leg that stops inset short of it.
                    int inset = Math.max(4, square / 3);
                    int legX = ax + (bx > ax ? inset : -inset);
                    VisualGuideArt.line(graphics, legX, ay, legX, by);
                    VisualGuideArt.arrow(graphics, legX, by, bx + (bx > ax ? -inset : inset), by);
                } else {
                    double length = Math.hypot(bx - ax, by - ay);
                    int inset = Math.max(4, square / 3);
                    // Both ends are pulled in by inset pixels along the line, so the arrow does
                    // not cover the piece centres.
                    int sx = (int) Math.round((bx - ax) * inset / length);
                    int sy = (int) Math.round((by - ay) * inset / length);
                    VisualGuideArt.arrow(graphics, ax + sx, ay + sy, bx - sx, by - sy);
                }
            }
        } finally {
            boardX = savedX; boardY = savedY; square = savedSquare; rowHeight = savedRow;
            boardWidth = savedWidth; boardHeight = savedHeight; selected = savedSel;
            targets = savedTargets; flipped = savedFlip;
        }
    }

    /** A card table in miniature: seat-2 backs, pile, trick, your fan, books. */
    private void drawCardsFigure(GuiGraphicsExtractor graphics, String gameId,
                                 Rulebook.Cards figure, int x, int y, int w, int h) {
        var cards = (CardGameState) Rulebook.position(gameId, figure);
        if (nativeArt()) NativeCardMatArt.background(graphics, x, y, w, h);
        else {
            graphics.fill(x - 2, y - 2, x + w + 2, y + h + 2, 0xFF3A2414);
            graphics.fillGradient(x, y, x + w, y + h, 0xFF237A3A, 0xFF113D1E); // felt
        }
        // Card width is a fifth of the cell height, between the minimum and 36. Height is kept at
        // 7:5. For example, h = 150 gives 30x42.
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
        var bm = cards.books(Player.TWO);
        for (int i = 0; i < bm.size(); i++)
            drawBookCard(graphics, bx0 + span + 8 + i * 6, y + 6, bw, bh, bm.get(i));
        // pile + discard in the middle
        int py = y + (h - ch) / 2 - 2;
        boolean discard = !cards.discardPile().isEmpty();
        int pileX = discard ? centreX - cw - 4 : centreX - cw / 2;
        if (cards.drawPileSize() > 0) drawCardBack(graphics, pileX, py, cw, ch);
        if (discard) drawCardFace(graphics, centreX + 4, py, cw, ch, cards.discardTop());
        // trick cards, toward their seat
        var leader = cards.trickLeader();
        if (leader != null) {
            // Vertical midpoint between the bottom of the top row of backs and the top of the
            // hand.
            int tw = cw * 3 / 5, th = ch * 3 / 5, mid = (y + 6 + bh + y + h - ch - 6) / 2;
            int k = 0;
            for (int i = 0; i < cards.trick().size(); i++) {
                // Trick card i was played by the seat i places after the leader, wrapping at the
                // player count. The switches read place 0 as below the centre, 1 as right, 2 as
                // above and 3 as left.
                int place = ringPlace(Player.ONE, Player.of((leader.ordinal() + i) % cards.players()));
                int tx = switch (place) { case 1 -> centreX + tw / 2 + 3; case 3 -> centreX - tw / 2 - 3 - tw; default -> centreX - tw / 2; };
                int ty = switch (place) { case 0 -> mid + th / 2 + 3; case 2 -> mid - th / 2 - 3 - th; default -> mid - th / 2; };
                drawCardFace(graphics, tx, ty, tw, th, cards.trick().get(k++));
            }
        }
        // your fan along the bottom; playable cards rise
        var mine = cards.hand(Player.ONE);
        int hy = y + h - ch - 6;
        // Overlaps the cards so the fan fits in w - 16. A single card needs no spacing, and this
        // also avoids dividing by zero.
        int spacing = mine.size() <= 1 ? 0 : Math.min(cw + 3, (w - 16 - cw) / (mine.size() - 1));
        int hand0 = centreX - (cw + (mine.size() - 1) * spacing) / 2;
        for (int i = 0; i < mine.size(); i++) {
            boolean playable = !cards.singleMovesAt(mine.get(i).id()).isEmpty();
            drawCardFace(graphics, hand0 + i * spacing, hy - (playable ? raise : 0), cw, ch, mine.get(i));
        }
        // your books
        var mb = cards.books(Player.ONE);
        for (int i = 0; i < mb.size(); i++)
            drawBookCard(graphics, x + 6 + i * 6, y + h - bh - 6, bw, bh, mb.get(i));

        // Hearts: the set-aside cards above the hand line
        if (cards instanceof HeartsState hearts) {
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
            graphics.fill(resultX, resultY, resultX + resultWidth, resultY + resultHeight, 0xFFB48A4E);
            graphics.fill(resultX + 1, resultY + 1, resultX + resultWidth - 1, resultY + resultHeight - 1, 0xFFF1E6C8);
        }

        // keyed lines
        int cx = resultX + resultWidth / 2;
        int y = resultY + (nativeArt() ? 84 : 10);
        Component heading = outcomeTitle(gameId, status);
        TTFonts.drawCentred(graphics, this.font, TTFonts.Face.TITLE, heading, cx, y,
                nativeArt() ? 0xFF2B1D10 : status.isDraw() ? 0xFF6B5238 : 0xFF8A6A2A);
        y += nativeArt() ? 30 : 16;

        Component line;
        // A forfeit takes precedence over the game's own status.
        if (table.forfeitedBy().isPresent()) {
            Player out = table.forfeitedBy().get();
            // An empty seat falls back to the side's name.
            String name = table.seat(out) == null ? null : table.seatName(out);
            line = key("forfeited", name != null ? Component.literal(name) : sideName(gameId, out));
        } else if (status.isDraw()) {
            line = key("no_winner");
        } else if (status.isLoss()) {
            line = key("no_moves_left");
        } else if (status.winners().size() > 1) {
            line = key("team_shares");
        } else {
            // Throws if the status reports no winner here.
            Player winner = status.winner().orElseThrow();
            String name = table.seat(winner) == null ? null : table.seatName(winner);
            int seats = table.state().players();
            line = table.isSolo()
                    ? key(seats > 2 ? "played_every_hand" : "played_alone", soloName(table))
                    : name != null ? key("winner_takes", name)
                    : key("winner_takes", sideName(gameId, winner));
        }
        if (nativeArt()) {
            var rows = this.font.getSplitter().splitLines(TTFonts.Face.BODY.apply(line), resultWidth - 24, Style.EMPTY);
            for (var row : rows) {
                // Stops before a line would reach into the lower part of the frame, 53 pixels
                // above its bottom edge.
                if (y + 11 > resultY + resultHeight - 18 - 30 - 5) break;
                TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY,
                        Component.literal(row.getString()), cx, y, 0xFFE6D3A8);
                y += 11;
            }
        } else TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY, line, cx, y, 0xFF6B5238);
    }

    /** A deterministic hash to unit float, so the burst is the same every frame. */
    private static float noise(int i, int k) {
        // Fixed multipliers spread neighbouring particle indices apart. Only the low 16 bits are
        // kept, so the result always lies in 0..1.
        int v = i * 374761393 + k * 668265263;
        v = (v ^ (v >>> 13)) * 1274126177;
        return ((v ^ (v >>> 16)) & 0xFFFF) / 65535.0f;
    }

    private void drawCelebration(GuiGraphicsExtractor graphics) {
        long elapsed = Util.getMillis() - celebrationStart;
        // The longest delay is 0.5 s and each particle lives 2.1 s, so every particle is finished
        // by 2600 ms.
        if (celebrationStart < 0 || elapsed > 2600) return;
        final int count = 90;
        int originX = boardX + boardWidth / 2;
        int originY = resultShown ? resultY - 6 : boardY + boardHeight / 2;
        // clipped to the board
        boardZoom.scissor(graphics, boardX * scale, boardY * scale,
                (boardX + boardWidth) * scale, (boardY + boardHeight) * scale);
        for (int i = 0; i < count; i++) {
            float delay = noise(i, 1) * 0.5f;
            float t = elapsed / 1000f - delay;
            if (t < 0 || t > 2.1f) continue;
            // Straight up on screen, spread by up to 1.1 radians to either side.
            float angle = -Mth.HALF_PI + (noise(i, 2) - 0.5f) * 2.2f;
            float speed = 70 + noise(i, 3) * 150;
            float x = originX + Mth.cos(angle) * speed * t + Mth.sin(t * 6 + i) * 4;
            float g = originY + Mth.sin(angle) * speed * t + 150 * t * t; // arc, then gravity
            int color = CONFETTI[i % CONFETTI.length];
            // Fades over the last 0.6 s. For example, t = 1.8 gives round(255 * 0.3 / 0.6) = 128.
            int alpha = t > 1.5f ? Math.round(255 * (2.1f - t) / 0.6f) : 255;
            int size = 2 + (i % 3);
            graphics.fill(Math.round(x), Math.round(g), Math.round(x) + size, Math.round(g) + size,
                    (alpha << 24) | (color & 0xFFFFFF));
        }
        graphics.disableScissor();
    }

    private static String soloName(GameTableBlockEntity table) {
        // The first occupied seat names the solo player. Returns an empty string when no seat is
        // taken.
        for (Player p : Player.values()) if (table.seat(p) != null) return table.seatName(p);
        return "";
    }

    /** Closes when the table is gone or no longer playable, otherwise syncs with it. */
    @Override
    public void tick() {
        var table = table();
        // A missing or unplayable table closes the screen before any sync.
        if (table.isEmpty() || !table.get().isPlayable()) {
            this.onClose();
            return;
        }
        var game = table.get();
        checkSync(game);
    }

    private void checkSync(GameTableBlockEntity table) {
        // Nothing changed since the last sync.
        if (table.syncKey().equals(syncKey)) return;
        // Only the widgets are rebuilt here. Animations, history selection and the stored previous
        // position are left as they are.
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
        // An undo lowers the move count, and a new game changes the id. Both fall to the else
        // branch, which drops any animations in flight instead of animating backwards.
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
        // Any selection refers to the old position, so it is cleared on every real change.
        clearSelection();
        rebuildWidgets();
    }

    /** Turns the difference between two positions into per-square animations. */
    private void animate(GameTableBlockEntity table, GameState before, GameState after) {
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
        for (int index = 0; index < rules.squareCount(); index++) {
            var old = before.pieceAt(index);
            var current = after.pieceAt(index);
            // A square counted as gone, came or changed, by comparing occupancy and then piece
            // equality.
            if (old != null && current == null) gone.add(index);
            else if (old == null && current != null) came.add(index);
            else if (old != null && !old.equals(current)) changed.add(index);
        }
        // Identical positions add no animation.
        if (gone.isEmpty() && came.isEmpty() && changed.isEmpty()) return;

        // the reported move slides; whatever it landed on fades out
        int from = table.lastFrom();
        int to = table.lastTo();
        // The boxed Integer makes this remove the value, not the element at that index. With a
        // plain int, List.remove would drop whatever sits at position from and could throw past
        // the end.
        if (from >= 0 && to >= 0 && from != to && gone.remove(Integer.valueOf(from)) && after.pieceAt(to) != null) {
            anims.add(new Anim(Kind.SLIDE, after.pieceAt(to), null, from, to, now, 160L));
            came.remove(Integer.valueOf(to));
            if (changed.remove(Integer.valueOf(to))) {
                // The captured piece fades where the mover landed.
                anims.add(new Anim(Kind.FADE, null, before.pieceAt(to), to, to, now, 220L));
            }
        }
        // pair other vanished pieces with identical arrivals
        for (Integer left : new ArrayList<>(gone)) {
            for (Integer arrived : came) {
                if (before.pieceAt(left).equals(after.pieceAt(arrived))) {
                    anims.add(new Anim(Kind.SLIDE, after.pieceAt(arrived), null, left, arrived, now, 160L));
                    gone.remove(left);
                    came.remove(arrived);
                    break;
                }
            }
        }
        for (int index : gone) {
            anims.add(new Anim(Kind.FADE, null, before.pieceAt(index), index, index, now, 220L));
        }
        for (int index : came) {
            if (rules.columnMoves()) {
                // dropped in from the top of its column
                int top = rules.square(rules.file(index), rules.height() - 1);
                int rows = rules.height() - 1 - rules.rank(index);
                anims.add(new Anim(Kind.DROP, after.pieceAt(index), null, top, index, now,
                        Math.max(150L, 45L * (rows + 1))));
                continue;
            }
            anims.add(new Anim(Kind.POP, after.pieceAt(index), null, index, index, now, 150L));
        }
        for (int index : changed) {
            anims.add(new Anim(Kind.FLIP, after.pieceAt(index), before.pieceAt(index), index, index, now, 240L));
        }
    }

}
