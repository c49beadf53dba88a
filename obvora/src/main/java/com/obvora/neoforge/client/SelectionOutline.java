/*
 * Finds the drawn texture or shape under the cursor and paints a pulsing outline beneath it, using
 * static state shared across one screen pass. A caller runs begin, then routes draws through blit,
 * blitTurned, deferRectangle, deferDisc or paint, and then calls finish. While the pass is active,
 * each draw is queued as an Item with its hit box, an optional alpha mask and a closure that
 * restores the tint seen at queue time. When the pass is inactive, the draw runs at once. Masks
 * come from texture alpha, cached per texture, or from computed discs, cached per radius.
 */
package com.obvora.neoforge.client;

import com.obvora.neoforge.ObvoRa;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

/**
 * Outlines the interactive texture that the cursor is actually over.
 *
 * While active, draw calls are recorded in order together with their alpha silhouettes. On finish,
 * the front-most item whose silhouette contains the mouse is found, and all items are replayed with
 * a pulsing outline painted beneath the hovered one.
 */
final class SelectionOutline {
	/**
	 * Filled lazily by load and emptied only by clearCache; a failed read stays cached as MISSING
	 * until then.
	 */
	private static final Map<Identifier, Mask> MASKS = new HashMap<>();
	private static final List<Item> ITEMS = new ArrayList<>();
	/**
	 * Keyed by radius and left alone by clearCache, since these masks are computed rather than
	 * read from resources.
	 */
	private static final Map<Integer, Mask> CIRCLES = new HashMap<>();
	private static boolean active;
	private static int mouseX;
	private static int mouseY;
	private static String diagnostic = "no hover pass";

	private SelectionOutline() {
	}

	static void clearCache() {
		MASKS.clear();
	}

	static void begin(int x, int y, boolean enabled) {
		// Dropping leftovers stops items from a pass that never reached finish from being
		// replayed.
		ITEMS.clear();
		mouseX = x;
		mouseY = y;
		active = enabled;
	}

	static void blit(GuiGraphicsExtractor graphics, Identifier texture,
			int x, int y, int w, int h, int u, int v, int sw, int sh, int tw, int th) {
		if (w <= 0 || h <= 0) return;
		Runnable draw = () -> GuiArt.blit(graphics, texture, x, y, w, h, u, v, sw, sh, tw, th);
		if (!active) {
			draw.run();
			return;
		}
		Mask mask = MASKS.computeIfAbsent(texture, SelectionOutline::load);
		ITEMS.add(new Item(x, y, w, h, u, v, sw, sh, tw, th, mask, snapshot(graphics, draw)));
	}

	/**
	 * Defers an opaque rectangle. Its content is unknown, so the complete rectangle is the item's
	 * hit box.
	 */
	static boolean deferRectangle(GuiGraphicsExtractor graphics, int x, int y, int w, int h,
			Runnable draw) {
		// Returns false without running draw, so when nothing is deferred the caller must draw the
		// rectangle itself.
		if (!active || w <= 0 || h <= 0) return false;
		ITEMS.add(new Item(x, y, w, h, 0, 0, 0, 0, 0, 0, null, snapshot(graphics, draw)));
		return true;
	}

	static void blitTurned(GuiGraphicsExtractor g, Identifier texture, int x, int y, int w, int h,
			int u, int v, int sw, int sh, int tw, int th, int quarterTurns) {
		// Odd turns swap the box sides: w=10, h=4 with one quarter turn gives a box 4 wide and 10
		// tall.
		int bw = quarterTurns % 2 == 0 ? w : h;
		int bh = quarterTurns % 2 == 0 ? h : w;
		Runnable draw = () -> {
			g.pose().pushMatrix();
			// Moves to the box centre, rotates, then steps back by half the unrotated size so the
			// texture stays centred in the turned box.
			g.pose().translate(x + bw / 2f, y + bh / 2f);
			g.pose().rotate((float) Math.toRadians(quarterTurns * 90f));
			g.pose().translate(-w / 2f, -h / 2f);
			GuiArt.blit(g, texture, 0, 0, w, h, u, v, sw, sh, tw, th);
			g.pose().popMatrix();
		};
		if (!active) {
			draw.run();
			return;
		}
		Mask mask = MASKS.computeIfAbsent(texture, SelectionOutline::load);
		ITEMS.add(new Item(x, y, bw, bh, u, v, sw, sh, tw, th, mask, snapshot(g, draw), quarterTurns));
	}

	/** Defers a draw that keeps its place in the order but can never be hovered. */
	static void paint(GuiGraphicsExtractor graphics, Runnable draw) {
		if (!active) {
			draw.run();
			return;
		}
		// A zero-sized box fails every hit test in Item.solid, so this item only keeps its place
		// in the replay order.
		ITEMS.add(new Item(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, null, snapshot(graphics, draw)));
	}

	private static Runnable snapshot(GuiGraphicsExtractor graphics, Runnable draw) {
		// The tint is read now, at queue time, because it may have changed by the time finish
		// replays the draw.
		int colour = GuiArt.tint(graphics);
		return () -> {
			int previous = GuiArt.tint(graphics);
			GuiArt.tint(graphics, colour);
			try {
				draw.run();
			} finally {
				// Restored in finally so a failing draw does not leave this item's tint on later
				// ones.
				GuiArt.tint(graphics, previous);
			}
		};
	}

	/** Defers a procedural piece using a cached disc of the same dimensions for hit testing. */
	static boolean deferDisc(GuiGraphicsExtractor graphics, int cx, int cy, int radius,
			Runnable draw) {
		if (!active || radius <= 0) return false;
		Mask mask = CIRCLES.computeIfAbsent(radius, r -> {
			int size = r * 2;
			boolean[] pixels = new boolean[size * size];
			for (int dy = -r; dy < r; dy++) {
				// Negative rows use dy+1 so the disc is symmetric. For r=2, rows -2 to 1 use yy
				// values -1, 0, 0, 1, giving half-widths 1, 2, 2, 1.
				int yy = dy + (dy < 0 ? 1 : 0);
				int half = (int) Math.floor(Math.sqrt(r * r - yy * yy));
				for (int dx = -half; dx < half; dx++) {
					pixels[(dy + r) * size + dx + r] = true;
				}
			}
			return new Mask(size, size, pixels);
		});
		// u and v are 0 and the source sizes equal the mask size, so Item.solid maps each screen
		// pixel to one mask pixel.
		ITEMS.add(new Item(cx - radius, cy - radius, radius * 2, radius * 2, 0, 0,
				radius * 2, radius * 2, radius * 2, radius * 2, mask, snapshot(graphics, draw)));
		return true;
	}

	static void finish(GuiGraphicsExtractor graphics) {
		// Cleared before the replay so any blit made from here on draws at once instead of being
		// queued.
		active = false;
		int hit = -1;
		// Later items are painted on top, so the last one containing the mouse wins.
		for (int i = 0; i < ITEMS.size(); i++) {
			if (ITEMS.get(i).solid(mouseX, mouseY)) hit = i;
		}
		diagnostic = "mouse=" + mouseX + "," + mouseY + " item=" + hit;
		for (int i = 0; i < ITEMS.size(); i++) {
			Item item = ITEMS.get(i);
			// The outline is painted first so the item covers it, leaving only the grown margin
			// visible.
			if (i == hit) underlay(graphics, item);
			item.draw.run();
		}
		ITEMS.clear();
	}

	/** Paints the hovered silhouette grown by two pixels, in a pulsing grey, beneath the item. */
	private static void underlay(GuiGraphicsExtractor graphics, Item item) {
		// The grey level cycles every 1800 ms: 0 at t=0, 255 at t=900, and back toward 0 as t
		// nears 1800.
		int value = (int) Math.round(127.5 * (1.0 -
				Math.cos((Util.getMillis() % 1_800L) * Math.PI / 900.0)));
		int colour = 0xff000000 | value << 16 | value << 8 | value;
		int thickness = 2;
		for (int y = item.y - thickness; y < item.y + item.h + thickness; y++) {
			int run = -1;
			// The scan runs one column past the grown box. That column is never an edge, which
			// closes any open run.
			for (int x = item.x - thickness; x <= item.x + item.w + thickness; x++) {
				boolean edge = false;
				if (x < item.x + item.w + thickness) {
					// A pixel is outline if any solid pixel lies within two in both axes, that is,
					// within a 5x5 neighbourhood.
					for (int dy = -thickness; !edge && dy <= thickness; dy++) {
						for (int dx = -thickness; !edge && dx <= thickness; dx++) {
							edge = item.solid(x + dx, y + dy);
						}
					}
				}
				if (edge && run < 0) run = x;
				if (!edge && run >= 0) {
					// Each run of edge pixels becomes one fill, one row high, that ends at the
					// first non-edge x.
					graphics.fill(run, y, x, y + 1, colour);
					run = -1;
				}
			}
		}
	}

	static String diagnostic() {
		return diagnostic;
	}

	private static Mask load(Identifier texture) {
		try (InputStream stream = Minecraft.getInstance().getResourceManager().open(texture);
				NativeImage image = NativeImage.read(stream)) {
			int w = image.getWidth();
			int h = image.getHeight();
			boolean[] solid = new boolean[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// A pixel counts as solid when its top byte, the alpha, is at least 128.
					solid[y * w + x] = image.getPixel(x, y) >>> 24 >= 128;
				}
			}
			return new Mask(w, h, solid);
		} catch (IOException e) {
			ObvoRa.LOGGER.warn("Cannot read hover silhouette for {}", texture, e);
			// A zero-sized mask makes the texture impossible to hover without stopping it from
			// being drawn.
			return MISSING;
		}
	}

	private record Mask(int w, int h, boolean[] pixels) {
		boolean solid(int x, int y) {
			return x >= 0 && y >= 0 && x < w && y < h && pixels[y * w + x];
		}
	}

	private static final Mask MISSING = new Mask(0, 0, new boolean[0]);

	/** Coordinates are destination pixels, including any 90-degree drawing turn. */
	private record Item(int x, int y, int w, int h, int u, int v, int sw, int sh, int tw, int th,
			Mask mask, Runnable draw, int turn) {
		Item(int x, int y, int w, int h, int u, int v, int sw, int sh, int tw, int th, Mask mask,
				Runnable draw) {
			this(x, y, w, h, u, v, sw, sh, tw, th, mask, draw, 0);
		}
		/**
		 * Checks the box first; a null mask makes the whole box solid. Otherwise the pixel centre
		 * is scaled to the range 0 to 1, turned back by the recorded quarter turns and mapped into
		 * the source region. It is then scaled from tw by th texture units to mask pixels, so
		 * images larger than tw still line up.
		 */
		boolean solid(int px, int py) {
			if (px < x || py < y || px >= x + w || py >= y + h) return false;
			if (mask == null) return true;
			double nx = (px - x + 0.5) / w;
			double ny = (py - y + 0.5) / h;
			double sx = switch (turn) {
				case 1 -> ny;
				case 2 -> 1.0 - nx;
				case 3 -> 1.0 - ny;
				default -> nx;
			};
			double sy = switch (turn) {
				case 1 -> 1.0 - nx;
				case 2 -> 1.0 - ny;
				case 3 -> nx;
				default -> ny;
			};
			// Example: for a box with w=16, px=x+3 gives nx=0.21875. With u=16, sw=16, tw=64 and a
			// 64-wide mask, the column is (16+3.5)*64/64=19.5, read as 19.
			return mask.solid((int) (((u + sx * sw) * mask.w) / tw),
					(int) (((v + sy * sh) * mask.h) / th));
		}
	}
}
