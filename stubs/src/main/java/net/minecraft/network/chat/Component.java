// Stand-in for the game's net.minecraft.network.chat.Component (not served by any registry).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: its own contents (literal or translatable), a style, and appended siblings. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** The text of this component alone, without siblings (translations resolved). */
    String getOwnString();

    /** A copy of the contents and style, without siblings. */
    MutableComponent plainCopy();

    /** A deep-enough copy that can be changed without changing this one. */
    default MutableComponent copy() {
        MutableComponent copy = plainCopy();
        for (Component sibling : getSiblings()) copy.append(sibling.copy());
        return copy;
    }

    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> own = consumer.accept(getOwnString());
        if (own.isPresent()) return own;
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> own = consumer.accept(style, getOwnString());
        if (own.isPresent()) return own;
        for (Component sibling : getSiblings()) {
            Optional<T> result = sibling.visit(consumer, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    /** The styled text as a sequence of code points. */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        visit((style, text) -> {
            parts.add(FormattedCharSequence.forward(text, style));
            return Optional.empty();
        }, Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.ofLiteral(text);
    }

    static MutableComponent empty() {
        return MutableComponent.ofLiteral("");
    }

    static Component nullToEmpty(String text) {
        return text == null ? empty() : literal(text);
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.ofTranslatable(key, null, new Object[0]);
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.ofTranslatable(key, null, args);
    }

    static MutableComponent translatableWithFallback(String key, String fallback) {
        return MutableComponent.ofTranslatable(key, fallback, new Object[0]);
    }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.ofTranslatable(key, fallback, args);
    }
}
