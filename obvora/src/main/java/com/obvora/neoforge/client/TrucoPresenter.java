package com.obvora.neoforge.client;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.truco.TrucoRuleset;
import com.obvora.core.truco.TrucoState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * The Truco expansion ({@link ExpansionPresenter}), drawn over the table: the score tallies, trick pips, the mano button, the wager chips, call
 * bubbles, timed banners, the call row and hover tooltips. Geometry comes per frame from {@link #anchors}.
 */
final class TrucoPresenter implements ExpansionPresenter {
    /** The i18n root — `truco.obvora.<…>`. */
    private static final String T = "truco.obvora.";

    /** The ink for bubble and banner words. */
    private static final int INK = 0xFFF1E2BD;

    private List<ExpansionCanvas.Hit> hits = List.of();
    /** The move sender, set for the span of one activation/click so action closures fire it. */
    private Consumer<Move> sender;
    /** Where the Truco surfaces sit this frame, set via {@link #anchors}. */
    private TrucoAnchors anchors;
    /** Gallery-plate mode: the timers are pinned lit so a frozen render shows the last hand and the count. */
    private boolean still;

    /** Activate a canvas hit. Each Truco hit's action builds the play/call {@link Move} and passes it here. */
    @Override
    public void activate(ExpansionCanvas.Hit hit, Consumer<Move> send) {
        sender = send;
        // The sender is cleared in finally, so an action closure run outside activate or click
        // finds no sender and act() sends nothing.
        try { hit.action().run(); } finally { sender = null; }
    }

    /** Hit-test and fire a click against the hits the last {@link #draw} registered. True if something was hit. */
    @Override
    public boolean click(double mx, double my, Consumer<Move> send) {
        sender = send;
        try { return ExpansionCanvas.click(hits, mx, my); } finally { sender = null; }
    }

    /** Forget the registered hits. */
    @Override
    public void reset() { hits = List.of(); }

    /** Send a move through the current sender, if any. */
    private void act(Move m) { if (sender != null && m != null) sender.accept(m); }

    private static String t(String key, Object... args) {
        return Component.translatable(T + key, args).getString();
    }

    /** A bid's spelled name — {@code truco.obvora.call.<ruleset>.<key>}, with an {@code envido_again} spelling for a repeated envido. */
    static String call(TrucoState s, String token, boolean again) {
        // The envido_again key is used only for the envido token.
        String key = token.equals("envido") && again ? "envido_again" : token;
        return t("call." + s.ruleset().code() + "." + key);
    }

    private static boolean envidoAgain(TrucoState s) { return s.envidoCalls().contains("envido"); }

    /** A card's name, built from the translated rank and suit. */
    static String cardName(SpanishCard c) {
        return t("card", t("rank." + c.rank()), t("suit." + c.suit().key()));
    }

    /** Takes the canvas hits and, once anchors are set, draws everything over the table. */
    @Override
    public void draw(ExpansionCanvas canvas, GameState state, Player viewer, boolean canAct) {
        // Take the canvas's list before drawing, because handHits and callButton append to it.
        // After reset() it is an immutable empty list, so this assignment must come first.
        hits = canvas.hits();
        if (anchors != null) {
            drawOverTable(canvas, (TrucoState) state, anchors, canAct);
        }
    }

    /** A points value as text — `+n`, or the coto word for -1. */
    private static String points(int value) { return value == -1 ? t("result.coto") : "+" + value; }

    /** Per-frame table geometry, with the scales for native lengths ({@code k}) and card art ({@code cs}). */
    record TrucoAnchors(Player viewer, float k, float cardScale, Map<Player, int[]> badges,
            Map<Player, int[]> fans, Map<Player, int[]> zones, Map<Player, Integer> places,
            int[] deck, int[] muestra, List<int[]> handCards, int[] handBox,
            int handLeft, int handTop, int handBottom, int raise,
            int[] board, int[] frame, int callTop, int rows, int rowLeft, int uiWidth) {
        /** Whether the viewer has a seat. */
        boolean seated() { return viewer != null; }
        int k(int px) { return Math.round(px * k); }
        int cs(int px) { return Math.round(px * cardScale); }
    }

    // ── Last-hand reveal + banner timers ────────────────────────────────────────
    // Edge-detected in {@link #observe}, faded via {@link #alpha}. The "never" stamp sits far in the past without overflowing {@code now - stamp}.

    private String handKey = "", countKey = "";
    private long handAt = Long.MIN_VALUE / 2, countAt = Long.MIN_VALUE / 2;

    void anchors(TrucoAnchors anchors) { this.anchors = anchors; }

    /** Gallery plate: pin the timers lit so a frozen render shows the reveal and the count. */
    TrucoPresenter still() { still = true; return this; }

    private static final long HOLD = 2000, FADE = 600;

    void observe(TrucoState s, long now) {
        if (still) {
            // Frozen render: each timer is lit iff there is something to show.
            handAt = s.lastHand() != null ? now : Long.MIN_VALUE / 2;
            countAt = (s.envidoResult() != null || s.florResult() != null) ? now : Long.MIN_VALUE / 2;
            return;
        }
        String hand = s.handNumber() + ":" + s.lastHand();          // stamp when the last hand changes, not on the first observation
        if (!hand.equals(handKey)) {
            // The key always contains ":", so it is empty only before the first observation.
            // Skipping the stamp then keeps a screen opened mid-game from flashing the previous
            // hand.
            if (!handKey.isEmpty() && s.lastHand() != null) handAt = now;
            handKey = hand;
        }
        String count = s.handNumber() + ":" + s.envidoResult() + ":" + s.florResult();
        if (!count.equals(countKey)) {
            // Same first-observation rule as the hand key. The count is stamped only when a result
            // is present, so clearing both results never relights the banner.
            if (!countKey.isEmpty() && (s.envidoResult() != null || s.florResult() != null)) countAt = now;
            countKey = count;
        }
    }

    /** True while the hand just taken is revealed — the pips keep the last hand's winners. */
    boolean showsLastTrick(TrucoState s, long now) {
        // The reveal holds only while playSeats is empty. Once a play seat appears it ends, even
        // inside HOLD + FADE.
        return s.playSeats().isEmpty() && s.lastHand() != null && !s.lastHand().finalSeats().isEmpty()
                && now - handAt < HOLD + FADE;
    }

    /** The trick winners the pip row draws: the live ones, or the last hand's during its reveal. */
    private List<Player> pipWinners(TrucoState s, long now) {
        return showsLastTrick(s, now) ? s.lastHand().trickWinners() : s.trickWinners();
    }

    /** One hoverable bit: a rect and its tooltip text. */
    private record Tip(int x, int y, int w, int h, String text) {
        boolean contains(int px, int py) { return px >= x && px < x + w && py >= y && py < y + h; }
    }

    /** One trick pip at a known position, yielded per seat × trick by {@link #eachPip} so pips and their tooltips can't diverge. */
    private interface PipVisitor { void pip(Player seat, int trick, int outcome, int x, int y); }

    /** The Truco surfaces over the table: the per-team tallies, trick pips, the mano button, the worth chips, call bubbles, banners, the muestra tooltip,
     * the hand hits, the call row, and the tooltip under the mouse. */
    private void drawOverTable(ExpansionCanvas canvas, TrucoState s, TrucoAnchors anchors, boolean canAct) {
        long now = Util.getMillis();
        // Timers are updated before any drawing, so this frame's banners and pips use the current
        // edges.
        observe(s, now);
        var g = canvas.g;
        List<Tip> tips = new ArrayList<>();

        // The tooltips: tallies, trick pips (not for tricks still to play), the mano button, the worth chips.
        int mySeat = anchors.seated() ? s.team(anchors.viewer()) : 0;
        // The viewer's team draws its tally at the bottom. Unseated, team 0 takes the bottom.
        for (int tm = 0; tm < 2; tm++) tallyTip(s, anchors, tm == mySeat, tips);
        eachPip(s, anchors, now, (seat, t, outcome, px, py) -> {
            if (outcome < 3) tips.add(new Tip(px, py, anchors.k(7), anchors.k(7),
                    t("tip.trick." + new String[]{"won", "lost", "parda"}[outcome], t + 1)));
        });
        var manoAt = manoAt(s, anchors);
        if (manoAt != null) tips.add(new Tip(manoAt[0], manoAt[1], anchors.k(12), anchors.k(12), t("tip.mano")));
        chipTip(s, anchors, tips);

        // Paint the table objects in the selection outline's pass.
        SelectionOutline.paint(g, () -> {
            for (int team = 0; team < 2; team++) tally(g, s, anchors, team, team == mySeat);
            eachPip(s, anchors, now, (seat, t, outcome, px, py) -> NativeSpanishArt.pip(g, outcome, s.team(seat), px, py, anchors.k(7)));
            if (manoAt != null) NativeSpanishArt.mano(g, manoAt[0], manoAt[1], anchors.k(12));
            chips(g, s, anchors);
            callBubbles(canvas, s, anchors);
        });
        // Painted outside the selection-outline pass. tallyRight lets a left-side banner clear the
        // tally.
        banners(canvas, s, anchors, now, tallyRight(s, anchors));
        if (anchors.muestra() != null && s.muestra() != null) {
            tips.add(new Tip(anchors.muestra()[0], anchors.muestra()[1], anchors.muestra()[2], anchors.muestra()[3],
                    t("tip.muestra", cardName(s.muestra()))));
        }

        // The action layer: the viewer's hand + the call row, each hit registered at its widget.
        List<Move> moves = canAct && anchors.seated() && s.toMove() == anchors.viewer() && !s.status().isOver() ? s.legalMoves() : List.of();
        handHits(s, anchors, moves);
        callRow(canvas, s, anchors, moves, tips);
        Tip hit = null;
        // The last matching tip wins. Tips added later (the muestra and truncated call buttons)
        // take precedence over tallies, pips and chips beneath them.
        for (Tip tip : tips) if (tip.contains(canvas.mouseX, canvas.mouseY)) hit = tip;
        if (hit != null) tooltip(canvas, anchors, hit);
    }

    // ── Geometry shared by the drawing and the tooltips ──────────────────────────────────────

    /** The groups of five needed to fill half the target. */
    private static int squares(TrucoState s) {
        // This is ceil(half / 5). For example, target 30 gives half 15 and (15 + 4) / 5 = 3
        // groups, and target 24 gives half 12 and 16 / 5 = 3 groups.
        return (s.target() / 2 + 4) / 5;
    }

    /** The tally's left edge and row, by team — its corner of the board. */
    private static int tallyX(TrucoAnchors anchors) { return anchors.board()[0] + anchors.cs(30); }

    /**
     * The bottom tally sits 52 card px above the board's bottom edge, and the top tally 17 card px
     * below its top edge.
     */
    private static int tallyY(TrucoAnchors anchors, boolean bottom) {
        return bottom ? anchors.board()[1] + anchors.board()[3] - anchors.cs(52) : anchors.board()[1] + anchors.cs(17);
    }

    /** The right edge of a tally's two halves — a banner left of the hand must clear it. */
    private static int tallyRight(TrucoState s, TrucoAnchors anchors) {
        int n = squares(s);
        int x = tallyX(anchors);
        // This is the left half (n·19), the divider offset 4, the gap 6, the right half (n·19),
        // less 3 of trailing space. For n = 3 that is 57 + 4 + 6 + 57 - 3 = 121 native px, scaled
        // by k. It must match the offsets used in tally().
        return x + anchors.k(n * 19 + 4 + 6 + n * 19 - 3);
    }

    /** A team's score tally: its patch, the Valencian camas, and the score split at the half into stones (Valencian) or matchstick groups. */
    private static void tally(GuiGraphicsExtractor g, TrucoState s, TrucoAnchors anchors,
            int team, boolean bottom) {
        boolean valencian = s.ruleset() == TrucoRuleset.VALENCIAN;
        int n = squares(s);
        int total = s.target() / 2;
        int p = s.score(team);
        int x = tallyX(anchors), y = tallyY(anchors, bottom);
        NativeTableArt.patch(g, (team == 0 ? 5 : 4) * 32, 96, x, y, anchors.k(15), anchors.k(15));
        if (valencian) {
            // At least one cama slot is drawn even when camasToWin is zero or negative.
            for (int c = 0; c < Math.max(1, s.camasToWin()); c++)
                NativeSpanishArt.cama(g, c < s.camas(team), x + anchors.k(23 + 15 * c), y + anchors.k(1), anchors.k(12));
        }
        int mx = x + anchors.k(n * 19 + 4);
        g.fill(mx, y + anchors.k(19), mx + Math.max(1, anchors.k(1)), y + anchors.k(38), 0xFF9A925D);
        // Points up to half the target fill the left half, and the excess goes to the right half.
        // For example, with target 30 and score 18, the left half gets 15 and the right half gets
        // 3.
        int fill = p, overflow = Math.max(0, p - total);
        for (int side = 0; side < 2; side++) {
            int cnt = side == 0 ? Math.min(fill, total) : overflow;
            int ox = side == 0 ? x : mx + anchors.k(6);
            for (int i = 0; i < cnt; i++) {
                if (valencian) {
                    // Each square of five holds stones at four corners and then the centre.
                    // Squares are 19 native px apart.
                    int sq = i / 5, z = i % 5;
                    NativeSpanishArt.stone(g, i + side, ox + anchors.k(sq * 19 + new int[]{0, 9, 9, 0, 4}[z]),
                            y + anchors.k(20 + new int[]{0, 0, 9, 9, 4}[z]), anchors.k(6));
                } else if (i % 5 == 0) {
                    // One matches sprite is drawn per group of five, carrying that group's count.
                    // For example, cnt 7 draws groups at i = 0 (5 sticks) and i = 5 (2 sticks).
                    NativeSpanishArt.matches(g, Math.min(5, cnt - i), ox + anchors.k(i / 5 * 19), y + anchors.k(20), anchors.k(16));
                }
            }
        }
    }

    /** One tally's tooltip — the names of its halves (Valencian males/bones, otherwise malas/buenas). */
    private static void tallyTip(TrucoState s, TrucoAnchors anchors, boolean bottom, List<Tip> tips) {
        boolean valencian = s.ruleset() == TrucoRuleset.VALENCIAN;
        int x = tallyX(anchors), y = tallyY(anchors, bottom);
        tips.add(new Tip(x, y + anchors.k(19), tallyRight(s, anchors) - x, anchors.k(19),
                t("tip.halves", t(valencian ? "half.males" : "half.malas"), t(valencian ? "half.bones" : "half.buenas"))));
    }

    /** Every trick pip under each seat's zone: outcome 0 won, 1 lost, 2 parda, 3 not yet played. */
    private void eachPip(TrucoState s, TrucoAnchors anchors, long now, PipVisitor v) {
        List<Player> pw = pipWinners(s, now);
        for (int i = 0; i < s.players(); i++) {
            Player seat = Player.of(i);
            int[] z = anchors.zones().get(seat);
            if (z == null) continue;
            int pxc = z[0] + z[2] / 2, py = z[1] + z[3] + anchors.k(4);
            int team = s.team(seat);
            for (int t = 0; t < 3; t++) {
                // A winner beyond the list means not yet played (3), a null winner means parda
                // (2), and otherwise the outcome comes from team membership. For example, winners
                // [P1, null] seen from P1's team give 0, 2, 3.
                int outcome = t >= pw.size() ? 3 : pw.get(t) == null ? 2 : s.team(pw.get(t)) == team ? 0 : 1;
                // Pips sit 10 native px apart around the zone's centre, so three 7 px pips span
                // -13 to +14.
                v.pip(seat, t, outcome, pxc + anchors.k(new int[]{-13, -3, 7}[t]), py);
            }
        }
    }

    /** The mano button's spot, or {@code null} when the mano has no badge: at the hand's left for the viewer, on the badge for another seat. */
    private static int[] manoAt(TrucoState s, TrucoAnchors anchors) {
        Player mano = s.mano();
        // The viewer's mano marker goes left of the hand and never uses a badge.
        if (mano == anchors.viewer()) return new int[]{anchors.handLeft() - anchors.cs(20), anchors.handBottom() - anchors.k(12)};
        int[] b = anchors.badges().get(mano);
        return b == null ? null : new int[]{b[0] + anchors.k(3), b[1] + anchors.k(19)};
    }

    /** The hand's current worth: -1 (coto) at truco level 4, else the accepted value of the current level. */
    private static int worth(TrucoState s) {
        // Truco level 4 is coto and maps to -1, which points() spells as the coto word.
        return s.trucoLevel() == 4 ? -1 : s.ruleset().trucoAccepted(s.trucoLevel());
    }

    /** How many stacked chips mark the wager. */
    private static int chipCount(TrucoState s) {
        int w = worth(s);
        // Coto always shows the full stack of 4. Other worths are clamped to 1..4, so a worth of 6
        // shows 4.
        return w == -1 ? 4 : Math.max(1, Math.min(4, w));
    }

    /** The wager chips at the board's centre. */
    private static void chips(GuiGraphicsExtractor g, TrucoState s, TrucoAnchors anchors) {
        int bx = anchors.board()[0] + anchors.board()[2] / 2, by = anchors.board()[1] + anchors.board()[3] / 2;
        for (int i = 0; i < chipCount(s); i++) NativeSpanishArt.chip(g, bx - anchors.k(7) + anchors.k(2 * i), by + anchors.k(5) - anchors.k(3 * i), anchors.k(14));
    }

    /** The chips' tooltip — the current worth. */
    private static void chipTip(TrucoState s, TrucoAnchors anchors, List<Tip> tips) {
        int bx = anchors.board()[0] + anchors.board()[2] / 2, by = anchors.board()[1] + anchors.board()[3] / 2;
        int nc = chipCount(s);
        // cy is the top of the highest chip, matching chips(), where each chip rises 3 and shifts
        // right 2. The height runs down to the bottom of the first chip (by + 5 + 14), and the
        // width adds the 2 px shift per extra chip.
        int cy = by + anchors.k(5) - anchors.k(3 * (nc - 1));
        tips.add(new Tip(bx - anchors.k(7), cy, anchors.k(14 + 2 * (nc - 1)), by + anchors.k(19) - cy,
                t("tip.worth", points(worth(s)))));
    }

    /**
     * The pending bets as speech bubbles at the caller's seat: beside the hand (or the fan when not seated) for place 0, right of the badge for
     * place 2, otherwise above the seat's fan.
     */
    private void callBubbles(ExpansionCanvas canvas, TrucoState s, TrucoAnchors anchors) {
        // Keyed by caller: a later bet from the same caller overwrites the earlier text, so each
        // seat shows one bubble. Insertion order fixes the paint order.
        Map<Player, String> said = new LinkedHashMap<>();
        for (var b : s.pendingBets()) {
            // The bubble shows a call already in envidoCalls, so it is the repeated envido only
            // when "envido" occurs more than once. The call row uses envidoAgain instead, because
            // one earlier envido is enough there.
            said.put(b.caller(), call(s, b.token(), b.token().equals("envido")
                    && Collections.frequency(s.envidoCalls(), "envido") > 1) + "!");
        }
        // Every bubble is clamped onto the board.
        int[] bd = anchors.board();
        int pad = anchors.cs(8);
        for (var e : said.entrySet()) {
            Player seat = e.getKey();
            Component label = Component.literal(e.getValue());
            float size = Math.max(0.75f, anchors.k());
            int w = Math.max(anchors.k(70), Math.round(TTFonts.width(canvas.font, TTFonts.Face.BODY, label) * size) + anchors.k(16));
            int h = anchors.k(22);
            int place = anchors.places().getOrDefault(seat, 0);
            int[] badge = anchors.badges().get(seat), fan = anchors.fans().get(seat);
            int x, y; char tail;
            // The branches are tried in order: an unseated place-0 seat beside its fan, a seated
            // place 0 beside the hand, place 2 right of its badge, then above the fan. A seat with
            // none of these draws no bubble.
            if (place == 0 && !anchors.seated() && fan != null) { x = fan[0] - anchors.k(8) - w; y = fan[1] + fan[3] / 2 - h / 2; tail = 'r'; }
            else if (place == 0) { x = anchors.handLeft() - anchors.k(8) - w; y = anchors.handTop(); tail = 'r'; }
            else if (place == 2 && badge != null) { x = badge[0] + badge[2] + anchors.k(10); y = badge[1] - anchors.k(3); tail = 'l'; }
            else if (fan != null) { x = fan[0] + fan[2] / 2 - w / 2; y = fan[1] - anchors.k(6) - h; tail = 'd'; }
            else continue;
            // Clamp the right edge first and the left edge last, so a bubble wider than the board
            // pins to the board's left pad.
            x = Math.max(bd[0] + pad, Math.min(bd[0] + bd[2] - pad - w, x));
            y = Math.max(bd[1] + pad, Math.min(bd[1] + bd[3] - pad - h, y));
            // The tail points toward the speaker: left, right, or down.
            final int bx = x, by = y;
            switch (tail) {
                case 'l' -> { canvas.g.fill(bx - anchors.k(4), by + anchors.k(8), bx, by + anchors.k(13), ControlArt.CALLOUT_FACE); canvas.g.fill(bx - anchors.k(5), by + anchors.k(9), bx - anchors.k(4), by + anchors.k(12), ControlArt.CALLOUT_EDGE); }
                case 'r' -> { canvas.g.fill(bx + w, by + anchors.k(8), bx + w + anchors.k(4), by + anchors.k(13), ControlArt.CALLOUT_FACE); canvas.g.fill(bx + w + anchors.k(4), by + anchors.k(9), bx + w + anchors.k(5), by + anchors.k(12), ControlArt.CALLOUT_EDGE); }
                default -> { int m = bx + w / 2; canvas.g.fill(m - anchors.k(2), by + h, m + anchors.k(3), by + h + anchors.k(4), ControlArt.CALLOUT_FACE); canvas.g.fill(m - anchors.k(1), by + h + anchors.k(4), m + anchors.k(2), by + h + anchors.k(5), ControlArt.CALLOUT_EDGE); }
            }
            ControlArt.callout(canvas.g, bx, by, w, h);
            TTFonts.drawScaled(canvas.g, canvas.font, TTFonts.Face.BODY, label, bx + w / 2f, by + (h - 7f * size) / 2f, INK, size, true);
        }
    }

    /** A banner line: the seat it is pinned to, the words, and the shown cards (empty for a word-only line). */
    private record Banner(Player seat, String text, List<SpanishCard> cards) {
        Banner(Player seat, String text) { this(seat, text, List.of()); }
    }

    /** A banner's painted height — taller when it carries cards. */
    private static int bannerHeight(TrucoAnchors anchors, Banner b) {
        return b.cards().isEmpty() ? anchors.k(16) : anchors.k(30);
    }

    /** The seat a team's banner is pinned to: the viewer or the next seat when seated, otherwise a fixed seat per team. */
    private static Player bannerSeat(TrucoState s, TrucoAnchors anchors, int team) {
        if (anchors.seated())
            return team == s.team(anchors.viewer()) ? anchors.viewer() : TrucoState.next(anchors.viewer(), s.players());
        // Unseated: team 0 pins to seat ONE, and team 1 to FOUR in a four-player game, otherwise
        // TWO.
        return team == 0 ? Player.ONE : s.players() == 4 ? Player.FOUR : Player.TWO;
    }

    /** A count's banner words — refused (negative total) or the counted total — with the points it earned. */
    private static String countBanner(TrucoState s, TrucoState.Count c, String what) {
        String call = call(s, what, false);
        // A negative total marks a refused count.
        return c.total() < 0 ? t("banner.refused", call, points(c.points()))
                : t("banner.count", call, c.total(), points(c.points()));
    }

    // ── Pinned speaker banners ──────────────────────────────────────────────────

    /**
     * Build the banners: the last hand's lines (its points, a flor and an envido settled with the hand) fade on the hand timer; the envido and flor
     * counts fade on the count timer, unless the hand's lines already show them.
     */
    private void banners(ExpansionCanvas canvas, TrucoState s, TrucoAnchors anchors, long now, int tallyRight) {
        List<Banner> handLines = new ArrayList<>();
        float hAlpha = alpha(now - handAt), cAlpha = alpha(now - countAt);
        TrucoState.HandResult h = s.lastHand();
        boolean handCast = hAlpha > 0 && h != null;
        if (handCast) {
            // A hand that ended on a count gets no points line.
            if (!h.endedByCount()) handLines.add(new Banner(bannerSeat(s, anchors, h.team()), t("banner.hand", points(h.points()))));
            if (h.florWithHand()) handLines.add(new Banner(h.flor().seat(), countBanner(s, h.flor(), "flor")));
            // A shown envido carries its cards; otherwise the settled envido count, if any.
            var env = h.envido();
            if (h.envidoSeat() != null) {
                String words = h.envidoWithHand() ? countBanner(s, env, "envido")
                        : t("banner.shown", call(s, "envido", false), env.total());
                handLines.add(new Banner(env.seat(), words, h.envidoCards()));
            } else if (env != null && h.envidoWithHand()) {
                handLines.add(new Banner(env.seat(), countBanner(s, env, "envido")));
            }
        }
        List<Banner> countLines = new ArrayList<>();
        if (cAlpha > 0) {
            // Count lines are suppressed only when the counts come from the last hand and that
            // hand's lines already carry the same envido or flor.
            boolean tallyHand = handCast && s.countsFromLastHand();
            boolean envHand = tallyHand && (h.envidoSeat() != null || h.envidoWithHand());
            boolean florHand = tallyHand && h.florWithHand();
            if (s.envidoResult() != null && !envHand) countLines.add(new Banner(s.envidoResult().seat(), countBanner(s, s.envidoResult(), "envido")));
            if (s.florResult() != null && !florHand) countLines.add(new Banner(s.florResult().seat(), countBanner(s, s.florResult(), "flor")));
        }
        // Lines at the same spot stack instead of overprinting.
        Map<String, Integer> stacked = new HashMap<>();
        // Hand lines go first, so they take offset 0 at a shared spot and the count lines stack
        // past them.
        for (int i = 0, n = handLines.size() + countLines.size(); i < n; i++) {
            Banner b = i < handLines.size() ? handLines.get(i) : countLines.get(i - handLines.size());
            banner(canvas, s, anchors, b, i < handLines.size() ? hAlpha : cAlpha, stacked, tallyRight);
        }
    }

    /** The offset for a line at a spot, advancing the spot's stack past it. */
    private static int stack(Map<String, Integer> stacked, String spot, int height, TrucoAnchors anchors) {
        int off = stacked.getOrDefault(spot, 0);
        // Each stacked line advances the spot by its own height plus a 2 native px gap.
        stacked.put(spot, off + height + anchors.k(2));
        return off;
    }

    /** Timer alpha: solid through HOLD, fading through FADE, zero after (and for a negative age). */
    private static float alpha(long age) {
        if (age < 0 || age >= HOLD + FADE) return 0;
        // For example, age 2300 gives 1 - 300 / 600 = 0.5, and age 2600 or more gives 0.
        return age < HOLD ? 1 : 1 - (age - HOLD) / (float) FADE;
    }

    /** Draw one banner: placed by its seat, stacked with co-located lines, clamped into the board, skipped when nearly transparent. */
    private void banner(ExpansionCanvas canvas, TrucoState s, TrucoAnchors anchors, Banner b, float alpha, Map<String, Integer> stacked, int tallyRight) {
        int[] bd = anchors.board();
        int pad = anchors.cs(8);
        int h = bannerHeight(anchors, b), strip = anchors.k(16), n = b.cards().size();
        int cardW = anchors.k(17), cardH = anchors.k(24), gap = anchors.k(3);
        // n cards 17 wide with gaps of 3, overlapping the text padding by 2. For example, n = 2
        // gives 34 + 3 - 2 = 35.
        int strW = n == 0 ? 0 : n * cardW + (n - 1) * gap - anchors.k(2);
        float size = Math.max(0.75f, anchors.k());
        // ellipsis() measures unscaled width, so the board space left after padding (34) and the
        // card strip is divided by the text scale.
        int maxWide = Math.round((bd[2] - 2 * pad - anchors.k(34) - strW) / size);   // the word budget in unscaled px
        String shown = ellipsis(canvas, b.text(), maxWide);
        int textW = Math.round(TTFonts.width(canvas.font, TTFonts.Face.BODY, Component.literal(shown)) * size) + anchors.k(34);
        int w = textW + strW;
        int place = anchors.places().getOrDefault(b.seat(), 0);
        int x, y;
        if (place == 0) {
            int[] box = !anchors.seated() && anchors.fans().get(b.seat()) != null ? anchors.fans().get(b.seat()) : anchors.handBox();
            // Beside the hand: left if it clears the tally, else right if it fits on the board, else above the raised hand.
            int left = box[0] - anchors.k(8) - w;
            int right = box[0] + box[2] + anchors.k(8);
            // Left is tried only if it clears the tally's right edge, right only if it stays
            // inside the board, and otherwise the line goes above the hand. The side is part of
            // the stack key, so lines on different sides never stack together.
            String side = left >= tallyRight + anchors.k(4) ? "left"
                        : right + w <= bd[0] + bd[2] - pad ? "right" : "above";
            int off = stack(stacked, b.seat() + side, h, anchors);
            if (side.equals("above")) {
                x = box[0] + box[2] / 2 - w / 2;
                y = anchors.handTop() - anchors.raise() - anchors.k(4) - off - h;
            } else {
                x = side.equals("left") ? left : right;
                // Lines beside the hand stack upward from the middle of the box.
                y = box[1] + box[3] / 2 + strip / 2 - off - h;
            }
        } else {
            int[] badge = anchors.badges().get(b.seat());
            if (badge == null) return;
            // Badge lines stack downward, starting 35 native px below the badge top.
            x = badge[0]; y = badge[1] + anchors.k(31) + anchors.k(4) + stack(stacked, b.seat() + "badge", h, anchors);
        }
        // This check comes after stack() on purpose: a nearly transparent line still reserves its
        // stack slot, so the lines above it do not jump while it finishes fading.
        if (alpha * 255f < 4) return;
        final int bx = Math.max(bd[0] + pad, Math.min(bd[0] + bd[2] - pad - w, x));
        final int by = Math.max(bd[1] + pad, Math.min(bd[1] + bd[3] - pad - h, y));
        SelectionOutline.paint(canvas.g, () -> {
            ControlArt.banner(canvas.g, bx, by, w, h, alpha);
            TTFonts.drawScaled(canvas.g, canvas.font, TTFonts.Face.BODY, Component.literal(shown), bx + textW / 2f, by + (h - 7f * size) / 2f, ControlArt.fade(INK, alpha), size, true);
            // Card art takes no alpha, so the cards are dropped once the banner fades past half
            // opacity.
            if (alpha >= 0.5f) {
                for (int i = 0; i < n; i++)
                    NativeSpanishArt.card(canvas.g, b.cards().get(i), bx + textW - anchors.k(8) + i * (cardW + gap), by + (h - cardH) / 2, cardW, cardH);
            }
        });
    }

    /** Trim text to a width budget, ending with an ellipsis when cut. */
    private static String ellipsis(ExpansionCanvas canvas, String text, int budget) {
        if (TTFonts.width(canvas.font, TTFonts.Face.BODY, Component.literal(text)) <= budget) return text;
        String s = text;
        // Trim one code point at a time so surrogate pairs are never split. If nothing fits, the
        // result is just "…".
        while (!s.isEmpty() && TTFonts.width(canvas.font, TTFonts.Face.BODY, Component.literal(s + "…")) > budget)
            s = s.substring(0, s.offsetByCodePoints(s.length(), -1));
        return s + "…";
    }

    /** Register a hit over each of the viewer's cards that has a legal play. */
    private void handHits(TrucoState s, TrucoAnchors anchors, List<Move> moves) {
        if (!anchors.seated()) return;
        List<SpanishCard> hand = s.hand(anchors.viewer());
        // Bounded by both lists, so a hand longer than its laid-out card rects is cut short.
        for (int i = 0; i < hand.size() && i < anchors.handCards().size(); i++) {
            SpanishCard c = hand.get(i);
            // A card's play is the single-step move whose target is that card's id. Cards without
            // one get no hit.
            Move pl = moves.stream().filter(m -> m.isSingle() && m.to() == c.id()).findFirst().orElse(null);
            int[] r = anchors.handCards().get(i);
            if (pl != null) hits.add(new ExpansionCanvas.Hit(r[0], r[1], r[2], r[3], () -> act(pl), cardName(c)));
        }
    }

    // ── Call row ────────────────────────────────────────────────────────────────
    // One button per legal call, each with its stake in a value cell where the call has one.

    /** The call buttons in reading order — {@code truco.obvora.call.*.<key>}. */
    private static final List<String> ROW = List.of("quiero", "noquiero", "truco", "retruco",
            "vale4", "jocfora", "flor", "contraflor", "contraresto", "achico", "envido", "real",
            "falta", "mazo");
    /** Calls with a point worth — these show their stake beside the spelled name. */
    private static final Set<String> VALUED = Set.of("quiero", "noquiero", "truco", "retruco", "vale4", "jocfora");
    /** The call row's geometry: button height, gap, minimum width, minimum value cell, and side margin. */
    static final int CALL_H = 30, CALL_GAP = 4, CALL_MIN = 80, CELL = 18, ROW_MARGIN = 16;
    /** The call row's usable width: the surface minus its margins. */
    static int rowWidth(int uiW) { return uiW - 2 * ROW_MARGIN; }

    /** Painted width of a text in the body face. */
    private static int textWidth(Font font, String text) {
        return TTFonts.width(font, TTFonts.Face.BODY, Component.literal(text));
    }

    /** Width a button's value cell needs ({@code null} → no cell), at least 18px. */
    private static int cellWidth(Font font, String value) {
        return value == null ? 0 : Math.max(CELL, textWidth(font, value) + 6);
    }

    /** A button's outer width for a word and its value — at least CALL_MIN, at most the row width. */
    private static int buttonWidth(Font font, String words, String value, int rowWidth) {
        return Math.min(rowWidth, Math.max(CALL_MIN, textWidth(font, words) + cellWidth(font, value) + 12));
    }

    /**
     * Wrap a row of buttons into the fewest lines whose widest fits {@code available}, each line a {@code [start, end)} span. Falls back to one
     * button per line.
     */
    static List<int[]> rowsOf(int[] widths, int available) {
        int total = widths.length;
        // Rows are tried in ascending order, so the first split that fits uses the fewest lines.
        for (int rows = 1; rows <= Math.max(1, total); rows++) {
            List<int[]> split = split(widths, 0, rows);
            int widest = split == null ? 0 : split.stream().mapToInt(s -> span(widths, s[0], s[1])).max().orElse(0);
            if (split != null && widest <= available) return split;
        }
        // Reached only when even one button per line fails to fit, so the overflow is left to the
        // buttons' own capping and scaling.
        return new ArrayList<>(java.util.stream.IntStream.range(0, total).mapToObj(i -> new int[]{i, i + 1}).toList());
    }

    /** One line's width — the buttons side by side with their gaps. */
    private static int span(int[] widths, int from, int to) {
        int w = 0;
        for (int i = from; i < to; i++) w += widths[i] + (i > from ? CALL_GAP : 0);
        return w;
    }

    /** Best split of the row from {@code from} into {@code rows} lines: minimise the widest line, then the spread; null if no split exists. */
    private static List<int[]> split(int[] widths, int from, int rows) {
        int total = widths.length;
        // A single line from `from` has no buttons when from ≥ total, so it is rejected, except
        // for an entirely empty row, which yields one empty span.
        if (rows == 1) return from >= total && total != 0 ? null : new ArrayList<>(List.of(new int[]{from, total}));
        List<int[]> best = null;
        int bestMax = Integer.MAX_VALUE, bestSpread = Integer.MAX_VALUE;
        // The last end leaves at least one button for each of the remaining rows - 1 lines.
        for (int end = from + 1; end <= total - (rows - 1); end++) {
            List<int[]> tail = split(widths, end, rows - 1);
            if (tail == null) continue;
            int wFirst = span(widths, from, end);
            int wMax = Math.max(wFirst, tail.stream().mapToInt(s -> span(widths, s[0], s[1])).max().orElse(0));
            int spread = wMax - Math.min(wFirst, tail.stream().mapToInt(s -> span(widths, s[0], s[1])).min().orElse(wFirst));
            // The smallest widest line wins. On a tie, the split whose line widths differ least
            // wins, giving more even lines.
            if (wMax < bestMax || (wMax == bestMax && spread < bestSpread)) {
                bestMax = wMax; bestSpread = spread;
                best = new ArrayList<>();
                best.add(new int[]{from, end});
                best.addAll(tail);
            }
        }
        return best;
    }

    /** The most rows any of the ruleset's call sets needs at this width, sizing each button for its widest spelling and value. */
    static int rowsNeeded(Font font, TrucoState s, int rowWidth) {
        int rows = 1;
        for (List<String> calls : TrucoState.callSets(s.ruleset(), s.florEnabled())) {
            int[] w = new int[calls.size()];
            List<String> ordered = ROW.stream().filter(calls::contains).toList();
            for (int i = 0; i < ordered.size(); i++) {
                String k = ordered.get(i);
                String words = call(s, k, false);
                if (k.equals("envido") && textWidth(font, call(s, k, true)) > textWidth(font, words))
                    words = call(s, k, true);                     // size the wider envido spelling
                w[i] = buttonWidth(font, words, VALUED.contains(k) ? widestValue(font, s, k, calls) : null, rowWidth);
            }
            rows = Math.max(rows, rowsOf(w, rowWidth).size());
        }
        return rows;
    }

    /** The widest value a call's cell may show — +40, or the coto word where a Valencian call can be worth coto. */
    private static String widestValue(Font font, TrucoState s, String k, List<String> calls) {
        boolean coto = s.ruleset() == TrucoRuleset.VALENCIAN
                && (k.equals("jocfora") || (k.equals("quiero") && calls.size() == 3));
        return coto && textWidth(font, points(-1)) > textWidth(font, "+40") ? points(-1) : "+40";
    }

    /** Paint the legal calls as buttons, wrapped into centred lines. */
    private void callRow(ExpansionCanvas canvas, TrucoState s, TrucoAnchors anchors, List<Move> moves, List<Tip> tips) {
        List<Move> calls = new ArrayList<>();
        // Buttons follow ROW order, not the order of the moves. Only path-less moves whose
        // promotion names a ROW key become buttons.
        for (String k : ROW) for (Move m : moves) if (m.path().isEmpty() && k.equals(m.promotion())) calls.add(m);
        if (calls.isEmpty()) return;
        // For the next call, one earlier envido already makes the envido button the repeated
        // spelling.
        boolean again = envidoAgain(s);
        // Wrap the row by measured width, each button carrying its value cell.
        int rowWidth = rowWidth(anchors.uiWidth());
        String[] words = new String[calls.size()], values = new String[calls.size()];
        int[] widths = new int[calls.size()];
        for (int i = 0; i < calls.size(); i++) {
            Move m = calls.get(i);
            words[i] = call(s, m.promotion(), again);
            // Only valued calls show a stake, spelled by points(), so -1 reads as coto.
            values[i] = VALUED.contains(m.promotion()) ? points(s.stake(m)) : null;
            widths[i] = buttonWidth(canvas.font, words[i], values[i], rowWidth);
        }
        int cx = anchors.board()[0] + anchors.board()[2] / 2;                  // centred over the board
        List<int[]> lines = rowsOf(widths, rowWidth);
        for (int li = 0; li < lines.size(); li++) {
            int[] line = lines.get(li);
            int lineW = span(widths, line[0], line[1]);
            int y = anchors.callTop() + li * (CALL_H + CALL_GAP);
            // Centred on the board, then clamped inside the UI row's margins.
            int x = Math.max(anchors.rowLeft() + ROW_MARGIN, Math.min(anchors.rowLeft() + anchors.uiWidth() - ROW_MARGIN - lineW, cx - lineW / 2));
            for (int i = line[0]; i < line[1]; i++) {
                callButton(canvas, calls.get(i), words[i], values[i], x, y, widths[i], tips);
                x += widths[i] + CALL_GAP;
            }
        }
    }

    /** One call button: the word, scaled down (then ellipsized) to fit, and a value cell at the right holding the stake. Registers the click that fires {@code m}. */
    private void callButton(ExpansionCanvas canvas, Move m, String words, String value, int x, int y, int w, List<Tip> tips) {
        var g = canvas.g;
        boolean hover = canvas.mouseX >= x && canvas.mouseX < x + w && canvas.mouseY >= y && canvas.mouseY < y + CALL_H;
        int cellW = cellWidth(canvas.font, value);
        int avail = w - cellW - 12;
        int ww = textWidth(canvas.font, words);
        // Shrink to fit, but no further than 0.75. For example, avail 60 and ww 100 gives 0.6,
        // which is floored to 0.75. That is 75 px, still over 60, so the word is ellipsized.
        float s = ww <= avail ? 1f : Math.max(0.75f, (float) avail / Math.max(1, ww));
        String slot = words;
        if (ww * s > avail) {                                                  // still overflows at the floor: ellipsize, the tooltip carries it whole
            String shown = words;
            while (!shown.isEmpty() && textWidth(canvas.font, shown + "…") * s > avail)
                shown = shown.substring(0, shown.offsetByCodePoints(shown.length(), -1));
            slot = shown + "…";
            // A hover tip is added only when the word was cut, so the full spelling remains
            // readable.
            tips.add(new Tip(x, y, w, CALL_H, words));
        }
        final String shown = slot;
        Runnable paint = () -> {
            ControlArt.button(g, x, y, w, CALL_H, true, hover);
            int right = x + w - (value == null ? 0 : cellW + 1);
            TTFonts.drawScaled(g, canvas.font, TTFonts.Face.BODY, Component.literal(shown), (x + right) / 2f, y + (CALL_H - 7f * s) / 2f,
                    0xFFF4E4BC, s, true);
            if (value != null) {
                int cx = x + w - 1 - cellW;                                   // just inside the button's right border
                ControlArt.valueCell(g, cx, y + 1, cellW, CALL_H - 2);
                TTFonts.drawCentred(g, canvas.font, TTFonts.Face.BODY, Component.literal(value), cx + cellW / 2, y + 11, 0xFF193A2E);
            }
        };
        // deferRectangle may take over the painting. When it declines, paint immediately.
        if (!SelectionOutline.deferRectangle(g, x, y, w, CALL_H, paint)) paint.run();
        // The hit is registered whether painting was deferred or not.
        hits.add(new ExpansionCanvas.Hit(x, y, w, CALL_H, () -> act(m), words));
    }

    /** The hovered tooltip: a dark plate below the tip's rect (above it when it would leave the frame), kept inside the frame. */
    private void tooltip(ExpansionCanvas canvas, TrucoAnchors anchors, Tip tip) {
        SelectionOutline.paint(canvas.g, () -> {
            Component label = TTFonts.Face.BODY.literal(tip.text());
            int[] bd = anchors.frame();
            int w = canvas.font.width(label) + 16;
            // Centred under the tip, then clamped horizontally into the frame.
            int px = Math.max(bd[0], Math.min(bd[0] + bd[2] - w, tip.x() + tip.w() / 2 - w / 2));
            int py = tip.y() + tip.h() + 3;
            // Flip above when the plate would leave the frame's bottom: 23 = plate height 20 + gap
            // 3.
            if (py + 20 > bd[1] + bd[3]) py = Math.max(bd[1], tip.y() - 23);
            canvas.g.fill(px, py, px + w, py + 20, 0xF0242D28);
            TTFonts.draw(canvas.g, canvas.font, TTFonts.Face.BODY, label, px + 8, py + 6, 0xFFF2DFB3);
        });
    }
}
