/*
 * Draws the poker and blackjack table on a fixed 640-wide canvas and turns button presses into
 * game moves. Each draw() call takes a fresh hit list from the canvas, then dispatches on the
 * concrete state type to lay out cards and buttons whose actions are lambdas. Moves leave only
 * through act(), which sends only while click() or activate() has installed a sender for the
 * duration of one input event. Between frames the presenter keeps the drawn hit list, the encoded
 * position last seen, the poker raise target and the blackjack bet choice, and reset() returns all
 * of these to their defaults.
 */
package com.obvora.neoforge.client;

import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.poker.PokerState;

import java.util.List;
import java.util.function.Consumer;

/** Resolution-independent Poker and Blackjack play surface. */
final class FinalBettingPresenter implements ExpansionPresenter {
    private final String gameId;
    /**
     * Hit regions registered during the latest draw; click() tests pointer positions against
     * these.
     */
    private List<ExpansionCanvas.Hit> hits = List.of();
    /**
     * Non-null only inside click() or activate(), so a button action run at any other time sends
     * nothing.
     */
    private Consumer<Move> sender;
    /**
     * Encoded state from the last draw. A different encoding means the game moved on and the raise
     * choice is discarded.
     */
    private String position = "";
    /** Poker raise total chosen with the presets and the stepper. */
    private int raiseTarget;
    /**
     * Blackjack wager chosen with the stepper, moved in steps of 10 and clamped to the affordable
     * range during drawing.
     */
    private int selectedBet = 100;

    /** Only poker and blackjack are accepted. */
    FinalBettingPresenter(String gameId) {
        // Rejecting other ids here means the draw code only ever sees the two game ids that
        // supports() accepts.
        if (!supports(gameId)) throw new IllegalArgumentException("Unsupported final betting game: " + gameId);
        this.gameId = gameId;
    }

    static boolean supports(String id) { return "poker".equals(id) || "blackjack".equals(id); }

    /**
     * The sender is cleared in finally, so an action that throws cannot leave a stale sender
     * behind for later lambdas.
     */
    @Override public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
        sender = send;
        try { hit.action().run(); } finally { sender = null; }
    }

    @Override public void reset() { hits = List.of(); sender = null; position = ""; raiseTarget = 0; selectedBet = 100; }

    /**
     * Returns whatever ExpansionCanvas.click reports for the hit list from the most recent draw.
     */
    @Override public boolean click(double x, double y, Consumer<Move> send) {
        sender = send;
        try { return ExpansionCanvas.click(hits, x, y); } finally { sender = null; }
    }
    /**
     * raiseTarget is zeroed even when nothing was sent, so any button press makes the next poker
     * draw re-clamp the raise to the current minimum.
     */
    private void act(Move move) { if (move != null && sender != null) sender.accept(move); raiseTarget = 0; }

    @Override public void draw(ExpansionCanvas canvas, GameState state, Player viewer, boolean canAct) {
        // Any change in encoding, such as another player acting, resets the raise target before
        // drawing.
        if (!state.encode().equals(position)) { position = state.encode(); raiseTarget = 0; }
        canvas.background();
        hits = canvas.hits();
        if (state instanceof PokerState poker) drawPoker(canvas, poker, viewer, canAct);
        else if (state instanceof BlackjackState blackjack) drawBlackjack(canvas, blackjack, viewer, canAct);
    }

    private void drawPoker(ExpansionCanvas canvas, PokerState state, Player viewer, boolean canAct) {
        canvas.panel(18, 14, 604, 388);
        // Amount still owed is the table bet minus this seat's contribution, floored at zero, and
        // zero when nobody is to move. For example, a bet of 20 with 10 already paid gives 10.
        int callAmount = state.toMove() == null ? 0 : Math.max(0,
                state.currentBet() - state.currentBets().get(state.toMove().ordinal()));
        canvas.labelIn("Pot " + state.pot() + " · Call " + callAmount, 42, 32, 180, 0xFFFFD15A);
        canvas.labelIn("Blinds " + state.smallBlind() + "/" + state.bigBlind(), 478, 32, 120, 0xFFC8C7AD);
        // Board slots beyond the dealt cards are passed null, so all five positions are always
        // drawn.
        for (int i = 0; i < 5; i++) canvas.card(i < state.board().size() ? state.board().get(i) : null,
                186 + i * 55, 112, 48, 68, null);
        canvas.centre("Community cards", 320, 184, 0xFFC8C7AD);
        // A null viewer is drawn from Player.ONE's seat.
        Player self = viewer == null ? Player.ONE : viewer;
        List<Card> own = state.holeCards(self);
        // When the state returns no own cards, both slots are drawn with null.
        boolean ownVisible = !own.isEmpty();
        canvas.centre("Your cards", 320, 208, 0xFFE9D8B2);
        canvas.card(ownVisible ? own.get(0) : null, 268, 224, 48, 68, null);
        canvas.card(ownVisible && own.size() > 1 ? own.get(1) : null, 322, 224, 48, 68, null);
        for (int seat = 0; seat < state.players(); seat++) {
            Player other = Player.of(seat);
            // The viewer and folded players get no card area.
            if (other == self || state.folded(other)) continue;
            // Each side orientation follows physical seating rather than player order.
            int side = PhysicalSeatLayout.screenTurn(self, other);
            // Seat direction 2 is drawn across the top, 1 down the left at x 62, and any other
            // value down the right at x 510 with turn 3.
            int turn = side == 2 ? 2 : side == 1 ? 1 : 3;
            List<Card> shown = state.holeCards(other);
            for (int i = 0; i < 2; i++) {
                int x = side == 2 ? 268 + i * 54 : side == 1 ? 62 : 510;
                int y = side == 2 ? 32 : 114 + i * 54;
                // Cards the state reveals are drawn face up and rotated; otherwise a rotated card
                // back fills the slot.
                if (shown.size() > i) canvas.cardTurned(shown.get(i), x, y, 48, 68, turn);
                else NativeCardArt.backTurned(canvas.g, canvas.x(x), canvas.y(y), canvas.w(48), canvas.h(68), turn);
            }
        }
        // Result phases return early, so no betting buttons appear once a hand is settled.
        if (state.phase() == PokerState.Phase.RESULT || state.phase() == PokerState.Phase.MATCH_OVER) {
            String result = state.phase() == PokerState.Phase.MATCH_OVER
                    ? (state.winner() == self ? "You won the match" : "Match finished") : "Showdown";
            canvas.centre(result, 320, 318, 0xFFFFD15A);
            int winnings = state.lastWinnings().get(self.ordinal());
            if (winnings > 0) canvas.centre("Won " + winnings + " chips", 320, 340, 0xFFE9D8B2);
            Move next = find(state.legalMoves(), "next_hand");
            // On MATCH_OVER there is no Next hand button. Otherwise a player who cannot act sees
            // whose turn it is, on a disabled button.
            if (state.phase() != PokerState.Phase.MATCH_OVER) canvas.button(canAct ? "Next hand" : waitingFor(state),
                    236, 370, 168, 30, canAct && next != null, () -> act(next));
            return;
        }
        // With no moves every lookup below is null, which disables every betting button for a
        // player who cannot act.
        List<Move> moves = canAct ? state.legalMoves() : List.of();
        Move fold = find(moves, "fold"), check = find(moves, "check"), call = find(moves, "call"),
                allIn = find(moves, "all_in");
        canvas.button("Fold", 122, 302, 78, 32, fold != null, () -> act(fold));
        // The middle button shows Check whenever checking is legal and falls back to Call
        // otherwise.
        canvas.button(check != null ? "Check" : "Call", 208, 302, 86, 32, check != null || call != null,
                () -> act(check != null ? check : call));
        // Minimum is the table bet plus the minimum raise, and maximum is everything the mover can
        // put in. For example, a bet of 20, a minimum raise of 20, 10 paid and a stack of 30 give
        // 40 for both limits.
        int minimum = state.currentBet() + state.minRaise();
        int maximum = state.currentBets().get(state.toMove().ordinal()) + state.chipStack(state.toMove());
        // An out-of-range target snaps to the smaller of the two limits. With a stack of 20 in the
        // example, the maximum of 30 is below the minimum of 40, so the target becomes 30.
        if (raiseTarget < minimum || raiseTarget > maximum) raiseTarget = Math.min(maximum, minimum);
        // The button is enabled only if the state offers a move for exactly this total, so an
        // unreachable target shows but cannot be sent.
        Move raise = canAct && raiseTarget > 0 ? state.findMove(-1, -1, "raise:" + raiseTarget).orElse(null) : null;
        canvas.button("Raise " + raiseTarget, 304, 302, 112, 32, raise != null, () -> act(raise));
        canvas.button("All in", 426, 302, 92, 32, allIn != null, () -> act(allIn));
        int step = Math.max(1, state.bigBlind());
        // Pot-sized total is the table bet plus the pot after calling. A bet of 20, a pot of 60
        // and a call of 10 give 90, and the Half pot preset gives 20 + 70 / 2 = 55.
        int potRaise = state.currentBet() + state.pot() + callAmount;
        preset(canvas, state, canAct, "Min", minimum, minimum, maximum, 122, 78);
        preset(canvas, state, canAct, "Half pot", state.currentBet() + (state.pot() + callAmount) / 2,
                minimum, maximum, 208, 86);
        // The stepper moves by one big blind, at least 1, and clamps to the limits. It only
        // changes the target and sends nothing.
        canvas.button("−", 304, 342, 48, 32, raiseTarget > minimum, () -> raiseTarget = Math.max(minimum, raiseTarget - step));
        canvas.button("+", 368, 342, 48, 32, raiseTarget < maximum, () -> raiseTarget = Math.min(maximum, raiseTarget + step));
        preset(canvas, state, canAct, "Pot", potRaise, minimum, maximum, 426, 92);
    }

    private void preset(ExpansionCanvas canvas, PokerState state, boolean canAct, String label,
                        int target, int minimum, int maximum, int x, int width) {
        // Presets are clamped first, then enabled only if the clamped total is a legal raise.
        // Pressing one sets the target and does not send a move.
        int clamped = Math.min(maximum, Math.max(minimum, target));
        boolean legal = canAct && state.findMove(-1, -1, "raise:" + clamped).isPresent();
        canvas.button(label, x, 342, width, 32, legal, () -> raiseTarget = clamped);
    }

    private void drawBlackjack(ExpansionCanvas canvas, BlackjackState state, Player viewer, boolean canAct) {
        canvas.panel(18, 14, 604, 388);
        canvas.centre("Blackjack · Round " + state.round() + " of 10", 320, 22, 0xFFE9D8B2);
        canvas.centre("Dealer", 320, 114, 0xFFE9D8B2);
        List<Card> dealer = state.dealerHand();
        // The dealer's hand is treated as hidden in every phase except DEALER, RESULT and
        // MATCH_OVER.
        boolean dealerHidden = state.phase() != BlackjackState.Phase.RESULT
                && state.phase() != BlackjackState.Phase.MATCH_OVER && state.phase() != BlackjackState.Phase.DEALER;
        // A hidden hand always takes two slots. Spacing is at most 54 and shrinks to fit 272 px,
        // so two cards give step 54, width 102 and start 269, while seven give step 45, width 318
        // and start 161.
        int dealerCount = dealerHidden ? (dealer.isEmpty() ? 0 : 2) : dealer.size();
        int dealerStep = Math.min(54, 272 / Math.max(1, dealerCount - 1));
        int dealerExtent = Math.max(48, (dealerCount - 1) * dealerStep + 48);
        int dealerStart = 320 - dealerExtent / 2;
        if (dealerHidden) {
            // Until the dealer plays, show a face-down card next to the first dealer card.
            if (!dealer.isEmpty()) canvas.card(null, dealerStart, 132, 48, 68, null);
            if (!dealer.isEmpty()) canvas.cardInstance(dealer.get(0), 90_001,
                    dealerStart + dealerStep, 132, 48, 68, null);
        } else {
            for (int i = 0; i < dealer.size(); i++)
                canvas.cardInstance(dealer.get(i), 90_000 + i, dealerStart + i * dealerStep, 132, 48, 68, null);
        }
        Player self = viewer == null ? Player.ONE : viewer;
        // Every other seat gets a public area, even before it holds a hand.
        for (int seat = 0; seat < state.players(); seat++) {
            Player other = Player.of(seat);
            if (other == self) continue;
            // Direction 2 places the opponent at the top and 3 on the right; any other value goes
            // on the left.
            int relative = PhysicalSeatLayout.screenTurn(self, other);
            drawPublicBlackjackOpponent(canvas, state.hands(other), seat, relative == 2, relative == 3);
        }

        List<List<Card>> hands = state.hands(self);
        if (hands.isEmpty()) {
            canvas.centre("Choose a bet", 320, 218, 0xFFFFD15A);
        } else {
            // Use the whole player frame. Each hand is centred independently.
            int handWidth = 145;
            // Hands are laid out as 145-px columns centred on 640. For example, two hands start at
            // (640 - 290) / 2 = 175, giving columns at 175 and 320.
            int handPackBase = (640 - hands.size() * handWidth) / 2;
            for (int i = 0; i < hands.size(); i++) {
                List<Card> hand = hands.get(i);
                int column = handPackBase + i * handWidth;
                // Card spacing within a hand is at most 44 and squeezed into 88 px beyond the
                // first card. Three cards get step 44 and width 136; five get step 22, still width
                // 136.
                int step = Math.min(44, 88 / Math.max(1, hand.size() - 1));
                int extent = Math.max(48, (hand.size() - 1) * step + 48);
                int x = column + (136 - extent) / 2;
                canvas.centreIn("Bet " + state.wager(self, i), column + 68, 220, 136, 0xFFC8C7AD);
                for (int n = 0; n < hand.size(); n++) {
                    // Identity combines seat, hand index and card index, so it stays distinct per
                    // card while hands hold fewer than 100 cards.
                    int identity = 100_000 + self.ordinal() * 10_000 + i * 100 + n;
                    canvas.cardInstance(hand.get(n), identity, x + n * step, 238, 48, 68, null);
                }
                canvas.centreIn("Total " + state.handTotal(self, i), column + 68, 310,
                        136, i == state.handIndex() ? 0xFFFFD15A : 0xFFC8C7AD);
            }
        }
        if (state.phase() == BlackjackState.Phase.RESULT || state.phase() == BlackjackState.Phase.MATCH_OVER) {
            canvas.centre(state.phase() == BlackjackState.Phase.MATCH_OVER ? "Match result" : "Round result",
                    320, 330, 0xFFFFD15A);
            // Negative winnings print as Lost with the absolute value, and zero prints as Won 0.
            int change = state.lastWinnings().get(self.ordinal());
            canvas.centreIn((change < 0 ? "Lost " : "Won ") + Math.abs(change) + " chips", 320, 350,
                    260, 0xFFE9D8B2);
            Move next = find(state.legalMoves(), "next_round");
            // Only in RESULT does a player who cannot act see the waiting text. MATCH_OVER always
            // labels the button Next round, enabled only when that move exists.
            canvas.button(state.phase() == BlackjackState.Phase.RESULT && !canAct ? waitingFor(state) : "Next round",
                    236, 370, 168, 30, canAct && next != null, () -> act(next));
            return;
        }
        List<Move> moves = canAct ? state.legalMoves() : List.of();
        if (state.phase() == BlackjackState.Phase.BETTING) {
            // The maximum bet is the stack rounded down to a multiple of 10 and capped at 200, so
            // a stack of 137 gives 130. Below 10 the selection is left unchanged and only Sit out
            // can be legal.
            int max = Math.min(200, state.chipStack(self) / 10 * 10);
            // An out-of-range choice drops to 10, while the default 100 is kept whenever it fits.
            if (max >= 10 && (selectedBet < 10 || selectedBet > max)) selectedBet = Math.min(max, 10);
            Move bet = find(moves, "bet:" + selectedBet);
            Move sit = find(moves, "bet:0");
            canvas.button("−", 145, 334, 34, 32, selectedBet > 10,
                    () -> selectedBet = Math.max(10, selectedBet - 10));
            canvas.button("Bet " + selectedBet, 187, 334, 92, 32, bet != null, () -> act(bet));
            canvas.button("+", 287, 334, 34, 32, selectedBet < max,
                    () -> selectedBet = Math.min(max, selectedBet + 10));
            canvas.button("Max", 329, 334, 70, 32, max >= 10 && find(moves, "bet:" + max) != null,
                    () -> act(find(moves, "bet:" + max)));
            canvas.button("Sit out", 407, 334, 88, 32, sit != null, () -> act(sit));
            return;
        }
        // Each action button is enabled only when the matching move is present; the lookup runs
        // again when the button is pressed.
        canvas.button("Hit", 139, 334, 76, 32, find(moves, "hit") != null, () -> act(find(moves, "hit")));
        canvas.button("Stand", 223, 334, 88, 32, find(moves, "stand") != null, () -> act(find(moves, "stand")));
        canvas.button("Double", 319, 334, 92, 32, find(moves, "double") != null, () -> act(find(moves, "double")));
        canvas.button("Split", 419, 334, 82, 32, find(moves, "split") != null, () -> act(find(moves, "split")));
    }

    /**
     * Draws an opponent's hands face up with the rotation that matches the seat's side of the
     * table.
     */
    private static void drawPublicBlackjackOpponent(ExpansionCanvas canvas, List<List<Card>> hands, int seat,
                                                    boolean top, boolean right) {
        for (int h = 0; h < hands.size(); h++) {
            List<Card> cards = hands.get(h);
            // A top seat spreads its hands across; a side seat stacks them, in two columns past two hands.
            int step, x, y;
            if (top) {
                // Top seats share 320 px starting at x 160. Two hands of three cards get area 160,
                // step min(44, 112 / 2) = 44 and width 136, so hand h starts at 172 + h * 160.
                int area = 320 / Math.max(1, hands.size());
                step = Math.min(44, Math.max(0, area - 48) / Math.max(1, cards.size() - 1));
                int extent = (cards.size() - 1) * step + 48;
                x = 160 + h * area + (area - extent) / 2;
                y = 42;
            } else {
                // Side seats give one hand 136 px of height and more hands 68 each. Up to two
                // hands stack in one column; past two they alternate between two columns 68 apart
                // with two hands per row.
                int span = hands.size() == 1 ? 136 : 68;
                step = Math.min(44, (span - 48) / Math.max(1, cards.size() - 1));
                int extent = (cards.size() - 1) * step + 48;
                x = hands.size() <= 2 ? (right ? 518 : 54) : (right ? 484 : 20) + (h % 2) * 68;
                y = 82 + (hands.size() <= 2 ? h : h / 2) * 70 + (span - extent) / 2;
            }
            for (int n = 0; n < cards.size(); n++)
                NativeCardArt.faceTurned(canvas.g, canvas.x(x + (top ? n * step : 0)),
                        canvas.y(y + (top ? 0 : n * step)), canvas.w(48), canvas.h(68), cards.get(n),
                        top ? 2 : right ? 3 : 1);
        }
    }

    /**
     * Spreads one chip label per seat across 540 px. stacks must hold at least players entries.
     */
    private static void drawStacks(ExpansionCanvas canvas, int players, List<Integer> stacks, int x, int y) {
        int step = 540 / Math.max(1, players);
        for (int i = 0; i < players; i++)
            canvas.label("Chips · " + stacks.get(i), x + i * step, y, 0xFFC8C7AD);
    }

    private static String waitingFor(GameState state) {
        // Player ordinals are shown 1-based.
        return state.toMove() == null ? "Waiting" : "Waiting for Player " + (state.toMove().ordinal() + 1);
    }
    /**
     * Matches moves on their promotion string exactly and returns the first match, or null when
     * none matches.
     */
    private static Move find(List<Move> moves, String token) {
        return moves.stream().filter(m -> token.equals(m.promotion())).findFirst().orElse(null);
    }
}
