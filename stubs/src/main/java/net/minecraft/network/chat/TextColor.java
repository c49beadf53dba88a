// Stand-in for the game's net.minecraft.network.chat.TextColor (not served by any registry).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** An RGB text colour, perhaps named after a legacy format. */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        Integer color = format.getColor();
        return color == null ? null : new TextColor(color, format.getName());
    }

    /** Parses "#RRGGBB" or a legacy colour name; null when invalid. */
    public static TextColor parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // A value wider than six hex digits is cut to its low 24 bits here, whereas the
                // game's parseColor gives an error result for values outside 0 to 0xFFFFFF.
                return fromRgb(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting format = ChatFormatting.getByName(text);
        return format == null ? null : fromLegacyFormat(format);
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format("#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value && java.util.Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return 31 * value + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return serialize();
    }
}
