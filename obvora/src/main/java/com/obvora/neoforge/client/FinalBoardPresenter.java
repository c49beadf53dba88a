/*
 * Draws the Chinese checkers or carrom board on an ExpansionCanvas and turns clicks into moves.
 * draw maps the state to pixels, registers hit areas and stores them. click and activate later run
 * those actions with the move sender held in activeSender only for that call, so an action can
 * send a move only while input is being handled. A change in the encoded state clears the Chinese
 * checkers selection. For carrom, each new state starts a replay of the last shot, using frames
 * stored in the state or re-simulated from the previously drawn state, and aiming and striking are
 * off while it plays.
 */
package com.obvora.neoforge.client;

import com.obvora.core.carrom.CarromState;
import com.obvora.core.chinesecheckers.ChineseCheckersState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/// Board presenter for Chinese checkers and carrom.
final class FinalBoardPresenter implements ExpansionPresenter {
    /**
     * draw casts the state by this id, so any id other than chinese_checkers is handled as carrom.
     */
    private final String game;
    /**
     * The finally block clears the sender even if the action throws.
     */
    @Override public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) { activeSender = send; try { hit.action().run(); } finally { activeSender = null; } }

    /**
     * Board index of the chosen Chinese checkers marble, or -1 for none.
     */
    private int selected = -1;
    /**
     * Encoded state last drawn.
     */
    private String position = "";
    /**
     * drawAim divides angle by 1000 before treating it as degrees. power runs 1 to 1000 and shows
     * as power / 10 percent, so the default 450 reads 45%.
     */
    private int angle = 0, power = 450;
    /**
     * Set by a board click and cleared when a new carrom state arrives.
     */
    private boolean aimLocked;
    private List<ExpansionCanvas.Hit> hits = List.of();
    /**
     * Null until the first draw. click copies the click position into its mouseX and mouseY before
     * running actions.
     */
    private ExpansionCanvas lastCanvas;
    /**
     * The carrom state drawn before the current one, used to re-simulate the last shot.
     */
    private CarromState previousCarrom;
    private String replayStamp = "";
    private List<CarromState.ReplayFrame> replayFrames = List.of();
    private long replayStarted;
    /**
     * The surfaces atlas is 512×256, with the Chinese checkers board at u 0 and the carrom board
     * at u 256.
     */
    private static final Identifier SURFACES =
        Identifier.fromNamespaceAndPath("obvora", "textures/gui/final_board_surfaces_v2.png");
    private static final Identifier PIECES =
        Identifier.fromNamespaceAndPath("obvora", "textures/gui/final_board_pieces.png");

    /**
     * Non-null only while click or activate is running.
     */
    private Consumer<Move> activeSender;

    FinalBoardPresenter(String game) { this.game = game; }
    static boolean supports(String id) { return "chinese_checkers".equals(id) || "carrom".equals(id); }

    /**
     * Angle, power, aimLocked and position keep their values across a reset.
     */
    @Override public void reset() { selected = -1; hits = List.of(); previousCarrom = null; replayStamp = ""; replayFrames = List.of(); replayStarted = 0L; }

    @Override
    public boolean click(double x, double y, Consumer<Move> send) {
        if (lastCanvas != null) {
            lastCanvas.mouseX = (int) x;
            lastCanvas.mouseY = (int) y;
        }
        activeSender = send;
        try { return ExpansionCanvas.click(hits, x, y); }
        finally { activeSender = null; }
    }

    @Override public void draw(ExpansionCanvas c, GameState state, Player viewer, boolean canAct) {
        lastCanvas = c;
        String encoded = state.encode();
        // A new state may move or remove the selected marble, so the selection is dropped.
        if (!encoded.equals(position)) { selected = -1; position = encoded; }
        c.background();
        if ("chinese_checkers".equals(game)) drawChinese(c, (ChineseCheckersState) state, canAct);
        else drawCarrom(c, (CarromState) state, canAct, encoded);
        // Captured after drawing so that click tests against this frame's areas.
        hits = c.hits();
    }

    private void drawChinese(ExpansionCanvas c, ChineseCheckersState state, boolean canAct) {
        final int x = 142, y = 30, s = 356;
        SelectionOutline.paint(c.g, () ->
            GuiArt.blit(c.g, SURFACES, c.x(x), c.y(y), c.w(s), c.h(s), 0, 0, 256, 256, 512, 256));
        for (int id = 0; id < ChineseCheckersState.boardPositionGeometry().size(); id++) {
            var p = ChineseCheckersState.position(id);
            int dx = chineseX(x, s, p), dy = chineseY(y, s, p);
            Piece piece = state.pieceAt(id);
            if (piece != null) drawPiece(c, dx, dy, 22, piece.owner().ordinal());
            // Only the side to move gets hit areas on its marbles. The loop index is copied into
            // square because the lambda needs an effectively final value.
            if (canAct && state.pieceAt(id) != null && state.pieceAt(id).owner() == state.toMove()) {
                int square = id;
                c.hit(dx - 11, dy - 11, 22, 22, () -> selected = square);
            }
        }
        // Each legal move from the selection gets a 24-pixel gold disc and a 26-pixel hit over it.
        // Clicking one sends that whole move.
        if (canAct && selected >= 0) for (Move m : state.legalMoves()) {
            if (m.from() != selected) continue;
            var p = ChineseCheckersState.position(m.to());
            int dx = chineseX(x, s, p), dy = chineseY(y, s, p);
            // cDisc ignores its Runnable, so a no-op is passed.
            cDisc(c, dx, dy, 12, 0xFFE1B14B, () -> {});
            c.hit(dx - 13, dy - 13, 26, 26, () -> sendMove(m));
        }
        if (canAct && state.legalMoves().contains(Move.PASS))
            c.button("Pass", 24, 192, 96, 32, true, () -> sendMove(Move.PASS));
    }

    /**
     * The selection clears even when no sender is active.
     */
    private void sendMove(Move move) { if (activeSender != null) activeSender.accept(move); selected = -1; }

    private void drawCarrom(ExpansionCanvas c, CarromState state, boolean canAct, String stamp) {
        final int x = 28, y = 28, s = 356;
        SelectionOutline.paint(c.g, () ->
            GuiArt.blit(c.g, SURFACES, c.x(x), c.y(y), c.w(s), c.h(s), 256, 0, 256, 256, 512, 256));
        long now = Util.getMillis();
        // A new stamp means a new state: the aim unlocks and the replay restarts.
        if (!stamp.equals(replayStamp)) {
            aimLocked = false;
            replayFrames = state.replayFrames();
            // Without stored frames, re-simulate the shot from the previous state; the
            // frames are used only if the result matches the current state.
            if (replayFrames.isEmpty() && previousCarrom != null
                && state.lastShotParameters() != null) {
                try {
                    var simulated = previousCarrom.submitShot(state.lastShotParameters());
                    if (simulated.encode().equals(state.encode()))
                        replayFrames = simulated.replayFrames();
                } catch (RuntimeException ignored) { replayFrames = List.of(); }
            }
            replayStamp = stamp;
            replayStarted = now;
            // Saved so the next state change can be re-simulated from this one.
            previousCarrom = state;
        }
        boolean replaying = !replayFrames.isEmpty()
            && now - replayStarted < CarromReplay.duration(replayFrames);
        java.util.List<CarromState.Disc> discs = state.discs();
        CarromReplay.Sample frame = null;
        if (replaying) {
            frame = CarromReplay.sample(replayFrames, now - replayStarted);
            discs = frame.discs();
        }
        for (var d : discs) {
            int dx = carromX(x, s, d.x()), dy = carromY(y, s, d.y());
            // Queen draws as frame 6, white as frame 4, and any other kind as frame 5.
            drawPiece(c, dx, dy, 18, "queen".equals(d.kind()) ? 6 : "white".equals(d.kind()) ? 4 : 5);
        }
        // carromY flips the axis, so with the size-356 board -0.78 gives y 323 (Player.ONE, lower)
        // and 0.78 gives y 89.
        int baseline = state.toMove() == Player.ONE ? carromY(y, s, -0.78) : carromY(y, s, 0.78);
        int shotX = carromX(x, s, 0.0);
        // During a replay the striker follows the sampled frame.
        if (frame != null) { shotX = carromX(x, s, frame.strikerX()); baseline = carromY(y, s, frame.strikerY()); }

        int mx = c.localMouseX(), my = c.localMouseY();
        // The aim follows the cursor until a click on the board locks it.
        if (!aimLocked && !replaying && canAct && mx >= x && mx <= x + s && my >= y && my <= y + s) {
            int dx = mx - shotX, dy = baseline - my;
            // dy is baseline minus mouse y because screen y grows downward, which makes an angle
            // pointing up the board positive.
            if (dx != 0 || dy != 0) angle = CarromState.Shot.quantizeAngle(Math.atan2(dy, dx));
        }
        if (!replaying && canAct) {
            drawAim(c, shotX, baseline, angle, power, x, y, s);
            int aimX = shotX, aimY = baseline;
            // shotX and baseline may be reassigned above, so copies are captured for the lambda.
            c.hit(x, y, s, s, () -> {
                angle = CarromState.Shot.quantizeAngle(Math.atan2(aimY - c.localMouseY(), c.localMouseX() - aimX));
                aimLocked = true;
            });
        }
        drawPiece(c, shotX, baseline, 22, 7);

        c.centre("Carrom", 480, 24, 0xFFF1E2BD);
        c.centreIn("Aim with the mouse", 480, 64, 150, 0xFFE1D0A5);
        c.fill(430, 110, 100, 12, 0xFF3B2922); c.fill(430, 110, Math.max(2, power / 10), 12, 0xFFE1B14B);
        // A click at local x 475 sets (475 − 430) × 10 = 450, clamped to 1–1000.
        if (!replaying) c.hit(430, 102, 100, 28, () -> power = Math.clamp((c.localMouseX() - 430) * 10, 1, 1000));
        c.centre("Power " + (power / 10) + "%", 480, 132, 0xFFF1E2BD);
        // The move text carries the side (1 for Player.TWO, else 0), the quantized angle and the
        // power.
        Move shot = new Move(java.util.List.of(), "shot:" + (state.toMove() == Player.TWO ? 1 : 0) + ":" + angle + ":" + power);
        c.button(replaying ? "Replaying" : "Strike", 424, 164, 112, 30,
            canAct && !replaying && state.isLegal(shot), () -> { if (activeSender != null) activeSender.accept(shot); });
        String queen = state.queenCovered() ? "Covered" : state.queenPending() ? "Cover next" : "In play";
        c.centre("Board " + (state.boardsPlayed() + 1), 480, 218, 0xFFE1D0A5);
        c.centreIn("Queen \u00b7 " + queen, 480, 240, 170, 0xFFE1D0A5);
        c.centreIn((state.toMove() == state.whitePlayer() ? "White" : "Black") + " to play", 480, 264, 170, 0xFFE1D0A5);
        if (state.due(state.toMove()) > 0) c.centreIn("Return " + state.due(state.toMove()) + " coins", 480, 288, 170, 0xFFE1D0A5);
    }

    /**
     * These conversions share the 256-unit board space of FinalBoardLessons, scaled to size.
     * Carrom inputs of −1 to 1 map to units 20 to 236, and positive y points up.
     */
    private static int chineseX(int boardX, int size, ChineseCheckersState.Position p) { return boardX + (int) Math.round((128 + 13 * (p.q() + p.r() / 2.0)) * size / 256); }
    private static int chineseY(int boardY, int size, ChineseCheckersState.Position p) { return boardY + (int) Math.round((128 + 11.25833025 * p.r()) * size / 256); }
    private static int carromX(int boardX, int size, double x) { return boardX + (int) Math.round((128 + 108 * x) * size / 256); }
    private static int carromY(int boardY, int size, double y) { return boardY + (int) Math.round((128 - 108 * y) * size / 256); }
    private static void drawAim(ExpansionCanvas c, int sx, int sy, int angle, int power, int bx, int by, int size) {
        double a = Math.toRadians(angle / 1000.0);
        // Dots run from 12 pixels out, every 3 pixels, to 35 + 0.22 × power: 134 pixels at power
        // 450. They stop at the first dot past the board edge.
        double distance = 35 + power * 0.22;
        for (int step = 12; step < distance; step += 3) {
            int px = sx + (int) Math.round(Math.cos(a) * step);
            int py = sy - (int) Math.round(Math.sin(a) * step);
            if (px < bx || px > bx + size || py < by || py > by + size) break;
            c.fill(px - 1, py - 1, 3, 3, 0xB8E1B14B);
        }
    }
    private static void drawPiece(ExpansionCanvas c, int cx, int cy, int s, int frame) {
        // The frame index selects a 32-pixel column of the 256-wide strip, so frames 0 to 7 fit.
        SelectionOutline.blit(c.g, PIECES, c.x(cx - s / 2), c.y(cy - s / 2), c.w(s), c.h(s),
            frame * 32, 0, 32, 32, 256, 32);
    }

    private static void cDisc(ExpansionCanvas c, int cx, int cy, int r, int col, Runnable ignored) {
        // Fills the circle row by row, each row half-width sqrt(sr² − yy²).
        Runnable actual = () -> { int sr = c.w(r); for (int yy = -sr; yy < sr; yy++) { int w = (int)Math.sqrt(Math.max(0, sr*sr-yy*yy)); c.g.fill(c.x(cx)-w,c.y(cy+yy*640/c.bw),c.x(cx)+w,c.y(cy+yy*640/c.bw)+1,col); } };
        // The disc is drawn now whenever SelectionOutline.deferDisc returns false.
        if (!SelectionOutline.deferDisc(c.g, c.x(cx), c.y(cy), c.w(r), actual)) actual.run();
    }
}
