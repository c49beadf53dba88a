package com.obvora.neoforge.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

/** Base class for the ported screens. */
abstract class PortScreen extends Screen {
    /**
     * This only passes the title through to the screen superclass.
     */
    protected PortScreen(Component title) { super(title); }

    /** A press of {@code button} at a point, with no modifiers, as the widgets take it. */
    static MouseButtonEvent mouse(double x, double y, int button) {
        return new MouseButtonEvent(x, y, new MouseButtonInfo(button, 0));
    }

    // The click being handed on, so that a fall-through keeps its modifiers and double-click flag.
    private MouseButtonEvent clickEvent;
    private boolean clickDouble;

    // The game's input events are handed to the coordinate forms the ported screens override;
    // those forms fall back to the game's handling.
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        clickEvent = event;
        clickDouble = doubleClick;
        try {
            return mouseClicked(event.x(), event.y(), event.button());
        } finally {
            clickEvent = null;
        }
    }

    public boolean mouseClicked(double x, double y, int button) {
        MouseButtonEvent event = clickEvent;
        clickEvent = null;
        if (event != null && event.x() == x && event.y() == y && event.button() == button) {
            return super.mouseClicked(event, clickDouble);
        }
        return super.mouseClicked(mouse(x, y, button), false);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        return mouseReleased(event.x(), event.y(), event.button());
    }

    public boolean mouseReleased(double x, double y, int button) {
        return super.mouseReleased(mouse(x, y, button));
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        return mouseDragged(event.x(), event.y(), event.button(), dragX, dragY);
    }

    public boolean mouseDragged(double x, double y, int button, double dragX, double dragY) {
        return super.mouseDragged(mouse(x, y, button), dragX, dragY);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        return keyPressed(event.key(), event.scancode(), event.modifiers());
    }

    public boolean keyPressed(int key, int scancode, int modifiers) {
        return super.keyPressed(new KeyEvent(key, scancode, modifiers));
    }
}
