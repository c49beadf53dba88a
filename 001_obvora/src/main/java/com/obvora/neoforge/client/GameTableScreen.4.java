package com.obvora.neoforge.client;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.practice.PracticeLesson;
import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public class GameTableScreen extends PortScreen {

    private final BlockPos pos;
    private final Identifier dimension;

    private int boardX, boardY, boardWidth, boardHeight;

    private final List<Panel> panels = new ArrayList<>();
    private String dismissedResult = "";
    private boolean resultShown;
    private int resultX;
    private int resultY;
    private int resultWidth;
    private int resultHeight;
    private boolean rulesOpen;
    private int rulesPage;
    private int rulesExample;
    private final List<GuideButton> rulesSteps = new ArrayList<>();
    private int rulesTextScroll;
    private int rulesTextMaxScroll;
    private int rulesX;
    private int rulesY;
    private int rulesWidth;
    private int rulesHeight;
    private final List<RailButton> rulesWidgets = new ArrayList<>();
    private RailButton rulesPrev;
    private RailButton rulesNext;

    private void layoutResult(GameTableBlockEntity table, GameState state) {
        // The overlay shows only once the game is over and this result has not been dismissed.
        // Dismissing stores the result key, so a new result shows the overlay again.
        resultShown = table.status().isOver() && !resultKey(table).equals(dismissedResult);
        if (!resultShown) return;
        // Native art hides every widget that already exists, leaving only the two result buttons
        // added below visible over the board.
        if (nativeArt()) {
            children().stream().filter(Renderable.class::isInstance).map(Renderable.class::cast)
                .toList().forEach(widget -> {
                    if (widget instanceof AbstractWidget aw) aw.visible = false;
                });
        }
        GameRules rules = table.rules();
        boolean manage = canManage(table);
        resultWidth = nativeArt() ? Math.min(uiWidth() - 36, 310) : Math.min(boardWidth - 12 - 8, 220);
        resultHeight = nativeArt() ? 190 : 79;
        resultX = boardX + (boardWidth - resultWidth) / 2;
        resultY = boardY + (boardHeight - resultHeight) / 2;
        if (nativeArt()) {
            // maxY is at least 6. The lower bound is capped at maxY so Math.clamp never gets min >
            // max, which would throw on a short window.
            int maxY = Math.max(6, uiHeight() - resultHeight - 12);
            resultY = Math.clamp(resultY, Math.min(68, maxY), maxY);
        }
        int margin = nativeArt() ? 18 : 11, bw = resultWidth - 2 * margin;
        int by = resultY + resultHeight - (nativeArt() ? 48 : 32);
        // Two buttons with a 5 px gap. The second takes the remainder, so odd widths still fill
        // the row, e.g. bw 184 gives 89 and 90.
        int w = (bw - 5) / 2;
        RailButton rematch = resultButton(resultX + margin, by, w, key("rematch"), true, b -> send(TableActionPayload.newGame(dimension, pos, rules.id())));
        // Rematch needs at least one seat for these rules, and a viewer who may start the game or
        // manage the table.
        rematch.active = table.playersFor(rules) > 0 && (table.canStartGame(viewer()) || manage);
        addRenderableWidget(rematch);
        addRenderableWidget(resultButton(resultX + margin + w + 5, by, bw - w - 5,
            key(nativeArt() ? "view_board" : "close"), false, b -> {
                // Remember this exact result so the rebuild below does not lay the overlay out
                // again.
                dismissedResult = resultKey(table);
                rebuildWidgets();
        }));
    }

    private RailButton resultButton(int ax, int ay, int aw, Component message, boolean primary,
                                    Button.OnPress onPress) {
        return nativeArt()
            ? new ResultButton(ax, ay, aw, message, primary, onPress)
            : new RailButton(ax, ay, aw, 22, message, primary ? RailButton.Kind.GOLD : RailButton.Kind.PLAIN, onPress);
    }

    // --- rules -------------------------------------------------------------

    /** Open the illustrated rules book at a page, or close it. Rebuilds, so the paging widgets exist. */
    public void showRules(int page) {
        rulesTextScroll = 0;
        // With no table, the page count falls back to the chess book.
        int total = rulePageCount(table().map(t -> t.rules().id()).orElse("chess"));
        // A negative page closes the book. The page is still clamped to 0..total-1, and to 0 when
        // total is 0.
        rulesOpen = page >= 0;
        rulesPage = Math.max(0, Math.min(total - 1, page));
        rulesExample = 0;
        clearSelection();
        rebuildWidgets();
    }

    private void turnRules(int direction) {
        rulesTextScroll = 0;
        int total = rulePageCount(table().map(t -> t.rules().id()).orElse("chess"));
        rulesPage = Math.max(0, Math.min(total - 1, rulesPage + direction));
        rulesExample = 0;
        // The rebuild replaces rulesPrev and rulesNext, so their active state is set on the new
        // buttons afterwards.
        rebuildWidgets();
        rulesPrev.active = rulesPage > 0;
        rulesNext.active = rulesPage < total - 1;
    }

    private void layoutRules(GameTableBlockEntity table) {
        // Cleared before the closed check, so a closed book keeps no stale buttons.
        rulesWidgets.clear();
        rulesSteps.clear();
        if (!rulesOpen) return;
        int total = rulePageCount(table.rules().id());
        // The game or art mode may have changed since the page was chosen, so re-clamp to this
        // book.
        rulesPage = Math.max(0, Math.min(total - 1, rulesPage));
        rulesWidth = Math.min(uiWidth() - 12 * 2, nativeArt() ? 660 : 540);
        rulesHeight = Math.min(uiHeight() - 12 * 2, 400);
        rulesX = (uiWidth() - rulesWidth) / 2;
        rulesY = (uiHeight() - rulesHeight) / 2;
        int by = rulesY + rulesHeight - 10 - 22;
        int closeW = 120;
        int closeX = rulesX + (rulesWidth - closeW) / 2;
        rulesPrev = nativeArt()
            ? new GuideButton(rulesX + 14, by, 72, 22, guideText("< Previous"), false, b -> turnRules(-1))
            : new RailButton(closeX - 5 - 22, by, 22, 22, Component.literal("<"), RailButton.Kind.PLAIN, b -> turnRules(-1));
        rulesNext = nativeArt()
            ? new GuideButton(rulesX + rulesWidth - 86, by, 72, 22, guideText("Next >"), false, b -> turnRules(1))
            : new RailButton(closeX + closeW + 5, by, 22, 22, Component.literal(">"), RailButton.Kind.PLAIN, b -> turnRules(1));
        RailButton close = nativeArt()
            ? new GuideButton(closeX, by, closeW, 22, key("back_to_game"), false, b -> showRules(-1))
            : secondaryButton(closeX, by, closeW, key("close"), 7, RailButton.Kind.GOLD, b -> showRules(-1));
        if (nativeArt()) {
            var pages = visualPages(table.rules().id());
            var diagrams = pages.get(rulesPage).panels();
            // An example index from another page may be past this page's panel count.
            rulesExample = Math.min(rulesExample, diagrams.size() - 1);
            int lowerRailX = 26;
            int lowerRailY = 28;
            int artW = (rulesWidth - 40) * 3 / 5;
            // Example choices sit to the right of the diagram column. These offsets must match
            // drawNativeRules: x 14, artY rulesY + 66 (28 + 38), height rulesHeight - 124.
            int artX = rulesX + lowerRailX + artW;
            int artY = rulesY + lowerRailY + 38;
            int artH = rulesHeight - 124;
            int exampleW = rulesX + rulesWidth - 14 - artX;
            // Panels split the art height evenly, each with an 8 px gap below it.
            int exampleH = artH / diagrams.size();
            for (int i = 0; i < diagrams.size(); i++) {
                int index = i;
                GuideButton choice = new GuideButton(artX, artY + i * exampleH, exampleW, exampleH - 8,
                    guideText(diagrams.get(i).label()), true, b -> {
                    rulesExample = index;
                    // Only the selection highlight changes, so clicking an example needs no
                    // rebuild.
                    for (int j = 0; j < rulesSteps.size(); j++) rulesSteps.get(j).selected(j == rulesExample);
                });
                choice.selected(i == rulesExample);
                // rulesSteps keeps panel order; drawNativeRules reads rulesSteps.get(i) for panel
                // i.
                rulesSteps.add(choice);
                rulesWidgets.add(choice);
                addRenderableWidget(choice);
            }
        }
        if (PracticeLesson.forGame(table.rules().id()).isPresent()) {
            // Sits in the top-right 102 px that drawRules keeps free of the heading.
            GuideButton practice = new GuideButton(rulesX + rulesWidth - 102, rulesY + 6, 88, 18,
                PracticeScreen.text("try"), false, b -> minecraft.gui.setScreen(
                new PracticeScreen(this, dimension, pos, table.rules().id())));
            // Practice cannot open while the board is busy.
            practice.active = !table.boardBusy();
            rulesWidgets.add(practice);
            addRenderableWidget(practice);
        }
        rulesPrev.active = rulesPage > 0;
        rulesNext.active = rulesPage < total - 1;
        for (RailButton b : java.util.List.of(rulesPrev, close, rulesNext)) {
            rulesWidgets.add(b);
            addRenderableWidget(b);
        }
    }

    private void drawRules(GuiGraphicsExtractor g, GameTableBlockEntity table) {
        if (nativeArt()) {
            drawNativeRules(g, table);
            return;
        }
        String game = table.rules().id();
        String bookId = Rulebook.bookFor(game);
        java.util.List<Rulebook.Page> book = Rulebook.pages(game);
        // Clamped again because rulesPage may come from the other art mode's page count.
        Rulebook.Page page = book.get(Math.min(rulesPage, book.size() - 1));
        String prefix = "rules.obvora." + bookId + "." + page.key();

        g.fill(0, 0, uiWidth(), uiHeight(), 0xA0000000);
        drawWood(g, rulesX - 6, rulesY - 6, rulesWidth + 12, rulesHeight + 12);
        g.fill(rulesX, rulesY, rulesX + rulesWidth, rulesY + rulesHeight, 0xFFB48A4E);
        g.fill(rulesX + 1, rulesY + 1, rulesX + rulesWidth - 1, rulesY + rulesHeight - 1, 0xFFF1E6C8);

        int pad = 11;
        int x = rulesX + pad;
        int width = rulesWidth - pad * 2;
        int y = rulesY + 10;

        Component heading = Component.empty().append(gameName(game)).append(" · ")
            .append(Component.translatable(prefix + ".title"));
        boolean practiceButton = PracticeLesson.forGame(game).isPresent();
        // Shrinks the heading to leave 102 px for the practice button, e.g. width 518 and heading
        // 500 give (518 - 102) / 500 = 0.832. It never scales up.
        float headingScale = practiceButton
            ? Math.min(1.0f, (width - 102.0f) / TTFonts.width(font, TTFonts.Face.TITLE, heading))
            : 1.0f;
        g.pose().pushMatrix();
        g.pose().translate(x, y);
        g.pose().scale(headingScale, headingScale);
        TTFonts.draw(g, font, TTFonts.Face.TITLE, heading, 0, 0, 0xFF2B1D10);
        g.pose().popMatrix();
        Component number = Component.literal((rulesPage + 1) + " / " + book.size());
        // With the practice button in the top corner, the page number moves down into the button
        // row, 5 px below its top.
        TTFonts.draw(g, font, TTFonts.Face.BODY, number,
            practiceButton ? x : x + width - TTFonts.width(font, TTFonts.Face.BODY, number),
            practiceButton ? rulesY + rulesHeight - 10 - 22 + 5 : y + 2, 0xFF6B5238);
        y += 21;

        // Figures get 200 px on tall books and 110 px otherwise.
        int thumb = rulesHeight >= 340 ? 200 : 110;
        java.util.List<Rulebook.Figure> figures = page.figures();
        if (!figures.isEmpty()) {
            // Equal slots with 10 px gaps, e.g. width 518 and two figures give 254 px each.
            int slot = (width - (figures.size() - 1) * 10) / figures.size();
            for (int i = 0; i < figures.size(); i++) {
                int slotX = x + i * (slot + 10);
                try {
                    if (figures.get(i) instanceof Rulebook.Board board) {
                        drawBoardFigure(g, game, board, slotX, y, slot, thumb);
                    } else if (figures.get(i) instanceof Rulebook.Cards cards) {
                        drawCardsFigure(g, game, cards, slotX, y, slot, thumb);
                    }
                } catch (IllegalArgumentException e) {
                    ObvoRa.LOGGER.warn("Rulebook figure {} of {}/{} is not a position: {}",
                        i, bookId, page.key(), e.getMessage());
                }
            }
            y += thumb + 8;
        }

        // Text stops 6 px above the button row. Lines that do not fit are dropped, not scrolled.
        int available = rulesY + rulesHeight - 10 - 22 - 6;
        Component dots = Component.translatable(prefix + ".text");
        for (FormattedText line : font.getSplitter().splitLines(TTFonts.Face.BODY.apply(dots), width, Style.EMPTY)) {
            if (y + 11 > available) break;
            TTFonts.draw(g, font, TTFonts.Face.BODY, Component.literal(line.getString()), x, y, 0xFF2B1D10);
            y += 11;
        }
    }

    private RailButton secondaryButton(int x, int y, int width, Component message, int icon,
                                       RailButton.Kind fallbackKind, Button.OnPress onPress) {
        if (!nativeArt()) return new RailButton(x, y, width, 22, message, fallbackKind, onPress);
        // The tray icon button is square at 22 px and is widened afterwards to the requested
        // width.
        TrayIconButton button = new TrayIconButton(x, y, 22, message, icon, "", onPress).withText(message);
        button.setWidth(width);
        return button;
    }

    private int rulePageCount(String game) {
        return nativeArt() ? visualPages(game).size() : Rulebook.pages(game).size();
    }

    private java.util.List<VisualGuide.Page> visualPages(String game) {
        try {
            return VisualGuide.pages(game);
        } catch (IllegalArgumentException | IllegalStateException e) {
            ObvoRa.LOGGER.warn("Cannot build visual guide for {}: {}", game, e.getMessage());
            return java.util.List.of(new VisualGuide.Page("Guide unavailable",
                new VisualGuide.Panel("Back to game", "You can still close this book and play.",
                    new VisualGuide.Board(game, null, -1, false, -1, -1))));
        }
    }

    private static Component guideText(String text) {
        return Component.translatableWithFallback(VisualGuide.translationKey(text), text);
    }

    private void drawNativeRules(GuiGraphicsExtractor g, GameTableBlockEntity table) {
        var pages = visualPages(table.rules().id());
        var page = pages.get(Math.min(rulesPage, pages.size() - 1));
        var panel = page.panels().get(Math.min(rulesExample, page.panels().size() - 1));
        rulesTextMaxScroll = 0;
        rulesTextScroll = 0;
        g.fill(0, 0, uiWidth(), uiHeight(), 0xA0000000);
        g.fill(rulesX, rulesY, rulesX + rulesWidth, rulesY + rulesHeight, 0xFF12291F);

        int x = rulesX + 14;

        var pageHeading = gameName(table.rules().id()).copy().append(" / ").append(key("rules"))
            .withStyle(Style.EMPTY.withFont(FontDescription.DEFAULT).withBold(false));
        g.text(font, pageHeading, x, rulesY + 10, 0xFFD9BC70, false);
        var title = guideText(page.title()).copy().withStyle(Style.EMPTY
            .withFont(FontDescription.DEFAULT).withBold(false));
        g.pose().pushMatrix();
        g.pose().translate(x, rulesY + 29);
        g.pose().scale(1.5f, 1.5f);
        int titleY = 0;
        // The wrap width is divided by the 1.5 scale so scaled lines still fit, e.g. rulesWidth
        // 540 wraps at 341.
        for (FormattedText line : font.getSplitter().splitLines(title, (int) ((rulesWidth - 28) / 1.5f), Style.EMPTY)) {
            g.text(font, Component.literal(line.getString()), 0, titleY, 0xFFECE4CA, false);
            titleY += 10;
        }
        g.pose().popMatrix();

        int artWidth = (rulesWidth - 40) * 3 / 5;
        int artY = rulesY + 66, artHeight = rulesHeight - 124;
        g.fill(x, artY, x + artWidth, artY + artHeight, 0xFFE6D5A7);
        drawGuideDiagram(g, panel.diagram(), x + 8, artY + 8, artWidth - 16, artHeight - 16);

        for (int i = 0; i < page.panels().size(); i++) {
            var example = page.panels().get(i);
            var button = rulesSteps.get(i);
            g.fill(button.getX() + 1, button.getY() + 1,
                button.getX() + button.getWidth() - 1, button.getY() + button.getHeight() - 1,
                i == rulesExample ? 0xFF274735 : 0xFF152F24);
            int pillX = button.getX() + 9, pillY = button.getY() + 10;
            g.fill(pillX, pillY, pillX + 16, pillY + 16, 0xFFD9BC70);
            g.text(font, Integer.toString(i + 1), pillX + 5, pillY + 4, 0xFF12291F, false);
            // Drop a leading "1. " style number; the pill already shows it.
            Component label = Component.literal(guideText(example.label()).getString().replaceFirst("^\\d+\\.\\s*", ""));
            int labelY = pillY + 3;
            for (FormattedText line : font.getSplitter().splitLines(label, button.getWidth() - 45, Style.EMPTY)) {
                g.text(font, Component.literal(line.getString()), pillX + 26, labelY, 0xFFECE4CA, false);
                labelY += 10;
            }
            Component caption = guideText(example.caption()).copy().withStyle(Style.EMPTY
                .withFont(FontDescription.DEFAULT).withBold(false));
            // The caption starts at least 25 px below the pill top, clear of the 16 px pill, even
            // when the label is one line.
            int captionY = Math.max(pillY + 25, labelY + 8);
            for (FormattedText line : font.getSplitter().splitLines(caption, button.getWidth() - 18, Style.EMPTY)) {
                g.text(font, Component.literal(line.getString()), pillX, captionY, 0xFFD6DFCB, false);
                captionY += 10;
            }
        }

        int dividerY = rulesY + rulesHeight - 48;
        g.fill(x, dividerY, rulesX + rulesWidth - 14, dividerY + 1, 0xFF4D6454);
        Component number = Component.literal((rulesPage + 1) + " / " + pages.size());
        g.text(font, number, rulesX + (rulesWidth - font.width(number)) / 2, dividerY + 3, 0xFFD6DFCB, false);
    }

    private void drawGuideDiagram(GuiGraphicsExtractor g, VisualGuide.Diagram diagram, int x, int y, int w, int h) {
        // Nothing is drawn into an empty area, which also avoids a zero scale below.
        if (w <= 0 || h <= 0) return;
        if (diagram instanceof VisualGuide.Board b && b.game().equals("truco")) {
            // Truco draws at a fixed 700 x 520 scaled to fit. The unscaled size is then widened on
            // the looser axis to fill the area, e.g. 300 x 200 gives scale 0.3846 and 780 x 520.
            int docW = 700, docH = 520;
            float scale = Math.min(w / (float) docW, h / (float) docH);
            int cardW = Math.round(w / scale), cardH = Math.round(h / scale);
            g.pose().pushMatrix();
            g.pose().translate(x, y);
            g.pose().scale(scale, scale);
            try {
                drawBoardFigure(g, b.game(), new Rulebook.Board(
                    b.encoded(), b.selected(), b.hints(), b.from(), b.to()), 0, 0, cardW, cardH);
            } catch (IllegalArgumentException e) {
                ObvoRa.LOGGER.warn("Visual guide figure for {} is invalid: {}", b.game(), e.getMessage());
            } finally {
                g.pose().popMatrix();
            }
        } else if (diagram instanceof VisualGuide.Board b) {
            // Other boards draw on at least 240 x 180 and are only ever scaled down, centred in
            // the area, e.g. 200 x 150 gives scale 0.833.
            int docW = Math.max(240, w), docH = Math.max(180, h);
            float scale = Math.min(w / (float) docW, h / (float) docH);
            float ox = x + (w - docW * scale) / 2, oy = y + (h - docH * scale) / 2;
            g.pose().pushMatrix();
            g.pose().translate(ox, oy);
            g.pose().scale(scale, scale);
            try {
                drawBoardFigure(g, b.game(), new Rulebook.Board(
                    b.encoded(), b.selected(), b.hints(), b.from(), b.to()), 7, 7, docW - 14, docH - 14, true);
            } catch (IllegalArgumentException e) {
                ObvoRa.LOGGER.warn("Visual guide figure for {} is invalid: {}", b.game(), e.getMessage());
            } finally {
                g.pose().popMatrix();
            }
        } else {
            VisualGuideArt.draw(g, font, diagram, x, y, w, h);
        }
    }

    private void drawRuleFigure(GuiGraphicsExtractor g, String game, Rulebook.Figure figure,
                                int x, int y, int w, int h) {
        try {
            if (figure instanceof Rulebook.Board board) drawBoardFigure(g, game, board, x, y, w, h);
            else if (figure instanceof Rulebook.Cards cards) drawCardsFigure(g, game, cards, x, y, w, h);
        } catch (IllegalArgumentException e) {
            ObvoRa.LOGGER.warn("Rulebook figure for {} is not a valid position: {}", game, e.getMessage());
        }
    }

    private void drawBoardFigure(GuiGraphicsExtractor graphics, String game, Rulebook.Board board,
            int left, int top, int size, int height) {
        // Rulebook figures pass false for the last flag; the visual guide's non-truco boards pass
        // true.
        drawBoardFigure(graphics, game, board, left, top, size, height, false);
    }
}
