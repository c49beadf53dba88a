/*
 * Paints a practice board in two passes, keyed on the rules' board style. `background` lays down
 * whole-board art once, then `cell` draws each square's surface and any piece on it. Both take
 * board units and convert them through the canvas's x, y, w and h before drawing. LINES draws its
 * wood texture, grid and star points here, while MORRIS, PITS and POINTS hand the whole board to
 * their own painters. `cell` fully handles PITS and POINTS and returns early; the other styles
 * fall through to a shared piece step that picks a sprite by game id or style.
 */
package com.obvora.neoforge.client;

import com.obvora.core.backgammon.BackgammonState;
import com.obvora.core.game.BoardStyle;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Piece;

import net.minecraft.resources.Identifier;

/**
 * Draws each {@link com.obvora.core.game.BoardStyle}: Backgammon's
 * points, Morris' board, Mancala's pits, the Go grid on wood, and the
 * checkered and reversi cells, with the pieces on them.
 */
final class PracticeBoardArt {
    private PracticeBoardArt() {
    }

    /** Background artwork, painted behind the click cells. */
    static void background(ExpansionCanvas canvas, GameState state, int x, int y,
                           int width, int height, int size) {
        switch (state.rules().boardStyle()) {
            case LINES -> {
                // Wood board texture under the grid lines.
                Identifier wood = Identifier.fromNamespaceAndPath("obvora",
                        "textures/gui/go_v1_board.png");
                GuiArt.blit(canvas.g, wood, canvas.x(x), canvas.y(y),
                        canvas.w(width), canvas.h(height), 0, 0, 512, 512, 512, 512);
                // Grid lines run through cell centres, so the outer lines sit half a cell in from
                // the edges. At size 40 on a 9-wide board, they span from x+20 to x+340.
                int dim = state.rules().width();
                int left = canvas.x(x + size / 2.0);
                int top = canvas.y(y + size / 2.0);
                int right = canvas.x(x + (dim - 0.5) * size);
                int bottom = canvas.y(y + (dim - 0.5) * size);
                for (int i = 0; i < dim; i++) {
                    int linePx = canvas.x(x + (i + 0.5) * size);
                    int linePy = canvas.y(y + (i + 0.5) * size);
                    // The +1 on bottom and right makes the far end inclusive, so each pair of
                    // 1-pixel lines reaches the last intersection.
                    canvas.g.fill(linePx, top, linePx + 1, bottom + 1, 0xFF3D2618);
                    canvas.g.fill(left, linePy, right + 1, linePy + 1, 0xFF3D2618);
                }
                // Star points: all nine on a 19 board, otherwise the four
                // corners and the centre.
                int lower = dim == 9 ? 2 : 3;
                // `upper` mirrors `lower` from the far edge, so a 9 board puts stars at 2, 4 and
                // 6, a 13 board at 3, 6 and 9, and a 19 board at 3, 9 and 15.
                int upper = dim - 1 - lower;
                int[] stars = {lower, dim / 2, upper};
                for (int gx : stars) {
                    for (int gy : stars) {
                        // The equality keeps pairs where both or neither coordinate is the middle,
                        // which selects the corners and the centre.
                        if ((dim == 19) || (gx == dim / 2) == (gy == dim / 2)) {
                            int hx = canvas.x(x + (gx + 0.5) * size);
                            int hy = canvas.y(y + (gy + 0.5) * size);
                            // Each star is a 3-by-3 pixel dot centred on its intersection.
                            canvas.g.fill(hx - 1, hy - 1, hx + 2, hy + 2, 0xFF24170F);
                        }
                    }
                }
            }
            case MORRIS -> NativeMorrisArt.background(canvas.g, canvas.x(x), canvas.y(y),
                    canvas.w(width), canvas.h(height), canvas.w(size));
            case PITS -> NativeMancalaArt.background(canvas.g, canvas.x(x), canvas.y(y),
                    canvas.w(width), canvas.h(height));
            case POINTS -> NativeBackgammonArt.background(canvas.g, canvas.x(x), canvas.y(y),
                    canvas.w(width), canvas.h(height));
            // CELLS and CHECKERED have no background art; their look comes entirely from `cell`.
            default -> {
            }
        }
    }

    /** The per-square detail: cell, seeds, a man, and every caption. */
    static void cell(ExpansionCanvas canvas, GameState state, int square,
                     int x, int y, int cellWidth, int cellHeight) {
        GameRules rules = state.rules();
        Piece piece = state.pieceAt(square);
        int row = rules.rank(square);
        int px = canvas.x(x);
        int py = canvas.y(y);
        int pw = canvas.w(cellWidth);
        int ph = canvas.h(cellHeight);
        switch (rules.boardStyle()) {
            case PITS -> {
                // Squares 7 and 8 are the big pits, each two rows tall: square 7 extends up one
                // row from its cell, square 8 extends down from its own.
                boolean big = square == 7 || square == 8;
                int cy = big && square == 7 ? y - cellHeight : y;
                int ch = big ? cellHeight * 2 : cellHeight;
                NativeMancalaArt.pit(canvas.g, px, canvas.y(cy), pw, canvas.h(ch), big);
                NativeMancalaArt.stones(canvas.g, px, canvas.y(cy), pw, canvas.h(ch),
                        state.countAt(square), big);
                // The count caption is centred on the pit, 22 units above its bottom edge.
                canvas.caption(Integer.toString(state.countAt(square)), x + cellWidth / 2,
                        cy + ch - 22, cellWidth - 4, 0xFFFFE5B0);
                return;
            }
            case CELLS -> {
                GuiArt.blit(canvas.g, NativeTableArt.REVERSI_SURFACE, px, py, pw, ph,
                        0, 0, 64, 64, 64, 64);
            }
            case CHECKERED -> {
                // Adding file and rank and taking the parity alternates the shade, so diagonal
                // neighbours match.
                NativeTableArt.square(canvas.g, (rules.file(square) + row) % 2 == 0,
                        px, py, pw);
            }
            case POINTS -> {
                // Squares with a positive point number are drawn as triangles; any other square is
                // a lane, flagged when it is column 13 of a 14-wide row.
                int point = BackgammonState.pointOf(square);
                if (point > 0) {
                    // Row 0 versus row 1 chooses the edge the point hangs from, and even point
                    // numbers alternate its colour.
                    NativeBackgammonArt.point(canvas.g, px, py, pw, ph, row == 0,
                            point % 2 == 0);
                } else {
                    NativeBackgammonArt.lane(canvas.g, px, py, pw, ph, square % 14 == 13);
                }
                if (piece != null) {
                    // The stack painter gets the count, the owner, and whether the square is on
                    // row 1, in column 13 or in column 6.
                    NativeBackgammonArt.stack(canvas.g, px, py, pw, ph, state.countAt(square),
                            piece.owner(), row == 1, square % 14 == 13, square % 14 == 6);
                }
                if (point > 0) {
                    // Point numbers sit at the cell's top on row 0 and 15 units above its bottom
                    // on the other row.
                    canvas.caption(Integer.toString(point), x + cellWidth / 2,
                            y + (row == 0 ? 0 : cellHeight - 15), cellWidth, 0xFF392B20);
                }
                return;
            }
            case MORRIS -> {
                // Morris' board is drawn whole in the background.
            }
            case LINES -> {
                // The grid is drawn whole in the background.
            }
        }
        if (piece == null) {
            return;
        }
        // Grid stones fill their cell; other sprites keep a margin of a tenth of the cell width,
        // at least 1 pixel, on every side.
        int inset = rules.boardStyle() == BoardStyle.LINES ? 0 : Math.max(1, pw / 10);
        int column = PieceSprites.column(rules.id(), piece);
        int atlasRow = PieceSprites.row(rules.id(), piece);
        if (rules.id().equals("checkers")) {
            // The checkers atlas is 128 by 128 in 64-pixel tiles, and the sprite column is shifted
            // down by 6 to index it.
            GuiArt.blit(canvas.g, NativeTableArt.CHECKERS, px + inset, py + inset,
                    pw - 2 * inset, ph - 2 * inset,
                    (column - 6) * 64, atlasRow * 64, 64, 64, 128, 128);
        } else if (rules.id().equals("reversi")) {
            // The reversi atlas is one tile wide and two tall, so only the atlas row changes.
            GuiArt.blit(canvas.g, NativeTableArt.REVERSI, px + inset, py + inset,
                    pw - 2 * inset, ph - 2 * inset, 0, atlasRow * 64, 64, 64, 64, 128);
        } else if (rules.boardStyle() == BoardStyle.MORRIS) {
            NativeMorrisArt.man(canvas.g, px, py, pw, ph, piece.owner());
        } else {
            // Every other game falls back to a stone sprite.
            NativeGoArt.stone(canvas.g, px, py, pw, ph, piece.owner());
        }
    }
}
