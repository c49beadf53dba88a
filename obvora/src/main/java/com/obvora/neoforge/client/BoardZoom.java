package com.obvora.neoforge.client;

import com.obvora.core.ui.BoardViewport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.lwjgl.glfw.GLFW;

/** Zoom and pan for board screens. Ctrl+wheel zooms at the cursor; the +/- keys
 * and the on-screen buttons zoom about the centre; 0 or the 1:1 button resets;
 * middle-drag or Alt+arrows pan. */
final class BoardZoom {
    /**
     * The viewport holds the zoom and pan state that every method here reads and changes.
     */
    final BoardViewport view = new BoardViewport();

    /** Clamps the scissor to the board rectangle (corners x0,y0 to x1,y1) in
     * screen pixels, so zoomed-in content stays inside the board. Call before
     * begin(). */
    void scissor(GuiGraphicsExtractor g, double x0, double y0, double x1, double y1) {
        g.enableScissor((int) Math.floor(view.screenX(x0)), (int) Math.floor(view.screenY(y0)),
                (int) Math.ceil(view.screenX(x1)), (int) Math.ceil(view.screenY(y1)));
    }

    /**
     * Translating before scaling puts a board point p at pan + zoom·p, so the pan stays in screen
     * pixels. Scaling first would multiply the pan too. Each begin() needs a matching end().
     */
    void begin(GuiGraphicsExtractor g) {
        g.pose().pushMatrix();
        g.pose().translate((float) view.panX(), (float) view.panY());
        g.pose().scale((float) view.zoom(), (float) view.zoom());
    }

    /** Pops the zoom transform, then draws the zoom buttons and readout in
     * SCREEN space so they keep their size at every zoom level. */
    void end(GuiGraphicsExtractor g, Font font, int width, int height, int mouseX, int mouseY) {
        g.pose().popMatrix();
        // There are three 26×20 buttons on a 22-pixel pitch, the column starting 32 pixels above
        // the vertical centre. For example, a height of 240 puts them at y 88, 110 and 132.
        int bx = width - 32, by = height / 2 - 32;
        for (int i = 0; i < 3; i++) {
            boolean h = mouseX >= bx && mouseX < bx + 26 && mouseY >= by + i * 22 && mouseY < by + i * 22 + 20;
            ControlArt.button(g, bx, by + i * 22, 26, 20, true, h);
            GuiArt.centered(g, font, i == 0 ? "+" : i == 1 ? "1:1" : "-", bx + 13, by + i * 22 + 6, 0xFFF3E9D2);
        }
        // The hover zone is 64 pixels tall (3·22 − 2) and has no right bound, so it reaches to the
        // screen edge.
        if (mouseX >= bx && mouseY >= by && mouseY < by + 64)
            drawText(g, font, (int) Math.round(view.zoom() * 100) + "% · +/- zoom · 0 reset · Alt+arrows pan",
                    width, by);
    }

    /**
     * The box ends 34 pixels from the right edge, just left of the button column, and the text is
     * inset 4 pixels inside it.
     */
    private static void drawText(GuiGraphicsExtractor g, Font f, String s, int w, int by) {
        int sw = f.width(s);
        g.fill(w - sw - 42, by - 22, w - 34, by - 6, 0xF2183027);
        g.text(f, s, w - sw - 38, by - 18, 0xFFF3E9D2, false);
    }

    /** Consumes clicks on the zoom buttons, and every middle click, since the
     * middle mouse button belongs to panning. */
    boolean click(double mouseX, double mouseY, int button, int width, int height) {
        // A middle click is consumed before the hit test, wherever it lands.
        if (button == 2) return true;
        int bx = width - 32, by = height / 2 - 32;
        if (mouseX < bx || mouseX >= bx + 26 || mouseY < by || mouseY >= by + 64) return false;
        if (button == 0) {
            // The 2-pixel gaps belong to the button above. For example, an offset of 21 gives 0.
            // The bounds check keeps the index between 0 and 2.
            int idx = (int) (mouseY - by) / 22;
            if (idx == 1) view.reset();
            else view.change(idx == 0 ? 0.25 : -0.25, width / 2.0, height / 2.0, width, height);
        }
        return true;
    }

    boolean key(int key, int modifiers, int width, int height) {
        if (key == GLFW.GLFW_KEY_0 || key == GLFW.GLFW_KEY_KP_0) {
            view.reset();
            return true;
        }
        if (key == GLFW.GLFW_KEY_EQUAL || key == GLFW.GLFW_KEY_KP_ADD
                || key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT) {
            view.change(key == GLFW.GLFW_KEY_MINUS || key == GLFW.GLFW_KEY_KP_SUBTRACT
                    ? -0.25 : 0.25, width / 2.0, height / 2.0, width, height);
            return true;
        }
        // This relies on the GLFW key codes RIGHT, LEFT, DOWN and UP being consecutive. Right and
        // down pass negative deltas.
        if ((modifiers & GLFW.GLFW_MOD_ALT) != 0 && key >= GLFW.GLFW_KEY_RIGHT && key <= GLFW.GLFW_KEY_UP) {
            view.pan(key == GLFW.GLFW_KEY_RIGHT ? -30 : key == GLFW.GLFW_KEY_LEFT ? 30 : 0,
                    key == GLFW.GLFW_KEY_DOWN ? -30 : key == GLFW.GLFW_KEY_UP ? 30 : 0, width, height);
            return true;
        }
        return false;
    }

    /** Ctrl+wheel zooms at the cursor; plain wheel stays with non-zoom panels. */
    boolean scroll(double mouseX, double mouseY, double verticalAmount, int width, int height) {
        boolean control = Minecraft.getInstance().hasControlDown();
        if (!control) return false;
        // Signum makes every wheel event one 0.25 step, whatever its size. An amount of zero
        // changes nothing but is still consumed.
        view.change(Math.signum(verticalAmount) * 0.25, mouseX, mouseY, width, height);
        return true;
    }

    boolean drag(int button, double dx, double dy, int width, int height) {
        if (button != GLFW.GLFW_MOUSE_BUTTON_MIDDLE) return false;
        view.pan(dx, dy, width, height);
        return true;
    }
}
