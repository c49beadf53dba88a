// Stand-in for the game's net.minecraft.commands.arguments.EntityArgument (not served by any registry).
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/** A player by name, by UUID, or by selector (@s, @p, @r; @a where several are allowed). */
public final class EntityArgument implements ArgumentType<EntitySelector> {
    public static final SimpleCommandExceptionType ERROR_NOT_SINGLE_PLAYER =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.player.toomany",
                    "Only one player is allowed here"));
    public static final SimpleCommandExceptionType ERROR_ONLY_PLAYERS_ALLOWED =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.player.entities",
                    "Only players are allowed here"));
    public static final SimpleCommandExceptionType NO_PLAYERS_FOUND =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.notfound.player",
                    "No player was found"));
    public static final SimpleCommandExceptionType ERROR_UNKNOWN_SELECTOR =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.selector.unknown",
                    "Unknown selector"));
    public static final SimpleCommandExceptionType ERROR_INVALID_NAME =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.entity.invalid",
                    "Not a valid name or UUID"));

    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead() && reader.peek() == '@') {
            reader.skip();
            if (!reader.canRead()) throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
            char c = reader.read();
            EntitySelector.Kind kind = switch (c) {
                case 's' -> EntitySelector.Kind.SELF;
                case 'p' -> EntitySelector.Kind.NEAREST;
                case 'r' -> EntitySelector.Kind.RANDOM;
                case 'a' -> EntitySelector.Kind.ALL;
                case 'e' -> null;
                default -> {
                    reader.setCursor(start);
                    throw ERROR_UNKNOWN_SELECTOR.createWithContext(reader);
                }
            };
            if (kind == null) {
                reader.setCursor(start);
                throw ERROR_ONLY_PLAYERS_ALLOWED.createWithContext(reader);
            }
            if (single && kind == EntitySelector.Kind.ALL) {
                reader.setCursor(start);
                throw ERROR_NOT_SINGLE_PLAYER.createWithContext(reader);
            }
            // Only the bare selector is read here, and an option list such as "[limit=1]" after it
            // stays unread. The game parses those options.
            return new EntitySelector(kind, null, null);
        }
        while (reader.canRead() && reader.peek() != ' ') reader.skip();
        String text = reader.getString().substring(start, reader.getCursor());
        if (text.isEmpty() || text.length() > 36) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME.createWithContext(reader);
        }
        try {
            if (text.length() == 36) return new EntitySelector(EntitySelector.Kind.UUID, null, UUID.fromString(text));
        } catch (IllegalArgumentException notUuid) {
            // an ordinary name
        }
        if (text.length() > 16) {
            reader.setCursor(start);
            throw ERROR_INVALID_NAME.createWithContext(reader);
        }
        return new EntitySelector(EntitySelector.Kind.NAME, text, null);
    }
}
