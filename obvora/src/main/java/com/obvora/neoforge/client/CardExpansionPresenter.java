/*
 * Draws Gin Rummy, Cribbage, Spades and Klondike positions onto an ExpansionCanvas and turns
 * clicks on the canvas's hit areas into Move objects for the server. Each draw call redraws the
 * whole scene from the given state, and clears the card selection whenever the state's encoding
 * changes. click and activate hold the caller's send consumer in a field only while a hit action
 * runs, so act can send only from inside those calls. Two-step moves keep a single selected card
 * id between frames: a first click stores it, and the next draw enables the buttons or target
 * piles whose moves start from that card.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.Suit;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.ginrummy.GinRummyState;
import com.obvora.core.klondike.KlondikeState;
import com.obvora.core.spades.SpadesState;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Glue from an {@link ExpansionCanvas} scene to standard server moves. */
final class CardExpansionPresenter implements ExpansionPresenter {
    /**
     * Hit areas registered on the canvas during the latest draw; click tests the pointer against
     * this list.
     */
    private List<ExpansionCanvas.Hit> hits = List.of();
    /**
     * Id of the selected card, or -1 when none; compared against Move.to() to find moves that
     * start from it.
     */
    private int selected = -1;
    /**
     * Encoding of the state drawn last; when a new encoding arrives, the old selection no longer
     * applies to the current position.
     */
    private String position = "";
    /**
     * Non-null only while click or activate is running, and cleared in their finally blocks.
     */
    private Consumer<Move> sender;

    /**
     * The layout is picked from the state's runtime type in draw, not from this argument.
     */
    CardExpansionPresenter(String game) {}

    @Override public void reset() { selected = -1; hits = List.of(); }

    /**
     * A click that misses every hit still counts as handled when a card is selected, because it
     * clears the selection; with nothing selected it returns false so the caller can treat it as
     * an outside click.
     */
    @Override public boolean click(double x, double y, Consumer<Move> send) {
        this.sender = send;
        try {
            if (ExpansionCanvas.click(hits, x, y)) return true;
            if (selected < 0) return false;
            selected = -1;
            return true;
        } finally { sender = null; }
    }

    /**
     * Uses the same sender scoping as click, for a hit chosen by the caller instead of by pointer
     * position.
     */
    @Override public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
        this.sender = send;
        try { hit.action().run(); } finally { sender = null; }
    }

    /**
     * The selection is cleared even when no sender is set.
     */
    private void act(Move move) {
        if (sender != null) sender.accept(move);
        selected = -1;
    }

    /**
     * Clicking the selected card a second time deselects it.
     */
    private void toggle(int card) { selected = selected == card ? -1 : card; }

    @Override public void draw(ExpansionCanvas c, GameState state, Player viewer, boolean canAct) {
        // Resetting here also empties hits, so a click that arrives before the next capture cannot
        // fire actions from the previous position.
        if (!state.encode().equals(position)) { reset(); position = state.encode(); }
        hits = c.hits();
        c.background();
        // When the viewer cannot act, every control is drawn with no legal move, so nothing can be
        // sent.
        List<Move> moves = canAct ? state.legalMoves() : List.of();
        if (state instanceof GinRummyState s) gin(c, s, viewer, moves);
        else if (state instanceof CribbageState s) crib(c, s, viewer, moves);
        else if (state instanceof SpadesState s) spades(c, s, viewer, moves);
        else if (state instanceof KlondikeState s) klondike(c, s, moves);
    }

    /**
     * Lays the cards in one row centred on x=320, each 48 wide, with a step of at most 49 that
     * shrinks to keep the row near 530 wide. For 13 cards the step is 530/13=40, the row is
     * 12*40+48=528 wide, and left is 320-264=56. A card with one matching move plays it at once,
     * unless choose is set. A card with several matching moves is only selected.
     */
    private void hand(ExpansionCanvas c, List<Card> cards, int y, List<Move> moves, boolean choose) {
        int step = Math.min(49, 530 / Math.max(1, cards.size()));
        int left = 320 - ((cards.size() - 1) * step + 48) / 2;
        for (int i = 0; i < cards.size(); i++) {
            Card card = cards.get(i);
            List<Move> matching = moves.stream()
                .filter(m -> m.to() == card.id() && !m.path().isEmpty()).toList();
            int x = left + i * step;
            // The selected card is lifted 9 units and drawn over a highlight slightly larger than
            // the card.
            int yy = y - (selected == card.id() ? 9 : 0);
            if (selected == card.id()) c.fill(x - 3, yy - 3, 54, 74, 0xffcaa866);
            c.card(card, x, yy, 48, 68, matching.isEmpty() ? null : () -> {
                if (choose || matching.size() > 1) selected = card.id(); else act(matching.getFirst());
            });
        }
    }

    /**
     * Draws an opponent's hand as face-down cards, with a step of at most 27 inside about 350
     * units. For 10 cards: 350/10=35, capped to 27, so the row is 9*27+48=291 wide and
     * left=320-145=175.
     */
    private void backs(ExpansionCanvas c, int count, int y) {
        int step = Math.min(27, 350 / Math.max(1, count));
        int left = 320 - ((count - 1) * step + 48) / 2;
        for (int i = 0; i < count; i++) c.card(null, left + i * step, y, 48, 68, null);
    }

    /**
     * The button is bound to the first move whose promotion equals token, and it is drawn disabled
     * when there is no such move.
     */
    private void button(ExpansionCanvas c, List<Move> moves, String token,
                        String label, int x, int y, int width) {
        Move move = moves.stream().filter(m -> Objects.equals(m.promotion(), token)).findFirst().orElse(null);
        c.button(label, x, y, width, 30, move != null, () -> act(move));
    }

    private static String waitingFor(GameState s) {
        // Player ordinals are shown 1-based: ordinal 0 prints as Player 1.
        return s.toMove() == null ? "Waiting" : "Waiting for Player " + (s.toMove().ordinal() + 1);
    }

    /**
     * Gin Rummy calls hand with choose=true, so clicking a card always selects it. The Discard,
     * Knock and Gin buttons then enable according to which moves start from the selected card.
     */
    private void gin(ExpansionCanvas c, GinRummyState s, Player viewer, List<Move> moves) {
        backs(c, s.handSize(viewer.other()), 20);
        c.centre(s.phase() == 3 || s.phase() == 4 ? "Take the face-up card, or pass" : "Take a card, then discard one", 320, 104, 0xffe9d8b2);
        Move draw = moves.stream().filter(Move::isDraw).findFirst().orElse(null);
        c.card(null, 245, 140, 48, 68, draw == null ? null : () -> act(draw));
        // Either the draw_discard or the take_discard promotion lets the face-up card be clicked.
        Move fromDiscard = moves.stream().filter(m -> "draw_discard".equals(m.promotion()) || "take_discard".equals(m.promotion())).findFirst().orElse(null);
        if (s.discardTop() != null) c.card(s.discardTop(), 347, 140, 48, 68, fromDiscard == null ? null : () -> act(fromDiscard));
        c.centreIn("Draw pile · " + s.drawPileSize(), 269, 216, 92, 0xffe9d8b2);
        c.centre("Discard", 371, 216, 0xffe9d8b2); hand(c, s.hand(viewer), 324, moves, true);
        List<Move> picked = moves.stream().filter(m -> m.to() == selected && !m.path().isEmpty()).toList();
        Move discard = picked.stream().filter(m -> "discard".equals(m.promotion())).findFirst().orElse(null);
        Move knock = picked.stream().filter(m -> "knock".equals(m.promotion())).findFirst().orElse(null);
        Move gin = picked.stream().filter(m -> "gin".equals(m.promotion())).findFirst().orElse(null);
        c.iconButton("discard", "Discard the selected card", 228, 268, 52, 30, discard != null, () -> act(discard));
        c.button("Knock", 288, 268, 60, 30, knock != null, () -> act(knock));
        c.button("Gin", 356, 268, 60, 30, gin != null, () -> act(gin));
        if (s.handVisible(viewer)) c.centreIn("Deadwood · " + s.deadwood(viewer), 320, 304, 190, 0xffc8c7ad);
        // The first legal move with an empty path that is not a draw becomes one button, labelled
        // Pass for a pass move and Next deal otherwise.
        Move advance = moves.stream().filter(m -> m.path().isEmpty() && !m.isDraw()).findFirst().orElse(null);
        if (advance != null) c.button(advance.isPass() ? "Pass" : "Next deal", 260, 232, 120, 30, true, () -> act(advance));
    }

    private void crib(ExpansionCanvas c, CribbageState s, Player viewer, List<Move> moves) {
        backs(c, s.handSize(viewer.other()), 16);
        // Phase 0 is putting cards in the crib, phase 1 is pegging, and any other phase is
        // counting.
        c.centre(s.phase() == 0 ? "Put two cards in the crib" : s.phase() == 1 ? "Play up to 31" : "Count both hands, then the crib", 320, 98, 0xffe9d8b2);
        if (!s.starter().isEmpty()) { c.card(s.starter().getFirst(), 47, 140, 48, 68, null); c.centre("Starter", 71, 214, 0xffe9d8b2); }
        // Pegged cards fan out from x=170, with a step of at most 37 inside 278 units.
        int n = s.pegging().size(), step = Math.min(37, 278 / Math.max(1, n));
        for (int i = 0; i < n; i++) c.card(s.pegging().get(i), 170 + i * step, 147, 48, 68, null);
        if (s.phase() == 1) {
            c.panel(278, 226, 84, 48); c.centre(Integer.toString(s.runningTotal()), 320, 232, 0xffffe3a8);
            c.centre("Count", 320, 253, 0xffe9d8b2);
        }
        // During phase 0 the crib tray sits in the centre, where cards are dropped into it; in
        // later phases it moves to the right.
        int trayX = s.phase() == 0 ? 250 : 444;
        c.panel(trayX, 108, 140, 184); c.centre("Crib", trayX + 70, 115, 0xffe9d8b2);
        // During phase 0 the number of crib slots drawn as cards is 12 minus both hand sizes, so
        // hands of 6 and 5 give 1. Other phases show all 4.
        int cribCount = s.phase() == 0 ? 12 - s.handSize(Player.ONE) - s.handSize(Player.TWO) : 4;
        for (int i = 0; i < 4; i++) {
            Card card = i < s.crib().size() ? s.crib().get(i) : null;
            // The four slots form a 2x2 grid: i%2 picks the column and i/2 the row.
            int slotX = trayX + 8 + (i % 2) * 58, slotY = 136 + (i / 2) * 72;
            if (i < cribCount) c.card(card, slotX, slotY, 48, 68, null);
            else NativeCardMatArt.zone(c.g, c.x(slotX), c.y(slotY), c.w(48), c.h(68), -1);
        }
        if (s.phase() == 2) {
            // The counting hand is passed an empty move list, so its cards cannot be clicked. The
            // opponent's counting hand is shown face up along the top.
            hand(c, s.countingHand(viewer), 325, List.of(), false);
            for (int i = 0; i < s.countingHand(viewer.other()).size(); i++) c.card(s.countingHand(viewer.other()).get(i), 228 + i * 48, 20, 48, 68, null);
            // With no legal moves and the game not over, a disabled button shows whose turn it is;
            // otherwise the button sends the next_round move.
            if (moves.isEmpty() && !s.status().isOver()) c.button(waitingFor(s), 230, 278, 180, 30, false, () -> {}); else button(c, moves, "next_round", "Next deal", 262, 278, 116);
        } else hand(c, s.hand(viewer), 325, moves, false);
        if (moves.contains(Move.PASS)) c.button("Go", 282, 278, 76, 30, true, () -> act(Move.PASS));
    }

    private void spades(ExpansionCanvas c, SpadesState s, Player viewer, List<Move> moves) {
        // Screen turn 2 is the seat across from the viewer, and turns 1 and 3 are the left and
        // right seats.
        Player opposite = PhysicalSeatLayout.seatAtScreenTurn(viewer, 2);
        backs(c, s.handSize(opposite), 10);
        for (int side = 1; side <= 3; side += 2) {
            Player seat = PhysicalSeatLayout.seatAtScreenTurn(viewer, side);
            int x = side == 1 ? 24 : 554;
            for (int i = 0; i < s.handSize(seat); i++) NativeCardArt.backTurned(c.g, c.x(x), c.y(118 + i * 10), c.w(48), c.h(68), side);
            scoreBadge(c, side == 1 ? 24 : 490, 84, s.bid(seat), s.tricks(seat));
        }
        scoreBadge(c, 257, 84, s.bid(opposite), s.tricks(opposite));
        // During bidding (phase 0) the hand is given no moves, so cards cannot be played before
        // the bids are in.
        hand(c, s.hand(viewer), 331, s.phase() == 0 ? List.of() : moves, false);
        if (s.phase() == 0) {
            c.centre("How many tricks will you win?", 320, 121, 0xffe9d8b2);
            // Fourteen bid buttons (0 to 13) in two rows of seven; bid 0 uses the token bid:nil.
            // For n=9: column 2, row 1, so x=137+106=243 and y=145+44=189.
            for (int n = 0; n <= 13; n++) button(c, moves, n == 0 ? "bid:nil" : "bid:" + n, n == 0 ? "Nil" : Integer.toString(n), 137 + (n % 7) * 53, 145 + (n / 7) * 44, 47);
        } else {
            for (int i = 0; i < s.trick().size(); i++) {
                // The i-th trick card belongs to the i-th seat after the leader. Its screen turn
                // picks the spot: 0 bottom, 1 left, 2 top, 3 right.
                Player seat = SpadesState.seatAfter(s.trickLeader(), i);
                int relative = PhysicalSeatLayout.screenTurn(viewer, seat);
                int[] xx = {296, 212, 296, 360}, yy = {226, 186, 128, 186};
                c.cardTurned(s.trick().get(i), xx[relative], yy[relative], 48, 68, relative);
            }
            scoreBadge(c, 266, 294, s.bid(viewer), s.tricks(viewer));
        }
    }

    private void scoreBadge(ExpansionCanvas c, int x, int y, int bid, int won) {
        c.panel(x, y, 126, 30);
        // A negative bid is shown as a dash, as the seat has not bid yet.
        c.centreIn("Bid " + (bid < 0 ? "—" : Integer.toString(bid)) + " · Tricks " + won, x + 63, y + 7, 114, 0xffe9d8b2);
    }

    private void klondike(ExpansionCanvas c, KlondikeState s, List<Move> moves) {
        final int cw = 48, ch = 68;
        // The stock is clickable only when DRAW is legal. An empty stock shows a recycle button
        // instead.
        if (s.stockSize() > 0) c.card(null, 24, 18, cw, ch, moves.contains(Move.DRAW) ? () -> act(Move.DRAW) : null);
        else {
            c.panel(24, 18, cw, ch);
            Move recycle = moves.stream().filter(m -> "recycle".equals(m.promotion())).findFirst().orElse(null);
            c.iconButton("rematch", "Recycle the waste pile", 28, 36, 40, 32, recycle != null, () -> act(recycle));
        }
        if (!s.waste().isEmpty()) { Card card = s.waste().getLast(); c.card(card, 105, 18, cw, ch, () -> toggle(card.id())); }
        for (int suit = 0; suit < 4; suit++) {
            Suit kind = Suit.values()[suit]; int x = 296 + suit * 88; c.panel(x, 18, cw, ch);
            NativeCardArt.suit(c.g, kind, c.x(x + 12), c.y(40), c.w(24));
            // A foundation count above zero is taken as the rank of its top card, which is rebuilt
            // here so it can be selected.
            if (s.foundation(kind) > 0) { Card card = new Card(s.foundation(kind), kind); c.card(card, x, 18, cw, ch, () -> toggle(card.id())); }
            // A foundation is a target when some move from the selected card has the promotion
            // foundation:<suit key>; it then gets a green bar and a hit over the pile.
            Move target = moves.stream().filter(m -> m.to() == selected && ("foundation:" + kind.key()).equals(m.promotion())).findFirst().orElse(null);
            if (target != null) { c.fill(x, 84, cw, 3, 0xff83ba82); c.hit(x, 18, cw, ch, () -> act(target)); }
        }
        List<List<Card>> columns = s.tableau();
        for (int col = 0; col < 7; col++) {
            int x = 32 + col * 88, down = s.faceDownCount(col), first = s.faceUpStart(col);
            List<Card> pile = columns.get(col); int up = pile.size() - first;
            // Face-up cards are spaced at most 20 apart, to fit 270 units after the face-down
            // offsets. With 3 down and 10 up: (270-68-24)/9 = 19.
            int step = Math.min(20, (270 - ch - down * 8) / Math.max(1, up - 1));
            c.panel(x, 124, cw, ch);
            final int destination = col;
            // A column is a target for moves from the selected card that carry a table:, waste: or
            // foundation-table: promotion naming that column.
            Move target = moves.stream().filter(m -> m.to() == selected && List.of("table:" + destination, "waste:" + destination, "foundation-table:" + destination).contains(m.promotion())).findFirst().orElse(null);
            if (target != null) { c.fill(x, 120, cw, 3, 0xff83ba82); c.hit(x, 124, cw, 278, () -> act(target)); }
            for (int i = 0; i < down; i++) c.card(null, x, 124 + i * 8, cw, ch, null);
            for (int i = first; i < pile.size(); i++) {
                Card card = pile.get(i); int y = 124 + down * 8 + (i - first) * step;
                if (selected == card.id()) c.fill(x - 2, y - 2, cw + 4, ch + 4, 0xffe3c27f);
                boolean selectable = moves.stream().anyMatch(m -> m.to() == card.id());
                // On a target column the top card completes the move, so clicking it places the
                // selected card instead of changing the selection.
                boolean top = i == pile.size() - 1 && target != null;
                c.card(card, x, y, cw, ch, top ? () -> act(target) : selectable ? () -> toggle(card.id()) : null);
            }
        }
    }
}
