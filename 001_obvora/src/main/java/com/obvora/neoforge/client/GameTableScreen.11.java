package com.obvora.neoforge.client;
import com.obvora.core.cards.Card;
import com.obvora.core.chess.ChessState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.GameStatus;
import com.obvora.core.game.Move;
import com.obvora.core.game.Piece;
import com.obvora.core.game.Player;
import com.obvora.core.morris.MorrisRules;
import com.obvora.neoforge.block.GameTableBlockEntity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

public class GameTableScreen extends PortScreen {

    private enum Kind { SLIDE, FADE, POP, DROP, FLIP }

    /** One running piece animation on the board, ending on {@code to}. */
    private record Anim(Kind kind, Piece piece, Piece before, int from, int to, long start, long duration) {
        float progress(long now) {
            // Clamped so frames after the end keep drawing the final pose.
            return Mth.clamp((now - start) / (float) duration, 0F, 1F);
        }

        boolean done(long now) {
            // Measured from the start, independent of the clamped progress.
            return now - start >= duration;
        }

        /** Whether this animation is currently drawing over {@code index}. */
        boolean covers(int index) {
            // A fade draws the piece that left, under the square's current content, so it never
            // hides what the board shows there.
            return this.kind != Kind.FADE && this.to == index;
        }
    }

    /** A card sliding between screen points; a null card is drawn face down. */
    private record Flight(
            Card card, int x0, int y0, int w0, int h0,
            int x1, int y1, int w1, int h1, long start, int turn
    ) {
        /**
         * A turn of 0 means the card is drawn without the turned native art.
         */
        Flight(Card card, int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1, long start) {
            this(card, x0, y0, w0, h0, x1, y1, w1, h1, start, 0);
        }

        float progress(long now) {
            // Every card flight lasts a fixed 220 ms.
            return Mth.clamp((now - start) / 220.0F, 0F, 1F);
        }

        boolean done(long now) {
            return now - start >= 220L;
        }
    }

    private int square = 48;
    private int rowHeight = 48;
    /** Margin of the frame around the board. */
    private int framePad = 20;
    private int boardX;
    private int boardY;
    private int boardWidth;
    private int boardHeight;
    /** Top-left corner of the frame around the board. */
    private int frameX;
    private int frameY;

    /**
     * -1 means no square is selected.
     */
    private int selected = -1;
    private List<Move> targets = List.of();
    /** Running piece animations. */
    private final List<Anim> anims = new ArrayList<>();
    /** Cards sliding between screen points. */
    private final List<Flight> flights = new ArrayList<>();

    private void drawPosition(
            GuiGraphicsExtractor graphics, GameRules rules, GameState state,
            boolean showHints, int lastFrom, int lastTo, boolean coords, boolean animate
    ) {
        BoardStyle style = rules.boardStyle();
        if (style == BoardStyle.POINTS) {
            drawPoints(graphics, rules, state, showHints, lastFrom, lastTo);
            return;
        }

        drawSurface(graphics, rules, style);
        // Coordinates are only drawn on checkered boards with room for them: squares of at least
        // 20 pixels and a frame margin of at least 16.
        if (coords && style == BoardStyle.CHECKERED && square >= 20 && this.framePad >= 16) {
            drawCoordinates(graphics, rules);
        }

        // Mark the king of the side to move when it is in check.
        int checkedKing = -1;
        if (state instanceof ChessState chess && chess.inCheck()) {
            checkedKing = kingSquare(state, state.toMove());
        }

        // Hint the squares that have moves, except while a piece is selected and on line boards.
        boolean hints = showHints && this.selected < 0
                && style != BoardStyle.LINES;
        // Native piece art exists only for these game ids and for line and morris boards.
        boolean nativePieces = nativeArt() && (rules.id().equals("chess")
                || rules.id().equals("checkers") || rules.id().equals("reversi")
                || rules.id().equals("connect_four")
                || style == BoardStyle.LINES || style == BoardStyle.MORRIS);
        // Native frame and line boards draw pieces at full square size. Otherwise native pieces
        // take four fifths of the square and the rest two thirds, never below 6. A 48-pixel square
        // gives 38 or 32.
        int pieceSize = nativeArt() && (style == BoardStyle.FRAME || style == BoardStyle.LINES)
                ? this.square
                : Math.max(6, nativePieces ? this.square * 4 / 5 : this.square * 2 / 3);
        if (nativePieces) {
            // Trims the piece by one pixel when the leftover margin is odd, so the offset below
            // splits it evenly. With a 45-pixel square, 45 * 4 / 5 = 36 leaves 9, so the piece
            // becomes 35 and sits 5 in from each side.
            pieceSize -= (this.square - pieceSize) & 1;
        }
        // Offset that centres the piece in its square.
        int off = (this.square - pieceSize) / 2;

        for (int inner = 0; inner < rules.squareCount(); inner++) {
            if (!rules.isPlayable(inner)) {
                continue;
            }
            int x = screenX(rules, inner);
            int y = screenY(rules, inner);
            // Native pit boards draw their own highlight and heap, then skip the square drawing
            // below.
            if (nativeArt() && style == BoardStyle.PITS) {
                // Stores span the whole board height, while pits take one row.
                boolean store = isStore(inner);
                // Priority is selection, then move target, then last move, then hint. 0 means
                // nothing is highlighted.
                int colour = inner == this.selected
                        ? 0x8FFF_E04A
                        : isTarget(inner) ? 0x8C40_E060
                        : inner == lastFrom || inner == lastTo ? 0x61FF_D24A
                        : hints && !state.singleMovesAt(inner).isEmpty() ? 0xCCDF_C18B : 0;
                if (colour != 0) {
                    NativeMancalaArt.highlight(
                            graphics,
                            x,
                            store ? this.boardY : y,
                            this.square,
                            store ? this.boardHeight : this.rowHeight,
                            store,
                            colour
                    );
                }
                drawHeap(graphics, rules, state, inner, x);
                continue;
            }

            // Last move first, so a selection and its targets still sit on top.
            if (inner == lastFrom || inner == lastTo) {
                // Square boards fill the whole square; pit boards shape the highlight to the pit
                // below.
                if (style != BoardStyle.PITS) {
                    graphics.fill(x, y, x + this.square, y + this.square, 0x61FF_D24A);
                } else {
                    // On pit boards the highlight takes the pit's shape.
                    if (isStore(inner)) {
                        graphics.fill(
                                x + pitPad(), this.boardY + pitPad(),
                                x + this.square - pitPad(), this.boardY + this.boardHeight - pitPad(),
                                0x61FF_D24A
                        );
                    } else {
                        disc(graphics, x + this.square / 2, y + this.square / 2, this.square / 2 - pitPad(), 0x61FF_D24A);
                    }
                }
            }
            // Stays -1 when no king is in check, which matches no square.
            if (inner == checkedKing) {
                graphics.fill(x, y, x + this.square, y + this.square, 0x80FF_3030);
            }

            Piece piece = state.pieceAt(inner);
            if (inner == this.selected) {
                graphics.fill(x, y, x + this.square, y + this.square, 0x8FFF_E04A);
            } else if (isTarget(inner)) {
                if (piece != null) {
                    ring(graphics, x + this.square / 2, y + this.square / 2,
                            this.square / 2 - this.square / 16, this.square / 16, 0x8C40_E060);
                } else {
                    disc(graphics, x + this.square / 2, y + this.square / 2,
                            Math.max(2, this.square * 16 / 100), 0x8C40_E060);
                }
            } else if (hints && !state.singleMovesAt(inner).isEmpty()) {
                if (piece != null) {
                    ring(graphics, x + this.square / 2, y + this.square / 2,
                            this.square / 2 - this.square / 16, this.square / 16, 0x6040_E060);
                } else {
                    // The native Reversi board gets its own hint colour.
                    int mote = nativeArt() && rules.id().equals("reversi") ? 0xFFB1_D2AC : 0x6040_E060;
                    disc(graphics, x + this.square / 2, y + this.square / 2,
                            Math.max(2, this.square * 11 / 100), mote);
                }
            }

            if (style == BoardStyle.PITS) {
                drawHeap(graphics, rules, state, inner, x);
            } else if (piece != null && (!animate || !covered(inner))) {
                drawPiece(graphics, rules.id(), piece, x + off, y + off, pieceSize);
            }
        }
        // Native pit boards draw their heaps directly and never play piece animations.
        if (animate && (!nativeArt() || style != BoardStyle.PITS)) {
            drawAnims(graphics, rules, pieceSize, off);
        }
    }

    private void drawAnims(GuiGraphicsExtractor graphics, GameRules rules, int pieceSize, int off) {
        long now = Util.getMillis();
        String game = rules.id();

        // Fading pieces go first, underneath the moving ones.
        for (Anim anim : this.anims) {
            if (anim.kind() == Kind.FADE) {
                float alpha = 1F - easeOut(anim.progress(now));
                GuiArt.setColor(graphics, 1F, 1F, 1F, alpha);
                drawPiece(graphics, game, anim.before(),
                        screenX(rules, anim.to()) + off, screenY(rules, anim.to()) + off, pieceSize);
                GuiArt.setColor(graphics, 1F, 1F, 1F, 1F);
            }
        }
        // FADE has no case in the switch, so the first loop is the only place it is drawn.
        for (Anim anim : this.anims) {
            float t = anim.progress(now);
            int x = screenX(rules, anim.to()) + off;
            int y = screenY(rules, anim.to()) + off;
            switch (anim.kind()) {
                case SLIDE -> {
                    float e = easeOut(t);
                    // Slides between the two squares' screen positions, easing out towards the
                    // destination.
                    int sx = Math.round(Mth.lerp(e,
                            screenX(rules, anim.from()), screenX(rules, anim.to()))) + off;
                    int sy = Math.round(Mth.lerp(e,
                            screenY(rules, anim.from()), screenY(rules, anim.to()))) + off;
                    drawPiece(graphics, game, anim.piece(), sx, sy, pieceSize);
                }
                case POP -> {
                    // Grows from half size to full, centred on the square.
                    int size = Math.round(pieceSize * (0.5F + 0.5F * easeOut(t)));
                    // Integer halving centres the shrunken piece. A 38-pixel piece at 20 pixels is
                    // inset by 9.
                    int inset = (pieceSize - size) / 2;
                    drawPiece(graphics, game, anim.piece(), x + inset, y + inset, size, size);
                }
                case DROP -> {
                    // Falls from one square above the source, speeding up as it goes.
                    int fromY = screenY(rules, anim.from()) - this.square;
                    // Squaring t makes the piece start slowly and speed up, like a fall.
                    int sy = Math.round(Mth.lerp(t * t, fromY, screenY(rules, anim.to()))) + off;
                    drawPiece(graphics, game, anim.piece(), x, sy, pieceSize);
                }
                case FLIP -> {
                    // Squeezed edge-on at the midpoint, where the face switches.
                    float turn = Math.abs(Mth.cos(t * (float) Math.PI));
                    int width = Math.max(1, Math.round(pieceSize * turn));
                    // The old face shows for the first half and the new face for the second.
                    Piece face = t < 0.5F ? anim.before() : anim.piece();
                    drawPiece(graphics, game, face, x + (pieceSize - width) / 2, y, width, pieceSize);
                }
            }
        }
    }

    /** Draws the cards in flight. */
    private void drawFlights(GuiGraphicsExtractor graphics) {
        long now = Util.getMillis();
        for (Flight flight : this.flights) {
            float t = easeOut(flight.progress(now));
            int x = Math.round(Mth.lerp(t, flight.x0(), flight.x1()));
            int y = Math.round(Mth.lerp(t, flight.y0(), flight.y1()));
            int w = Math.round(Mth.lerp(t, flight.w0(), flight.w1()));
            int h = Math.round(Mth.lerp(t, flight.h0(), flight.h1()));
            if (flight.card() != null) {
                // A turned flight uses the native art's turned card only when native art is on.
                if (nativeArt() && flight.turn() != 0) {
                    NativeCardArt.faceTurned(graphics, x, y, w, h, flight.card(), flight.turn());
                } else {
                    drawCardFace(graphics, x, y, w, h, flight.card());
                }
            } else if (nativeArt() && flight.turn() != 0) {
                NativeCardArt.backTurned(graphics, x, y, w, h, flight.turn());
            } else {
                drawCardBack(graphics, x, y, w, h);
            }
        }
    }

    /** Board coordinates in the frame, in display orientation: files as letters, ranks from 1. */
    private void drawCoordinates(GuiGraphicsExtractor graphics, GameRules rules) {
        // Centres the letters' cap height inside the top margin.
        int y = this.frameY + (this.framePad - TTFonts.Face.BODY.capHeight) / 2;
        for (int column = 0; column < rules.width(); column++) {
            int file = displayToFile(rules, column);
            // File 0 is shown as 'a'.
            String letter = String.valueOf((char) ('a' + file));
            TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY, Component.literal(letter),
                    this.boardX + column * this.square + this.square / 2, y, 0xFFD9_B36C);
        }
        for (int row = 0; row < rules.height(); row++) {
            int rank = displayToRank(rules, row);
            // Ranks count from 0 internally but are shown from 1.
            String number = Integer.toString(rank + 1);
            TTFonts.drawCentred(graphics, this.font, TTFonts.Face.BODY, Component.literal(number),
                    this.frameX + this.framePad / 2,
                    this.boardY + row * this.square + (this.square - TTFonts.Face.BODY.capHeight) / 2,
                    0xFFD9_B36C);
        }
    }

    private void drawSurface(GuiGraphicsExtractor graphics, GameRules rules, BoardStyle style) {
        int right = this.boardX + this.boardWidth;
        int bottom = this.boardY + this.boardHeight;
        if (nativeArt() && style == BoardStyle.PITS) {
            NativeMancalaArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight);
            for (int inner = 0; inner < rules.squareCount(); inner++) {
                if (rules.isPlayable(inner)) {
                    boolean store = isStore(inner);
                    NativeMancalaArt.pit(
                            graphics,
                            screenX(rules, inner),
                            store ? this.boardY : screenY(rules, inner),
                            this.square,
                            store ? this.boardHeight : this.rowHeight,
                            store
                    );
                }
            }
            return;
        }
        if (nativeArt() && style == BoardStyle.LINES) {
            NativeGoArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight,
                rules.width(), this.square);
            return;
        }
        if (nativeArt() && style == BoardStyle.MORRIS) {
            NativeMorrisArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight, this.square);
            return;
        }
        if (nativeArt() && style == BoardStyle.FRAME) {
            NativeConnectFourArt.background(graphics, this.boardX, this.boardY, this.boardWidth, this.boardHeight, this.square);
            return;
        }
        if (nativeArt() && rules.id().equals("reversi")) {
            for (int inner = 0; inner < rules.height(); inner++) {
                for (int file = 0; file < rules.width(); file++) {
                    GuiArt.blit(
                            graphics,
                            NativeTableArt.REVERSI_SURFACE,
                            this.boardX + file * this.square,
                            this.boardY + inner * this.square,
                            this.square,
                            this.square,
                            0.0F,
                            0.0F,
                            64,
                            64,
                            64,
                            64
                    );
                }
            }
            return;
        }
        switch (style) {
            case CHECKERED -> {
                for (int inner = 0; inner < rules.squareCount(); inner++) {
                    int x = screenX(rules, inner);
                    int y = screenY(rules, inner);
                    // A square is dark when file plus rank is even, so file 0, rank 0 is dark.
                    boolean dark = (rules.file(inner) + rules.rank(inner)) % 2 == 0;
                    if (nativeArt()) {
                        NativeTableArt.square(graphics, dark, x, y, this.square);
                    } else {
                        graphics.fill(x, y, x + this.square, y + this.square, dark ? 0xFF8B_5A2B : 0xFFEE_D2B0);
                    }
                }
            }
            case LINES -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFFD9_B36C);
                int half = this.square / 2;
                int x0 = this.boardX + half;
                // Lines run through square centres, from the first column to the last.
                int x1 = this.boardX + (rules.width() - 1) * this.square + half;
                int y0 = this.boardY + half;
                int y1 = this.boardY + (rules.height() - 1) * this.square + half;
                for (int file = 0; file < rules.width(); file++) {
                    int lx = this.boardX + file * this.square + half;
                    // The extra pixel makes each line include its end point.
                    graphics.fill(lx, y0, lx + 1, y1 + 1, 0xFF3A_2414);
                }
                for (int rank = 0; rank < rules.height(); rank++) {
                    int ly = this.boardY + rank * this.square + half;
                    graphics.fill(x0, ly, x1 + 1, ly + 1, 0xFF3A_2414);
                }
            }
            case CELLS -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFF2E_7D32);
                // Starts at 1 so only interior dividers are drawn; the outer edges stay plain.
                for (int file = 1; file < rules.width(); file++) {
                    int x = this.boardX + file * this.square;
                    graphics.fill(x, this.boardY, x + 1, bottom, 0xFF3A_2414);
                }
                for (int rank = 1; rank < rules.height(); rank++) {
                    int y = this.boardY + rank * this.square;
                    graphics.fill(this.boardX, y, right, y + 1, 0xFF3A_2414);
                }
            }
            case PITS -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFFD9_B36C);
                // Indices 7 and 8 are drawn as the two full-height stores.
                for (int store : new int[]{7, 8}) {
                    int x = screenX(rules, store);
                    graphics.fill(x + pitPad(), this.boardY + pitPad(),
                            x + this.square - pitPad(), bottom - pitPad(), 0xFF6B_4423);
                }
                for (int inner = 0; inner < rules.squareCount(); inner++) {
                    if (rules.isPlayable(inner) && !isStore(inner)) {
                        disc(graphics, screenX(rules, inner) + this.square / 2,
                                screenY(rules, inner) + this.square / 2,
                                this.square / 2 - pitPad(), 0xFF6B_4423);
                    }
                }
            }
            case FRAME -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFF1E_4FB5);
                int rim = Math.max(2, this.square / 6);
                for (int inner = 0; inner < rules.squareCount(); inner++) {
                    int x = screenX(rules, inner);
                    int y = screenY(rules, inner);
                    disc(graphics, x + this.square / 2, y + this.square / 2,
                            this.square / 2 - rim, 0xFF0F_2A66);
                }
            }
            case MORRIS -> {
                graphics.fill(this.boardX, this.boardY, right, bottom, 0xFFD9_B36C);
                int half = this.square / 2;
                // Each segment is drawn from the line's first point to its third as a filled
                // rectangle. It is one pixel wide only when both ends share a row or column.
                for (int[] line : MorrisRules.LINES) {
                    int x0 = screenX(rules, line[0]) + half;
                    int y0 = screenY(rules, line[0]) + half;
                    int x1 = screenX(rules, line[2]) + half;
                    int y1 = screenY(rules, line[2]) + half;
                    graphics.fill(Math.min(x0, x1), Math.min(y0, y1),
                            Math.max(x0, x1) + 1, Math.max(y0, y1) + 1, 0xFF3A_2414);
                }
                for (int point : MorrisRules.POINTS) {
                    int x = screenX(rules, point) + half;
                    int y = screenY(rules, point) + half;
                    // A 5 by 5 dot centred on each point.
                    graphics.fill(x - 2, y - 2, x + 3, y + 3, 0xFF3A_2414);
                }
            }
            case TABLE -> graphics.fillGradient(
                    this.boardX, this.boardY, right, bottom, 0xFF23_7A3A, 0xFF11_3D1E
            );
        }
    }

    private void drawPiece(GuiGraphicsExtractor graphics, String gameId, Piece piece, int x, int y, int size) {
        drawPiece(graphics, gameId, piece, x, y, size, size);
    }

    /** Draws a piece stretched to the given size, using the native art where there is some. */
    private void drawPiece(GuiGraphicsExtractor graphics, String gameId, Piece piece, int x, int y, int w, int h) {
        int column = PieceSprites.column(gameId, piece);
        // A negative column means the piece has no sprite, so nothing is drawn.
        if (column < 0) {
            return;
        }
        int row = PieceSprites.row(gameId, piece);

        // The chess sheet is 384 by 128: six 64-pixel columns and two rows.
        if (nativeArt() && gameId.equals("chess") && column < 6) {
            SelectionOutline.blit(
                    graphics,
                    NativeTableArt.CHESS,
                    x,
                    y,
                    w,
                    h,
                    column * 64,
                    row * 64,
                    64,
                    64,
                    384,
                    128
            );
            return;
        }
        // Checkers use sprite columns 6 and 7, shifted to 0 and 1 on their own 128 by 128 sheet.
        if (nativeArt() && gameId.equals("checkers") && column >= 6 && column <= 7) {
            SelectionOutline.blit(
                    graphics,
                    NativeTableArt.CHECKERS,
                    x,
                    y,
                    w,
                    h,
                    (column - 6) * 64,
                    row * 64,
                    64,
                    64,
                    128,
                    128
            );
            return;
        }
        if (nativeArt() && gameId.equals("reversi")) {
            // The Reversi sheet has a single column; only the row picks the disc.
            SelectionOutline.blit(
                    graphics,
                    NativeTableArt.REVERSI,
                    x,
                    y,
                    w,
                    h,
                    0,
                    row * 64,
                    64,
                    64,
                    64,
                    128
            );
            return;
        }
        if (nativeArt() && gameId.equals("connect_four")) {
            NativeConnectFourArt.disc(graphics, x, y, w, h, piece.owner());
            return;
        }
        // Ids starting with "go" get stones, except "go_fish".
        if (nativeArt() && gameId.startsWith("go") && !gameId.equals("go_fish")) {
            NativeGoArt.stone(graphics, x, y, w, h, piece.owner());
            return;
        }
        if (nativeArt() && gameId.equals("morris")) {
            NativeMorrisArt.man(graphics, x, y, w, h, piece.owner());
            return;
        }
        // Fallback sheet of 32-pixel cells, 480 by 96: fifteen columns and three rows.
        SelectionOutline.blit(
                graphics,
                PieceSprites.SHEET,
                x,
                y,
                w,
                h,
                column * 32,
                row * 32,
                32,
                32,
                480,
                96
        );
    }

    /** Fills a disc of {@code colour} row by row. */
    private static void disc(GuiGraphicsExtractor graphics, int cx, int cy, int r, int colour) {
        for (int y = -r; y < r; y++) {
            // Rows above the centre measure at their lower edge, so the top and bottom rows match.
            // With r = 4, rows -4 and 3 both use 3 and get a half-width of 2.
            int ry = y + (y < 0 ? 1 : 0);
            // Half-width of the row, rounded down so the fill never leaves the circle.
            int half = (int) Math.floor(Math.sqrt(r * r - ry * ry));
            graphics.fill(cx - half, cy + y, cx + half, cy + y + 1, colour);
        }
    }

    /** Draws a ring of {@code thickness} row by row. */
    private static void ring(GuiGraphicsExtractor graphics, int cx, int cy, int r, int thickness, int colour) {
        int inner = r - thickness;
        for (int y = -r; y < r; y++) {
            int ry = y + (y < 0 ? 1 : 0);
            int outerHalf = (int) Math.floor(Math.sqrt(r * r - ry * ry));
            // Rows at or beyond the hole's radius are filled solid. A thickness of r or more
            // leaves no hole at all.
            int innerHalf = Math.abs(ry) >= inner ? 0 : (int) Math.floor(Math.sqrt(inner * inner - ry * ry));
            if (innerHalf == 0) {
                graphics.fill(cx - outerHalf, cy + y, cx + outerHalf, cy + y + 1, colour);
            } else {
                graphics.fill(cx - outerHalf, cy + y, cx - innerHalf, cy + y + 1, colour);
                graphics.fill(cx + innerHalf, cy + y, cx + outerHalf, cy + y + 1, colour);
            }
        }
    }

    private boolean isTarget(int index) {
        for (Move move : this.targets) {
            if (move.to() == index) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first king of that owner in index order, or -1 when there is none.
     */
    private static int kingSquare(GameState state, Player owner) {
        for (int index = 0; index < state.rules().squareCount(); index++) {
            Piece piece = state.pieceAt(index);
            if (piece != null && piece.owner() == owner && "king".equals(piece.type())) {
                return index;
            }
        }
        return -1;
    }

    private static MutableComponent key(String id, Object... args) {
        return Component.translatable("screen.obvora.game_table." + id, args);
    }

    /** The translated name of a game. */
    static MutableComponent gameName(String gameId) {
        return Component.translatable("game.obvora." + gameId);
    }

    /** Translation key suffixes of the seats, by player ordinal. */
    private static final String[] SEAT_KEYS = {"one", "two", "three", "four"};

    static MutableComponent sideName(String gameId, Player player) {
        // Only four seats have keys; a player with an ordinal above 3 throws.
        return Component.translatable("game.obvora." + gameId + "." + SEAT_KEYS[player.ordinal()]);
    }

    private Component statusText(GameTableBlockEntity table, GameState state) {
        String gameId = table.rules().id();
        GameStatus status = table.status();
        if (!status.isOver()) {
            // While the game runs, check is reported ahead of whose turn it is.
            if (state instanceof ChessState chess && chess.inCheck()) {
                return key("check", sideName(gameId, state.toMove()));
            }
            return table.canMove(viewer()) ? key("your_turn") : key("to_move", sideName(gameId, state.toMove()));
        }
        if (status.isDraw()) {
            return key("draw");
        }
        return outcomeTitle(gameId, status);
    }

    private Component outcomeTitle(String game, GameStatus status) {
        if (status.isDraw()) {
            return key("draw");
        }
        if (status.isLoss()) {
            return key("game_over");
        }
        // Winners are sorted into enum order and only the first two are named.
        if (status.winners().size() > 1) {
            List<Player> winners = status.winners().stream().sorted().toList();
            return key("team_wins", sideName(game, winners.get(0)), sideName(game, winners.get(1)));
        }
        // A game that is over and neither a draw nor a loss must have a winner, or this throws.
        return key("wins", sideName(game, status.winner().orElseThrow()));
    }

    private static int statusColour(GameTableBlockEntity table, GameState state) {
        GameStatus status = table.status();
        if (!status.isOver()) {
            // Check gets a red status colour while the game runs.
            return state instanceof ChessState chess && chess.inCheck() ? 0xFFB3_261E : 0xFF7A_3B12;
        }
        return status.isDraw() ? 0xFF6B_5238 : 0xFF8A_6A2A;
    }

}
