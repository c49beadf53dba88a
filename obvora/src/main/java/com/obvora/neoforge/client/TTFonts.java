package com.obvora.neoforge.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/**
 * The mod's text faces, all drawn with the {@code default} font.
 *
 * <p>Every centring goes through here: a run is drawn starting half its own measured width before the centre, so each
 * line centres on itself.</p>
 */
public final class TTFonts {
	/** A text face. {@link #capTop} is how far a run is lifted so its cap top lands on the given {@code top}. */
	public enum Face {
		/**
		 * Every face currently carries identical settings.
		 */
		BODY,
		BOLD,
		TITLE;

		/** The font this face draws with. */
		public final Identifier id = Identifier.withDefaultNamespace("default");
		public final Style style = Style.EMPTY
			.withFont(FontDescription.DEFAULT)
			.withBold(false);
		public final int capHeight;
		public final int capTop;

		Face() {
			// Every face gets a cap height of 7 and no lift, so draw() places the run with top
			// unchanged.
			this.capHeight = 7;
			this.capTop = 0;
		}

		/** A component carried onto this face, its styling beyond the face left alone. */
		public MutableComponent apply(final Component text) {
			// Restyles a copy, so the caller's component keeps its own style.
			return text.copy().withStyle(this.style);
		}

		/** A literal, for strings that are not translated. */
		public MutableComponent literal(final String text) {
			return Component.literal(text).withStyle(this.style);
		}
	}

	private TTFonts() {
	}

	/** Draws a component in the face at {@code x} with cap-top at {@code top}; no shadow. */
	public static void draw(final GuiGraphicsExtractor graphics, final Font font, final Face face, final Component text,
		final int x, final int top, final int colour) {
		graphics.text(font, face.apply(text), x, top - face.capTop, colour, false);
	}

	/** Draws a component in the face centred on {@code centreX}, measured in that face. */
	public static void drawCentred(final GuiGraphicsExtractor graphics, final Font font, final Face face, final Component text,
		final int centreX, final int top, final int colour) {
		final Component styled = face.apply(text);
		// Integer halving: a 41 px run starts 20 px left of the centre.
		graphics.text(font, styled, centreX - font.width(styled) / 2, top - face.capTop, colour, false);
	}

	/** Draws with a uniform {@code scale} about {@code (x, top)}; {@code centred} makes {@code x} the centre line. */
	public static void drawScaled(final GuiGraphicsExtractor graphics, final Font font, final Face face, final Component text,
		final float x, final float top, final int colour, final float scale, final boolean centred) {
		graphics.pose().pushMatrix();
		// Translate before scale, so scaling happens about (x, top) and the run is drawn at the
		// origin.
		graphics.pose().translate(x, top);
		graphics.pose().scale(scale, scale);
		if (centred) {
			drawCentred(graphics, font, face, text, 0, 0, colour);
		} else {
			draw(graphics, font, face, text, 0, 0, colour);
		}
		graphics.pose().popMatrix();
	}

	/** A run's width in screen px in the given face. */
	public static int width(final Font font, final Face face, final Component text) {
		return font.width(face.apply(text));
	}
}
