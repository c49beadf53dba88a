package com.obvora.neoforge.client;

import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4185;

/** Small selector button: a filled, framed label, or only an outline for step buttons. */
final class GuideButton extends RailButton {
    private final boolean step;
    private boolean selected;

    GuideButton(int x, int y, int w, int h, class_2561 label, boolean step, class_4185.class_4241 action) {
        super(x, y, w, h, label, Kind.PLAIN, action);
        // The label is a copy restyled with field_24359 and bold off.
        method_25355(label.method_27661().method_27696(class_2583.field_24360
                .method_27704(class_2583.field_24359)
                .method_10982(false)));
        this.step = step;
    }

    void selected(boolean value) {
        selected = value;
    }

    @Override
    protected void method_48579(class_332 g, int mouseX, int mouseY, float tick) {
        int x = method_46426();
        int y = method_46427();
        int w = method_25368();
        int h = method_25364();
        // The border lights up when selected or when method_25367 is true.
        int edge = selected || method_25367() ? 0xFFD9BC70 : 0xFF4D6454;
        // Step buttons draw only four 1-pixel edges, with no fill or text.
        if (step) {
            g.method_25294(x, y, x + w, y + 1, edge);
            g.method_25294(x, y + h - 1, x + w, y + h, edge);
            g.method_25294(x, y, x + 1, y + h, edge);
            g.method_25294(x + w - 1, y, x + w, y + h, edge);
            return;
        }
        g.method_25294(x, y, x + w, y + h, edge);
        // The fill is inset by 1 so the edge colour remains as a border.
        g.method_25294(x + 1, y + 1, x + w - 1, y + h - 1, selected ? 0xFF274735 : 0xFF152F24);
        class_327 font = class_310.method_1551().field_1772;
        // (h - 8) / 2 centres an 8-pixel-tall line; the text colour depends on field_22763.
        g.method_51439(font, method_25369(), x + (w - font.method_27525(method_25369())) / 2, y + (h - 8) / 2,
                field_22763 ? 0xFFECE4CA : 0xFF7F9685, false);
    }
}
