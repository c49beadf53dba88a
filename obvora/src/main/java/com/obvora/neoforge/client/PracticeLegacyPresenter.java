/*
 * Draws board games and card games on an `ExpansionCanvas` and turns clicks into moves. `draw`
 * lays out the board or table each frame and keeps the canvas's click regions in `hits`. `click`
 * and `activate` later run a region's action while a temporary sender is set, so `act` can forward
 * a move only during those calls. Board play selects a source square, outlines its targets, and
 * can open a route chooser when several checkers paths reach the same square. Card play reuses
 * `selected` for the Go Fish card and `passCards` for the Hearts pass, and `reset` clears the
 * selection, routes, pass picks and hits.
 */
package com.obvora.neoforge.client;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Suit;
import com.obvora.core.checkers.CheckersState;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.hearts.HeartsState;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Board games and the card games drawn with the practice board art. */
final class PracticeLegacyPresenter implements ExpansionPresenter {
    /**
     * Click regions captured at the start of the last draw; `click` tests against these.
     */
    private List<ExpansionCanvas.Hit> hits = List.of();
    /**
     * The selected board square, or in Go Fish the chosen card id; -1 when nothing is chosen.
     */
    private int selected = -1;
    /**
     * Moves offered in the route chooser; non-empty only while the player must pick among distinct
     * paths.
     */
    private List<Move> routes = List.of();
    /**
     * Card ids picked for a Hearts pass, kept in pick order and never more than three.
     */
    private final Set<Integer> passCards = new LinkedHashSet<>();
    /**
     * Set only for the duration of `click` or `activate` and null otherwise, so actions run at any
     * other time send nothing.
     */
    private Consumer<Move> sender;

    @Override
    public void reset() {
        selected = -1;
        routes = List.of();
        passCards.clear();
        hits = List.of();
    }

    @Override
    public boolean click(double x, double y, Consumer<Move> send) {
        sender = send;
        try {
            // The finally block clears the sender even when an action throws, so no later `act`
            // reuses this consumer.
            return ExpansionCanvas.click(hits, x, y);
        } finally {
            sender = null;
        }
    }

    @Override
    public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
        sender = send;
        try {
            hit.action().run();
        } finally {
            sender = null;
        }
    }

    /**
     * Forwards the move only if a sender is present, but always drops the selection and route
     * list.
     */
    private void act(Move move) {
        if (sender != null) {
            sender.accept(move);
        }
        selected = -1;
        routes = List.of();
    }

    @Override
    public void draw(ExpansionCanvas canvas, GameState state, Player viewer, boolean canAct) {
        hits = canvas.hits();
        canvas.background();
        if (state instanceof CardGameState cards) {
            cards(canvas, cards, canAct);
            return;
        }

        GameRules rules = state.rules();
        int cols = rules.width();
        int rows = rules.height();
        // Cells are at most 48 units, shrunk to fit 560 wide and 360 tall, and two-row boards use
        // a fixed row height of 140. An 8 by 8 board gives min(48, 70, 45) = 45.
        int cw = Math.min(48, Math.min(560 / cols, rows == 2 ? 48 : 360 / rows));
        int ch = rows == 2 ? 140 : cw;
        int bw = cols * cw;
        int bh = rows * ch;
        // Centres the board in a 640 by 416 area.
        int ox = (640 - bw) / 2;
        int oy = (416 - bh) / 2;
        // The background art paints first, the cells and their click
        // surfaces on top.
        PracticeBoardArt.background(canvas, state, ox, oy, bw, bh, cw);
        for (int sq = 0; sq < rules.squareCount(); sq++) {
            if (!rules.isPlayable(sq)) {
                continue;
            }
            int x = ox + sq % cols * cw;
            // Rank 0 is drawn at the bottom, so higher ranks appear higher on screen.
            int y = oy + (rows - 1 - sq / cols) * ch;
            // Copied into a variable that does not change, so the lambdas below can capture it.
            int index = sq;
            PracticeBoardArt.cell(canvas, state, sq, x, y, cw, ch);
            // A square counts as a target when some move from the selected square ends on it.
            boolean target = selected >= 0
                    && state.movesFrom(selected).stream().anyMatch(move -> move.to() == index);
            if (sq == selected || target) {
                canvas.g.outline(canvas.x(x) + 1, canvas.y(y) + 1,
                        canvas.w(cw) - 2, canvas.h(ch) - 2,
                        sq == selected ? 0xFFFFD36E : 0xFF70BA88);
            }
            if (canAct) {
                canvas.hit(x, y, cw, ch, label(state, sq), () -> choose(state, index));
            }
        }
        // File letters and rank numbers appear only on boards taller than two rows.
        if (rows > 2) {
            for (int i = 0; i < cols; i++) {
                canvas.caption("" + (char) ('a' + i), ox + i * cw + cw / 2, oy + bh + 2,
                        cw, 0xFFD9BC70);
            }
        }
        if (rows > 2) {
            for (int i = 0; i < rows; i++) {
                // Ranks are labelled from the top down, so the top row shows the board height.
                canvas.caption(Integer.toString(rows - i), ox - 10, oy + i * ch + ch / 2 - 5,
                        18, 0xFFD9BC70);
            }
        }
        if (canAct && state.canPass()) {
            canvas.button("Pass", 20, 180, 100, 32, true, () -> act(Move.PASS));
        }
        if (!routes.isEmpty()) {
            // The panel grows by 36 units per route, and each route button sends its move tagged
            // with its path.
            canvas.overlayPanel(170, 150, 300, 40 + routes.size() * 36);
            canvas.centre("Choose the route", 320, 160, 0xFFF1E3BE);
            for (int i = 0; i < routes.size(); i++) {
                Move m = routes.get(i);
                canvas.button(routeLabel(state, m), 186, 184 + i * 36, 268, 30, canAct, () -> act(routed(m)));
            }
        }
        if (state instanceof BackgammonState backgammon) {
            int[] dice = backgammon.dice();
            for (int i = 0; i < dice.length; i++) {
                // Dice are drawn left to right from x 285, 38 units apart.
                NativeBackgammonArt.die(canvas.g, canvas.x(285 + i * 38), canvas.y(192.0), canvas.w(30.0), dice[i], false);
            }
        }
    }

    private String label(GameState state, int sq) {
        // Squares are named by file letter and 1-based rank; square 10 on an 8-wide board is c2.
        String where = "" + (char) ('a' + sq % state.rules().width()) + (sq / state.rules().width() + 1);
        if (state instanceof BackgammonState) {
            // Backgammon squares use their point number; a non-point in column 6 of a 14-wide row
            // is the bar, and any other non-point is the off tray.
            int point = BackgammonState.pointOf(sq);
            where = point > 0 ? "Point " + point : sq % 14 == 6 ? "Bar" : "Off tray";
        }
        Piece piece = state.pieceAt(sq);
        return where + ": " + (piece == null ? "empty"
                : piece.owner() + " " + piece.type() + " " + state.countAt(sq));
    }

    /**
     * Tries three things in order: a single move at the square is sent at once; then, with a
     * square selected, a move from it to here is sent or a route choice opened; otherwise the
     * square becomes, or stops being, the selection.
     */
    private void choose(GameState state, int square) {
        routes = List.of();
        List<Move> single = state.singleMovesAt(square);
        if (!single.isEmpty()) {
            act(single.get(0));
            return;
        }
        if (selected >= 0) {
            List<Move> matching = state.movesFrom(selected).stream().filter(move -> move.to() == square).toList();
            // A route is asked for only in checkers, and only when the matching moves follow more
            // than one distinct path.
            if (state instanceof CheckersState && matching.stream().map(Move::path).distinct().count() > 1) {
                routes = matching;
                return;
            }
            if (!matching.isEmpty()) {
                act(matching.get(0));
                return;
            }
        }
        if (!state.movesFrom(square).isEmpty()) {
            // Clicking the selected square again deselects it; a square with no moves leaves the
            // selection unchanged.
            selected = selected == square ? -1 : square;
        }
    }

    /**
     * A move that already has a promotion is returned as is. Otherwise a new move is built from
     * the path and text such as "path:9,18,27".
     */
    private static Move routed(Move move) {
        if (move.promotion() != null) {
            return move;
        }
        return new Move(move.path(), "path:" + move.path().stream().map(String::valueOf).collect(Collectors.joining(",")));
    }

    private static String routeLabel(GameState state, Move move) {
        int width = state.rules().width();
        List<String> via = new ArrayList<>();
        // Only the intermediate squares are listed, so a two-square path yields just "Via ".
        for (int square : move.path().subList(1, move.path().size() - 1)) {
            via.add("" + (char) ('a' + square % width) + (square / width + 1));
        }
        return "Via " + String.join(", ", via);
    }

    private void cards(ExpansionCanvas canvas, CardGameState state, boolean canAct) {
        boolean fish = state.rules().id().equals("go_fish");
        boolean passing = state instanceof HeartsState hearts && hearts.isPassing();
        int opponents = state.players() - 1;
        for (int seat = 1; seat < state.players(); seat++) {
            Player p = Player.of(seat);
            // Opponent seats are spaced 170 units apart around x 320; with three opponents their
            // centres are 150, 320 and 490.
            int mid = 320 + (seat - 1) * 170 - (opponents - 1) * 85;
            int count = state.handSize(p);
            // Card backs overlap more as a hand grows, at most 15 apart and fanning over about 130
            // units.
            int step = Math.min(15, 130 / Math.max(1, count));
            for (int i = 0; i < count; i++) {
                canvas.card(null, mid - count * step / 2 + i * step, 36, 26, 38, null);
            }
            canvas.centre("Seat " + (seat + 1) + " · " + count + " cards", mid, 16, 0xFFEBD6A4);
            if (fish && canAct && selected >= 0) {
                // This seat's ask is the chosen card's single move whose promotion text equals the
                // seat's 1-based number.
                Optional<Move> m = state.singleMovesAt(selected).stream()
                        .filter(option -> Integer.toString(p.ordinal() + 1).equals(option.promotion())).findFirst();
                m.ifPresent(move -> canvas.button("Ask this player", mid - 67, 84, 134,
                        32, true, () -> act(move)));
            }
        }

        List<Card> trick = state.trick();
        for (int i = 0; i < trick.size(); i++) {
            canvas.card(trick.get(i), 320 - trick.size() * 38 + i * 76, 138, 66, 94, null);
        }
        if (fish) {
            if (!state.books(Player.ONE).isEmpty()) {
                // Only the first book is shown, drawn as all four suits of its rank.
                int rank = state.books(Player.ONE).get(0);
                canvas.centre("Your book", 320, 120, 0xFFEBD6A4);
                for (int i = 0; i < 4; i++) {
                    canvas.card(new Card(rank, Suit.values()[i]), 234 + i * 44, 140, 40, 56, null);
                }
            }
            canvas.centre("Choose a rank, then ask the other player", 320, 214, 0xFFEBD6A4);
        } else if (passing) {
            canvas.centre("Choose three cards to pass", 320, 200, 0xFFEBD6A4);
            // The button appears once exactly three cards are picked, is enabled only if that pass
            // is legal, and lists the cards in pick order.
            if (passCards.size() == 3) {
                ArrayList<Integer> ids = new ArrayList<>(passCards);
                Move pass = HeartsState.passMove(Card.of(ids.get(0)), Card.of(ids.get(1)), Card.of(ids.get(2)));
                canvas.button("Pass three", 260, 244, 120, 32, canAct && state.isLegal(pass), () -> {
                    act(pass);
                    passCards.clear();
                });
            }
        } else {
            canvas.centre(trick.isEmpty() ? "Start the trick with a legal lead" : "Follow the suit of the first card",
                    320, 244, 0xFFEBD6A4);
        }
        List<Card> hand = state.hand(Player.ONE);
        // Cards sit at most 64 apart within 550 units; `left` centres the span from the first
        // card's left edge to the last card's 56-unit right edge.
        int step = Math.min(64, 550 / Math.max(1, hand.size()));
        int left = 320 - ((hand.size() - 1) * step + 56) / 2;
        for (int i = 0; i < hand.size(); i++) {
            Card card = hand.get(i);
            int x = left + i * step;
            // Chosen or pass-picked cards are raised 10 units.
            int y = selected == card.id() || passCards.contains(card.id()) ? 292 : 302;
            // A card is clickable when a legal move targets its id, or at any time during passing.
            boolean legal = state.legalMoves().stream().anyMatch(move -> move.to() == card.id());
            canvas.card(card, x, y, 56, 80, canAct && (passing || legal) ? () -> {
                if (passing) {
                    // Clicking a picked card unpicks it; an unpicked card is added only while
                    // fewer than three are picked.
                    if (!passCards.remove(card.id()) && passCards.size() < 3) {
                        passCards.add(card.id());
                    }
                } else if (fish) {
                    selected = card.id();
                } else {
                    // Other card games play the card's first single move straight away.
                    act(state.singleMovesAt(card.id()).getFirst());
                }
            } : null);
        }
    }
}
