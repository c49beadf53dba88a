// Stand-in for the game's net.minecraft.commands.arguments.UuidArgument (not served by any registry).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.network.chat.Component;

/** A UUID in its usual hyphenated hex form. */
public final class UuidArgument implements ArgumentType<UUID> {
    public static final SimpleCommandExceptionType ERROR_INVALID_UUID =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.uuid.invalid",
                    "Not a valid UUID"));

    private UuidArgument() {
    }

    public static UuidArgument uuid() {
        return new UuidArgument();
    }

    public static UUID getUuid(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    /**
     * This stub gives no examples, so Brigadier's empty default applies, unlike the game's class,
     * which lists a sample UUID.
     */
    @Override
    public UUID parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        while (reader.canRead() && isUuidChar(reader.peek())) reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        try {
            if (text.chars().filter(c -> c == '-').count() != 4) throw new IllegalArgumentException(text);
            return UUID.fromString(text);
        } catch (IllegalArgumentException e) {
            reader.setCursor(start);
            throw ERROR_INVALID_UUID.createWithContext(reader);
        }
    }

    private static boolean isUuidChar(char c) {
        return c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F' || c == '-';
    }
}
