// Stand-in for the game's net.minecraft.util.FormattedCharSink (not served by any registry).
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Receives styled code points one at a time; returns false to stop. */
@FunctionalInterface
public interface FormattedCharSink {
    boolean accept(int position, Style style, int codePoint);
}
