/*
 * Paints a LessonScene into any screen rectangle. It fits the fixed 320x200 design space, centres
 * it, and then dispatches each mark on its kind string to a texture blit, plain fills, or the
 * small raster helpers below. Marks paint in list order, so later marks cover earlier ones. Text
 * and badge strings are looked up as translation keys, falling back to the key itself. An unknown
 * kind, or a badge that wraps past two lines, throws IllegalArgumentException.
 */
package com.obvora.neoforge.client;

import com.obvora.core.cards.Card;
import com.obvora.core.game.Player;
import com.obvora.core.spanish.SpanishCard;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

final class LessonSceneArt {
	private static Identifier texture(String name) { return Identifier.fromNamespaceAndPath("obvora", "textures/gui/" + name); }

	static void draw(GuiGraphicsExtractor g, Font font, LessonScene scene, int x, int y, int w, int h) {
		// Uniform fit: a 640x300 area gives min(2.0, 1.5) = 1.5, so the scene covers 480x300 and
		// is shifted 80 right to centre it.
		float scale = Math.min(w / 320.0f, h / 200.0f);
		// A zero-sized area returns before pushMatrix, so the pose stack stays balanced.
		if (scale <= 0.0f) return;
		g.pose().pushMatrix();
		g.pose().translate(x + (w - 320.0f * scale) / 2.0f, y + (h - 200.0f * scale) / 2.0f);
		g.pose().scale(scale, scale);
		for (LessonScene.Mark m : scene.marks()) {
			int xx = m.x();
			int yy = m.y();
			int ww = m.w();
			int hh = m.h();
			switch (m.kind()) {
				case "card" -> {
					if (m.value() < 0) NativeCardArt.back(g, xx, yy, ww, hh);
					else {
						Card card = Card.of(m.value());
						NativeCardArt.face(g, xx, yy, ww, hh, card);
						VisualGuideArt.cardIdentity(g, font, card, xx, yy, ww, 1.6f);
					}
				}
				// A negative value passes null, which draws the Spanish card back.
				case "spanish" -> NativeSpanishArt.card(g, m.value() < 0 ? null : SpanishCard.of(m.value()), xx, yy, ww, hh);
				case "mahjong" -> NativeMahjongArt.tile(g, m.value(), xx, yy, ww, hh, 0, false);
				// Faces 1..6 index 64-pixel frames across a 384-wide strip: face 1 is at u=0 and
				// face 6 at u=320.
				case "die" -> GuiArt.blit(g, texture("chance_farkle_dice.png"), xx, yy, ww, hh,
						(m.value() - 1) * 64, 0.0f, 64, 64, 384, 64);
				// value selects a 256-wide half of the 512 texture. Text "zoom" crops a 112-pixel
				// square starting 72 pixels in, instead of taking the whole 256 square.
				case "surface" -> {
					boolean zoom = m.text().equals("zoom");
					int inset = zoom ? 72 : 0;
					int size = zoom ? 112 : 256;
					GuiArt.blit(g, texture("final_board_surfaces_v2.png"), xx, yy, ww, hh,
							m.value() * 256 + inset, inset, size, size, 512, 256);
				}
				case "marble" -> GuiArt.blit(g, texture("final_board_pieces.png"), xx, yy, ww, hh,
						m.value() * 32, 0.0f, 32, 32, 256, 32);
				case "domino" -> {
					// The frame index counts unordered pairs over pips 0..6: id adds 7, 6, ... for
					// each smaller first half, then b - a. So [1,3] gives 7 + 2 = 9, and [6,6]
					// gives 27, the last of 28 frames.
					int a = Math.min(m.value(), m.colour());
					int b = Math.max(m.value(), m.colour());
					int id = 0;
					for (int n = 0; n < a; n++) id += 7 - n;
					id += b - a;
					boolean horizontal = m.text().equals("h");
					int turn = horizontal ? 3 : 0;
					// The frame comes from the sorted pair, so a half turn is added when the
					// halves were given with the larger one first.
					if (m.value() > m.colour()) turn = (turn + 2) % 4;
					// Frames sit in a 14-by-2 layout of 32x64 cells, inset 2 pixels to a 28x59
					// face.
					SelectionOutline.blitTurned(g, texture("expansion_dominoes.png"), xx, yy,
							horizontal ? hh : ww, horizontal ? ww : hh,
							(id % 14) * 32 + 2, (id / 14) * 64 + 2, 28, 59, 448, 128, turn);
				}
				// Eight 64-pixel frames per row over two rows: type 10 reads u=128, v=64.
				case "shogi" -> SelectionOutline.blitTurned(g, texture("expansion_shogi_pieces.png"),
						xx, yy, ww, hh, (m.value() % 8) * 64, (m.value() / 8) * 64, 64, 64, 512, 128,
						m.text().equals("flip") ? 2 : 0);
				// Owner 0 is Player.ONE; every other value is Player.TWO.
				case "stone" -> NativeGoArt.stone(g, xx, yy, ww, hh,
						m.value() == 0 ? Player.ONE : Player.TWO);
				case "token" -> {
					int[] colours = {0xFFD9574D, 0xFF5EA8D8, 0xFF72C080, 0xFFE4BD50};
					// floorMod keeps negative owners in range: -1 picks index 3.
					int colour = colours[Math.floorMod(m.value(), colours.length)];
					// A dark disc, then a disc 2 pixels smaller in the token colour, leaves a rim;
					// a pale bar near the top follows.
					disc(g, xx + ww / 2, yy + hh / 2, ww / 2, 0xFF40362D);
					disc(g, xx + ww / 2, yy + hh / 2, ww / 2 - 2, colour);
					g.fill(xx + ww / 3, yy + 3, xx + 2 * ww / 3, yy + 5, 0xFFE9E0BC);
				}
				case "grid", "dots" -> {
					int cols = m.value();
					int rows = m.colour();
					boolean cells = m.text().equals("cells");
					// Cells divide by the count, and points by the gaps. A 9-column cell grid 180
					// wide gives dx 20 and 10 lines; a 9-point grid 160 wide gives dx 20 and 9
					// lines. One column or row in points mode divides by zero.
					int dx = ww / (cells ? cols : cols - 1);
					int dy = hh / (cells ? rows : rows - 1);
					// The board texture extends 6 units past the footprint on each side so the
					// outer lines sit inside wood.
					GuiArt.blit(g, texture("go_v1_board.png"), xx - 6, yy - 6, ww + 12, hh + 12,
							0.0f, 0.0f, 512, 512, 512, 512);
					if (m.kind().equals("dots")) {
						for (int row = 0; row < rows; row++) for (int col = 0; col < cols; col++)
							disc(g, xx + col * dx, yy + row * dy, 3, 0xFF493323);
					} else {
						for (int col = 0; col < (cells ? cols + 1 : cols); col++)
							g.fill(xx + col * dx, yy, xx + col * dx + 1, yy + hh + 1, 0xFF755235);
						for (int row = 0; row < (cells ? rows + 1 : rows); row++)
							g.fill(xx, yy + row * dy, xx + ww + 1, yy + row * dy + 1, 0xFF755235);
					}
				}
				case "rect" -> g.fill(xx, yy, xx + ww, yy + hh, m.colour());
				// A 2-unit border drawn inside the rectangle, so the outer size stays w by h.
				case "outline" -> {
					g.fill(xx, yy, xx + ww, yy + 2, m.colour());
					g.fill(xx, yy + hh - 2, xx + ww, yy + hh, m.colour());
					g.fill(xx, yy, xx + 2, yy + hh, m.colour());
					g.fill(xx + ww - 2, yy, xx + ww, yy + hh, m.colour());
				}
				case "arrow" -> VisualGuideArt.arrow(g, xx, yy, xx + ww, yy + hh);
				case "jump" -> VisualGuideArt.jump(g, xx, yy, xx + ww, yy + hh, m.value());
				case "line" -> stroke(g, xx, yy, xx + ww, yy + hh, 2, m.colour());
				// A short down-right stroke into the notch, then a long stroke up to the right
				// corner.
				case "check" -> { stroke(g, xx, yy + 9, xx + 6, yy + 15, 2, m.colour()); stroke(g, xx + 6, yy + 15, xx + 18, yy + 1, 2, m.colour()); }
				case "cross" -> { stroke(g, xx, yy, xx + 18, yy + 18, 2, m.colour()); stroke(g, xx + 18, yy, xx, yy + 18, 2, m.colour()); }
				case "text" -> text(g, font, m.text(), xx, yy, m.colour());
				case "badge" -> {
					Component label = Component.translatableWithFallback(VisualGuide.translationKey(m.text()), m.text());
					List<FormattedCharSequence> lines =
							font.split(label, (int) ((ww - 8) / 1.6f));
					if (lines.size() > 2) throw new IllegalArgumentException("Lesson badge needs more room: " + m.text());
					// Two lines need a 36-high panel, centred on the nominal box and kept inside
					// 0..200. At y 180 with h 26, 175 clamps to 164.
					int height = lines.size() > 1 ? 36 : hh;
					int top = Math.max(0, Math.min(200 - height, yy - (height - hh) / 2));
					NativeSecondaryArt.panel(g, xx, top, ww, height, false);
					g.pose().pushMatrix();
					// Each line takes 8 font units, which is 12.8 after scaling, so this centres
					// the text block vertically in the panel.
					g.pose().translate(xx + ww / 2.0f, top + (height - lines.size() * 12.8f) / 2.0f);
					g.pose().scale(1.6f, 1.6f);
					for (int i = 0; i < lines.size(); i++) g.text(font, lines.get(i), -font.width(lines.get(i)) / 2, i * 8, 0xFFF4E3B9, false);
					g.pose().popMatrix();
				}
				default -> throw new IllegalArgumentException("Unknown lesson element " + m.kind());
			}
		}
		g.pose().popMatrix();
	}

	private static void text(GuiGraphicsExtractor g, Font f, String key, int cx, int y, int c) {
		Component text = Component.translatableWithFallback(VisualGuide.translationKey(key), key);
		// half is half the width after the 1.6 scale. Text 50 units wide gives half 40, so the
		// centre is clamped to 43..277 to keep it on the 320 canvas.
		int half = (int) Math.ceil(f.width(text) * 0.8f);
		int centre = Math.max(half + 3, Math.min(317 - half, cx));
		g.pose().pushMatrix();
		g.pose().translate(centre, y);
		g.pose().scale(1.6f, 1.6f);
		g.text(f, text, -f.width(text) / 2, 0, c, false);
		g.pose().popMatrix();
	}

	/**
	 * Scanline fill: each row y spans floor(sqrt(r*r - y*y)) to either side, so r=3 covers 7 rows.
	 */
	private static void disc(GuiGraphicsExtractor g, int cx, int cy, int r, int c) {
		for (int y = -r; y <= r; y++) {
			int dx = (int) Math.sqrt(r * r - y * y);
			g.fill(cx - dx, cy + y, cx + dx + 1, cy + y + 1, c);
		}
	}

	/**
	 * Steps once per unit along the longer axis and stamps a (2*radius+1) square at each step;
	 * equal endpoints stamp a single square.
	 */
	private static void stroke(GuiGraphicsExtractor g, int ax, int ay, int bx, int by, int radius, int c) {
		int n = Math.max(Math.abs(bx - ax), Math.abs(by - ay));
		for (int i = 0; i <= n; i++) {
			float t = n == 0 ? 0 : (float) i / n;
			int x = Math.round(ax + (bx - ax) * t), y = Math.round(ay + (by - ay) * t);
			g.fill(x - radius, y - radius, x + radius + 1, y + radius + 1, c);
		}
	}

}
