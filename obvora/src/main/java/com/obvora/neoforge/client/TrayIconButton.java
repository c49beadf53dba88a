/*
 * Draws a rail button showing an icon, an optional badge in the lower right and, after withText, a
 * label beside the icon, while drawLabel paints a separate hover caption. The button starts
 * square; withText widens it, which moves the icon from the centre to a left inset with the label
 * after it.
 */
package com.obvora.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

final class TrayIconButton extends RailButton {
	private final int icon;
	private final String badge;
	private Component inlineLabel;

	TrayIconButton(int x, int y, int size, Component label, int icon, String badge, Button.OnPress action) {
		super(x, y, size, size, label, Kind.PLAIN, action);
		this.icon = icon;
		this.badge = badge;
	}

	/**
	 * Leaves 40 pixels beside the text; the label starts 32 in, so 8 remain on the right.
	 */
	static int widthWithText(Component text) {
		return 40 + TTFonts.width(Minecraft.getInstance().font, TTFonts.Face.BODY, text);
	}

	TrayIconButton withText(Component text) {
		this.inlineLabel = text;
		setWidth(widthWithText(text));
		return this;
	}

	@Override
	protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float partial) {
		ControlArt.button(g, getX(), getY(), getWidth(), getHeight(), active, isHoveredOrFocused());
		// Caps the icon at 20 pixels, so a 24-wide button gets a 14-pixel icon (24 - 10).
		int size = Math.min(20, getWidth() - 10);
		if (!active) {
			GuiArt.setColor(g, 0.55F, 0.55F, 0.55F, 1F);
		}
		NativeTableArt.icon(g, icon,
				getX() + (inlineLabel == null ? (getWidth() - size) / 2 : 7), getY() + (getHeight() - size) / 2, size);
		GuiArt.setColor(g, 1F, 1F, 1F, 1F);
		if (inlineLabel != null) {
			TTFonts.draw(g, Minecraft.getInstance().font, TTFonts.Face.BODY, inlineLabel,
					getX() + 32, getY() + (getHeight() - TTFonts.Face.BODY.capHeight) / 2,
					active ? 0xFFF0D397 : 0xFFAB9570);
		}
		// The badge must be non-null because isEmpty is called on it; an empty string hides it.
		if (!badge.isEmpty()) {
			TTFonts.draw(g, Minecraft.getInstance().font, TTFonts.Face.BODY,
					Component.literal(badge), getX() + getWidth() - 8, getY() + getHeight() - 9, 0xFFF0D397);
		}
	}

	void drawLabel(GuiGraphicsExtractor g, int uiWidth, int uiHeight) {
		if (!visible || !isHoveredOrFocused()) {
			return;
		}
		Font font = Minecraft.getInstance().font;
		int width = Math.min(uiWidth - 4, TTFonts.width(font, TTFonts.Face.BODY, getMessage()) + 16);
		// Centres the caption under the button and keeps it 2 pixels inside the screen: with
		// uiWidth 200, a caption width of 66 and a button centred at 190, the centred x of 157 is
		// clamped to 200 - 66 - 2 = 132.
		int x = Math.max(2, Math.min(uiWidth - width - 2, getX() + getWidth() / 2 - width / 2));
		int y = Math.min(uiHeight - 22, getY() + getHeight() + 3);
		g.fill(x, y, x + width, y + 20, 0xF0242D28);
		TTFonts.draw(g, font, TTFonts.Face.BODY, getMessage(), x + 8, y + 6, 0xFFF2DFB3);
	}
}
