// Stand-in for the game's net.minecraft.server.commands.SetBlockCommand (not served by any registry): only "setblock <x> <y> <z> <block>".
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.block.Block;

/** Sets the default state of a registered block at a loaded position (game masters only). */
public final class SetBlockCommand {
    private static final DynamicCommandExceptionType ERROR_UNKNOWN_BLOCK = new DynamicCommandExceptionType(id ->
            Component.translatableWithFallback("argument.block.id.invalid", "Unknown block type '%s'", id));
    private static final SimpleCommandExceptionType ERROR_FAILED = new SimpleCommandExceptionType(
            Component.translatableWithFallback("commands.setblock.failed", "Could not set the block"));

    private SetBlockCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("setblock")
                .requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .then(Commands.argument("block", StringArgumentType.greedyString())
                                .executes(SetBlockCommand::setBlock))));
    }

    private static int setBlock(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
        // Takes the rest of the line as a plain block id and sets only that block's default state.
        // The game's setblock instead parses a block state argument, with properties and tag data,
        // and takes an optional destroy, keep or replace mode; this stub has neither.
        String name = StringArgumentType.getString(context, "block").trim();
        Identifier id = Identifier.read(name).result().orElseThrow(() -> ERROR_UNKNOWN_BLOCK.create(name));
        if (!BuiltInRegistries.BLOCK.containsKey(id)) throw ERROR_UNKNOWN_BLOCK.create(id);
        Block block = BuiltInRegistries.BLOCK.getValue(id);
        if (!context.getSource().getLevel().setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL)) {
            throw ERROR_FAILED.create();
        }
        context.getSource().sendSuccess(() -> Component.translatableWithFallback("commands.setblock.success",
                "Changed the block at %s, %s, %s", pos.getX(), pos.getY(), pos.getZ()), true);
        return 1;
    }
}
