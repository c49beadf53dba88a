// Stand-in for the game's net.minecraft.commands.Commands (not served by any registry).
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.SetBlockCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The server's command dispatcher, and the builders commands are made with. */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;
    private static final Logger LOGGER = LoggerFactory.getLogger(Commands.class);

    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /** A dispatcher with the game's own commands that the stand-in offers (setblock). */
    public Commands() {
        // Only setblock is registered here. The game's Commands constructor registers every
        // built-in command for the chosen command selection and build context.
        SetBlockCommand.register(dispatcher);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs a command line (a leading '/' is dropped); errors go to the source as failures. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(line, source), line);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getContext().getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int cursor = Math.min(e.getInput().length(), e.getCursor());
                ErrorContext context = new ErrorContext(e.getInput(), cursor);
                source.sendFailure(context.component());
            }
        } catch (RuntimeException e) {
            // In the game, the failure message shows the exception's message on hover. Here that
            // message only goes to the log.
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.translatableWithFallback("command.failed",
                    "The command failed with an unexpected error"));
        }
    }

    /** Which kind of server a command set is made for. */
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }

    /** The ten characters before an error, then the rest underlined, then "<--[HERE]". */
    private record ErrorContext(String input, int cursor) {
        Component component() {
            // Unlike the game, this gray text has no click action that puts the command back into
            // the chat input.
            var text = Component.empty().withStyle(ChatFormatting.GRAY);
            if (cursor > 10) text.append("...");
            text.append(input.substring(Math.max(0, cursor - 10), cursor));
            if (cursor < input.length()) {
                text.append(Component.literal(input.substring(cursor)).withStyle(ChatFormatting.RED, ChatFormatting.UNDERLINE));
            }
            text.append(Component.translatableWithFallback("command.context.here",
                    "<--[HERE]").withStyle(ChatFormatting.RED, ChatFormatting.ITALIC));
            return text;
        }
    }
}
