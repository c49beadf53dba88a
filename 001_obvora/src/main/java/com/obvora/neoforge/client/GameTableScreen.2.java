package com.obvora.neoforge.client;
import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.cards.Card;
import com.obvora.core.carrom.CarromState;
import com.obvora.core.chess.ChessState;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.dominoes.DominoesState;
import com.obvora.core.dotsboxes.DotsBoxesState;
import com.obvora.core.farkle.FarkleState;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.ginrummy.GinRummyState;
import com.obvora.core.gofish.GoFishState;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.mahjong.MahjongState;
import com.obvora.core.mancala.MancalaState;
import com.obvora.core.poker.PokerState;
import com.obvora.core.president.PresidentState;
import com.obvora.core.reversi.ReversiState;
import com.obvora.core.spades.SpadesState;
import com.obvora.core.truco.TrucoState;
import com.obvora.core.yahtzee.YahtzeeState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;

public class GameTableScreen extends PortScreen {

    private final BlockPos pos;
    private final Identifier dimension;
    private int framePad = 20;

    /** The cloth's placement within the frame. */
    private int boardX, boardY, boardWidth, boardHeight;
    /** The frame surrounding the cloth. */
    private int frameX, frameY, frameWidth, frameHeight;

    /** The panels currently being drawn. */
    private final List<Panel> panels = new ArrayList<>();

    /** Hearts: the cards picked for the blind pass; confirmed once three are chosen. */
    private final List<Card> passPicks = new ArrayList<>();

    /** An icon in a quick-access tray: the button, its resting slot, and whether it is live. */
    private record TraySlot(TrayIconButton button, int x, int y, boolean enabled) {}

    /** The right-side quick-access tray. */
    private boolean trayOpen;
    private int trayX, trayY, trayWidth, trayHeight;
    private TrayIconButton trayHandle;
    private final List<TraySlot> traySlots = new ArrayList<>();

    /** Whose turn the table last showed — drives the nameplate highlight animation. */
    private Player headerTurn;
    private Player headerPrevious;
    private long headerChanged;

    /** Truco message rows the native layout sets aside below the frame; zero for other games. */
    private int trucoRows;

    private void layoutNative(GameTableBlockEntity table, GameState state) {
        framePad = 12;
        trucoRows = 0;
        if (state instanceof TrucoState truco) {
            trucoRows = TrucoPresenter.rowsNeeded(
                    font, truco, TrucoPresenter.rowWidth(uiWidth()));
        }
        fitBoard(table.rules());
        frameWidth = boardWidth + 2 * framePad;
        frameHeight = boardHeight + 2 * framePad;
        frameX = (uiWidth() - frameWidth) / 2;
        frameY = (uiHeight() - frameHeight) / 2;
        // Keep room below the frame for the Truco rows.
        if (trucoRows > 0) frameY = Math.min(frameY, uiHeight() - trucoRowsHeight() - frameHeight);
        boardX = frameX + framePad;
        boardY = frameY + framePad;

        panels.clear();
        traySlots.clear();

        // Quick-access tray: one column holding the seat and game actions for the viewer.
        List<TrayIconButton> trayButtons = new ArrayList<>();
        trayButtons.add(trayButton(key("rules"), 0, "", true, () -> showRules(0)));
        UUID who = viewer();
        // Walk past maxPlayers when occupied seats reach further, so those occupants can still
        // stand or be kicked.
        for (int i = 0; i < Math.max(table.rules().maxPlayers(), table.occupiedSeatSpan()); i++) {
            Player seat = Player.of(i);
            // A seated viewer gets stand. An empty seat gets sit, except in solo play, and it is
            // live only with a chair the viewer may take. An occupied seat gets kick for a
            // manager, or for a seated viewer when the occupant is offline. Badges use 1-based
            // seat numbers.
            if (table.isSeated(who, seat)) {
                trayButtons.add(trayButton(key("stand"), 1, "",
                        true, () -> send(TableActionPayload.stand(dimension, pos))));
                if (!table.stake(seat).isEmpty() && table.stakesOpen()) trayButtons.add(trayButton(key("take_back"), 16, "",
                        true, () -> send(TableActionPayload.unstake(dimension, pos))));
            }
            else if (table.seat(seat) == null && !table.isSolo()) trayButtons.add(trayButton(key("sit").append(" ")
                    .append(sideName(table.rules().id(), seat)), 9, String.valueOf(i + 1),
                    table.hasChair(seat) && table.canSit(who, seat),
                    () -> send(TableActionPayload.sit(dimension, pos, seat))));
            else if (table.seat(seat) != null && (canManage(table)
                    || (table.isSeated(who) && !isOnline(table, seat))))
                trayButtons.add(trayButton(key("kick").append(" ").append(Component.literal(table.seatName(seat))),
                        17, String.valueOf(i + 1), true, () -> send(TableActionPayload.kick(dimension, pos, seat))));
        }
        // Going solo is offered only when the viewer is the sole occupant. Reopening the seats is
        // always allowed.
        if (table.isSeated(who)) trayButtons.add(trayButton(
                key(table.isSolo() ? "open_seats" : "play_alone"),
                table.isSolo() ? 15 : 2, "", table.isSolo() || table.occupiedSeats() == 1,
                () -> send(TableActionPayload.solo(dimension, pos, !table.isSolo()))));
        GameRules chosen = table.rules();
        // Seat-count choices cover max(2, minPlayers) up to maxPlayers, using icon 16 + n. With
        // minPlayers 3 and maxPlayers 4, buttons appear for 3 and 4 with icons 19 and 20.
        if (table.isSolo() && chosen.maxPlayers() > 2)
            for (int n = Math.max(2, chosen.minPlayers()); n <= chosen.maxPlayers(); n++) {
                // The lambda needs an effectively final copy of the loop counter.
                int seats = n;
                trayButtons.add(trayButton(key("solo_seats", seats), 16 + n, "", true,
                        () -> send(TableActionPayload.soloSeats(dimension, pos, seats))));
            }
        // Forfeit takes the start button's place while the viewer can forfeit.
        if (table.canForfeit(who)) trayButtons.add(trayButton(
                key("forfeit"), 5, "", true, () -> send(TableActionPayload.forfeit(dimension, pos))));
        else {
            TrayIconButton start = trayButton(key("start"), 8, "",
                    table.playersFor(chosen) > 0 && (table.canStartGame(who) || canManage(table)),
                    () -> send(TableActionPayload.newGame(dimension, pos, chosen.id())));
            rememberStart(table, chosen, start);
            trayButtons.add(start);
        }
        // At most two columns, with rows rounded up. Five buttons give cols 2 and rows 3, so the
        // tray is 80 × 124. The rules button is always added, so cols is never zero.
        int cols = Math.min(2, trayButtons.size()), rows = (trayButtons.size() + cols - 1) / cols;
        trayWidth = cols * 32 + 16;
        trayHeight = rows * 32 + 28;
        // The tray overlaps the frame's right edge by 3 px.
        trayX = frameX + frameWidth - 3;
        trayY = frameY + (frameHeight - trayHeight) / 2;
        for (int i = 0; i < trayButtons.size(); i++) {
            TrayIconButton b = trayButtons.get(i);
            // The grid is 32 px, inset 8 px on the left and 18 px from the top to leave room for
            // the title.
            int x = trayX + 8 + (i % cols) * 32, y = trayY + 18 + (i / cols) * 32;
            // Keep the enabled flag here, because positionTray overwrites the button's active
            // field on every frame while the tray animates.
            traySlots.add(new TraySlot(b, x, y, b.active));
            b.setX(x); b.setY(y); b.visible = trayOpen;
            addRenderableWidget(b);
        }
        // The handle that slides the tray in and out.
        int arrowIdx = trayOpen ? 6 : 7;
        trayHandle = new TrayIconButton(0, 0, 24, key(trayOpen ? "collapse_tray" : "expand_tray"),
                arrowIdx, "", b -> toggleTray());
        addRenderableWidget(trayHandle);
        positionTray();
        // The action strip below the frame, shown only to a player who may move.
        boolean canConfirmPass = state instanceof HeartsState h
                && h.isPassing() && passPicks.size() == 3;
        boolean canClaim = state instanceof ChessState chessState && chessState.canClaimRepetition();
        // A pass-the-cards confirmation reads as a button, not an icon: it carries text. So the
        // strip is widened by exactly its surplus, and the icon buttons are dealt from the left.
        int actionCount = (canClaim ? 1 : 0) + (state.canDraw() ? 1 : 0) + (state.canRoll() ? 1 : 0)
                + (state.canPass() ? 1 : 0) + (canConfirmPass ? 1 : 0);
        // Each icon button is 28 wide with a 6 px gap, so 34 per button less the trailing gap. A
        // text button adds its width beyond 28. Roll plus pass gives 2 × 34 − 6 = 62.
        int actionWidth = actionCount * 34 - 6
                + (canConfirmPass ? TrayIconButton.widthWithText(key("pass_cards")) - 28 : 0)
                + (canClaim ? TrayIconButton.widthWithText(claimLabel((ChessState) state)) - 28 : 0);
        int actionX = frameX + (frameWidth - actionWidth) / 2, actionY = frameY + frameHeight + 6;
        // The strip is only for a viewer who may move, and only for games not drawn by an
        // expansion presenter.
        if (table.canMove(who)
                && !ExpansionPresenters.supports(state.rules().id())) {
            if (canClaim) {
                Component label = claimLabel((ChessState) state);
                TrayIconButton b = trayButton(label, 12, "",
                        true, () -> send(TableActionPayload.move(dimension, pos, -1, -1, "claim_draw"))).withText(label);
                b.setX(actionX); b.setY(actionY);
                addRenderableWidget(b);
                // A text button advances by its real width instead of the fixed 34.
                actionX += b.getWidth() + 6;
            }
            if (state.canDraw()) {
                TrayIconButton b = trayButton(key("draw_card"), 11, "", true,
                        () -> send(TableActionPayload.draw(dimension, pos)));
                b.setX(actionX); b.setY(actionY); addRenderableWidget(b); actionX += 34;
            }
            if (state.canRoll()) {
                TrayIconButton b = trayButton(key("roll"), 10, "", true,
                        () -> send(TableActionPayload.move(dimension, pos, -1, -1, "roll")));
                b.setX(actionX); b.setY(actionY);
                addRenderableWidget(b); actionX += 34;
            }
            if (state.canPass()) {
                TrayIconButton b = trayButton(key(state instanceof CrazyEightsState ? "end_turn" : "pass"), 12, "",
                        true, () -> send(TableActionPayload.pass(dimension, pos)));
                b.setX(actionX); b.setY(actionY); addRenderableWidget(b); actionX += 34;
            }
            // This is the last button in the strip, so actionX is not advanced.
            if (state instanceof HeartsState h && h.isPassing() && passPicks.size() == 3) {
                // The move is fixed from the picks as they stood at layout time.
                Move move = HeartsState.passMove(
                        passPicks.get(0), passPicks.get(1), passPicks.get(2));
                TrayIconButton confirm = trayButton(key("pass_three"), 12, "", true,
                        () -> {
                            send(TableActionPayload.move(dimension, pos,
                                    move.from(), move.to(), move.promotion()));
                            clearSelection();
                        }).withText(key("pass_cards"));
                confirm.setX(actionX); confirm.setY(actionY);
                addRenderableWidget(confirm);
            }
        }
        settingsPanel.layout(frameX, frameY, frameWidth, frameHeight, uiHeight());
        layoutResult(table, state);
        layoutRules(table);
    }

    private static Component claimLabel(ChessState chess) {
        return chess.intendedClaimMove()
                .map(move -> key("claim_draw_move", ChessState.squareName(move.from()),
                        ChessState.squareName(move.to())))
                .orElse(key("claim_draw"));
    }

    private TrayIconButton trayButton(Component label, int icon, String badge, boolean enabled,
            Runnable action) {
        TrayIconButton b = new TrayIconButton(0, 0, 28, label, icon, badge, ignored -> action.run());
        b.active = enabled;
        return b;
    }

    /**
     * Slides the tray sideways by the hidden share of its width and returns the offset {dx, dy},
     * with dy always 0. With trayWidth 80, p = 0 gives dx = -77, so only a 3 px lip stays past its
     * resting slot. p = .5 gives dx = -39. Buttons are shown as soon as p > 0, but they only take
     * clicks when they were enabled, the tray is open and p has reached .999, so a half-slid icon
     * cannot be pressed.
     */
    private int[] positionTray() {
        float p = trayProgress();
        int dx = -Math.round((1f - p) * (trayWidth - 3)), dy = 0;
        for (TraySlot s : traySlots) {
            s.button().setX(s.x() + dx); s.button().setY(s.y() + dy);
            s.button().visible = p > 0; s.button().active = s.enabled() && trayOpen && p >= .999f;
        }
        // The handle rides the tray's right edge and is centred on its 24 px height.
        int hx = trayX + trayWidth + dx - 3, hy = trayY + (trayHeight - 24) / 2;
        trayHandle.setX(hx);
        trayHandle.setY(hy);
        return new int[] {dx, dy};
    }

    /**
     * Re-runs positionTray every frame so the icons follow the slide. Nothing is drawn while the
     * tray is fully closed. It needs a table to be present.
     */
    private void drawNativeTray(GuiGraphicsExtractor g, int mx, int my, float dt) {
        int[] o = positionTray();
        if (trayProgress() <= 0f) return;
        int x = trayX + o[0], y = trayY + o[1];
        g.fill(x + 2, y + 3, x + trayWidth + 2, y + trayHeight + 3, 0x70000000);
        ControlArt.panel(g, x, y, trayWidth, trayHeight);
        Component chosen = gameName(table().orElseThrow().rules().id());
        // The game name only shrinks to fit the tray less 16 px and never grows. The max(1, …)
        // guards an empty name.
        float scale = Math.min(1f, (trayWidth - 16f) / Math.max(1, TTFonts.width(font, TTFonts.Face.BODY, chosen)));
        g.pose().pushMatrix();
        g.pose().translate(x + trayWidth / 2, y + 8);
        g.pose().scale(scale, scale);
        TTFonts.drawCentred(g, font, TTFonts.Face.BODY, chosen, 0, 0, 0xFFDFCFAD);
        g.pose().popMatrix();
        for (TraySlot s : traySlots) s.button().extractRenderState(g, mx, my, dt);
    }

    /** The item stakes: who put up which stack. */
    private void drawNativeWagers(GuiGraphicsExtractor g, GameTableBlockEntity table, int mx, int my) {
        List<Player> staked = new ArrayList<>();
        for (Player seat : Player.values()) if (!table.stake(seat).isEmpty()) staked.add(seat);
        if (staked.isEmpty()) return;
        int w = 106, row = 38, h = 21 + row * staked.size();
        int x = frameX - w - 6, y = frameY + (frameHeight - h) / 2;
        ControlArt.panel(g, x, y, w, h);
        TTFonts.drawCentred(g, font, TTFonts.Face.BODY, Component.literal("Item stakes"), x + w / 2, y + 7, 0xFFE1B14B);
        Component hovered = null;
        for (int i = 0; i < staked.size(); i++) {
            Player seat = staked.get(i);
            ItemStack stake = table.stake(seat); int yy = y + 21 + i * row;
            Component who = Component.literal((seat.ordinal() + 1) + " · ")
                    .append(table.seat(seat) == null ? sideName(table.rules().id(), seat) : Component.literal(table.seatName(seat)));
            Component staker = Component.literal(stake.getCount() + " \u00D7 ").append(stake.getHoverName());
            if (i > 0) g.fill(x + 5, yy - 3, x + w - 5, yy - 2, 0xFF526B60);
            drawWagerLine(g, who, x + 6, yy, w - 12, 0xFFF2DFB3);
            g.item(stake, x + 6, yy + 12);
            g.itemDecorations(font, stake, x + 6, yy + 12);
            drawWagerLine(g, staker, x + 27, yy + 17, w - 33, 0xFFF2DFB3);
            if (mx >= x && mx < x + w && my >= yy - 2 && my < yy + row - 2)
                hovered = who.copy().append(" \u2014 ").append(key("stake", stake.getCount(), stake.getHoverName()));
        }
        if (hovered != null) g.setTooltipForNextFrame(font, TTFonts.Face.BODY.apply(hovered), mx, my);
    }

    /**
     * Text wider than maxWidth is trimmed one code point at a time so surrogate pairs stay whole,
     * then an ellipsis is added. It can end as the ellipsis alone. The component is flattened to
     * plain text, so its styles are dropped.
     */
    private void drawWagerLine(GuiGraphicsExtractor g, Component text, int x, int y, int maxWidth, int color) {
        String value = text.getString();
        if (TTFonts.width(font, TTFonts.Face.BODY, text) > maxWidth) {
            while (!value.isEmpty() && TTFonts.width(font, TTFonts.Face.BODY,
                    Component.literal(value + "\u2026")) > maxWidth)
                value = value.substring(0, value.offsetByCodePoints(value.length(), -1));
            value += "\u2026";
        }
        TTFonts.draw(g, font, TTFonts.Face.BODY, Component.literal(value), x, y, color);
    }

    /**
     * Null means the game keeps no per-seat score. Truco reports the team total, so partners show
     * the same number. Poker and Blackjack show chip stacks.
     */
    private static Integer nativeScore(GameState state, Player seat) {
        if (state instanceof ReversiState r) return r.count(seat);
        if (state instanceof HeartsState h) return h.score(seat);
        if (state instanceof MancalaState m) return m.store(seat);
        if (state instanceof GoFishState fish) return fish.books(seat).size();
        if (state instanceof DominoesState dominoes) return dominoes.score(seat);
        if (state instanceof DotsBoxesState dotsBoxes) return dotsBoxes.score(seat);
        if (state instanceof FarkleState farkle) return farkle.score(seat);
        if (state instanceof GinRummyState gin) return gin.score(seat);
        if (state instanceof CribbageState cribbage) return cribbage.score(seat);
        if (state instanceof SpadesState spades) return spades.score(seat);
        if (state instanceof YahtzeeState yahtzee) return yahtzee.total(seat);
        if (state instanceof PresidentState president) return president.points(seat);
        if (state instanceof MahjongState mahjong) return mahjong.score(seat);
        if (state instanceof CarromState carrom) return carrom.score(seat);
        if (state instanceof TrucoState truco) return truco.score(truco.team(seat));
        if (state instanceof PokerState poker) return poker.chipStack(seat);
        if (state instanceof BlackjackState blackjack) return blackjack.chipStack(seat);
        return null;
    }

    /** Floating nameplates above the frame, each with the seat's score where the game keeps one. */
    private void drawFloatingPlayers(GuiGraphicsExtractor g, GameTableBlockEntity table) {
        Player current = table.state().toMove();
        // Record the outgoing seat and when the turn changed, so the highlight can cross-fade over
        // 240 ms.
        if (headerTurn != current) {
            headerPrevious = headerTurn;
            headerTurn = current;
            headerChanged = Util.getMillis();
        }
        // With no earlier turn, the highlight starts fully on.
        float p = headerPrevious == null ? 1f
                : Mth.clamp((Util.getMillis() - headerChanged) / 240f, 0f, 1f);
        int count = table.state().players();
        // Whether the game keeps scores is judged from seat one alone.
        boolean hasScores = nativeScore(table.state(), Player.ONE) != null;
        // Four scored seats in a 400-wide frame give span min(388, 576) = 388 and slot 97.
        int span = Math.min(frameWidth - 12, count * (hasScores ? 144 : 112)), slot = span / count;
        int left = frameX + frameWidth / 2 - span / 2;
        // Start at the width of two digits so score boxes never shrink below that.
        int widestScore = font.width("00");
        if (hasScores) for (int i = 0; i < count; i++) {
            Integer score = nativeScore(table.state(), Player.of(i));
            if (score != null) widestScore = Math.max(widestScore, font.width(score.toString()));
        }
        // Score boxes fit the widest score, capped at a share of the slot.
        int reservedScoreWidth = Math.min(Math.round(slot * .42f), Math.round(widestScore * 2f) + 14);
        for (int i = 0; i < count; i++) {
            Player seat = Player.of(i);
            // The highlight fades from the previous seat to the one to move; none once the game is over.
            float active = table.status().isOver() ? 0f
                    : current == seat ? p : headerPrevious == seat ? 1f - p : 0f;
            Component name = table.seat(seat) != null ? Component.literal(table.seatName(seat))
                    : sideName(table.rules().id(), seat);
            // An empty Carrom seat is named with the chess white or black side.
            if (table.seat(seat) == null && table.state() instanceof CarromState carrom) {
                name = sideName("chess", seat == carrom.whitePlayer() ? Player.ONE : Player.TWO);
            }
            Integer score = nativeScore(table.state(), seat);
            int reservedScore = score == null ? 0 : reservedScoreWidth;
            int scoreGap = score == null ? 0 : 4;
            int nameRegionW = slot - 6 - reservedScore - scoreGap;
            int nameW = TTFonts.width(font, TTFonts.Face.TITLE, name);
            // The name grows to 1.3× when active, but shrinks to fit its region less 12 px
            // padding.
            float scale = Math.min(.95f + .35f * active,
                    Math.max(1f, nameRegionW - 12f) / Math.max(1, nameW));
            int center = left + (2 * i + 1) * span / (2 * count);
            int w = Math.min(nameRegionW, Math.max(68, Math.round(nameW * scale) + 12));
            int h = Math.round(24f + 6f * active);
            // Seats in the right half put the score box at their slot's left edge, and the rest at
            // the right edge. With three seats, only seat index 2 has its score on the left.
            boolean scoreOnLeft = score != null && i >= (count + 1) / 2;
            int scoreX = scoreOnLeft ? left + i * slot + 3 : left + (i + 1) * slot - 3 - reservedScore;
            int x = score == null ? center - w / 2
                    : scoreOnLeft ? scoreX + reservedScore + scoreGap : scoreX - scoreGap - w;
            int y = frameY - 5 - h;
            // Carrom plates use the white and black skins; score boxes share the nameplate skin.
            int color = nameBoxSkin(table.rules().id(), seat, count);
            // Carrom uses skin 0 for the white player and skin 1 for the other.
            if (table.state() instanceof CarromState carrom) color = seat == carrom.whitePlayer() ? 0 : 1;
            float brightness = .66f + .34f * active;
            GuiArt.setColor(g, brightness, brightness, brightness, 1f);
            NativeTableArt.patch(g, color * 32, 96, x, y, w, h);
            GuiArt.setColor(g, 1f, 1f, 1f, 1f);
            // Skins 0 and 3 are light, so they take dark ink.
            int ink = color == 0 || color == 3 ? 0xFF302C25 : 0xFFF4E8CE;
            g.pose().pushMatrix();
            g.pose().translate(x + w / 2, y + (h - TTFonts.Face.TITLE.capHeight * scale) / 2f);
            g.pose().scale(scale, scale);
            TTFonts.drawCentred(g, font, TTFonts.Face.TITLE, name, 0, 0, ink);
            g.pose().popMatrix();
            if (score != null) {
                float scoreBrightness = .82f + .18f * active;
                GuiArt.setColor(g, scoreBrightness, scoreBrightness, scoreBrightness, 1f);
                NativeTableArt.patch(g, color * 32, 96, scoreX, y, reservedScore, h);
                GuiArt.setColor(g, 1f, 1f, 1f, 1f);
                Component label = Component.literal(score.toString());
                int labelW = font.width(label);
                // The score grows to 2.5× when active, but fits the box less 12 px.
                float labelScale = Math.min(2f + .5f * active, (reservedScore - 12f) / Math.max(1, labelW));
                g.pose().pushMatrix();
                g.pose().translate(scoreX + reservedScore / 2, y + (h - 7f * labelScale) / 2f);
                g.pose().scale(labelScale, labelScale);
                g.text(font, label, -labelW / 2, 0, ink, false);
                g.pose().popMatrix();
                // Below .05 the underline would be nearly invisible, so it is skipped.
                if (active > .05f) {
                    // Full activity gives alpha 240, shifted into the top byte of the brass
                    // colour.
                    int c = (Math.round(240f * active) << 24) | 0x00E6BF70;
                    g.fill(scoreX + 3, y + h - 2, scoreX + reservedScore - 3, y + h, c);
                }
            }
            if (active > .05f) {
                // The seat to move gets a brass underline.
                int c = (Math.round(240f * active) << 24) | 0x00E6BF70;
                g.fill(x + 3, y + h - 2, x + w - 3, y + h, c);
            }
        }
    }

}
