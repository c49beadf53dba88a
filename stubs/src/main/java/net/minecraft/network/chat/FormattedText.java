// Stand-in for the game's net.minecraft.network.chat.FormattedText (not served by any registry).
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of styled pieces. */
public interface FormattedText {
    /** Stops a visit early. */
    Optional<Object> STOP_ITERATION = Optional.of(Boolean.TRUE);
    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** Visits the plain pieces in order; a non-empty result stops the visit. */
    <T> Optional<T> visit(ContentConsumer<T> consumer);

    /** Visits the pieces with their styles, each merged over the given parent style. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        StringBuilder out = new StringBuilder();
        visit(text -> {
            out.append(text);
            return Optional.empty();
        });
        return out.toString();
    }

    static FormattedText of(String text) {
        return of(text, Style.EMPTY);
    }

    static FormattedText of(String text, Style style) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
                return consumer.accept(style.applyTo(parent), text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText part : parts) {
                    Optional<T> result = part.visit(consumer);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : parts) {
                    Optional<T> result = part.visit(consumer, style);
                    if (result.isPresent()) return result;
                }
                return Optional.empty();
            }
        };
    }

    /** Receives plain pieces. */
    @FunctionalInterface
    interface ContentConsumer<T> {
        Optional<T> accept(String text);
    }

    /** Receives styled pieces. */
    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
