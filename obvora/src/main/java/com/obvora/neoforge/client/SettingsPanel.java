package com.obvora.neoforge.client;

import com.obvora.core.game.GameOption;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameRules;
import com.obvora.neoforge.block.GameTableBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;

/**
 * The game settings side tab and the panel that slides out of it beside the seat frame.
 *
 * <p>The panel is sized to its content, scaled down when there is not enough room beside the frame, and scrolls by the
 * wheel when it is taller than the screen. Toggles and pills are drawn from {@code settings_panel.png}.</p>
 *
 * <p>{@link Host} is the owner's side: it sends a chosen value and shows a refusal.</p>
 */
final class SettingsPanel {
	/**
	 * The sheet is 512 by 256 and is drawn at half size, so each source rectangle below is twice
	 * its size on screen.
	 */
	private static final Identifier ART = Identifier.fromNamespaceAndPath("obvora", "textures/gui/settings_panel.png");
	private static final int TEX_W = 512;
	private static final int TEX_H = 256;
	/** Tab size in screen px. */
	private static final int TAB = 24;
	/** A control's height in panel-space. */
	private static final int CONTROL_H = 16;
	/** Inner padding of the panel. */
	private static final int PAD = 8;
	/** Heading / warning line height in panel-space. */
	private static final int LINE = 12;
	/** Gap between successive option buttons in a group. */
	private static final int BUTTON_GAP = 3;
	/** Gap between option groups in a panel. */
	private static final int ROW_GAP = 10;
	/** Screen-px margin kept clear of the screen edges. */
	private static final int EDGE = 4;
	/**
	 * Narrowest the text column may shrink. It holds even when the room beside the frame is
	 * smaller, and panelScale then shrinks the whole panel instead.
	 */
	private static final int MIN_INNER = 64;
	/** Widest the text column may grow. */
	private static final int MAX_INNER = 160;
	/** One wheel notch in panel-px. */
	private static final int SCROLL_STEP = 20;
	/** Ink on the dark panel, and muted for a refused or advisory line. */
	private static final int INK = 0xFFF2E3BF;
	private static final int MUTED = 0xFFC9A45C;
	/**
	 * Length of one slide. Because of the easing, at 80 ms the panel is about 16% out and at 160
	 * ms it is half out.
	 */
	private static final long SLIDE_MILLIS = 320L;

	/** Row marker: -2 is the heading, -1 a binary option (toggle), anything else that option's value index (pill). */
	private static final int LABEL = -2;
	private static final int TOGGLE = -1;

	/** What the click does to the table, in the owner's terms so the packet's shape stays out of here. */
	interface Host {
		/**
		 * Only reached for a control registered while the table gave no refusal for the viewer.
		 */
		void send(String optionKey, String value);
		void refuse(Component reason);
		/**
		 * Turns a refusal code from the table into the line shown under the heading.
		 */
		Component refusal(String code);
	}

	/** A clickable area; a {@code control} only acts while the panel is fully open, the tab always does. */
	private record Hit(int x, int y, int w, int h, boolean control, Runnable action) {
		boolean contains(final double px, final double py) {
			return px >= this.x && px < this.x + this.w && py >= this.y && py < this.y + this.h;
		}
	}

	/** One option shown on the panel: its heading, its translated values and whether it draws as a toggle. */
	private record Row(GameOption option, Component label, List<Component> values, boolean toggle) { }

	/** One drawable line: {@code index} is {@link #LABEL}, {@link #TOGGLE} or a value index (a pill); {@code y} is
	 *  unscrolled panel-space. */
	private record Piece(Row row, int index, int x, int y, int w, int h) { }

	private final Host host;
	private final List<Hit> hits = new ArrayList<>();

	private boolean open;
	/** When the current open/close began, {@link Util#getMillis()} timebase. */
	private long changed;
	/** Progress before the current transition, so a reversal eases rather than jumps. */
	private float from;

	/** The seat frame this panel is drawn beside. */
	private int frameX;
	private int frameY;
	private int frameW;
	private int frameH;
	/**
	 * Screen height, which bounds the panel's height and its vertical clamp.
	 */
	private int screenH;
	/** Screen-space bounds with {@link #panelScale} already applied, so {@link #covers} hit-tests what is on screen. */
	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;
	private int tabX;
	private int tabY;
	private float panelScale = 1F;
	/** The scroll offset in panel-px, and the most the content scrolls (0 when it all fits); clamped on every draw. */
	private int scroll;
	private int maxScroll;
	/** Whether the table offers any options; without them there is no tab and no panel. */
	private boolean shown;

	SettingsPanel(final Host host) {
		this.host = host;
	}

	/** Whether the table has a playable game with options to set. */
	static boolean offered(final GameTableBlockEntity table) {
		return table.isPlayable() && !table.rules().options().isEmpty();
	}

	boolean isOpen() {
		return this.open;
	}

	/** Whether the panel is offered and at least partly slid out. */
	boolean showing() {
		return this.shown && this.progress() > 0F;
	}

	/** Toggle with a tween from where the slide is now, so a reversal mid-flight eases back instead of snapping. */
	void toggle() {
		this.from = this.progress();
		this.open = !this.open;
		this.changed = Util.getMillis();
	}

	/** Sets the state instantly, without a slide. */
	void set(final boolean wanted) {
		this.open = wanted;
		this.from = wanted ? 1F : 0F;
		// A start time of 0 makes the elapsed time exceed SLIDE_MILLIS, so progress() returns the
		// target at once.
		this.changed = 0L;
	}

	/** Open fraction in {@code [0,1]}, smoothstepped so the slide eases on and off rather than moving at constant speed. */
	private float progress() {
		final float t = Mth.clamp((Util.getMillis() - this.changed) / (float) SLIDE_MILLIS, 0F, 1F);
		final float eased = t * t * (3F - 2F * t);
		return Mth.lerp(eased, this.from, this.open ? 1F : 0F);
	}

	/** Lays the seat frame out for this frame, before {@link #drawPanel} measures against it. */
	void layout(final int frameX, final int frameY, final int frameW, final int frameH, final int screenH) {
		this.frameX = frameX;
		this.frameY = frameY;
		this.frameW = frameW;
		this.frameH = frameH;
		this.screenH = screenH;
	}

	/** Whether {@code (x, y)} is over the tab or over the part of the panel that sticks out left of the seat frame. */
	boolean covers(final double x, final double y) {
		if (!this.shown) {
			return false;
		}
		if (x >= this.tabX && x < this.tabX + TAB && y >= this.tabY && y < this.tabY + TAB) {
			return true;
		}
		// The x range stops at frameX, so the part of the panel tucked under the frame is never
		// claimed and clicks there reach the frame.
		return this.progress() > 0F && x >= this.panelX && x < Math.min(this.panelX + this.panelW, this.frameX)
			&& y >= this.panelY && y < this.panelY + this.panelH;
	}

	/** Scrolls the panel by the wheel; any wheel over the tab or panel is taken, even when there is nothing to scroll. */
	boolean scroll(final double x, final double y, final double amount) {
		if (!this.covers(x, y)) {
			return false;
		}
		// Only the sign of the wheel is used, so every notch moves 20 px whatever its size. Wheel
		// up (positive) moves back toward the top.
		this.scroll = Mth.clamp(this.scroll - (int) Math.signum(amount) * SCROLL_STEP, 0, this.maxScroll);
		return true;
	}

	/** The lang key of one option; a value's key appends {@code "." + value}. */
	static String langKey(final GameRules rules, final String key) {
		return "obvora.option." + rules.id() + "." + key;
	}

	/** Collects the rows the panel draws, leaving out an option the current choices hide; re-run every frame. */
	private static List<Row> rows(final GameRules rules, final GameOptions chosen) {
		final List<Row> rows = new ArrayList<>();
		for (final GameOption option : rules.options()) {
			if (!option.shownUnder(chosen, rules.options())) {
				continue;
			}
			final List<Component> values = new ArrayList<>();
			for (final String value : option.values()) {
				values.add(Component.translatable(langKey(rules, option.key()) + "." + value));
			}
			// A toggle needs exactly the two values "on" and "off", in either order. Anything else
			// draws as pills.
			final boolean binary = option.values().size() == 2 && option.values().contains("on")
				&& option.values().contains("off");
			rows.add(new Row(option, Component.translatable(langKey(rules, option.key())), values, binary));
		}
		return rows;
	}

	/** A pill's width: its translated value plus padding, never below a minimum. */
	private static int segmentWidth(final Font font, final Component value) {
		// For example, a value 40 px wide gives a 52 px pill, and one 10 px wide gives 30.
		return Math.max(30, TTFonts.width(font, TTFonts.Face.BODY, value) + 12);
	}

	/** The width every pill in a group shares: the widest value, capped at the text column. */
	private static int buttonWidth(final Font font, final Row row, final int inner) {
		// Starts at 32 so a pill is never narrower than a toggle, unless the column itself is
		// narrower.
		int w = 32;
		for (final Component value : row.values()) {
			w = Math.max(w, segmentWidth(font, value));
		}
		return Math.min(w, inner);
	}

	/** Places every row from {@code top} (unscrolled panel-px); returns the bottom of the last row. */
	private static int place(final Font font, final List<Row> rows, final int top, final int inner, final List<Piece> out) {
		int y = top;
		for (final Row row : rows) {
			out.add(new Piece(row, LABEL, PAD, y, inner, LINE));
			y += LINE;
			if (row.toggle()) {
				out.add(new Piece(row, TOGGLE, PAD + (inner - 32) / 2, y, 32, CONTROL_H));
				y += CONTROL_H;
			} else {
				final int w = buttonWidth(font, row, inner);
				for (int n = 0; n < row.values().size(); n++) {
					out.add(new Piece(row, n, PAD + (inner - w) / 2, y, w, CONTROL_H));
					y += CONTROL_H + BUTTON_GAP;
				}
				// Takes back the gap after the last pill.
				y -= BUTTON_GAP;
			}
			y += ROW_GAP;
		}
		// Drops the trailing row gap. One toggle row from top 24 ends at 24 + 12 + 16 = 52.
		return y - ROW_GAP;
	}

	/** Lays out and draws the panel, fitting it to the screen, and registers every click. Run every frame, the options
	 *  re-read off the table. */
	void drawPanel(final GuiGraphicsExtractor g, final Font font, final GameTableBlockEntity table,
		final UUID viewer, final int mouseX, final int mouseY) {
		this.hits.clear();
		this.shown = offered(table);
		if (!this.shown) {
			return;
		}
		final GameRules rules = table.rules();
		final GameOptions chosen = table.state().options();
		final List<Row> rows = rows(rules, chosen);
		final String refusal = table.settingsRefusal(viewer);
		final boolean editable = refusal == null;
		// Only refusals whose code ends in ".started" or ".stakes" show the padlock.
		final boolean padlock = refusal != null && (refusal.endsWith(".started") || refusal.endsWith(".stakes"));
		final Component head = Component.translatable("screen.obvora.game_table.settings");
		final Component why = refusal == null ? null : this.host.refusal(refusal);

		// The extra 28 px leaves room for the padlock beside the heading, which loses 28 px of
		// width when it is shown.
		int wanted = TTFonts.width(font, TTFonts.Face.BODY, head) + 28;
		if (why != null) {
			wanted = Math.max(wanted, TTFonts.width(font, TTFonts.Face.BODY, why));
		}
		for (final Row row : rows) {
			wanted = Math.max(wanted, TTFonts.width(font, TTFonts.Face.BODY, row.label()));
			for (final Component value : row.values()) {
				wanted = Math.max(wanted, segmentWidth(font, value));
			}
		}

		/* The room left of the seat frame, less the screen edge and the tab; the text column is held between its floor
		 * and ceiling and never wider than that room allows. */
		final int margin = this.frameX + 3 - EDGE - (TAB - 3);
		// With wanted 120 and margin 178: min(120, 160) = 120, and 178 - 16 = 162, so inner is
		// 120. With margin 60 the result is held at 64.
		final int inner = Math.max(MIN_INNER, Math.min(Math.min(wanted, MAX_INNER), margin - PAD * 2));
		final int w = inner + PAD * 2;
		final int headH = PAD + LINE + (why != null ? LINE : 0) + 4;

		/* If the panel is wider than the room it is scaled down, and if it is taller than the screen it scrolls. */
		final int top = headH;
		final List<Piece> pieces = new ArrayList<>();
		final int contentH = place(font, rows, top, inner, pieces) + PAD;
		// Scale only ever shrinks. With margin 60 and w 80 it is 0.75.
		this.panelScale = Math.min(1F, (float) margin / w);
		// Screen height in panel-px. For screenH 240 at 0.75: 232 / 0.75 = 309.3, floored to 309.
		final int fitH = (int) Math.floor((this.screenH - EDGE * 2) / this.panelScale);
		// Never shorter than the heading plus one control, so a very short screen still shows a
		// control and scrolls. This floor can exceed the screen.
		final int h = Math.min(contentH, Math.max(headH + CONTROL_H + PAD, fitH));
		// Never negative, since h never exceeds contentH.
		this.maxScroll = contentH - h;
		this.scroll = Mth.clamp(this.scroll, 0, this.maxScroll);

		/* The panel slides out from behind the seat frame's left edge, centred on the frame vertically; the tab hangs off
		 * the panel's left edge so they move as one. */
		this.panelW = Math.round(w * this.panelScale);
		this.panelH = Math.round(h * this.panelScale);
		final float p = this.progress();
		// At p = 0 this is frameX, so the panel is hidden behind the frame. At p = 1 it is frameX
		// + 3 - panelW.
		this.panelX = Math.round(this.frameX + 3 - this.panelW + (1F - p) * (this.panelW - 3));
		// When the panel is taller than the room, the upper bound falls to EDGE and the panel pins
		// to the top edge.
		this.panelY = Mth.clamp(this.frameY + (this.frameH - this.panelH) / 2, EDGE,
			Math.max(EDGE, this.screenH - EDGE - this.panelH));
		this.tabX = this.panelX - TAB + 3;
		// Centred on the frame rather than the panel, so the tab keeps its height when the panel
		// is clamped.
		this.tabY = this.frameY + (this.frameH - TAB) / 2;

		// Bounds are set before this return, so the tab and covers() keep working while the panel
		// is closed.
		if (p <= 0F) {
			return;
		}

		/* A hard drop shadow keeps the panel legible against the table. */
		g.fill(this.panelX - 2, this.panelY + 3, this.panelX + this.panelW - 2, this.panelY + this.panelH + 3, 0x60000000);
		g.pose().pushMatrix();
		g.pose().translate(this.panelX, this.panelY);
		g.pose().scale(this.panelScale, this.panelScale);
		// Mouse in unscaled panel space, for the hover tests against piece rectangles.
		final int localX = (int) Math.floor((mouseX - this.panelX) / this.panelScale);
		final int localY = (int) Math.floor((mouseY - this.panelY) / this.panelScale);
		// Same 0.999 threshold as click(), so hover never shows on a control that would not act.
		final boolean live = editable && p >= 0.999F;

		nine(g, w, h);
		final int cx = w / 2;
		centred(g, font, head, cx, PAD, inner - (padlock ? 28 : 0), INK);
		if (padlock) {
			region(g, w - PAD - 10, 6, 10, 12, 208, 0, 20, 24);
		}
		if (why != null) {
			centred(g, font, why, cx, PAD + LINE, inner, MUTED);
		}

		/* Only pieces wholly inside the viewport are drawn and hit-registered. */
		final int bottom = h - PAD;
		for (final Piece piece : pieces) {
			final int y = piece.y - this.scroll;
			// A piece partly outside the viewport is skipped entirely. No hit is registered for
			// it, so hidden controls cannot be clicked.
			if (y < top - 2 || y + piece.h > bottom) {
				continue;
			}
			final Row row = piece.row;
			if (piece.index == LABEL) {
				centred(g, font, row.label(), cx, y + 2, inner, editable ? INK : MUTED);
				continue;
			}
			final String current = chosen.valueOf(row.option().key(), rules.options());
			if (piece.index == TOGGLE) {
				final boolean on = current.equals("on");
				final boolean hover = live && inside(localX, localY, piece.x, y, 32, CONTROL_H);
				final int u = !editable ? (on ? 288 : 216)
					: hover ? (on ? 144 : 288)
						: (on ? 216 : 144);
				final int v = editable && (!hover || !on) ? 56 : 96;
				region(g, piece.x, y, 32, CONTROL_H, u, v, 64, 32);
				// Registered even when refused, so a click shows the refusal. A click sends the
				// opposite of the current value.
				this.addHit(piece.x, y, 32, CONTROL_H, row.option().key(),
					on ? "off" : "on", refusal, why);
				continue;
			}
			final Component value = row.values().get(piece.index);
			final String state = row.option().values().get(piece.index);
			final boolean chosenHere = state.equals(current);
			final boolean hoverHere = live && !chosenHere && inside(localX, localY, piece.x, y, piece.w, CONTROL_H);
			final int part = !editable ? (chosenHere ? 4 : 3) : chosenHere ? 2 : hoverHere ? 1 : 0;
			segment(g, piece.x, y, piece.w, part);
			final int ink = editable || chosenHere ? INK : MUTED;
			centred(g, font, value, piece.x + piece.w / 2, y + 3, piece.w - 6, ink);
			this.addHit(piece.x, y, piece.w, CONTROL_H, row.option().key(), state, refusal, why);
		}
		g.pose().popMatrix();
	}

	/** Draws the tab, always registered while shown so a click opens or closes the panel. */
	void drawTab(final GuiGraphicsExtractor g, final int mouseX, final int mouseY) {
		if (!this.shown) {
			return;
		}
		final boolean hovered = mouseX >= this.tabX && mouseX < this.tabX + TAB
			&& mouseY >= this.tabY && mouseY < this.tabY + TAB;
		if (this.open) {
			region(g, this.tabX, this.tabY, TAB, TAB, hovered ? 152 : 56, 0, 48, 48);
		} else {
			region(g, this.tabX, this.tabY, TAB, TAB, 104, 0, 48, 48);
			if (hovered) {
				g.fill(this.tabX + 2, this.tabY + 2, this.tabX + TAB - 2, this.tabY + TAB - 2, 0x28FFFFFF);
			}
		}
		// drawPanel clears hits each frame, so this must run after it or the tab would lose its
		// hit.
		this.hits.add(new Hit(this.tabX, this.tabY, TAB, TAB, false, this::toggle));
	}

	/** Draws a line centred on {@code cx}, scaling it down when it is wider than {@code maxW}. */
	private static void centred(final GuiGraphicsExtractor g, final Font font, final Component text, final int cx,
		final int y, final int maxW, final int colour) {
		final int w = TTFonts.width(font, TTFonts.Face.BODY, text);
		if (w <= maxW) {
			TTFonts.drawCentred(g, font, TTFonts.Face.BODY, text, cx, y, colour);
			return;
		}
		/* Shrunk about its own position so it stays centred. */
		final float scale = (float) maxW / w;
		g.pose().pushMatrix();
		g.pose().translate(cx, y);
		g.pose().scale(scale, scale);
		TTFonts.drawCentred(g, font, TTFonts.Face.BODY, text, 0, 0, colour);
		g.pose().popMatrix();
	}

	/** Registers a control in screen space, from the panel-space rectangle it occupies at {@link #panelScale}. */
	private void addHit(final int x, final int y, final int w, final int h, final String key, final String value,
		final String refusal, final Component why) {
		// Position is floored and size rounded with a floor of 1, so a heavily scaled control
		// still keeps one clickable pixel.
		final int sx = this.panelX + (int) Math.floor(x * this.panelScale);
		final int sy = this.panelY + (int) Math.floor(y * this.panelScale);
		final int sw = Math.max(1, Math.round(w * this.panelScale));
		final int sh = Math.max(1, Math.round(h * this.panelScale));
		// The refusal is captured at draw time. A click acts on the state seen on the last frame.
		this.hits.add(new Hit(sx, sy, sw, sh, true, () -> {
			if (refusal != null) {
				this.host.refuse(why);
			} else {
				this.host.send(key, value);
			}
		}));
	}

	/** Handles a click, returning whether it was taken. Topmost hit wins; a click anywhere on the tab or panel is
	 *  swallowed even when it hits no control. */
	boolean click(final double x, final double y) {
		if (!this.covers(x, y)) {
			return false;
		}
		for (int i = this.hits.size() - 1; i >= 0; i--) {
			final Hit hit = this.hits.get(i);
			/* Controls only act once the panel is fully open; the tab always does. */
			if (hit.contains(x, y) && (!hit.control || this.open && this.progress() >= 0.999F)) {
				hit.action.run();
				return true;
			}
		}
		// Covered but not on a hit: still swallowed so it doesn't fall through to the world.
		return true;
	}

	private static boolean inside(final int px, final int py, final int x, final int y, final int w, final int h) {
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	/** A pill at (x, y), {@code part} 0 to 4: idle, hovered, selected, disabled, disabled and selected. The ends are
	 *  fixed and the middle is tiled across any width. */
	private static void segment(final GuiGraphicsExtractor g, final int x, final int y, final int width, final int part) {
		// Pill rows are 32 source px tall, spaced 36 apart. Part 4 starts at v 200.
		final int v = 56 + part * 36;
		/* Left end. */
		region(g, x, y, 2, CONTROL_H, 0, v, 4, 32);
		/* Middle, tiled across the fill. */
		tileX(g, x + 2, y, width - 4, CONTROL_H, 46, v, 36, 32);
		/* Right end. */
		region(g, x + width - 2, y, 2, CONTROL_H, 124, v, 4, 32);
	}

	/** The panel chrome as a nine-slice: fixed 5px corners, with the edges and the fill tiled so any size draws the same
	 *  art. */
	private static void nine(final GuiGraphicsExtractor g, final int w, final int h) {
		// Corners are 10 source px drawn at 5, and the edge slices are 28 source px drawn at 14.
		final int c = 5;
		final int mid = 14;
		/* Corners. */
		region(g, 0, 0, c, c, 0, 0, 10, 10);
		region(g, w - c, 0, c, c, 38, 0, 10, 10);
		region(g, 0, h - c, c, c, 0, 38, 10, 10);
		region(g, w - c, h - c, c, c, 38, 38, 10, 10);
		/* Top and bottom bands, tiled across. */
		tileX(g, c, 0, w - 2 * c, c, 10, 0, 28, 10);
		tileX(g, c, h - c, w - 2 * c, c, 10, 38, 28, 10);
		/* Side edges and fill, in 14px slices down the height. */
		for (int ty = c; ty < h - c; ty += mid) {
			// The last slice is shortened to fit, and its source height is twice that.
			final int th = Math.min(mid, h - c - ty);
			region(g, 0, ty, c, th, 0, 10, 10, th * 2);
			region(g, w - c, ty, c, th, 38, 10, 10, th * 2);
			tileX(g, c, ty, w - 2 * c, th, 10, 10, 28, th * 2);
		}
	}

	/** Tiles a horizontal strip across {@code w}, each tile half the source width on screen. */
	private static void tileX(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h,
		final int u, final int v, final int sw, final int sh) {
		// Steps in screen px of half the source width. With sw 28 and w 30 the tiles are 14, 14
		// and 2, the last taking 4 source px.
		for (int tx = 0; tx < w; tx += sw / 2) {
			final int tw = Math.min(sw / 2, w - tx);
			region(g, x + tx, y, tw, h, u, v, tw * 2, sh);
		}
	}

	/** {@link GuiArt#blit} from the panel sheet, skipping an empty rectangle. */
	private static void region(final GuiGraphicsExtractor g, final int x, final int y, final int w, final int h,
		final int u, final int v, final int sw, final int sh) {
		// A pill narrower than 4 px, or a panel smaller than its corners, yields such rectangles.
		if (w <= 0 || h <= 0) {
			return;
		}
		GuiArt.blit(g, ART, x, y, w, h, u, v, sw, sh, TEX_W, TEX_H);
	}
}
