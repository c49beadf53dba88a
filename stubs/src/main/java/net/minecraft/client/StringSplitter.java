// Stand-in for the game's net.minecraft.client.StringSplitter (not served by any registry).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;

/** Wraps text into lines no wider than a width, breaking after spaces where it can. */
public final class StringSplitter {
    private final ToIntFunction<String> width;

    public StringSplitter(ToIntFunction<String> width) {
        this.width = width;
    }

    /** The lines of the text wrapped to the width; each line keeps the text only. */
    public List<FormattedText> splitLines(FormattedText text, int maxWidth, Style style) {
        List<FormattedText> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) {
            lines.add(Component.literal(line));
        }
        return lines;
    }

    /** The longest start of the text that fits in the width. */
    public String plainHeadByWidth(String text, int maxWidth, Style style) {
        return text.substring(0, fittingLength(text, maxWidth));
    }

    /** How many chars of the text, from its start, fit in the width. */
    private int fittingLength(String text, int maxWidth) {
        int end = 0;
        while (end < text.length()) {
            int next = text.offsetByCodePoints(end, 1);
            if (width.applyAsInt(text.substring(0, next)) > maxWidth) {
                break;
            }
            end = next;
        }
        return end;
    }

    /**
     * Splits at line breaks (an empty text gives no lines), then wraps each paragraph: a line ends at its last space that fits
     * (the space is dropped), or mid-word when a single word is wider than the line.
     */
    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        if (text.isEmpty()) {
            return lines;
        }
        for (String paragraph : text.split("\n", -1)) {
            String rest = paragraph;
            while (width.applyAsInt(rest) > maxWidth) {
                int fit = Math.max(1, fittingLength(rest, maxWidth));
                int space = rest.lastIndexOf(' ', fit);
                int cut = space > 0 ? space : fit;
                lines.add(rest.substring(0, cut));
                rest = rest.substring(cut);
                if (rest.startsWith(" ")) {
                    rest = rest.substring(1);
                }
            }
            lines.add(rest);
        }
        return lines;
    }
}
