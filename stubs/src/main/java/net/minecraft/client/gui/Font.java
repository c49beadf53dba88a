// Stand-in for the game's net.minecraft.client.gui.Font (not served by any registry).
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

/**
 * Measures text with one fixed advance per character, and wraps text to widths with that measure.
 * No glyphs are drawn.
 */
public final class Font {
    /** The advance of every character, in GUI pixels. */
    private static final int CHAR_WIDTH = 6;
    private final StringSplitter splitter = new StringSplitter(this::width);

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        return width(FormattedCharSequence.toPlainString(text));
    }

    /** The longest start of the text that fits in the width. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        return splitter.plainHeadByWidth(text, maxWidth, Style.EMPTY);
    }

    /** The text wrapped to the width, one sequence per line. */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (FormattedText line : splitter.splitLines(text, maxWidth, Style.EMPTY)) {
            lines.add(FormattedCharSequence.forward(line.getString(), Style.EMPTY));
        }
        return lines;
    }

    public StringSplitter getSplitter() {
        return splitter;
    }
}
