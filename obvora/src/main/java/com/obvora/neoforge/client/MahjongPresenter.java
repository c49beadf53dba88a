/*
 * Draws one mahjong table view onto an ExpansionCanvas from the viewer's seat and turns clicks
 * into Moves. Each draw lays out hands, melds, rivers, seat labels and the centre panel again. It
 * then picks the controls by phase: a result overlay for phases 2 and 4, claim buttons for phase
 * 1, ready choices for phase 3, and discard controls otherwise. Clickable areas are registered
 * during draw and kept in hits, so a click is tested against the latest draw. The selected tile,
 * the last encoded position and the previous state for discard animation all carry over between
 * draws.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.mahjong.MahjongState;
import com.obvora.core.mahjong.RiichiHand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.util.Util;

final class MahjongPresenter implements ExpansionPresenter {
    private static final int INK = 0xFFF1E2BD;
    private static final int MUTED = 0xFFB9B69B;
    /**
     * Promotion ids that aim a Move at a tile in the viewer's hand; only hand tiles with such a
     * legal move become clickable.
     */
    private static final Set<String> HAND_ACTIONS = Set.of("discard", "riichi", "closed_kan", "added_kan");

    /**
     * Hit areas taken from the canvas in the latest draw; click tests against these.
     */
    private List<ExpansionCanvas.Hit> hits = List.of();
    /**
     * Tile value of the chosen hand tile, or -1 when none is chosen; it becomes the target of the
     * discard, riichi and kan moves.
     */
    private int selected = -1;
    /**
     * Hand slot of the selection, kept apart from the value so that only one of several equal
     * tiles is lifted.
     */
    private int selectedIndex = -1;
    /**
     * Last full encoding of the state; any change to it clears the selection.
     */
    private String position = "";
    /**
     * Stamp of round, wall count, last tile and rivers; when it changes, current moves into
     * previous and changed records the time, so that new river tiles can animate.
     */
    private String visual = "";
    private MahjongState current, previous;
    private long changed;
    /**
     * Set only while click or activate runs; outside those calls act sends nothing and only clears
     * the selection.
     */
    private Consumer<Move> sender;

    @Override public void reset() { selected = -1; selectedIndex = -1; hits = List.of(); }

    @Override public boolean click(double x, double y, Consumer<Move> send) {
        sender = send;
        // The finally block clears sender even when a hit action throws, so no consumer outlives
        // the click.
        try { return ExpansionCanvas.click(hits, x, y); } finally { sender = null; }
    }

    @Override public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
        sender = send;
        try { hit.action().run(); } finally { sender = null; }
    }

    /**
     * Sends the move when a consumer is set and always clears the selection, so the lifted tile
     * drops after any button is pressed.
     */
    private void act(Move m) {
        if (sender != null) sender.accept(m);
        selected = -1;
        selectedIndex = -1;
    }

    @Override public void draw(ExpansionCanvas c, GameState state, Player viewer, boolean myTurn) {
        MahjongState s = (MahjongState) state;
        // The comparison uses the whole encoding, so a state change that is not drawn on screen
        // still drops the selection.
        if (!position.equals(s.encode())) {
            position = s.encode();
            selected = -1;
            selectedIndex = -1;
        }
        String stamp = s.round() + ":" + s.wallRemaining() + ":" + s.lastTile()
            + ":" + s.river(Player.ONE) + s.river(Player.TWO) + s.river(Player.THREE) + s.river(Player.FOUR);
        if (!stamp.equals(visual)) { previous = current; current = s; visual = stamp; changed = Util.getMillis(); }
        hits = c.hits();
        c.background();
        // Moves are empty when it is not the viewer's turn, which disables every move-gated button
        // and leaves no hand tile active.
        List<Move> moves = myTurn ? s.legalMoves() : List.of();

        for (Player player : Player.values()) {
            // Screen position: 0 is the bottom row, where the clickable tiles are, 1 is the left,
            // 2 is the top and 3 is the right, as the coordinates below place them.
            int turn = relative(player, viewer);
            int count = s.handSize(player);
            List<Integer> hand = s.hand(player);
            int tileW = turn == 0 ? 35 : turn == 2 ? 33 : 23;
            int tileH = turn == 0 ? 48 : turn == 2 ? 45 : 32;
            int callW = turn == 0 ? 26 : turn == 2 ? 24 : 19;
            int callH = callW * 44 / 32;
            int callGap = turn == 0 || turn == 2 ? 8 : 5;
            // The hand plus each meld's gap and tiles make up the row length, centred on 320 for
            // top and bottom and on 208 down the sides. For example, 13 bottom tiles and no melds
            // give 455, so the row starts at 320 - 227 = 93.
            int callTotal = count * tileW;
            for (RiichiHand.Meld group : s.melds(player)) callTotal += callGap + group.tiles().size() * callW;
            int start = (turn == 0 || turn == 2 ? 320 : 208) - callTotal / 2;

            for (int i = 0; i < count; i++) {
                final int index = i;
                // An empty hand list with a nonzero size draws -1 in every slot, which also skips
                // the tooltip.
                final int tile = hand.isEmpty() ? -1 : hand.get(i);
                int x = turn == 0 || turn == 2 ? start + i * tileW
                    : turn == 1 ? 31 : 577;
                // The selected slot is raised 6 pixels; side seats lay their tiles along y,
                // starting from start.
                int y = turn == 0 ? 356 - (i == selectedIndex ? 6 : 0)
                    : turn == 2 ? 10 : start + i * tileW;
                // A hand tile is active only for the bottom seat, and only if some legal move
                // targets its value with a hand action.
                boolean active = turn == 0 && tile >= 0 && moves.stream()
                    .anyMatch(move -> move.to() == tile && move.promotion() != null && HAND_ACTIONS.contains(move.promotion()));
                tile(c, tile, x, y, tileW, tileH, turn, active, active ? (() -> { selected = tile; selectedIndex = index; }) : null);
            }

            // Melds continue from where the hand ends, each one after its gap.
            int x = start + count * tileW;
            for (RiichiHand.Meld group : s.melds(player)) {
                x += callGap;
                for (int i = 0; i < group.tiles().size(); i++) {
                    // Meld kind 3 shows its first and last tiles as -1.
                    int tile = group.kind() == 3 && (i == 0 || i == group.tiles().size() - 1) ? -1 : group.tiles().get(i);
                    int tileX = turn == 0 || turn == 2 ? x : turn == 1 ? 31 + (32 - callH) / 2 : 577 + (32 - callH) / 2;
                    // For side seats x advances down the screen, so here it serves as the y
                    // coordinate.
                    int y = turn == 0 ? 404 - callH : turn == 2 ? 55 - callH : x;
                    tile(c, tile, tileX, y, callW, callH, turn, false, null);
                    x += callW;
                }
            }
            river(c, s, player, turn);

            // Seat labels and the centre panel are hidden in phases 2 and 4, when the result
            // overlay covers the table.
            if (s.phase() != 2 && s.phase() != 4) {
                // Seat wind counts from the dealer. With dealer 3, player ordinal 1 gives
                // floorMod(-2, 4) = 2, which is West.
                int wind = Math.floorMod(player.ordinal() - s.dealer(), 4);
                String seat = new String[] {"East", "South", "West", "North"}[wind]
                    + (wind == 0 ? " · Dealer" : " wind");
                int labelX = turn == 1 ? 106 : turn == 3 ? 534 : 320;
                int labelY = turn == 0 ? 345 : turn == 2 ? 92 : 76;
                c.centreIn(seat, labelX, labelY, turn == 1 || turn == 3 ? 80 : 180, wind == 0 ? 0xFFE1B14B : INK);
            }
        }

        if (s.phase() != 2 && s.phase() != 4) {
            c.panel(258, 170, 124, 60);
            // Rounds 0 to 3 are East and 4 onward are South, numbered round % 4 + 1, so round 5
            // reads South 2.
            c.centre((s.round() < 4 ? "East " : "South ") + (s.round() % 4 + 1), 320, 175, INK);
            c.centreIn(s.wallRemaining() + " tiles left", 320, 193, 112, MUTED);
            // Riichi deposits take the third line ahead of the repeat count; at most one of them
            // shows.
            if (s.deposits() > 0) c.centreIn("Riichi · " + s.deposits(), 320, 211, 112, 0xFFE1B14B);
            else if (s.honba() > 0) c.centreIn("Repeat · " + s.honba(), 320, 211, 112, MUTED);

            List<Integer> indicators = s.indicators();
            // Indicators are 22 wide and centred on 320, so two of them start at 298.
            int indicatorStart = 320 - indicators.size() * 22 / 2;
            for (int i = 0; i < indicators.size(); i++) tile(c, indicators.get(i), indicatorStart + i * 22, 58, 22, 30, 0, false, null);
        }

        if (s.phase() == 2 || s.phase() == 4) {
            c.overlayPanel(160, 98, 320, 196);
            // A negative winner seat means there is no winner, which is shown as an exhausted
            // wall.
            c.centre(s.winnerSeat() < 0 ? "Wall exhausted" : "Winning hand", 320, 113, INK);
            if (s.winnerSeat() >= 0) {
                Player winner = Player.of(s.winnerSeat());
                List<Integer> tiles = new ArrayList<>(s.hand(winner));
                // When a discarder is recorded, the last tile is added to the shown hand; sorting
                // then places it among the rest.
                if (s.lastDiscarder() >= 0) tiles.add(s.lastTile());
                Collections.sort(tiles);
                int resultTileW = 19;
                int resultStart = 320 - tiles.size() * resultTileW / 2;
                for (int i = 0; i < tiles.size(); i++) tile(c, tiles.get(i), resultStart + i * resultTileW, 137, resultTileW, 26, 0, false, null);
                // Zero han is shown as Yakuman in place of the han and fu line.
                c.centre(s.resultHan() > 0 ? s.resultHan() + " han  ·  " + s.resultFu() + " fu" : "Yakuman", 320, 177, INK);
                int y = 197;
                // Only the first three yaku are listed in the overlay.
                for (String yaku : s.resultYaku().stream().limit(3).toList()) {
                    c.centreIn(pretty(yaku), 320, y, 260, MUTED);
                    y += 16;
                }
            } else {
                c.centre("Ready hands share 3,000 points", 320, 159, MUTED);
            }
            Move next = action("next_hand");
            // In phase 2 a viewer who is not to move sees a wider label naming the player to move;
            // in either case the button is enabled only when next_hand is a legal move.
            boolean waiting = s.phase() == 2 && !myTurn;
            c.button(waiting ? waitingFor(s) : "Next hand", waiting ? 240 : 267, 253, waiting ? 160 : 106, 30, moves.contains(next), () -> act(next));
            return;
        }

        int y = 314;
        if (s.phase() == 1) {
            // Every non-pass legal move gets its own button after Pass.
            List<Move> calls = moves.stream().filter(move -> !move.isPass()).toList();
            int count = calls.size() + 1;
            // The buttons share 430 pixels with 6-pixel gaps and are at most 92 wide. Three calls
            // give count 4, width min(92, 103) = 92 and left 320 - 193 = 127.
            int width = Math.min(92, (430 - (count - 1) * 6) / count);
            int left = 320 - (count * width + (count - 1) * 6) / 2;
            c.button("Pass", left, y, width, 30, moves.contains(Move.PASS), () -> act(Move.PASS));
            for (int i = 0; i < calls.size(); i++) {
                Move call = calls.get(i);
                int buttonX = left + (i + 1) * (width + 6);
                // A ron claim gets a text button; other claims show small tile icons in place of
                // text.
                if ("ron".equals(call.promotion())) {
                    c.button("Win", buttonX, y, width, 30, true, () -> act(call));
                } else {
                    boolean chi = "chi".equals(call.promotion());
                    int tiles = "kan".equals(call.promotion()) ? 4 : 3;
                    c.button("", buttonX, y, width, 30, true, () -> act(call));
                    int tileW = Math.min(13, (width - 8) / tiles);
                    int iconX = buttonX + (width - tiles * tileW) / 2;
                    for (int tile = 0; tile < tiles; tile++) {
                        // A chi shows a run starting at the move's target tile; other claims
                        // repeat the last discarded tile three or four times.
                        int value = chi ? call.to() + tile : s.lastTile();
                        int x = iconX + tile * tileW;
                        // The icons are painted straight through NativeMahjongArt with canvas
                        // scaling, so they register no hits of their own; the button's tooltip
                        // covers them.
                        SelectionOutline.paint(c.g, () -> NativeMahjongArt.tile(c.g, value, c.x(x), c.y(y + 5), c.w(tileW), c.h(19), 0, false));
                    }
                    c.tooltip(chi ? "Claim a run of three" : "kan".equals(call.promotion()) ? "Claim four matching tiles" : "Claim three matching tiles", buttonX, y, width, 30);
                }
            }
            return;
        }

        if (s.phase() == 3) {
            // Phase 3 offers only the ready and not-ready declarations, each enabled by its own
            // legal move.
            c.button("Ready", 210, y, 106, 30, moves.contains(action("tenpai")), () -> act(action("tenpai")));
            c.button("Not ready", 324, y, 106, 30, moves.contains(action("noten")), () -> act(action("noten")));
            return;
        }

        // Discard and riichi target the selected tile value, and each button is enabled only when
        // that exact move is in the legal list.
        Move discard = Move.place(selected, "discard");
        Move ready = Move.place(selected, "riichi");
        c.iconButton("discard", "Discard selected tile", 220, y, 48, 30, moves.contains(discard), () -> act(discard));
        c.button("Riichi", 276, y, 64, 30, moves.contains(ready), () -> act(ready));
        Move win = action("tsumo");
        c.button("Win", 348, y, 52, 30, moves.contains(win), () -> act(win));
        // The Quad button appears only when a closed or added kan on the selected tile is legal;
        // the first match is used.
        Move kan = moves.stream().filter(move -> move.to() == selected && ("closed_kan".equals(move.promotion()) || "added_kan".equals(move.promotion()))).findFirst().orElse(null);
        if (kan != null) c.button("Quad", 408, y, 60, 30, true, () -> act(kan));
    }

    /**
     * Builds a Move with no tiles that carries the id; List.contains matches it against the legal
     * moves using equals.
     */
    private static Move action(String id) { return new Move(List.of(), id); }

    private static String waitingFor(GameState s) {
        // Players are numbered from 1 for display, and when no player is to move the label reads
        // plain Waiting.
        return s.toMove() == null ? "Waiting" : "Waiting for Player " + (s.toMove().ordinal() + 1);
    }

    private static String pretty(String id) {
        // Underscores become spaces and the first letter is capitalised, so double_wind reads
        // Double wind; an empty id stays empty.
        String text = id.replace('_', ' ').toLowerCase(Locale.ROOT);
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    private static int relative(Player player, Player reader) { return PhysicalSeatLayout.screenTurn(reader, player); }

    private void river(ExpansionCanvas c, MahjongState s, Player player, int turn) {
        List<Integer> river = s.river(player);
        // Rivers hold six tiles per row and never fewer than three rows. Width stays 18 until a
        // fourth row appears, which gives 2432 / (44 * 4) = 13 and height 13 * 44 / 32 = 17.
        int rows = Math.max(3, (river.size() + 5) / 6);
        int width = Math.min(18, 2432 / (44 * rows));
        int height = width * 44 / 32;
        for (int i = 0; i < river.size(); i++) {
            int column = i % 6;
            int row = i / 6;
            // The left and top seats run their columns in reverse order.
            int displayColumn = turn == 1 ? 5 - column : column;
            int x = turn == 1 ? 149 + row * height
                : turn == 3 ? 491 - (row + 1) * height
                : 320 - 3 * width + (turn == 2 ? 5 - column : column) * width;
            int y = turn == 0 ? 236 + row * height
                : turn == 2 ? 166 - (row + 1) * height
                : 163 + displayColumn * width;
            // Tiles past the previous river's length are new. Each one slides in from its seat's
            // hand over 320 ms, eased by (1 - delta) squared; at 160 ms eased is 0.25, so the tile
            // is a quarter of the way back toward the hand.
            if (previous != null && i >= previous.river(player).size()) {
                float delta = Math.min(1f, (Util.getMillis() - changed) / 320f);
                float eased = (1f - delta) * (1f - delta);
                int fromX = turn == 1 ? 90 : turn == 3 ? 550 : 320;
                int fromY = turn == 0 ? 360 : turn == 2 ? 40 : 208;
                x += Math.round((fromX - x) * eased);
                y += Math.round((fromY - y) * eased);
            }
            tile(c, river.get(i), x, y, width, height, turn, false, null);
        }
    }

    private void tile(ExpansionCanvas c, int tile, int x, int y, int width, int height, int turn, boolean active, Runnable action) {
        NativeMahjongArt.tile(c.g, tile, c.x(x), c.y(y), c.w(width), c.h(height), turn, active);
        // Odd turns are the side seats, whose tiles are drawn rotated, so the hit box swaps width
        // and height.
        int hitWidth = (turn & 1) == 0 ? width : height;
        int hitHeight = (turn & 1) == 0 ? height : width;
        if (action != null) c.hit(x, y, hitWidth, hitHeight, action);
        // Hover tooltips name only face-up tiles, and the mouse test uses the same swapped box.
        if (tile >= 0 && c.localMouseX() >= x && c.localMouseX() < x + hitWidth && c.localMouseY() >= y && c.localMouseY() < y + hitHeight) {
            c.tooltip(NativeMahjongArt.name(tile), x, y, hitWidth, hitHeight);
        }
    }
}
