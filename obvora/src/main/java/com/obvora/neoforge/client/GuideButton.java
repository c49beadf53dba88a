package com.obvora.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;

/** Small selector button: a filled, framed label, or only an outline for step buttons. */
final class GuideButton extends RailButton {
    private final boolean step;
    private boolean selected;

    GuideButton(int x, int y, int w, int h, Component label, boolean step, Button.OnPress action) {
        super(x, y, w, h, label, Kind.PLAIN, action);
        // The label is a copy restyled with the default font and bold off.
        setMessage(label.copy().withStyle(Style.EMPTY
                .withFont(FontDescription.DEFAULT)
                .withBold(false)));
        this.step = step;
    }

    void selected(boolean value) {
        selected = value;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor g, int mouseX, int mouseY, float tick) {
        int x = getX();
        int y = getY();
        int w = getWidth();
        int h = getHeight();
        // The border lights up when selected or when hovered or focused.
        int edge = selected || isHoveredOrFocused() ? 0xFFD9BC70 : 0xFF4D6454;
        // Step buttons draw only four 1-pixel edges, with no fill or text.
        if (step) {
            g.fill(x, y, x + w, y + 1, edge);
            g.fill(x, y + h - 1, x + w, y + h, edge);
            g.fill(x, y, x + 1, y + h, edge);
            g.fill(x + w - 1, y, x + w, y + h, edge);
            return;
        }
        g.fill(x, y, x + w, y + h, edge);
        // The fill is inset by 1 so the edge colour remains as a border.
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, selected ? 0xFF274735 : 0xFF152F24);
        Font font = Minecraft.getInstance().font;
        // (h - 8) / 2 centres an 8-pixel-tall line; the text colour depends on active.
        g.text(font, getMessage(), x + (w - font.width(getMessage())) / 2, y + (h - 8) / 2,
                active ? 0xFFECE4CA : 0xFF7F9685, false);
    }
}
