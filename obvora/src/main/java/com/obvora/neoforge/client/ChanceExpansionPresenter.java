/*
 * Draws the ludo, sea battle and farkle tables on the expansion canvas and turns clicks into
 * moves. Each draw call notes when the encoded position changes, records the viewer and whether
 * they may act, and then paints the chosen game. Each game painter takes the canvas's hit list as
 * currentHits and registers clickable areas whose actions call sendMove. click and activate set
 * currentSender only while a hit runs, so sendMove sends nothing at any other time. Animations
 * (token slides, the ludo die roll, the farkle dice bounce) are timed from the moment the position
 * or the dice last changed.
 */
package com.obvora.neoforge.client;

import com.obvora.core.farkle.FarkleState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.ludo.LudoState;
import com.obvora.core.seabattle.SeaBattleState;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

final class ChanceExpansionPresenter implements ExpansionPresenter {
    private static final int INK = 0xfff1e2bd, MUTED = 0xffaaa28f, GOLD = 0xfff0b84d, RED = 0xffd9574d;
    private static final int BLUE = 0xff5ea8d8, GREEN = 0xff72c080, YELLOW = 0xffe4bd50;
    /**
     * Indexed by player ordinal when drawing ludo tokens, so it supports up to four players.
     */
    private static final int[] COLOURS = {RED, BLUE, GREEN, YELLOW};
    private static final Identifier FARKLE_TRAY = Identifier.fromNamespaceAndPath(
            "obvora", "textures/gui/expansion_farkle_tray_v2.png");
    private static final int[][] TRACK = track();

    private final String gameId;
    /**
     * 0 places ships horizontally ("h") and 1 vertically ("v").
     */
    private int orientation;
    /**
     * Index 0..99 of the own sea battle cell under the mouse, or -1 when the mouse is off that
     * grid.
     */
    private int hoverCell = -1;
    /**
     * Bit i set means farkle die i is selected.
     */
    private int selectedMask;
    /**
     * Text of the last dice array seen; a different value means a new roll.
     */
    private String diceSignature = "";
    private long diceAnimationStart;
    private GameState lastState;
    /**
     * State before the latest change, kept only when LudoAnimation.follows accepts the transition;
     * it is the start point for token slides and the die roll.
     */
    private LudoState previousLudo;
    private String position = "";
    /**
     * Millisecond time of the latest position change, which all ludo animations count from.
     */
    private long changed;
    private Player lastViewer = Player.ONE;
    private boolean lastCanAct;

    ChanceExpansionPresenter(String gameId) {
        if (!gameId.equals("ludo") && !gameId.equals("sea_battle") && !gameId.equals("farkle")) {
            throw new IllegalArgumentException("Unsupported chance presenter: " + gameId);
        }
        this.gameId = gameId;
    }

    static boolean supports(String gameId) {
        return gameId.equals("ludo") || gameId.equals("sea_battle") || gameId.equals("farkle");
    }

    @Override
    public void reset() {
        orientation = 0;
        hoverCell = -1;
        selectedMask = 0;
        diceSignature = "";
        diceAnimationStart = 0L;
        previousLudo = null;
        lastState = null;
        position = "";
        changed = 0L;
    }

    @Override
    public void draw(ExpansionCanvas c, GameState state, Player viewer, boolean canAct) {
        // lastState still holds the previously drawn state here, so it is the "old" side of the
        // transition check.
        if (!state.encode().equals(position)) {
            previousLudo = state instanceof LudoState current && lastState instanceof LudoState old
                    && LudoAnimation.follows(old, current) ? old : null;
            position = state.encode();
            changed = Util.getMillis();
        }
        lastState = state;
        // Sea battle needs a non-null viewer for other(), so a missing viewer falls back to
        // Player.ONE.
        lastViewer = viewer == null ? Player.ONE : viewer;
        lastCanAct = canAct;

        c.background();
        c.panel(18, 16, 604, 384);
        switch (gameId) {
            case "ludo" -> drawLudo(c, (LudoState) state, viewer, canAct);
            case "sea_battle" -> drawSeaBattle(c, (SeaBattleState) state, lastViewer, canAct);
            case "farkle" -> drawFarkle(c, (FarkleState) state, viewer, canAct);
            default -> {
            }
        }
    }

    @Override
    public boolean click(double x, double y, Consumer<Move> send) {
        // Hits come from the last draw, and none run when the viewer cannot act. Clearing the
        // sender in finally stops hit actions run later from sending moves.
        currentSender = send;
        try {
            return lastCanAct && ExpansionCanvas.click(currentHits, x, y);
        } finally {
            currentSender = null;
        }
    }

    // Runs a hit's action with the given sender, as if it had been clicked.
    @Override
    public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
        if (!lastCanAct) {
            return;
        }
        currentSender = send;
        try {
            hit.action().run();
        } finally {
            currentSender = null;
        }
    }

    /**
     * Replaced by each game painter with the canvas's hit list for the frame being drawn.
     */
    private List<ExpansionCanvas.Hit> currentHits = List.of();
    private Consumer<Move> currentSender;

    private void drawLudo(ExpansionCanvas c, LudoState state, Player viewer, boolean canAct) {
        currentHits = hits(c);
        int cell = 22;
        GuiArt.blit(c.g, Identifier.fromNamespaceAndPath("obvora", "textures/gui/chance_ludo_board.png"),
                c.x(40), c.y(24), c.w(368), c.h(368), 0, 0, 512, 512, 512, 512);

        for (int p = 0; p < state.players(); p++) {
            Player player = Player.of(p);
            int colour = COLOURS[p];
            for (int token = 0; token < 4; token++) {
                int progress = state.tokenProgress(player, token);
                int[] at = ludoPosition(player, token, progress);
                // The player count is checked so a player absent from the older state does not
                // slide.
                if (previousLudo != null && player.ordinal() < previousLudo.players()) {
                    int beforeProgress = previousLudo.tokenProgress(player, token);
                    int[] before = ludoPosition(player, token, beforeProgress);
                    // Slides over 360 ms with a quadratic ease-out: at t = 0.5, eased is 1 - 0.25
                    // = 0.75 of the way.
                    float t = Math.clamp((Util.getMillis() - changed) / 360f, 0f, 1f);
                    float eased = 1f - (1f - t) * (1f - t);
                    at = new int[]{Math.round(before[0] + (at[0] - before[0]) * eased),
                            Math.round(before[1] + (at[1] - before[1]) * eased)};
                }
                int track = state.trackSquare(player, token);
                // A negative track square counts as a single token; otherwise the number of tokens
                // sharing the square is shown.
                drawToken(c, at[0], at[1], cell - 4, colour, track < 0 ? 1 : state.countAt(track));
            }
        }

        c.panel(452, 128, 146, 164);
        float rollT = Math.min(1f, (Util.getMillis() - changed) / 520f);
        // The roll animation plays only when the die goes from 0 to a value, for 520 ms. The face
        // flickers through 20 steps, so rollT 0.3 gives step 6 and face 1. The lift peaks
        // mid-roll: at 0.5 it is 10*1*0.5 = 5 px. With no die rolled, a 6 is shown.
        boolean rolling = previousLudo != null && previousLudo.die() == 0 && state.die() > 0 && rollT < 1f;
        int face = rolling ? 1 + ((int) (rollT * 20f) % 6) : state.die() > 0 ? state.die() : 6;
        int lift = rolling ? Math.round(10f * (float) Math.sin(rollT * Math.PI) * (1f - rollT)) : 0;
        drawDie(c, 492, 143 - lift, 64, face, 0xffb9a879);
        for (Move move : state.legalMoves()) {
            if (!canAct) {
                continue;
            }
            if (move.isRoll()) {
                // Roll and pass share the same button position.
                c.iconButton("roll", "Roll dice", 498, 232, 52, 40, true, () -> sendMove(move));
            }
            else if (move.isPass()) {
                c.iconButton("pass", "Pass turn", 498, 232, 52, 40, true, () -> sendMove(move));
            }
            else {
                // The remainder by 4 gives the token index, and the outline sits on that token's
                // current position.
                int token = move.from() % 4;
                int[] at = ludoPosition(state.toMove(), token, state.tokenProgress(state.toMove(), token));
                legalCell(c, at[0], at[1], cell, () -> sendMove(move));
            }
        }
    }

    private void drawSeaBattle(ExpansionCanvas c, SeaBattleState state, Player viewer, boolean canAct) {
        currentHits = hits(c);
        int left = 54, top = 58, size = 25, right = 348;
        c.centre("Your fleet", 179, 23, INK);
        c.centre("Opponent", 473, 23, INK);
        int mx = c.localMouseX(), my = c.localMouseY();
        // Cells are 25 px, so a local mouse position of (130,110) gives column 76/25 = 3 and row
        // 52/25 = 2, which is cell 23.
        hoverCell = mx >= left && mx < left + 250 && my >= top && my < top + 250
                ? ((mx - left) / 25 + ((my - top) / 25) * 10) : -1;
        drawGrid(c, state, viewer, viewer, left, top, size, true, canAct);
        drawGrid(c, state, viewer, viewer.other(), right, top, size, false, canAct);
        if (state.isSetup()) {
            for (int n = 0; n < state.nextShipLength(); n++) {
                c.fill(125 + n * 20, 335, 18, 16, 0xff7b9197);
                c.fill(129 + n * 20, 338, 10, 9, 0xffb6c2bd);
            }
            // Toggles between 0 and 1.
            c.iconButton("rotate", "Rotate ship", 292, 324, 56, 38, canAct, () -> orientation = 1 - orientation);
        }
    }

    private void drawGrid(ExpansionCanvas c, SeaBattleState state, Player viewer, Player target,
            int ox, int oy, int size, boolean own, boolean canAct) {
        c.fill(ox - 3, oy - 3, size * 10 + 5, size * 10 + 5, 0xff7c9eaa);
        c.fill(ox - 1, oy - 1, size * 10 + 1, size * 10 + 1, 0xff102735);
        for (int i = 0; i < 10; i++) {
            c.centre(String.valueOf((char) ('A' + i)), ox + i * size + size / 2, oy - 19, 0xffd1e6e4);
            c.label(Integer.toString(i + 1), ox - 22, oy + i * size + size / 2 - 4, 0xffd1e6e4);
        }
        for (int cell = 0; cell < 100; cell++) {
            int x = ox + (cell % 10) * size, y = oy + (cell / 10) * size;
            // Ships are drawn only on the viewer's own grid.
            boolean ship = own && shipAt(state, target, cell);
            // Shots on the own grid come from the opponent, and shots on the opponent grid come
            // from the viewer.
            Player shooter = own ? viewer.other() : viewer;
            boolean shot = state.wasShot(shooter, cell);
            boolean hit = state.isHit(shooter, cell);
            // Empty water alternates two shades in a checkerboard by the parity of column plus
            // row.
            int colour = ship ? 0xff7b9197 : ((cell % 10 + cell / 10) % 2 == 0 ? 0xff244958 : 0xff284e5d);
            if (shot) {
                colour = hit ? 0xffae4c45 : 0xff687d76;
            }
            c.fill(x, y, size - 1, size - 1, colour);
            c.fill(x + 1, y + 1, size - 3, 1, 0x306dc3d9);
            if (ship && !hit) {
                c.fill(x + 5, y + 3, size - 11, size - 7, 0xffb6c2bd);
                c.fill(x + 8, y + 8, size - 17, size - 17, 0xff526975);
            }
            if (shot) {
                c.label(hit ? "×" : "·", x + 7, y + 4, hit ? INK : MUTED);
            }
            // Placement targets appear only during setup, on the own grid, when the viewer is to
            // move and a placement starting at this cell is legal in the current orientation.
            if (state.isSetup() && own && canAct && state.toMove() == viewer && state.findMove(cell, cell,
                    orientation == 0 ? "h" : "v").isPresent()) {
                Move placement = state.findMove(cell, cell, orientation == 0 ? "h" : "v").orElseThrow();
                legalCell(c, x, y, size, () -> sendMove(placement));
            }
            else if (!state.isSetup() && !own && canAct && state.findMove(cell, cell, null).isPresent()) {
                Move shotMove = state.findMove(cell, cell, null).orElseThrow();
                legalCell(c, x, y, size, () -> sendMove(shotMove));
            }
        }
        // Previews the next ship under the mouse only when that placement would be legal.
        if (state.isSetup() && own && hoverCell >= 0 && state.findMove(hoverCell, hoverCell,
                orientation == 0 ? "h" : "v").isPresent()) {
            drawGhost(c, state, target, hoverCell, ox, oy, size);
        }
    }

    private void drawFarkle(ExpansionCanvas c, FarkleState state, Player viewer, boolean canAct) {
        currentHits = hits(c);
        c.panel(252, 22, 136, 46);
        c.centre("Turn score", 320, 29, MUTED);
        c.centre(Integer.toString(state.turnScore()), 320, 47, GOLD);

        int[] dice = state.dice();
        String signature = Arrays.toString(dice);
        // A new roll restarts the bounce and clears any selection.
        if (!signature.equals(diceSignature)) {
            diceSignature = signature;
            diceAnimationStart = System.currentTimeMillis();
            selectedMask = 0;
        }
        long elapsedDice = System.currentTimeMillis() - diceAnimationStart;
        GuiArt.blit(c.g, FARKLE_TRAY, c.x(188), c.y(76), c.w(264), c.h(264), 0, 0, 512, 512, 512, 512);
        for (int i = 0; i < 6; i++) {
            int x = 216 + (i % 3) * 72, y = 114 + (i / 3) * 90;
            if (elapsedDice < 520) {
                // For 520 ms each die rises up to 9 px along a sine, with its phase shifted 0.45
                // rad per die and negative values clipped to 0.
                y -= Math.max(0, (int) (Math.sin(elapsedDice / 520.0 * Math.PI + i * .45) * 9.0));
            }
            // Slots without a rolled die show face i+1 as a placeholder and get no hit area.
            boolean rolled = i < dice.length;
            int mask = 1 << i;
            drawDie(c, x, y, 64, rolled ? dice[i] : i + 1, (selectedMask & mask) != 0 ? GOLD : 0xffb9a879);
            if (rolled && canAct && (state.activeDiceMask() & mask) != 0) {
                c.hit(x, y, 64, 64, () -> selectedMask ^= mask);
            }
        }

        // Null when nothing is selected or no matching move exists, which disables the matching
        // button.
        Move bank = findAction(state, selectedMask, "bank");
        Move roll = findAction(state, selectedMask, "roll");
        if (state.legalMoves().contains(Move.ROLL)) {
            c.iconButton("roll", "Roll dice", 292, 354, 56, 34, canAct, () -> sendMove(Move.ROLL));
        }
        else if (state.legalMoves().contains(Move.PASS)) {
            // A legal pass is offered as the "Farkle" button.
            c.button("Farkle", 272, 354, 96, 34, canAct, () -> sendMove(Move.PASS));
        }
        else {
            c.iconButton("bank", "Bank these points", 256, 354, 56, 34, canAct && bank != null, () -> sendMove(bank));
            c.iconButton("roll", "Keep these dice and roll", 328, 354, 56, 34, canAct && roll != null, () -> sendMove(roll));
        }
        if (selectedMask != 0) {
            c.centre("+" + FarkleState.scoreDice(dice, selectedMask), 320, 313, GOLD);
        }
    }

    private Move findAction(FarkleState state, int mask, String action) {
        if (mask == 0) {
            return null;
        }
        return state.findMove(mask, mask, action).orElse(null);
    }

    private void drawGhost(ExpansionCanvas c, SeaBattleState state, Player player,
            int start, int ox, int oy, int size) {
        int len = state.nextShipLength();
        for (int i = 0; i < len; i++) {
            // A horizontal ship advances 1 cell per segment and a vertical ship advances 10.
            // Segments past cell 99 are skipped.
            int cell = start + (orientation == 0 ? i : i * 10);
            if (cell < 0 || cell >= 100) {
                continue;
            }
            int x = ox + (cell % 10) * size, y = oy + (cell / 10) * size;
            c.fill(x + 3, y + 3, size - 7, size - 7, 0x6672c080);
        }
    }

    private boolean shipAt(SeaBattleState state, Player player, int cell) {
        // Checks fleet indices 0 to 4.
        for (int ship = 0; ship < 5; ship++) {
            for (int at : state.fleetCells(player, ship)) {
                if (at == cell) {
                    return true;
                }
            }
        }
        return false;
    }

    private void drawToken(ExpansionCanvas c, int x, int y, int size, int colour, int stack) {
        for (int yy = 0; yy < size; yy++) {
            double dy = yy - (size - 1) / 2.0;
            // Each row's half-width comes from the circle equation, so stacking the rows draws a
            // disc.
            int half = (int) Math.sqrt(Math.max(0, size * size / 4.0 - dy * dy));
            c.fill(x + size / 2 - half, y + yy, Math.max(1, half * 2), 1,
                    yy < size / 2 ? colour : (((colour & 0xfefefe) >> 1) | 0xff000000));
        }
        c.fill(x + size / 3, y + 3, Math.max(2, size / 3), 2, 0xaaffffff);
        if (stack > 1) {
            c.label(Integer.toString(stack), x + size / 2 - 2, y + size / 2 - 3, INK);
        }
    }

    private void drawDie(ExpansionCanvas c, int x, int y, int size, int value, int colour) {
        if (value < 1 || value > 6) {
            return;
        }
        // A gold colour marks a selected die and adds a darker frame. Any other colour leaves the
        // die unframed.
        if (colour == GOLD) {
            c.fill(x - 2, y - 2, size + 4, size + 4, 0xffaa8442);
        }
        // The sheet is 384x64 with six 64 px faces, so value v is read from u = (v-1)*64.
        SelectionOutline.blit(c.g,
                Identifier.fromNamespaceAndPath("obvora", "textures/gui/chance_farkle_dice.png"),
                c.x(x), c.y(y), c.w(size), c.h(size), (value - 1) * 64, 0, 64, 64, 384, 64);
    }

    private void legalCell(ExpansionCanvas c, int x, int y, int size, Runnable action) {
        SelectionOutline.deferRectangle(c.g, c.x(x), c.y(y), c.w(size), c.h(size), () -> {});
        c.hit(x, y, size, size, action);
    }

    private void sendMove(Move move) {
        if (move != null && currentSender != null) {
            currentSender.accept(move);
            // Any move sent clears the farkle selection.
            selectedMask = 0;
        }
    }

    private List<ExpansionCanvas.Hit> hits(ExpansionCanvas c) {
        return getHits(c);
    }

    private List<ExpansionCanvas.Hit> getHits(ExpansionCanvas c) {
        return c.hits();
    }

    private static int[] ludoPosition(Player player, int token, int progress) {
        int[] at = LudoGeometry.position(player, token, progress);
        // Maps board grid coordinates to canvas pixels. Squares are 28 texture px from an offset
        // of 46 on a 512 px texture drawn at (40,24) and 368 px wide, and 9 is subtracted to reach
        // the token's top-left. Grid (0,0) gives 40 + 60*368/512 - 9 ≈ 74.
        return new int[]{Math.round(40f + (46f + (at[0] + 0.5f) * 28f) * 368f / 512f - 9f),
                Math.round(24f + (46f + (at[1] + 0.5f) * 28f) * 368f / 512f - 9f)};
    }

    private static int[] yardOrigin(Player player) {
        return switch (player) {
            case ONE -> new int[]{1, 1};
            case TWO -> new int[]{10, 1};
            case THREE -> new int[]{1, 10};
            case FOUR -> new int[]{10, 10};
        };
    }

    private static int[][] track() {
        int[][] out = new int[52][2];
        int n = 0;
        for (int x = 1; x <= 13; x++) {
            out[n++] = new int[]{x, 0};
        }
        for (int y = 1; y <= 13; y++) {
            out[n++] = new int[]{14, y};
        }
        for (int x = 13; x >= 1; x--) {
            out[n++] = new int[]{x, 14};
        }
        for (int y = 13; y >= 1; y--) {
            out[n++] = new int[]{0, y};
        }
        return out;
    }
}
