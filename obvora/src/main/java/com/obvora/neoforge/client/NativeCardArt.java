/*
 * Draws card faces, card backs, suit marks and completed-book strips by copying regions of
 * fixed-layout textures. A face is a 192 by 272 region of a 2496 by 1088 sheet, located by
 * CardSheet from the card. The card back is a single 96 by 136 image. Suits and books are strips
 * indexed by suit ordinal or rank. The turned variants pass a turn value through to
 * SelectionOutline.blitTurned.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.cards.CardSheet;
import com.obvora.core.cards.Suit;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** Card faces, card backs, suit marks and book art drawn from the card textures. */
final class NativeCardArt {
    private static final Identifier FACES = texture("cards_table_faces.png"),
            BACK = texture("cards_v1_back.png"),
            SUITS = texture("cards_v2_suits.png");
    /**
     * Suit marks are 16-pixel squares in a 64-wide strip, so each suit reads from u = ordinal *
     * 16, for example ordinal 2 reads from u=32.
     */
    private static final int BACK_W = 96, BACK_H = 136, SUIT_SIZE = 16, SUIT_SHEET_W = 64;
    private static Identifier texture(String name) {
        return Identifier.fromNamespaceAndPath("obvora", "textures/gui/" + name);
    }
    private NativeCardArt() {}

    static void face(GuiGraphicsExtractor g, int x, int y, int w, int h, Card card) {
        if (card == null || w <= 0 || h <= 0) return;
        SelectionOutline.blit(g, FACES, x, y, w, h,
                CardSheet.x(card), CardSheet.y(card),
                192, 272,
                2496, 1088);
    }

    /** Draws a card face turned by {@code turn}. */
    static void faceTurned(GuiGraphicsExtractor g, int x, int y, int w, int h, Card card, int turn) {
        SelectionOutline.blitTurned(g, FACES, x, y, w, h,
                CardSheet.x(card), CardSheet.y(card),
                192, 272,
                2496, 1088, turn);
    }

    static void back(GuiGraphicsExtractor g, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        // The whole back texture is one image, so the source region equals the texture size.
        SelectionOutline.blit(g, BACK, x, y, w, h, 0, 0, BACK_W, BACK_H, BACK_W, BACK_H);
    }

    /** Draws the card back turned by {@code turn}. */
    static void backTurned(GuiGraphicsExtractor g, int x, int y, int w, int h, int turn) {
        SelectionOutline.blitTurned(g, BACK, x, y, w, h,
                0, 0, BACK_W, BACK_H, BACK_W, BACK_H, turn);
    }

    static void suit(GuiGraphicsExtractor g, Suit suit, int x, int y, int size) {
        if (suit == null || size <= 0) return;
        GuiArt.blit(g, SUITS, x, y, size, size, suit.ordinal() * SUIT_SIZE, 0,
                SUIT_SIZE, SUIT_SIZE, SUIT_SHEET_W, SUIT_SIZE);
    }

    static void choiceSuit(GuiGraphicsExtractor g, Suit suit, int x, int y, int size) {
        if (suit == null || size <= 0) return;
        // Uses the same suit region as suit, but draws it through SelectionOutline.blit instead of
        // GuiArt.blit.
        SelectionOutline.blit(g, SUITS, x, y, size, size, suit.ordinal() * SUIT_SIZE, 0,
                SUIT_SIZE, SUIT_SIZE, SUIT_SHEET_W, SUIT_SIZE);
    }

    private static final Identifier BOOKS = texture("cards_v2_books.png");
    private static final int BOOK_W = 96, BOOK_H = 64, BOOKS_W = 1248;

    /** Draws the completed-book art for a rank from 1 to 13. */
    static void book(GuiGraphicsExtractor g, int x, int y, int w, int h, int rank) {
        if (rank < 1 || rank > 13) return;
        if (w <= 0 || h <= 0) return;
        // Each rank owns a 96-wide column, so rank 13 starts at u=1152 and ends exactly at the
        // strip width of 1248.
        SelectionOutline.blit(g, BOOKS, x, y, w, h, (rank - 1) * BOOK_W, 0,
                BOOK_W, BOOK_H, BOOKS_W, BOOK_H);
    }
}
