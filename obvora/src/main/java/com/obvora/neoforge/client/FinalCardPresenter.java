/*
 * Draws the Yahtzee, Spider and President screens onto an ExpansionCanvas and turns clicks on them
 * into moves. draw picks a renderer by the state's runtime type and keeps the canvas's hit list,
 * and each hit carries a callback. click and activate run those callbacks later. Callbacks call
 * act, which sends a move only while click or activate has installed the sender, then clears the
 * local selection. The Spider source card and the President card picks are cleared whenever the
 * encoded position differs from the one seen at the previous draw.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.president.PresidentState;
import com.obvora.core.spider.SpiderCard;
import com.obvora.core.spider.SpiderState;
import com.obvora.core.yahtzee.YahtzeeCategory;
import com.obvora.core.yahtzee.YahtzeeState;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/** Canvas presentations for Yahtzee, Spider and President. */
final class FinalCardPresenter implements ExpansionPresenter {
    /**
     * Set only after the constructor has checked it with supports.
     */
    private final String gameId;
    /**
     * Regions captured at the last draw; empty before the first draw and after reset, so clicks
     * then hit nothing.
     */
    private List<ExpansionCanvas.Hit> hits = List.of();
    /**
     * Non-null only during click or activate; act drops moves while it is null.
     */
    private Consumer<Move> sender;

    @Override
    public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
        this.sender = send;
        // The finally block clears the sender even if the action throws, so it never outlives this
        // call.
        try {
            hit.action().run();
        } finally {
            this.sender = null;
        }
    }
    /**
     * Encoded state from the previous draw, compared each frame to detect a new position.
     */
    private String position = "";
    /**
     * Spider card id chosen as a move source, or -1 for none.
     */
    private int selected = -1;
    private int selectedMask;
    /**
     * Rolls plus dice values from the last Yahtzee draw; a change restarts the dice animation
     * clock below.
     */
    private String diceSignature = "";
    private long diceAnimationStart;
    /**
     * President card ids toggled by clicking; a set, so each id appears at most once.
     */
    private final Set<Integer> selectedCards = new LinkedHashSet<>();

    FinalCardPresenter(String gameId) {
        // Rejects any id outside the three games, so draw never sees another game.
        if (!supports(gameId))
            throw new IllegalArgumentException("Unsupported final card game: " + gameId);
        this.gameId = gameId;
    }

    static boolean supports(String id) {
        return "yahtzee".equals(id) || "spider".equals(id) || "president".equals(id);
    }

    @Override
    public void reset() {
        selected = -1;
        selectedMask = 0;
        selectedCards.clear();
        hits = List.of();
        position = "";
        diceSignature = "";
        diceAnimationStart = 0L;
    }

    @Override
    public boolean click(double x, double y, Consumer<Move> send) {
        this.sender = send;
        try {
            // The first region under the point handles the click; otherwise a pending Spider
            // selection is dropped and the click still counts as handled.
            if (ExpansionCanvas.click(hits, x, y))
                return true;
            if (selected >= 0) {
                selected = -1;
                return true;
            }
            return false;
        } finally {
            this.sender = null;
        }
    }

    /**
     * A null move, such as a hold with no matching legal move, sends nothing but still clears
     * every selection.
     */
    private void act(Move move) {
        if (move != null && sender != null)
            sender.accept(move);
        selected = -1;
        selectedMask = 0;
        selectedCards.clear();
    }

    @Override
    public void draw(ExpansionCanvas canvas, GameState state, Player viewer, boolean canAct) {
        if (!state.encode().equals(position)) {
            selected = -1;
            selectedMask = 0;
            selectedCards.clear();
            position = state.encode();
        }
        canvas.background();
        hits = canvas.hits();
        // A null viewer falls back to Player.ONE for the scorecard.
        if (state instanceof YahtzeeState s)
            drawYahtzee(canvas, s, viewer == null ? Player.ONE : viewer, canAct);
        else if (state instanceof SpiderState spider)
            drawSpider(canvas, spider, canAct);
        else if (state instanceof PresidentState president)
            drawPresident(canvas, president, viewer, canAct);
    }

    private void drawYahtzee(ExpansionCanvas c, YahtzeeState s, Player viewer, boolean canAct) {
        c.panel(22, 18, 596, 92);
        // Heading follows the roll count: 0 asks to roll, 1 or 2 to hold, 3 or more to score.
        c.centre(s.rolls() == 0 ? "Roll five dice"
                : s.rolls() < 3 ? "Hold dice, then roll again" : "Choose a score category",
                320, 28, 0xFFE9D8B2);
        // When the viewer cannot act, moves is empty, so no dice hits are added and every button
        // finds no move.
        List<Move> moves = canAct ? s.legalMoves() : List.of();
        // For example "1:[3, 3, 5, 2, 6]"; a reroll or new turn changes it and restarts the 520 ms
        // bounce.
        final String signature = s.rolls() + ":" + Arrays.toString(new int[]{s.die(0), s.die(1), s.die(2), s.die(3), s.die(4)});
        if (!signature.equals(diceSignature)) {
            diceSignature = signature;
            diceAnimationStart = Util.getMillis();
        }
        long elapsed = Util.getMillis() - diceAnimationStart;
        for (int i = 0; i < 5; i++) {
            int die = s.die(i);
            int x = 145 + i * 70;
            final int mask = 1 << i;
            boolean held = (s.heldMask() & mask) != 0;
            int y = 48;
            // Each die lifts by max(0, sin(t/520·π + 0.45·i)·8) px; at t = 260 die 0 rises 8 px to
            // y 40, while negative sine values are clipped to 0.
            if (elapsed < 520L && die > 0)
                y -= Math.max(0, (int) (Math.sin(elapsed / 520.0 * Math.PI + i * 0.45) * 8));
            drawDie(c, x, y, 48, die, held ? 0xFFFFD15A : 0xFFB9A879);
            // The hit box uses the resting y of 48, not the bounced y.
            if (canAct && die > 0)
                c.hit(x, 48, 48, 48, () -> {
                    // Flips this die's bit: held mask 5 (dice 0 and 2) clicked on die 1 gives 7,
                    // so the move with promotion "hold:7" is sought.
                    int desired = s.heldMask() ^ mask;
                    Move hold = moves.stream().filter(m -> ("hold:" + desired).equals(m.promotion())).findFirst().orElse(null);
                    act(hold);
                });
            if (held)
                c.tooltip("Held for the next roll", x, 48, 48, 48);
        }
        final Move roll = moves.stream().filter(Move::isRoll).findFirst().orElse(null);
        c.flatIconButton("roll", "Roll dice", 300, 116, 40, 30, roll != null, () -> act(roll));

        c.panel(35, 152, 570, 244);
        c.centreIn("Scorecard · Total " + s.total(viewer) + " · Upper " + s.upperTotal(viewer) + " of 63",
                320, 158, 540, 0xFFE9D8B2);
        YahtzeeCategory[] categories = YahtzeeCategory.values();
        for (int i = 0; i < categories.length; i++) {
            YahtzeeCategory category = categories[i];
            // Seven categories per column: indexes 0–6 on the left, the rest on the right, 31 px
            // apart.
            int x = i < 7 ? 54 : 334;
            int y = 178 + (i % 7) * 31;
            String label = category.name().replace('_', ' ').toLowerCase(Locale.ROOT);
            final int score = s.score(viewer, category);
            // FULL_HOUSE becomes "Full house".
            label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
            final Move scoreMove = moves.stream()
                    .filter(m -> m.from() == category.index() && m.promotion() != null
                            && m.promotion().startsWith("score:"))
                    .findFirst().orElse(null);
            // Shows the recorded score if one exists (score ≥ 0), else the points scoreFor gives
            // when a score move is legal now, else a dash.
            String shown = score >= 0 ? Integer.toString(score)
                    : scoreMove != null ? Integer.toString(s.scoreFor(category)) : "—";
            c.scoreRow(label, shown, x, y, 252, 26, scoreMove != null, score >= 0, () -> act(scoreMove));
        }
    }

    private static void drawDie(ExpansionCanvas c, int x, int y, int size, int value, int colour) {
        // An unrolled die (value 0) draws nothing.
        if (value < 1 || value > 6)
            return;
        // Held dice are recognised by their highlight colour and get a darker frame.
        if (colour == 0xFFFFD15A)
            c.fill(x - 2, y - 2, size + 4, size + 4, 0xFFAA8442);
        // The sheet holds six 64 px faces in a 384×64 strip; value 4 reads from u = 192.
        SelectionOutline.blit(c.g,
                Identifier.fromNamespaceAndPath("obvora", "textures/gui/chance_farkle_dice.png"),
                c.x(x), c.y(y), c.w(size), c.h(size), (value - 1) * 64, 0, 64, 64, 384, 64);
    }

    private void drawSpider(ExpansionCanvas c, SpiderState s, boolean canAct) {
        List<Move> moves = canAct ? s.legalMoves() : List.of();
        // Phase 0 is the suit-count choice before any dealing.
        if (s.phase() == 0) {
            c.panel(108, 88, 424, 180);
            c.centre("Choose the suit set", 320, 108, 0xFFE9D8B2);
            final Move one = find(moves, "suits:1"), two = find(moves, "suits:2"), four = find(moves, "suits:4");
            c.button("One suit", 145, 156, 100, 36, one != null, () -> act(one));
            c.button("Two suits", 270, 156, 100, 36, two != null, () -> act(two));
            c.button("Four suits", 395, 156, 100, 36, four != null, () -> act(four));
            c.centre("One suit is the beginner table; four suits is the full challenge.", 320, 220, 0xFFC8C7AD);
            return;
        }
        c.panel(20, 16, 600, 384);
        c.centre("Spider · " + s.suitCount() + " suit" + (s.suitCount() == 1 ? "" : "s")
                + " · " + s.completedRuns() + " of 8 runs", 320, 22, 0xFFE9D8B2);
        int tallest = 1;
        for (int col = 0; col < 10; col++)
            tallest = Math.max(tallest, s.column(col).size());
        // Fits the tallest column into 228 px, capped at 18: 20 cards give 228/19 = 12; a one-card
        // column gives 228, capped to 18.
        int stackStep = Math.min(18, 228 / Math.max(1, tallest - 1));
        for (int col = 0; col < 10; col++) {
            int x = 27 + col * 59;
            final int hidden = s.faceDownCount(col);
            c.panel(x, 48, 52, 296);
            final int destination = col;
            // A column is a target only when a card is selected and a legal "move" goes from that
            // card id to this column.
            final Move target = moves.stream()
                    .filter(m -> "move".equals(m.promotion()) && m.to() == destination && selected >= 0 && m.from() == selected)
                    .findFirst().orElse(null);
            if (target != null) {
                c.fill(x, 344, 52, 4, 0xFF83BA82);
                c.hit(x, 48, 52, 296, () -> act(target));
            }
            // Face-down cards are drawn as backs by passing no card.
            for (int i = 0; i < hidden; i++)
                c.card(null, x + 2, 48 + i * stackStep, 48, 68, null);
            int last = s.column(col).size() - 1;
            for (int i = hidden; i <= last; i++) {
                SpiderCard card = s.column(col).get(i);
                if (card == null)
                    continue;
                int y = 48 + i * stackStep;
                // A card is selectable when some move with a non-empty path starts from its id.
                boolean selectable = moves.stream().anyMatch(m -> !m.path().isEmpty() && m.from() == card.id());
                // The top card of a target column drops the selection onto it instead of toggling
                // selection.
                boolean top = i == last && target != null;
                if (selected == card.id())
                    c.fill(x, y - 2, 52, 72, 0xFFE3C27F);
                c.cardInstance(toCard(card), card.id(), x + 2, y, 48, 68,
                        top ? () -> act(target) : selectable ? () -> selected = selected == card.id() ? -1 : card.id() : null);
            }
        }
        Move draw = moves.stream().filter(Move::isDraw).findFirst().orElse(null);
        c.iconButton("draw", "Deal ten cards", 300, 360, 40, 36, draw != null, () -> act(draw));
        c.labelIn("Stock · " + s.stockSize() + " cards", 38, 370, 220, 0xFFC8C7AD);
    }

    private void drawPresident(ExpansionCanvas c, PresidentState s, Player viewer, boolean canAct) {
        List<Move> moves = canAct ? s.legalMoves() : List.of();
        c.panel(20, 16, 600, 384);
        Player self = viewer == null ? Player.ONE : viewer;
        // Phase 0 is play, 1 is card exchange, 2 a finished deal and 3 the match end.
        c.centre(s.phase() == 1 ? "Exchange cards"
                : s.phase() >= 2 ? "Deal complete" : "President · Play a matching group or pass", 320, 22, 0xFFE9D8B2);
        if (s.phase() >= 2) {
            final Move next = find(moves, "next_deal");
            c.centre(s.phase() == 3 ? "Match over" : "Result", 320, 92, 0xFFFFD15A);
            // A viewer who cannot act after a deal sees whom the game waits for; the button is
            // live only with a next_deal move.
            c.button(s.phase() == 2 && !canAct ? waitingFor(s) : "Next deal", 240, 178, 160, 34, canAct && next != null, () -> act(next));
            return;
        }
        for (int seat = 0; seat < s.players(); seat++) {
            Player p = Player.of(seat);
            if (p != self)
                drawOpponentBacks(c, s.handSize(p), PhysicalSeatLayout.screenTurn(self, p));
        }
        final int y = 300;
        List<Card> hand = s.hand(self);
        // Thirteen cards give min(44, 530/13 = 40) = 40, width 12·40 + 48 = 528 and start 320 −
        // 264 = 56.
        final int handStep = Math.min(44, 530 / Math.max(1, hand.size()));
        final int width = Math.max(48, (hand.size() - 1) * handStep + 48);
        final int start = 320 - width / 2;
        for (int i = 0; i < hand.size(); i++) {
            Card card = hand.get(i);
            int x = start + i * handStep;
            final boolean picked = selectedCards.contains(card.id());
            c.card(card, x, y - (picked ? 10 : 0), 48, 68,
                    moves.stream().anyMatch(m -> m.path().contains(card.id()))
                            ? () -> {
                                if (!selectedCards.add(card.id()))
                                    selectedCards.remove(card.id());
                            } : null);
        }
        // The trick is shown only in the play phase.
        if (s.phase() == 0 && !s.trick().isEmpty()) {
            final int turn = PhysicalSeatLayout.screenTurn(self, s.trickLeader());
            final int count = s.trick().size();
            // Even turns lay the trick in a row within 544 px (step ≤ 48), odd turns in a column
            // within 120 px (step ≤ 40); three cards in a row give step 48, extent 144, x 248.
            final int trickStep = (turn & 1) == 0
                    ? Math.min(48, 544 / Math.max(1, count - 1))
                    : Math.min(40, 120 / Math.max(1, count - 1));
            final int extent = (count - 1) * trickStep + 48;
            if ((turn & 1) == 0) {
                int x = (640 - extent) / 2;
                for (int i = 0; i < count; i++)
                    c.cardTurned(s.trick().get(i), x + i * trickStep, 120, 48, 68, turn);
            } else {
                // Vertical tricks are centred in a 168 px band starting at y 112.
                int trickY = 112 + (168 - extent) / 2;
                for (int i = 0; i < count; i++)
                    c.cardTurned(s.trick().get(i), 286, trickY + i * trickStep, 48, 68, turn);
            }
        }
        final Move chosen = chosenPresidentMove(moves);
        c.button("Play selected", 220, 370, 112, 30, chosen != null, () -> act(chosen));
        final Move pass = moves.stream().filter(Move::isPass).findFirst().orElse(null);
        c.button("Pass", 344, 370, 64, 30, pass != null, () -> act(pass));
        if (s.phase() == 1) {
            // The number to return is read from the first return move's path size.
            int count = moves.stream().filter(m -> m.promotion() != null && m.promotion().startsWith("return:"))
                    .findFirst().map(m -> m.path().size()).orElse(0);
            c.centre(count > 0 ? "Choose " + count + " cards to return" : "Exchanging cards", 320, 275, 0xFFE1B14B);
        }
    }

    private Move chosenPresidentMove(List<Move> moves) {
        // A move matches when its path has as many ids as the selection and every id is selected;
        // play moves are tried before return moves, and an empty selection matches a move with an
        // empty path.
        return moves.stream().filter(m -> m.promotion() != null && m.promotion().startsWith("play:")
                && m.path().size() == selectedCards.size() && m.path().stream().allMatch(selectedCards::contains)).findFirst()
                .orElseGet(() -> moves.stream().filter(m -> m.promotion() != null && m.promotion().startsWith("return:")
                        && m.path().size() == selectedCards.size() && m.path().stream().allMatch(selectedCards::contains))
                        .findFirst().orElse(null));
    }

    private static void drawOpponentBacks(ExpansionCanvas c, int count, int turn) {
        if (count <= 0)
            return;
        // Even turns draw a top row at y 52 within 352 px; odd turns draw a column centred in 196
        // px from y 84, on the left at turn 3 and otherwise on the right. Thirteen cards in a row:
        // step min(42, 352/12 = 29) = 29, extent 396, x 122.
        final boolean horizontal = (turn & 1) == 0;
        final int step, x, y;
        if (horizontal) {
            step = Math.min(42, 352 / Math.max(1, count - 1));
            final int extent = (count - 1) * step + 48;
            x = (640 - extent) / 2;
            y = 52;
        } else {
            step = Math.min(40, 148 / Math.max(1, count - 1));
            final int extent = (count - 1) * step + 48;
            y = 84 + (196 - extent) / 2;
            x = turn == 3 ? 36 : 536;
        }
        for (int i = 0; i < count; i++) {
            int cardX = horizontal ? x + i * step : x;
            int cardY = horizontal ? y : y + i * step;
            NativeCardArt.backTurned(c.g, c.x(cardX), c.y(cardY), c.w(48.0), c.h(68.0), turn);
        }
    }

    private static String waitingFor(GameState s) {
        // Players are numbered from 1 by ordinal.
        return s.toMove() == null ? "Waiting" : "Waiting for Player " + (s.toMove().ordinal() + 1);
    }

    private static Move find(List<Move> moves, String token) {
        // Matches the promotion token exactly.
        return moves.stream().filter(m -> token.equals(m.promotion())).findFirst().orElse(null);
    }

    private static Card toCard(SpiderCard card) {
        // Only rank and suit are copied; the Spider id is passed to cardInstance separately.
        return new Card(card.rank(), card.suit());
    }
}
