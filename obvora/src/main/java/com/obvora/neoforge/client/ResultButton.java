package com.obvora.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * The result page's buttons, drawn with the result art: primary buttons
 * carry the table icon, the others the board icon, and the label is
 * scaled down to fit beside it.
 */
final class ResultButton extends RailButton {
    /** Fixed height of every result button. */
    static final int HEIGHT = 30;

    private final boolean primary;

    ResultButton(int x, int y, int width, Component label, boolean primary, Button.OnPress action) {
        super(x, y, width, HEIGHT, label, RailButton.Kind.PLAIN, action);
        this.primary = primary;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // The art's state is 2 when disabled, 1 when hovered or focused, and 0 otherwise.
        NativeResultArt.button(graphics, getX(), getY(), getWidth(), getHeight(), primary,
                !active ? 2 : isHoveredOrFocused() ? 1 : 0);
        Font font = Minecraft.getInstance().font;
        int textWidth = TTFonts.width(font, TTFonts.Face.BOLD, getMessage());
        // Shrink the label to fit beside the icon, never enlarge it.
        float fit = Math.min(1f, (getWidth() - 42) / (float) Math.max(1, textWidth));
        // Icon and gap, then the scaled label, centred as one group.
        int groupWidth = 26 + Math.round(textWidth * fit);
        int iconLeft = getX() + (getWidth() - groupWidth) / 2;
        if (!active) {
            // The grey tint is reset before the label so the label keeps its own colour.
            GuiArt.setColor(graphics, 0.55f, 0.55f, 0.55f, 1);
        }
        if (primary) {
            NativeTableArt.icon(graphics, 4, iconLeft, getY() + 5, 18);
        } else {
            NativeResultArt.boardIcon(graphics, iconLeft, getY() + 6, 16);
        }
        GuiArt.setColor(graphics, 1, 1, 1, 1);
        graphics.pose().pushMatrix();
        // Translate comes before scale so the label's origin stays unscaled and its scaled cap
        // height is centred.
        graphics.pose().translate(iconLeft + 26, getY() + (getHeight() - TTFonts.Face.BOLD.capHeight * fit) / 2f - 1);
        graphics.pose().scale(fit, fit);
        TTFonts.draw(graphics, font, TTFonts.Face.BOLD, getMessage(), 0, 0,
                !active ? 0xFFB4B19A : primary ? 0xFF392818 : 0xFFF1DFB4);
        graphics.pose().popMatrix();
        // The underline shows keyboard focus only, not hover.
        if (active && isFocused()) {
            graphics.fill(getX() + 8, getY() + getHeight() - 6,
                    getX() + getWidth() - 8, getY() + getHeight() - 5,
                    primary ? 0xFF65431E : 0xFFEFD699);
        }
    }
}
