package com.obvora.neoforge.client;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.gofish.GoFishState;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;

public class GameTableScreen extends PortScreen {

    // Clickable spots of the board-game canvas, by label.
    private final List<ExpansionCanvas.Hit> expansionHits = new ArrayList<>();
    private final BlockPos pos;
    private final Identifier dimension;
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;

    private record Spot(int x, int y, boolean column, int place) {}

    // The measured geometry for a seat's hand — {@link #drawNativeOpponentHand}
    // draws from it and {@link #seatRect} hits against it, so the two cannot drift.
    private record OpponentHand(int x, int y, int w, int h, int step, int count, int turn, boolean column) {
        // The first card plus one step per card after it, along the row or the column.
        int width() { return w + (column ? 0 : Math.max(0, count - 1) * step); }
        int height() { return h + (column ? Math.max(0, count - 1) * step : 0); }
    }

    // Game id, seat count and hand sizes — what a seat's hand layout needs from either state type.
    private record SeatHands(String gameId, int players, ToIntFunction<Player> handSize) {
        static SeatHands of(CardGameState cards) {
            // The hand-size function is bound to this state object, so it reads that state's
            // hands.
            return new SeatHands(cards.rules().id(), cards.players(), cards::handSize);
        }

        static SeatHands of(TrucoState truco) {
            return new SeatHands(truco.rules().id(), truco.players(), truco::handSize);
        }
    }

    // Cards currently animating across the table.
    private final List<Flight> flights = new ArrayList<>();
    // The discard shown while a flight is live, so the pile keeps what lay
    // under the flying card until it lands.
    private Card discardUnder;
    // A hand card that is not drawn while a flight is live.
    private Card handArriving;
    // Go Fish: the card whose rank the player chose to ask for (null when none).
    private Card askCard;
    // Hearts pass: up to three cards picked to pass; ignored outside a pass.
    private final List<Card> passPicks = new ArrayList<>();

    // Is there only a draw pile, without a discard pile beside it?
    private boolean noDiscard;
    // Is a trick drawn in place of the draw and discard piles?
    private boolean noPiles;

    public boolean captureTarget(String label) {
        if (!CaptureRun.isCapturing()) return false;
        Optional<GameTableBlockEntity> maybe = table();
        if (maybe.isEmpty() || !ExpansionPresenters.supports(maybe.get().rules().id())) return false;
        // Loops over a copy, so the loop cannot fail with a concurrent modification if activating
        // a hit changes expansionHits.
        for (ExpansionCanvas.Hit hit : List.copyOf(expansionHits)) {
            if (hit.label().equals(label)) {
                presenter(maybe.get().rules().id()).activate(hit, move -> send(TableActionPayload.move(dimension, pos,
                        move.from(), move.to(), move.promotion())));
                return true;
            }
        }
        return false;
    }

    // Every capturable spot as "label@x,y".
    public String captureTargets() {
        return expansionHits.stream().map(h -> h.label() + "@" + h.x() + "," + h.y()).toList().toString();
    }

    // The seat the ring is laid out from; with no viewer seat, the first seat.
    private static Player viewpoint(Player mine) {
        // A viewer without a seat sees the ring as if seated at Player.ONE.
        return mine == null ? Player.ONE : mine;
    }

    private Spot spotFor(CardGameState cards, Player mine, Player seat) {
        // Under native art the spot comes from the same measured layout the hit-test uses.
        if (nativeArt()) {
            OpponentHand hand = opponentHand(SeatHands.of(cards), mine, seat);
            // Position and orientation come from the measured hand, while the ring place is worked
            // out the same way as in the plain layout.
            return new Spot(hand.x(), hand.y(), hand.column(), ringPlace(viewpoint(mine), seat));
        }
        int w = cs(20), h = cs(29), cap = 8;
        int backs = Math.min(cards.handSize(seat), nativeArt() ? 13 : cap);
        int place = ringPlace(viewpoint(mine), seat);
        int cx = boardX + boardWidth / 2, cy = boardY + boardHeight / 2;
        switch (place) {
            case 0 -> { // bottom, in a row
                // An empty hand gets span 0. Without the guard, 0 backs would give -cs(5) and push
                // the row off centre. Example: 3 backs span 3 * cs(20) + 2 * cs(5), which is
                // cs(70) at a scale of 1.
                int span = backs == 0 ? 0 : backs * w + (backs - 1) * cs(5);
                return new Spot(cx - span / 2, boardY + boardHeight - cs(12) - h, false, place);
            }
            case 1 -> { // right side, stacked
                // The first card plus cs(9) for each card after it; Math.max keeps an empty hand
                // at one card's height.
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
        // The discard starts cs(11) right of centre and the draw pile ends cs(11) left of it,
        // leaving a cs(22) gap centred on the board.
        return noDiscard ? boardX + (boardWidth - cardWidth()) / 2 : boardX + boardWidth / 2 - cs(11) - cardWidth();
    }

    // The clickable area of a seat's hand and label, as {left, top, right, bottom}.
    private int[] seatRect(CardGameState cards, Player mine, Player seat) {
        if (nativeArt()) {
            OpponentHand hand = opponentHand(SeatHands.of(cards), mine, seat);
            int pad = cs(5);
            // The extra reach covers the label beside the hand: cs(55) to the right of a row,
            // cs(24) below a column.
            return new int[]{hand.x() - pad, hand.y() - pad, hand.x() + hand.width() + (hand.column() ? pad : cs(55)),
                    hand.y() + hand.height() + (hand.column() ? cs(24) : pad)};
        }
        Spot spot = spotFor(cards, mine, seat);
        // At least one card wide, so an empty seat still has an area that can be clicked.
        int backs = Math.max(1, Math.min(cards.handSize(seat), nativeArt() ? 13 : 8));
        int w = cs(20), h = cs(29), pad = cs(10);
        if (spot.column()) {
            int tall = h + (backs - 1) * cs(9);
            // The 22 covers the two 11-pixel label lines drawn under a stack, the name and the
            // card count.
            return new int[]{spot.x() - pad, spot.y() - pad, spot.x() + w + pad, spot.y() + tall + 22 + pad};
        }
        int span = backs * w + (backs - 1) * cs(5);
        // The bottom seat's label sits above its hand and every other row's label sits below, so
        // the 11-pixel label strip is added on that side.
        int top = spot.place() == 0 ? spot.y() - 11 - pad : spot.y() - pad;
        int bottom = spot.place() == 0 ? spot.y() + h + pad : spot.y() + h + 11 + pad;
        return new int[]{spot.x() - pad, top, spot.x() + span + pad, bottom};
    }

    private static boolean inside(int[] rect, double x, double y) {
        // Left and top edges are inclusive, right and bottom exclusive, so two touching areas
        // never both claim the shared edge.
        return x >= rect[0] && x < rect[2] && y >= rect[1] && y < rect[3];
    }

    // The move asking {@code seat} for the selected rank; the ask carries the seat's code as its promotion.
    private Optional<Move> askFor(GameState state, Player seat) {
        if (askCard == null) return Optional.empty();
        // Empty when no rank is selected or when no move for that card names this seat.
        return state.singleMovesAt(askCard.id()).stream()
                .filter(move -> String.valueOf(seat.code()).equals(move.promotion())).findFirst();
    }

    private int discardX() {
        return boardX + boardWidth / 2 + cs(11);
    }

    private int pilesY() {
        // Without native art the piles ride cs(6) above the true centre; with it they are centred
        // exactly.
        return boardY + boardHeight / 2 - cardHeight() / 2 - (nativeArt() ? 0 : cs(6));
    }

    // A playable card (or, while passing, a picked one) is lifted out of the hand.
    private boolean handRaised(CardGameState cards, Card card, boolean myTurn) {
        // Off the viewer's turn nothing is raised. While passing, only picked cards rise;
        // otherwise only cards with at least one move do.
        return myTurn && (cards instanceof HeartsState hearts && hearts.isPassing() ? passPicks.contains(card)
                : !cards.singleMovesAt(card.id()).isEmpty());
    }

    private boolean handChosen(CardGameState cards, Card card) {
        return card.equals(askCard)
                || cards instanceof HeartsState hearts && hearts.isPassing() && passPicks.contains(card);
    }

    private int renderedHandY(CardGameState cards, Card card, boolean myTurn) {
        // Raised lifts a card by cs(11) and chosen by cs(4), so a card that is both sits cs(15)
        // above handY().
        return handY() - (handRaised(cards, card, myTurn) ? cs(11) : 0) - (handChosen(cards, card) ? cs(4) : 0);
    }

    // Hand indices topmost first: raised or chosen cards, then the rest, each right to left.
    private List<Integer> handHitOrder(CardGameState cards, List<Card> hand, boolean myTurn) {
        List<Integer> order = new ArrayList<>();
        // Raised or chosen cards come first, and within each layer the walk runs right to left,
        // because the drawing loop paints by ascending index in two passes, so the card painted
        // last, and therefore on top, is tested first.
        for (int layer = 1; layer >= 0; layer--) {
            for (int i = hand.size() - 1; i >= 0; i--) {
                Card card = hand.get(i);
                // A card hidden while its flight is live is skipped here just as the drawing loop
                // skips it, so an invisible card cannot take a click.
                if (card.equals(handArriving) && !flights.isEmpty()) continue;
                boolean up = handRaised(cards, card, myTurn) || handChosen(cards, card);
                if (up == (layer == 1)) order.add(i);
            }
        }
        return order;
    }

    private static final BackPainter FRENCH_BACK = NativeCardArt::backTurned;

    private boolean cardClicked(GameTableBlockEntity table, GameState state, double mouseX, double mouseY) {
        if (!(state instanceof CardGameState cards) || !table.canMove(viewer())) return false;

        Player seat = myHandSeat(table, cards);
        if (seat == null || !cards.handVisible(seat)) return false;
        List<Card> hand = cards.hand(seat);

        // Hearts passing: a click toggles a card, up to three.
        if (cards instanceof HeartsState hearts && hearts.isPassing()) {
            for (int i : handHitOrder(cards, hand, true)) {
                Card card = hand.get(i);
                int x = handX(i, hand.size()), y = renderedHandY(cards, card, true);
                if (mouseX >= x && mouseX < x + cardWidth() && mouseY >= y && mouseY < y + cardHeight()) {
                    // remove returning true means the card was already picked, so the click
                    // unpicks it; otherwise it is added only while fewer than three are picked. A
                    // click on a fourth card changes nothing but is still consumed.
                    if (!passPicks.remove(card) && passPicks.size() < 3) passPicks.add(card);
                    rebuildWidgets();
                    return true;
                }
            }
            return false;
        }

        boolean goFish = cards instanceof GoFishState;
        // With a rank selected, clicking another player's seat asks them for it.
        if (askCard != null) {
            for (int i = 0; i < cards.players(); i++) {
                Player target = Player.of(i);
                // The viewer's own seat is never a target, and each seat's area is measured from
                // the viewer's seat.
                if (target == seat || !inside(seatRect(cards, seat, target), mouseX, mouseY)) continue;
                Optional<Move> ask = askFor(state, target);
                // The first seat whose area holds the click and has a legal ask sends it. A seat
                // with no matching ask falls through to the hand checks, so the selection is kept.
                if (ask.isPresent()) { send(TableActionPayload.move(dimension, pos, ask.get().from(),
                        ask.get().to(), ask.get().promotion())); clearSelection(); return true; }
            }
        }
        // A hand card: in Go Fish it selects (or deselects) the rank to ask for, otherwise it offers its moves.
        for (int i : handHitOrder(cards, hand, true)) {
            int x = handX(i, hand.size()), y = renderedHandY(cards, hand.get(i), true);
            if (mouseX >= x && mouseX < x + cardWidth() && mouseY >= y && mouseY < y + cardHeight()) {
                List<Move> plays = state.singleMovesAt(hand.get(i).id());
                // In Go Fish a second click on the selected card deselects it; a card with no
                // moves clears every selection.
                if (plays.isEmpty()) clearSelection();          // a dead card
                else if (goFish) askCard = hand.get(i).equals(askCard) ? null : hand.get(i);
                else offer(plays);
                return true;
            }
        }
        // Any click that reaches this point has missed every hand card and every askable seat, so
        // the selected rank is dropped even when the click then lands on the draw pile.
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
        // A 2-pixel frame just outside the board area.
        graphics.fill(boardX - 2, boardY - 2, boardX + boardWidth + 2, boardY + boardHeight + 2, 0xFF3A2414); // border
        if (nativeArt()) NativeCardMatArt.background(graphics, boardX, boardY, boardWidth, boardHeight);
        else graphics.fillGradient(boardX, boardY, boardX + boardWidth, boardY + boardHeight, 0xFF237A3A, 0xFF113D1E);

        Player mine = myHandSeat(table, cards);
        int w = cs(20), h = cs(29), gap = cs(5);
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
            int backs = Math.min(cards.handSize(seat), nativeArt() ? 13 : 8);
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
                // Mirrors the label placement in seatRect: above the hand for the bottom seat,
                // below it for the rest.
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
            Player seat = Player.of(i);
            drawBooks(graphics, cards, mine, seat);
            if (cards instanceof HeartsState hearts) drawSetAside(graphics, hearts, mine, seat);
            // Highlights only seats that have a legal ask for the selected rank, so nothing is
            // highlighted while no rank is chosen.
            if (seat != mine && askFor(cards, seat).isPresent()) {
                int[] r = seatRect(cards, mine, seat);
                SelectionOutline.paint(graphics, () -> graphics.fill(r[0], r[1], r[2], r[3], 0x50F5D585));
            }
        }

        // Draw pile + discard pile, or the trick; under native art they sit on painted mats.
        int py = pilesY();
        if (nativeArt()) {
            if (noPiles) // a mat under each seat's trick slot
                for (int i = 0; i < cards.players(); i++) {
                    int[] s = trickSlot(cards, mine, Player.of(i));
                    NativeCardMatArt.zoneTurned(graphics, s[0] - 3, s[1] - 3, cardWidth() + 6, cardHeight() + 6, 5, trickTurn(mine, Player.of(i)));
                }
            else { NativeCardMatArt.zone(graphics, drawPileX() - 4, py - 4, cardWidth() + 8, cardHeight() + 8, 0);
                if (!noDiscard) NativeCardMatArt.zone(graphics, discardX() - 4, py - 4, cardWidth() + 8, cardHeight() + 8, 1); }
        }
        if (noPiles) {
            drawTrick(graphics, cards, mine);
        } else {
            // The dark placeholder for a spent pile appears only without native art, where no mat
            // marks the spot.
            if (cards.drawPileSize() > 0) drawCardBack(graphics, drawPileX(), py, cardWidth(), cardHeight());
            else if (!nativeArt()) graphics.fill(drawPileX(), py, drawPileX() + cardWidth(), py + cardHeight(), 0x40000000); // dark placeholder = pile is spent
            if (nativeArt()) drawNativeCardCount(graphics, 0, cards.drawPileSize(), drawPileX() + cardWidth() / 2, py + cardHeight() + cs(7));
            else TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, key("to_draw", cards.drawPileSize()), drawPileX() + cardWidth() / 2, py + cardHeight() + cs(6), 0xFFD8E8C8);
            // While a flight is live, show the card held back under it.
            Card paintUnder = discardUnder;
            // discardUnder is used only while some flight is live, so a leftover value is ignored
            // once every flight has landed.
            Card shown = (paintUnder != null && !flights.isEmpty()) ? paintUnder : cards.discardTop();
            if (shown != null) {
                drawCardFace(graphics, discardX(), py, cardWidth(), cardHeight(), shown);
            }
        }
        if (cards instanceof GoFishState gf && gf.lastAsk() != null) {
            GoFishState.Ask a = gf.lastAsk();
            Component who = seatLabel(table, gameId, a.asker());
            Component msg;
            if (a.target() == null) msg = key("drew", who);
            else {
                Component from = seatLabel(table, gameId, a.target());
                Component rank = rankName(a.rank());
                // Cards received takes precedence over a fished catch, which takes precedence over
                // a plain "go fish".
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
            // Needs both that the viewer's seat is to move and that the table lets the viewer
            // move.
            boolean yourTurn = mine == cards.toMove() && table.canMove(viewer());
            MutableComponent handHeader = Component.empty()
                    .append(sideName(gameId, mine))
                    .append(" · ")
                    .append(table.seat(mine) != null ? Component.literal(table.seatName(mine))
                            : table.isSolo() ? Component.literal(soloName(table)) : key("empty"));
            if (yourTurn) handHeader.append(" · ").append(key("your_turn"));
            if (!nativeArt()) TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, handHeader, cx, handY() - cs(11) - 11 - cs(4), yourTurn ? 0xFFF5D585 : 0xFFD8E8C8);
            if (askCard != null && yourTurn)
                TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, key("ask_prompt", rankName(askCard.rank())), cx,
                        handY() - cs(11) - 22 - cs(7), 0xFFF5D585);
            // The pass prompt; native art draws its own.
            boolean passing = cards instanceof HeartsState hp && hp.isPassing();
            if (passing && yourTurn) {
                if (nativeArt()) drawNativePassPrompt(graphics, cards, cx);
                else TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, key("prompt_" + cards.phaseKey()), cx, handY() - cs(11) - 22 - cs(7), 0xFFF5D585);
            }
            List<Card> arrivals = cards instanceof HeartsState hr ? hr.received(mine) : List.of();
            // Raised and selected cards are drawn in a second pass so they sit on
            // top; hits walk the same order.
            for (int orderPass = 0; orderPass < 2; orderPass++) for (int i = 0; i < hand.size(); i++) {
                Card card = hand.get(i);
                if (card.equals(handArriving) && !flights.isEmpty()) continue;
                boolean selectable = yourTurn && (passing ? passPicks.contains(card) : !cards.singleMovesAt(card.id()).isEmpty());
                boolean selected = card.equals(askCard) || (passing && passPicks.contains(card));
                if ((selectable || selected) != (orderPass == 1)) continue;
                int x = handX(i, hand.size()), y = renderedHandY(cards, card, yourTurn);
                // The selection rim wins over the arrival glow, so a picked card that was just
                // received shows only the rim.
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
}
