// Stand-in for the game's net.minecraft.network.chat.MutableComponent (not served by any registry).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/** A component whose style and siblings can be changed. */
public final class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    private MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    static MutableComponent ofLiteral(String text) {
        return new MutableComponent(Objects.requireNonNull(text), null, null, null);
    }

    static MutableComponent ofTranslatable(String key, String fallback, Object[] args) {
        Object[] kept = args == null ? new Object[0] : args.clone();
        return new MutableComponent(null, Objects.requireNonNull(key), fallback, kept);
    }

    /** Literal text, or null for a translatable component. */
    public String getLiteralText() {
        return text;
    }

    /** Translation key, or null for a literal component. */
    public String getTranslationKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args == null ? new Object[0] : args.clone();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return Collections.unmodifiableList(siblings);
    }

    /** The template is the language's text for the key, else the fallback, else the key; %s and %n$s take the args. */
    @Override
    public String getOwnString() {
        if (text != null) return text;
        return format(Language.getInstance().getOrDefault(key, fallback != null ? fallback : key), args);
    }

    /**
     * Unlike the game's translatable text, which shows the whole template unformatted when it
     * meets an unknown specifier or an argument index outside the args, this stub keeps an unknown
     * % sequence as written and puts an empty string in place of a missing argument.
     */
    private static String format(String template, Object[] args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c != '%' || i + 1 >= template.length()) {
                out.append(c);
                continue;
            }
            char d = template.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's') {
                out.append(argString(args, next++));
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < template.length() && Character.isDigit(template.charAt(j))) j++;
                if (j + 1 < template.length() && template.charAt(j) == '$' && template.charAt(j + 1) == 's') {
                    out.append(argString(args, Integer.parseInt(template.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static String argString(Object[] args, int index) {
        if (index < 0 || index >= args.length) return "";
        Object arg = args[index];
        if (arg instanceof Component component) return component.getString();
        return String.valueOf(arg);
    }

    @Override
    public MutableComponent plainCopy() {
        // This copy keeps the style, unlike the game's plainCopy, which gives only the contents
        // with an empty style and no siblings.
        MutableComponent copy = new MutableComponent(text, key, fallback, args == null ? null : args.clone());
        copy.style = style;
        return copy;
    }

    public MutableComponent setStyle(Style newStyle) {
        this.style = Objects.requireNonNull(newStyle);
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(Objects.requireNonNull(sibling));
        return this;
    }

    public MutableComponent append(String literal) {
        return append(Component.literal(literal));
    }

    /** The given style over the current one. */
    public MutableComponent withStyle(Style over) {
        return setStyle(over.applyTo(style));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        return setStyle(style.applyFormats(formats));
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return setStyle(style.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return setStyle(style.withColor(rgb));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent other && Objects.equals(text, other.text) && Objects.equals(key, other.key)
                && Objects.equals(fallback, other.fallback) && Arrays.equals(args, other.args)
                && style.equals(other.style) && siblings.equals(other.siblings);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, fallback, Arrays.hashCode(args), style, siblings);
    }

    @Override
    public String toString() {
        String contents = text != null ? "literal{" + text + "}"
                : "translation{key='" + key + "', fallback=" + fallback + ", args=" + Arrays.toString(args) + "}";
        return contents + (style.isEmpty() ? "" : "[style=" + style + "]")
                + (siblings.isEmpty() ? "" : "[siblings=" + siblings + "]");
    }
}
