package com.obvora.neoforge.client;
import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Suit;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.hearts.HeartsState;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/**
 * Draws the card-table parts of the game table screen: hand badges, the current trick, set-aside
 * and book piles, wrapped status text and the choice picker. Positions are computed from boardX,
 * boardY, boardWidth and boardHeight, with a native-art and a classic layout.
 */
public class GameTableScreen extends PortScreen {

    private int square = 48;
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;
    private List<Move> choices = List.of();
    private final List<Card> passPicks = new ArrayList<>();

    private record Spot(int x, int y, boolean column, int place) {
    }

    /**
     * A fan of face-down cards spread along one axis. Only the fan axis grows by (count - 1) *
     * step, so zero or one card still measures one card: w 20, step 9, count 5 gives width 56.
     */
    private record OpponentHand(int x, int y, int w, int h, int step, int count, int turn, boolean column) {
        int width() {
            return w + (column ? 0 : Math.max(0, count - 1) * step);
        }

        int height() {
            return h + (column ? Math.max(0, count - 1) * step : 0);
        }
    }

    /**
     * Gives hand badges one view over card states and Truco states: game id, seat count and a
     * per-seat hand size.
     */
    private record SeatHands(String gameId, int players, ToIntFunction<Player> handSize) {
        static SeatHands of(CardGameState cards) {
            return new SeatHands(cards.rules().id(), cards.players(), cards::handSize);
        }

        static SeatHands of(TrucoState truco) {
            return new SeatHands(truco.rules().id(), truco.players(), truco::handSize);
        }
    }

    private int[] drawNativeHandBadge(GuiGraphicsExtractor graphics, SeatHands hands, Player seat, int x, int y) {
        int cards = hands.handSize().applyAsInt(seat);
        int size = Math.max(13, cs(15));
        // Room for the seat tile, the card icon, the count text and padding. The text starts at
        // size * 2 + 5, matching the draw calls below.
        int width = size * 2 + 5 + TTFonts.width(font, TTFonts.Face.BOLD,
                Component.literal(Integer.toString(cards))) + 2;
        int margin = Math.max(10, cs(18));
        // Keeps the whole badge inside the board with a margin on both sides. If the board is too
        // narrow, the left margin wins.
        x = Math.max(boardX + margin, Math.min(boardX + boardWidth - width - margin, x));
        int tile = nameBoxSkin(hands.gameId(), seat, hands.players());
        NativeTableArt.patch(graphics, tile * 32, 96, x, y, size, size);
        // Tiles 0 and 3 take dark ink and every other tile takes light ink.
        int ink = tile == 0 || tile == 3 ? 0xFF302C25 : 0xFFF4E8CE;
        Component seatNumber = Component.literal(String.valueOf(seat.code()));
        TTFonts.drawCentred(graphics, font, TTFonts.Face.BOLD, seatNumber,
                x + size / 2, y + (size - TTFonts.Face.BOLD.capHeight) / 2, ink);
        NativeCardMatArt.icon(graphics, 0, x + size + 3, y + 1, size - 2);
        TTFonts.draw(graphics, font, TTFonts.Face.BOLD, Component.literal(Integer.toString(cards)),
                x + size * 2 + 5, y + (size - TTFonts.Face.BOLD.capHeight) / 2, 0xFFD8E8C8);
        return new int[]{x, y, width, size};
    }

    private void drawNativeCardCount(GuiGraphicsExtractor graphics, int icon, int count, int cx, int y) {
        // Icon 6 is the pass counter, so its value reads as picks out of three, for example "2/3".
        Component value = Component.literal(icon == 6 ? count + "/3" : Integer.toString(count));
        int size = Math.max(12, cs(15));
        int width = size + 5 + TTFonts.width(font, TTFonts.Face.BOLD, value);
        NativeCardMatArt.icon(graphics, icon, cx - width / 2, y, size);
        TTFonts.draw(graphics, font, TTFonts.Face.BOLD, value, cx - width / 2 + size + 5,
                y + (size - TTFonts.Face.BOLD.capHeight) / 2, 0xFFD8E8C8);
    }

    private void drawNativePassPrompt(GuiGraphicsExtractor graphics, CardGameState cards, int centreX) {
        Component prompt = key("prompt_" + cards.phaseKey());
        int iconSize = Math.max(12, cs(15));
        int countWidth = iconSize + 5 + TTFonts.width(font, TTFonts.Face.BOLD,
                Component.literal(passPicks.size() + "/3"));
        int textWidth = TTFonts.width(font, TTFonts.Face.BODY, prompt);
        int gap = cs(12);
        // Centres the prompt, the gap and the counter as one group on centreX.
        int left = centreX - (textWidth + gap + countWidth) / 2;
        int y = handY() - cs(11) - iconSize - 4;
        TTFonts.draw(graphics, font, TTFonts.Face.BODY, prompt,
                left, y + (iconSize - TTFonts.Face.BODY.capHeight) / 2, 0xFFF5D585);
        drawNativeCardCount(graphics, 6, passPicks.size(), left + textWidth + gap + countWidth / 2, y);
    }

    private int[] trickSlot(CardGameState cards, Player mine, Player seat) {
        return trickSlot(mine, seat);
    }

    private int[] trickSlot(Player mine, Player seat) {
        int cx = boardX + boardWidth / 2, cy = boardY + boardHeight / 2 - (nativeArt() ? 0 : cardHeight() / 2);
        int w = cardWidth(), h = cardHeight();
        if (nativeArt()) {
            int gap = Math.max(10, cs(10));
            int verticalGap = Math.max(2, cs(2));
            // Places 1 and 3 hold cards turned sideways (see trickTurn), so there the on-screen
            // width is h and the height is w.
            return switch (ringPlace(viewpoint(mine), seat)) {
                case 1 -> new int[]{cx + w / 2 + gap, cy - w / 2};
                case 2 -> new int[]{cx - w / 2, cy - w / 2 - verticalGap - h};
                case 3 -> new int[]{cx - w / 2 - gap - h, cy - w / 2};
                default -> new int[]{cx - w / 2, cy + w / 2 + verticalGap};
            };
        }
        int gx = w / 2 + cs(3), gy = h / 2 + cs(3);
        return switch (ringPlace(viewpoint(mine), seat)) {
            case 1 -> new int[]{cx + gx, cy - h / 2};
            case 2 -> new int[]{cx - w / 2, cy - gy - h};
            case 3 -> new int[]{cx - gx - w, cy - h / 2};
            default -> new int[]{cx - w / 2, cy + gy};
        };
    }

    /**
     * Only native art rotates trick cards. The classic layout always draws them upright.
     */
    private int trickTurn(Player mine, Player seat) {
        if (!nativeArt()) return 0;
        return switch (ringPlace(viewpoint(mine), seat)) {
            case 1 -> 3;
            case 2 -> 2;
            case 3 -> 1;
            default -> 0;
        };
    }

    private void drawTrick(GuiGraphicsExtractor graphics, CardGameState cards, Player mine) {
        List<Card> trick = cards.trick();
        Player leader = cards.trickLeader();
        // An empty trick or no leader means nothing is on the table.
        if (trick.isEmpty() || leader == null) return;
        for (int i = 0; i < trick.size(); i++) {
            // Card i was played by the seat i places after the leader. For example, leader ordinal
            // 3 with 4 players puts card 2 at seat 1.
            Player seat = Player.of(Math.floorMod(leader.ordinal() + i, cards.players()));
            int[] at = trickSlot(cards, mine, seat);
            if (nativeArt()) {
                NativeCardArt.faceTurned(graphics, at[0], at[1], cardWidth(), cardHeight(),
                        trick.get(i), trickTurn(mine, seat));
            } else {
                drawCardFace(graphics, at[0], at[1], cardWidth(), cardHeight(), trick.get(i));
            }
        }
    }

    private void drawSetAside(GuiGraphicsExtractor graphics, HeartsState hearts, Player mine, Player seat) {
        int count = hearts.chosenSize(seat);
        if (count == 0) return;
        int w = cs(20), h = cs(29), step = cs(9), x, y;
        boolean column;
        if (seat == mine) {
            x = boardX + cs(nativeArt() ? 84 : 12);
            y = nativeArt() ? handY() - h - cs(12) : handY() + cardHeight() - h;
            column = false;
        } else if (nativeArt()) {
            OpponentHand hand = opponentHand(SeatHands.of(hearts), mine, seat);
            column = hand.column();
            if (column) {
                // A hand turned to 3 gets its set-aside cards on its left and every other column
                // hand gets them on its right.
                x = hand.turn() == 3 ? hand.x() - cs(8) - w : hand.x() + hand.width() + cs(8);
                y = hand.y();
            } else {
                // Leaves room for three cards spaced by step before the right board edge.
                x = Math.min(boardX + boardWidth - cs(12) - w - 2 * step,
                        hand.x() + hand.width() + cs(10));
                y = hand.y() + hand.height() + cs(8);
            }
        } else {
            Spot spot = spotFor(hearts, mine, seat);
            column = spot.column();
            if (column) {
                x = spot.place() == 1 ? spot.x() - cs(8) - w : spot.x() + w + cs(8);
                y = spot.y();
            } else {
                int backs = Math.min(hearts.handSize(seat), nativeArt() ? 13 : 8);
                // Width of the drawn backs, so the set-aside pile starts after them. For example,
                // 8 backs of 20 with a gap of 5 gives 195.
                int span = backs == 0 ? 0 : backs * w + (backs - 1) * cs(5);
                x = spot.x() + span + cs(10);
                y = nativeArt() ? spot.y() + h + cs(8) : spot.y();
            }
        }
        List<Card> faces = hearts.chosen(seat);
        for (int i = 0; i < count; i++) {
            int bx = column ? x : x + i * step, by = column ? y + i * step : y;
            // Faces can be fewer than count; the remaining picks are drawn face down.
            if (i < faces.size()) drawCardFace(graphics, bx, by, w, h, faces.get(i));
            else drawCardBack(graphics, bx, by, w, h);
        }
    }

    private void drawBooks(GuiGraphicsExtractor graphics, CardGameState cards, Player mine, Player seat) {
        List<Integer> books = cards.books(seat);
        if (books.isEmpty()) return;
        if (nativeArt()) {
            drawNativeBooks(graphics, cards, mine, seat, books);
            return;
        }
        int w = cs(20), h = cs(29), step = cs(9), x, y;
        boolean column;
        if (seat == mine) {
            x = boardX + cs(nativeArt() ? 60 : 12);
            y = nativeArt() ? handY() - h - cs(12) : handY() + cardHeight() - h;
            column = false;
        } else {
            Spot spot = spotFor(cards, mine, seat);
            int backs = Math.min(cards.handSize(seat), nativeArt() ? 13 : 8);
            column = spot.column();
            if (column) {
                x = spot.place() == 1 ? spot.x() - cs(8) - w : spot.x() + w + cs(8);
                y = spot.y();
            } else {
                int span = backs == 0 ? 0 : backs * w + (backs - 1) * cs(5);
                x = spot.x() + span + cs(10);
                y = nativeArt() ? spot.y() + h + cs(8) : spot.y();
            }
        }
        if (nativeArt() && !column) {
            int span = w + Math.max(0, books.size() - 1) * step;
            x = Math.max(boardX + cs(8), Math.min(boardX + boardWidth - cs(8) - span, x));
        }
        for (int i = 0; i < books.size(); i++) {
            int bx = column ? x : x + i * step;
            int by = column ? y + i * step : y;
            drawBookCard(graphics, bx, by, w, h, books.get(i));
        }
    }

    private void drawNativeBooks(GuiGraphicsExtractor graphics, CardGameState cards, Player mine, Player seat,
                                 List<Integer> books) {
        int w = cs(28), h = cs(19), gap = Math.max(2, cs(3));
        int columns = Math.min(books.size(), 4);
        // Ceiling division. Books are never empty here, so columns is at least 1: 6 books in 4
        // columns need 2 rows.
        int rows = (books.size() + columns - 1) / columns;
        int span = columns * w + (columns - 1) * gap;
        int tall = rows * h + (rows - 1) * gap;
        int place = ringPlace(viewpoint(mine), seat);
        // Places 1 and 2 sit on the right and places 2 and 3 sit on the upper side.
        boolean right = place == 1 || place == 2;
        boolean upper = place == 2 || place == 3;
        int x = right ? boardX + boardWidth - cs(84) - span : boardX + cs(84);
        int y = upper ? boardY + cs(96) : handY() - tall - cs(12);
        int tile = nameBoxSkin(cards.rules().id(), seat, cards.players());
        // A small seat tile sits 18 pixels above the grid, with its number centred in it.
        NativeTableArt.patch(graphics, tile * 32, 96, x, y - 18, 15, 15);
        int ink = tile == 0 || tile == 3 ? 0xFF302C25 : 0xFFF4E8CE;
        Component seatNumber = Component.literal(String.valueOf(seat.code()));
        TTFonts.drawCentred(graphics, font, TTFonts.Face.BOLD, seatNumber, x + 7, y - 14, ink);
        for (int i = 0; i < books.size(); i++) NativeCardArt.book(graphics,
                x + (i % columns) * (w + gap), y + (i / columns) * (h + gap),
                w, h, books.get(i));
    }

    private void drawNativeCardStatus(GuiGraphicsExtractor graphics, Component text, int cx, int y) {
        int width = Math.max(100, boardWidth - cs(300));
        List<FormattedText> lines = font.getSplitter().splitLines(TTFonts.Face.BODY.apply(text), width, Style.EMPTY);
        // Vertical room between y and the top of the pass prompt row above the hand.
        int available = handY() - cs(11) - 4 - y;
        // Lines are 11 pixels apart and at least one line is always drawn. For example, 40 pixels
        // available with a cap height of 7 fits 4 lines.
        int limit = Math.max(1, (available - TTFonts.Face.BODY.capHeight) / 11 + 1);
        for (int i = 0; i < Math.min(limit, lines.size()); i++) {
            String value = lines.get(i).getString();
            // The last line that fits is shortened and ends with an ellipsis when more text follows.
            if (i == limit - 1 && lines.size() > limit) {
                // Stops at an empty string, so a line too narrow for any text becomes the ellipsis
                // alone.
                while (!value.isEmpty()
                        && TTFonts.width(font, TTFonts.Face.BODY, Component.literal(value + "\u2026")) > width) {
                    value = value.substring(0, value.length() - 1);
                }
                value = value + "\u2026";
            }
            TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, Component.literal(value), cx, y + i * 11,
                    0xFFF5D585);
        }
    }

    private void drawBookCard(GuiGraphicsExtractor graphics, int x, int y, int w, int h, int rank) {
        NativeCardArt.book(graphics, x, y, w, h, rank);
    }

    private static Component seatLabel(GameTableBlockEntity table, String gameId, Player seat) {
        // A name is used only for an occupied seat; an empty seat falls back to the side name for
        // the game.
        String name = table.seat(seat) == null ? null : table.seatName(seat);
        return name != null ? Component.literal(name) : sideName(gameId, seat);
    }

    private static Component rankName(int rank) {
        return Component.translatable("screen.obvora.game_table.rank." + rank);
    }

    private void drawCardFace(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
                              com.obvora.core.cards.Card card) {
        NativeCardArt.face(graphics, x, y, w, h, card);
    }

    private void drawCardBack(GuiGraphicsExtractor graphics, int x, int y, int w, int h) {
        NativeCardArt.back(graphics, x, y, w, h);
    }

    private int pickerCell() {
        // A positive square gives cells of at least 24 pixels; otherwise the cell is a scaled 48.
        return square > 0 ? Math.max(24, square) : cs(48);
    }

    private int pickerX() {
        int cells = choices.size();
        // Centres the row of cells, which are spaced 4 pixels apart. For example, 3 cells of 48
        // span 152.
        return boardX + (boardWidth - (cells * pickerCell() + (cells - 1) * 4)) / 2;
    }

    private int pickerY() {
        return boardY + (boardHeight - pickerCell()) / 2;
    }

    private int choiceCellAt(double mouseX, double mouseY) {
        int stride = pickerCell() + 4;
        // floor keeps points left of or above the picker negative instead of rounding them to cell
        // 0.
        int x = (int) Math.floor((mouseX - pickerX()) / stride);
        int y = (int) Math.floor((mouseY - pickerY()) / pickerCell());
        // Clicks in the 4-pixel gap return -1. For example, with a cell of 48 and a stride of 52,
        // offset 50 lands in cell 0 but beyond its 48 pixels.
        if (y != 0 || x < 0 || x >= choices.size() || mouseX - pickerX() - x * stride >= pickerCell()) {
            return -1;
        }
        return x;
    }

    private void drawChoicePicker(GuiGraphicsExtractor graphics, GameTableBlockEntity table, int mouseX, int mouseY) {
        GameRules rules = table.rules();
        GameState state = table.state();
        int cell = pickerCell();
        int x = pickerX(), y = pickerY();
        int cells = choices.size();
        int panelWidth = cells * cell + (cells - 1) * 4 + 12;
        if (nativeArt()) {
            NativeSecondaryArt.panel(graphics, x - 6 - 3, y - 29, panelWidth + 6, cell + 38, false);
            // The heading depends on the first choice: no promotion means routes, a suit key means
            // suits, and anything else means promotion pieces.
            boolean suits = suitOrNull(choices.getFirst().promotion()) != null;
            boolean routes = choices.getFirst().promotion() == null;
            TTFonts.drawCentred(graphics, font, TTFonts.Face.BOLD,
                    key(routes ? "choose_route" : suits ? "choose_suit" : "choose_promotion"),
                    x + (panelWidth - 12) / 2, y - 18, 0xFFF0D397);
        } else drawWood(graphics, x - 6, y - 6, panelWidth, cell + 12);
        for (int i = 0; i < cells; i++) {
            int cx = x + i * (cell + 4);
            String promotion = choices.get(i).promotion();
            Suit suit = suitOrNull(promotion);
            if (nativeArt()) ControlArt.button(graphics, cx, y, cell, cell, true,
                    choiceCellAt(mouseX, mouseY) == i);
            else graphics.fill(cx, y, cx + cell, y + cell, suit != null ? 0xFFF7F1E3 : 0xFFEED2B0);
            if (promotion == null) {
                // Each space-separated word of the route label gets its own 9-pixel line, and the
                // block is centred vertically in the cell.
                List<String> stops = List.of(routeLabel(rules, choices.get(i)).split(" "));
                int top = y + (cell - stops.size() * 9) / 2;
                for (int line = 0; line < stops.size(); line++)
                    TTFonts.drawCentred(graphics, font, TTFonts.Face.BODY, Component.literal(stops.get(line)),
                            cx + cell / 2, top + line * 9, nativeArt() ? 0xFFF0D397 : 0xFF2A1A0E);
            } else if (suit != null) {
                // A 48-pixel cell gives a 22-pixel suit mark; pieces below use two thirds, which
                // is 32.
                int size = cell * 11 / 24;
                NativeCardArt.choiceSuit(graphics, suit, cx + (cell - size) / 2,
                        y + (cell - size) / 2, size);
            } else {
                int size = cell * 2 / 3;
                // The piece takes the colour of the side to move.
                drawPiece(graphics, rules.id(), new Piece(promotion, state.toMove()),
                        cx + (cell - size) / 2, y + (cell - size) / 2, size);
            }
        }
    }

    /**
     * Returns null for a key that matches no suit, including a null key.
     */
    private static Suit suitOrNull(String key) {
        for (Suit suit : Suit.values()) if (suit.key().equals(key)) return suit;
        return null;
    }

}
