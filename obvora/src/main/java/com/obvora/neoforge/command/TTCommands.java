/*
 * Registers gamemaster-level subcommands under obvora that act on the game table block entity at a
 * loaded position. show prints its game id, move count and encoded state, and position loads a
 * state string. deal starts a named game with a seed, seat puts a player in seat 1 to 4, and solo
 * sets the calling player up to play 2 to 4 hands. chunkprobe only reports whether a chunk is
 * already resident. Each table command resolves the position with getLoadedBlockPos, looks up the
 * table through table(), and returns 1 on success or 0 after a failure message.
 */
package com.obvora.neoforge.command;

import com.obvora.core.game.Games;
import com.obvora.core.game.Player;
import com.obvora.neoforge.ObvoRa;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;

/** Server-side loaded block-entity maintenance commands. */
public final class TTCommands {
	private TTCommands() {}

	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		dispatcher.register(Commands.literal("obvora")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				// Diagnostic-only chunk probe; loads no data or requests chunks.
				.then(Commands.literal("chunkprobe")
						.then(Commands.argument("x", IntegerArgumentType.integer())
								.then(Commands.argument("z", IntegerArgumentType.integer())
										.executes(context -> {
											// x and z are chunk coordinates, not block
											// coordinates.
											int cx = IntegerArgumentType.getInteger(context, "x");
											int cz = IntegerArgumentType.getInteger(context, "z");
											// getChunkNow returns only a chunk that is already
											// loaded and never generates or loads one, so probing
											// leaves chunk state as it was.
											boolean resident = context.getSource().getLevel().getChunkSource()
													.getChunkNow(cx, cz) != null;
											String line = "ChunkProbe " + context.getSource().getLevel().dimension().identifier()
													+ " " + cx + "," + cz + " resident=" + resident;
											ObvoRa.LOGGER.info(line);
											context.getSource().sendSuccess(() -> net.minecraft.network.chat.Component.literal(line), false);
											// The result is 1 for a resident chunk and 0
											// otherwise, and the same line goes to the server log
											// and the caller.
											return resident ? 1 : 0;
										}))))
				.then(Commands.literal("show")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.executes(TTCommands::show)))
				.then(Commands.literal("position")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.then(Commands.argument("state", StringArgumentType.greedyString())
										.executes(TTCommands::position))))
				.then(Commands.literal("deal")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.then(Commands.argument("game", StringArgumentType.word())
										.suggests((context, builder) -> SharedSuggestionProvider.suggest(Games.ids(), builder))
								.then(Commands.argument("seed", LongArgumentType.longArg())
										.executes(TTCommands::deal)))))
				.then(Commands.literal("seat")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.then(Commands.argument("seat", IntegerArgumentType.integer(1, 4))
										.then(Commands.argument("player", EntityArgument.player())
												.executes(TTCommands::seat)))))
				.then(Commands.literal("solo")
						.then(Commands.argument("pos", BlockPosArgument.blockPos())
								.then(Commands.argument("hands", IntegerArgumentType.integer(2, 4))
										.executes(TTCommands::solo)))));
	}

	/**
	 * Returns null after sending a not_a_table failure, so every caller must stop and return 0 on
	 * null.
	 */
	private static GameTableBlockEntity table(CommandContext<CommandSourceStack> context, BlockPos pos) {
		if (context.getSource().getLevel().getBlockEntity(pos) instanceof GameTableBlockEntity table) return table;
		context.getSource().sendFailure(message("not_a_table", pos.toShortString())); return null;
	}

	private static Component message(String key, Object... args) {
		// These keys use the command.obvora prefix with no fallback text, unlike the board_saves
		// messages.
		return Component.translatable("command.obvora." + key, args);
	}

	private static int show(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		// getLoadedBlockPos throws a CommandSyntaxException for unloaded or out-of-world
		// positions, so no table lookup forces a chunk to load.
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
		GameTableBlockEntity table = table(context, pos); if (table == null) return 0;
		context.getSource().sendSuccess(() -> message("show", table.rules().id(), pos.toShortString(), table.moveCount(), table.encoded()), false);
		return 1;
	}

	private static int position(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
		// state is a greedy string, so it takes the rest of the input, spaces included.
		String state = StringArgumentType.getString(context, "state");
		GameTableBlockEntity table = table(context, pos); if (table == null) return 0;
		// setPosition returning false leaves the failure message to report the rules id and the
		// rejected string.
		if (!table.setPosition(state)) { context.getSource().sendFailure(message("bad_position", table.rules().id(), state)); return 0; }
		context.getSource().sendSuccess(() -> message("position_set", pos.toShortString(), table.rules().id()), true);
		return 1;
	}

	private static int deal(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
		String game = StringArgumentType.getString(context, "game");
		long seed = LongArgumentType.getLong(context, "seed");
		GameTableBlockEntity table = table(context, pos); if (table == null) return 0;
		if (!table.deal(game, seed)) { context.getSource().sendFailure(message("cannot_deal", pos.toShortString(), game)); return 0; }
		// true broadcasts the deal to other operators, as with position, seat and solo.
		context.getSource().sendSuccess(() -> message("dealt", game, pos.toShortString(), seed), true);
		return 1;
	}

	private static int solo(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
		int hands = IntegerArgumentType.getInteger(context, "hands");
		// solo needs a player as the source; from the console or a command block this throws
		// before the table is looked up.
		ServerPlayer player = context.getSource().getPlayerOrException();
		GameTableBlockEntity table = table(context, pos); if (table == null) return 0;
		// hands is already limited to 2 to 4 by the argument type; setSolo can still refuse, which
		// reports cannot_solo.
		if (!table.setSolo(player, true, hands)) {
			context.getSource().sendFailure(message("cannot_solo", pos.toShortString())); return 0;
		}
		context.getSource().sendSuccess(() -> message("solo", pos.toShortString(), hands), true);
		return 1;
	}

	private static int seat(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
		BlockPos pos = BlockPosArgument.getLoadedBlockPos(context, "pos");
		int seat = IntegerArgumentType.getInteger(context, "seat");
		ServerPlayer target = EntityArgument.getPlayer(context, "player");
		GameTableBlockEntity table = table(context, pos); if (table == null) return 0;
		// Seats are one-based for users and zero-based for Player.of, so seat 3 becomes
		// Player.of(2).
		if (!table.sit(target, Player.of(seat - 1))) { context.getSource().sendFailure(message("cannot_seat", seat, pos.toShortString())); return 0; }
		// The success message names the seated player by game profile name, not by display name.
		context.getSource().sendSuccess(() -> message("seated", target.getGameProfile().name(), seat, pos.toShortString()), true);
		return 1;
	}
}
