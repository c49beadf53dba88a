package com.obvora.neoforge.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * Buttons drawn as opaque colour planes: a square border, a gradient face
 * and a lip along the bottom. {@link Kind} picks the colours.
 */
public class RailButton extends Button {
    /** A button's colour plan: face fills, border, lip, label. */
    public enum Kind {
        /**
         * Arguments are top, bottom, border, lip, text. Top equals bottom here, so the face is
         * flat.
         */
        GOLD(0xFFD6D5B8, 0xFFD6D5B8, 0xFF8B997B, 0xFFBBC0A2, 0xFF193A2E),
        PLAIN(0xFF234638, 0xFF234638, 0xFF749082, 0xFF193A2E, 0xFFF3E9D2),
        WARN(0xFF713E3E, 0xFF713E3E, 0xFFB48277, 0xFF512F32, 0xFFFFF3E8);

        final int top;
        final int bottom;
        final int border;
        final int lip;
        final int text;

        Kind(int top, int bottom, int border, int lip, int text) {
            this.top = top;
            this.bottom = bottom;
            this.border = border;
            this.lip = lip;
            this.text = text;
        }
    }

    private static final int BORDER = 2;
    private static final int LIP = 2;
    /**
     * Hover is a faint white wash over the face. Disabled is a dark veil over the whole button.
     */
    private static final int HOVER = 0x28FFFFFF;
    private static final int DISABLED = 0x8C28352F;

    private final Kind kind;

    public RailButton(int x, int y, int width, int height, Component label, Kind kind, Button.OnPress onPress) {
        // The message is the label in the bold face.
        super(x, y, width, height, TTFonts.Face.BOLD.apply(label), onPress, DEFAULT_NARRATION);
        this.kind = kind;
    }

    /**
     * The width a label needs at the given padding on each side.
     */
    public static int widthFor(Component label, int padding) {
        Minecraft minecraft = Minecraft.getInstance();
        // Padding counts on both sides, so a 40-pixel label at 8 gives 56.
        return TTFonts.width(minecraft.font, TTFonts.Face.BOLD, label) + 2 * padding;
    }

    @Override
    protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        int x0 = getX();
        int y0 = getY();
        int x1 = x0 + width;
        int y1 = y0 + height;
        // Paint order matters: the border first, then the face inset by BORDER, then the lip as
        // the face's last LIP rows.
        graphics.fill(x0, y0, x1, y1, kind.border);
        graphics.fillGradient(x0 + BORDER, y0 + BORDER, x1 - BORDER, y1 - BORDER, kind.top, kind.bottom);
        graphics.fill(x0 + BORDER, y1 - BORDER - LIP, x1 - BORDER, y1 - BORDER, kind.lip);
        if (active && isHoveredOrFocused()) {
            graphics.fill(x0 + BORDER, y0 + BORDER, x1 - BORDER, y1 - BORDER, HOVER);
        }
        Font font = Minecraft.getInstance().font;
        int textWidth = font.width(getMessage());
        // Centre the capitals in the face above the bottom lip.
        int capTop = y0 + (height - BORDER - TTFonts.Face.BOLD.capHeight) / 2;
        graphics.text(font, getMessage(), x0 + (width - textWidth) / 2, capTop - TTFonts.Face.BOLD.capTop,
                kind.text, false);
        // The veil paints last so it also dims the label.
        if (!active) {
            graphics.fill(x0, y0, x1, y1, DISABLED);
        }
    }
}
