/*
 * Adds a board_saves branch under the obvora command for gamemaster-level operators to view and
 * delete the saved-board records that BoardGameSaves holds for the source's level. stats reports
 * the record count, list shows one page of summaries, and inspect prints one summary by UUID.
 * remove deletes a record only when the literal confirm follows the id. Each branch returns the
 * number of records or entries shown, or 1 and 0 for success and failure. Messages go through
 * text, which uses translation keys with English fallbacks.
 */
package com.obvora.neoforge.command;

import com.obvora.neoforge.block.BoardGameSaves;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.UuidArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.permissions.Permissions;

/** Server-wide administration for persistent saved-board records. */
public final class BoardSaveCommands {
	private BoardSaveCommands() {}

	/** Registers additional maintenance operations under the existing root. */
	public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
		// This shares the obvora root with the other table commands. The permission check is
		// repeated on board_saves so the subtree keeps it whichever registration created the root.
		dispatcher.register(Commands.literal("obvora")
				.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
				.then(Commands.literal("board_saves")
						.requires(source -> source.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
						.then(Commands.literal("stats").executes(context -> {
							// The record count is both the message and the command result, so an
							// empty store returns 0.
							BoardGameSaves saves = BoardGameSaves.get(context.getSource().getLevel());
							context.getSource().sendSuccess(() -> text("count",
									"Saved board records: %s", saves.size()), false);
							return saves.size();
						}))
						.then(Commands.literal("list")
								.executes(context -> list(context.getSource(), 0))
								.then(Commands.argument("page", IntegerArgumentType.integer(1))
										.executes(context -> list(context.getSource(),
												IntegerArgumentType.getInteger(context, "page") - 1))))
						.then(Commands.literal("inspect").then(Commands.argument("id", UuidArgument.uuid())
								.executes(context -> {
									BoardGameSaves.Summary summary = BoardGameSaves.get(context.getSource().getLevel())
											.summary(UuidArgument.getUuid(context, "id"));
									if (summary == null) {
										context.getSource().sendFailure(text("missing", "Saved board record not found."));
										return 0;
									}
									show(context.getSource(), summary);
									return 1;
								})))
						.then(Commands.literal("remove").then(Commands.argument("id", UuidArgument.uuid())
								.then(Commands.literal("confirm").executes(context -> {
									UUID id = UuidArgument.getUuid(context, "id");
									boolean removed = BoardGameSaves.get(context.getSource().getLevel()).remove(id);
									if (!removed) {
										context.getSource().sendFailure(text("missing", "Saved board record not found."));
										return 0;
									}
									// Passing true broadcasts the removal to other operators and
									// the server log, unlike the read-only branches.
									context.getSource().sendSuccess(() -> text("removed",
											"Removed saved board %s. Any item referencing it can no longer restore that game.",
											id.toString()), true);
									return 1;
								}))))));
	}

	private static int list(CommandSourceStack source, int page) {
		BoardGameSaves saves = BoardGameSaves.get(source.getLevel());
		List<BoardGameSaves.Summary> entries = saves.page(page);
		// The header shows page + 1 so users see the same one-based number they typed.
		source.sendSuccess(() -> text("page",
				"Saved boards: page %s, %s total records. Stored boards may still reference these IDs.",
				page + 1, saves.size()), false);
		entries.forEach(entry -> show(source, entry));
		// The return value is how many entries this page showed, not the total record count.
		return entries.size();
	}

	private static void show(CommandSourceStack source, BoardGameSaves.Summary summary) {
		source.sendSuccess(() -> text("entry", "%s | %s | moves: %s",
				summary.id().toString(), summary.game(), summary.moves()), false);
	}

	private static Component text(String key, String fallback, Object... args) {
		// Keys fall under commands.obvora.board_saves, and the fallback text is shown when a
		// client has no translation for the key.
		return Component.translatableWithFallback("commands.obvora.board_saves." + key, fallback, args);
	}
}
