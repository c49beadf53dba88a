/*
 * Game tests that drive the game table block entity through a live server level. Each public
 * method takes a GameTestHelper and builds a table, mostly with TableFixtures.fitted at relative
 * position 1,1,1. It then seats mock players or bots, deals and moves, and checks encoded
 * positions, update tags, saved tags or payload codecs before calling h.succeed(). Steps that
 * depend on the table's own ticking, such as board fitting and bots, are chained through
 * h.runAfterDelay callbacks, so each later step sees the state after a fixed number of ticks. Mock
 * server players are removed from the server's player list whether the checks pass or throw.
 */
package com.obvora.neoforge.testing;

import com.obvora.core.bot.Bot;
import com.obvora.core.bot.BotLevel;
import com.obvora.core.bot.Bots;
import com.obvora.core.chess.ChessState;
import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.game.PublicMove;
import com.obvora.core.go.GoState;
import com.obvora.core.practice.PracticeCourse;
import com.obvora.core.practice.PracticeLesson;
import com.obvora.core.truco.TrucoRuleset;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.BoardGameSaves;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.item.ItemData;
import com.obvora.neoforge.network.PracticeActionPayload;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.network.TTNetwork;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

/**
 * Holds only static methods and keeps no static fields, so tests share no state through this
 * class; each builds its own table, players and saves.
 */
public final class PortGameTests {
    /**
     * Looks each id up by key in the server's recipe manager. A board recipe key is the game id
     * with "_board" appended and passed through Platform.id, so "chess" is looked up as
     * chess_board. The first missing key fails the test and names its id.
     */
    public static void allBoardAndFurnitureRecipesAreLoaded(GameTestHelper h) {
        // Every board recipe gets a direct existence check, not merely one
        // representative recipe.
        for (String id : Games.ids()) {
            h.assertTrue(h.getLevel().getServer().getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, Platform.id(id + "_board")))
                    .isPresent(), "missing board recipe: " + id);
        }
        // The three furniture ids are written out here, so a furniture recipe outside this list is
        // not checked.
        for (String id : List.of("small_game_table", "large_game_table", "game_chair")) {
            h.assertTrue(h.getLevel().getServer().getRecipeManager()
                    .byKey(ResourceKey.create(Registries.RECIPE, Platform.id(id)))
                    .isPresent(), "missing furniture recipe: " + id);
        }
        h.succeed();
    }

    /**
     * The whole check lives in FurnitureShapeCheck.failure(), which yields null when every shape
     * passes and a description otherwise; that description is folded into the assertion message.
     */
    public static void furnitureShapesStaySimple(GameTestHelper h) {
        String failure = FurnitureShapeCheck.failure();
        h.assertTrue(failure == null, "furniture shape wrong: " + failure);
        h.succeed();
    }

    public static void wholeRosterPreservesPositionsAndRedactsSpectators(GameTestHelper h) {
        // Runs over the complete roster, so a change that breaks one game is
        // caught even when the focused tests stay green.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        // The roster is pinned at exactly 33 games and 33 board items, so adding or removing a
        // game fails this assertion until the number here changes with it.
        h.assertTrue(Games.ids().size() == 33 && TTBoardItems.all().size() == 33,
            "roster/board registrations changed");
        for (String id : Games.ids()) {
            // Every pass asks TableFixtures for a table fitted with the current game at the same
            // absolute position.
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, id);
            // Every chair in Player.values() is filled, whatever number of players the game itself
            // deals, each with its own mock player.
            for (Player seat : Player.values()) {
                // A fresh mock player for every chair.
                h.assertTrue(table.sit(h.makeMockPlayer(GameType.SURVIVAL), seat),
                    "fixture seat refused: " + id);
            }
            // With all chairs filled, deal must return true for every game; the message names the
            // first game that refuses.
            h.assertTrue(table.deal(id, 133L), "deal failed: " + id);
            GameState full = table.state();
            // Round trip through disk: the saved tag is loaded into a second block entity built
            // from the same position and block state. setLevel comes before loadWithComponents,
            // the same order used for every reload in this file.
            CompoundTag disk = table.saveWithoutMetadata(h.getLevel().registryAccess());
            GameTableBlockEntity restored = new GameTableBlockEntity(absolute, table.getBlockState());
            restored.setLevel(h.getLevel());
            restored.loadWithComponents(disk, h.getLevel().registryAccess());
            // Positions are compared as encode() strings, so two states count as equal when they
            // encode the same, whatever their object identity.
            h.assertTrue(restored.state().encode().equals(full.encode()),
                "disk position changed: " + id);

            // The update tag is what a client receives. Its State string is parsed back with the
            // game's own rules, and a missing State falls back to the empty string before parsing.
            GameState publicView = table.rules().parse(
                table.getUpdateTag(h.getLevel().registryAccess()).getStringOr("State", ""));
            // For hidden-information games only the lack of a full view is asserted, because the
            // redacted encoding is expected to differ from the server's; for every other game the
            // public encoding must match the full one exactly.
            if (table.rules().hiddenInformation()) {
                // A spectator update must not carry the full view of a game with
                // hidden information.
                h.assertTrue(!publicView.isFullView(),
                    "spectator received secrets: " + id);
            } else {
                h.assertTrue(publicView.encode().equals(full.encode()),
                    "public position changed: " + id);
            }
        }
        // Cleared once, after the loop, at the single position every game used.
        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void unseatedPlayersCannotMoveAnyGame(GameTestHelper h) {
        // A spectator must be refused in every game, and a refused action must
        // leave the position untouched.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        // This mock player is created once and never seated, so it sits outside every chair for
        // every game in the loop.
        net.minecraft.world.entity.player.Player spectator = h.makeMockPlayer(GameType.SURVIVAL);
        for (String id : Games.ids()) {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, id);
            for (Player seat : Player.values()) {
                h.assertTrue(table.sit(h.makeMockPlayer(GameType.SURVIVAL), seat),
                    "fixture seat refused: " + id);
            }
            h.assertTrue(table.deal(id, 733L), "deal failed: " + id);
            String before = table.state().encode();
            // At most the first three legal moves are tried. A game with fewer legal moves tries
            // all of them, and a game with none tries nothing, leaving only the unchanged-position
            // check below.
            for (Move move : table.state().legalMoves().stream().limit(3).toList()) {
                h.assertTrue(!table.move(spectator, move.from(), move.to(), move.promotion()),
                    "unseated action accepted: " + id);
            }
            // The comparison is against the encoding taken before any attempt, so a refusal that
            // still changed the state is caught even when move returned false.
            h.assertTrue(table.state().encode().equals(before),
                "rejected action altered position: " + id);
        }
        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void savedBoardReturnsStakesAndConsumesOneReference(GameTestHelper h) {
        // Removing the board returns every stake and saves the position once;
        // fitting the saved board again restores it and consumes the save.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        // Two mock server players placed in the level: the owner takes back the removed board, and
        // both receive refunds that are read back from their inventories.
        ServerPlayer owner = h.makeMockServerPlayerInLevel();
        ServerPlayer second = h.makeMockServerPlayerInLevel();
        // The table block is placed directly and its block entity fetched by cast, instead of
        // using TableFixtures, so the test runs fitBoard on a plain board item as a player would.
        h.getLevel().setBlock(absolute,
            TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        GameTableBlockEntity table = (GameTableBlockEntity) h.getLevel().getBlockEntity(absolute);
        table.setOwner(owner);
        // fitBoard returns null when it succeeds and a non-null value when it refuses; removeBoard
        // below follows the same convention.
        h.assertTrue(table.fitBoard(owner, new ItemStack(TTBoardItems.byGame("chess"))) == null,
            "board fitting refused");

        // Everything else runs 22 ticks after fitting. If an assertion in this callback throws,
        // the catch removes both mock players before rethrowing.
        h.runAfterDelay(22, () -> {
            try {
                h.assertTrue(table.sit(owner, Player.ONE), "owner seat refused");
                h.assertTrue(table.sit(second, Player.TWO), "second seat refused");
                // The stakes are fresh stacks, not taken from the inventories, so after removal
                // the refund alone fills them: the owner must hold 13 emeralds and the second
                // player 17. The counts differ, so a refund sent to the wrong player changes both
                // totals.
                h.assertTrue(table.stake(owner, new ItemStack(Items.EMERALD, 13))
                        && table.stake(second, new ItemStack(Items.EMERALD, 17)), "stakes refused");
                // Captured before removal as the position the stored save must match.
                String position = table.state().encode();
                h.assertTrue(table.removeBoard(owner) == null, "removal refused");
                h.assertTrue(count(owner, Items.EMERALD) == 13
                        && count(second, Items.EMERALD) == 17, "refund totals changed");
                ItemStack saved = ItemStack.EMPTY;
                // Scans the owner's slots and stops at the first chess board item.
                for (int slot = 0; slot < owner.getInventory().getContainerSize(); slot++) {
                    ItemStack stack = owner.getInventory().getItem(slot);
                    if (stack.is(TTBoardItems.byGame("chess"))) {
                        saved = stack;
                        break;
                    }
                }
                h.assertTrue(!saved.isEmpty(), "saved board was not returned");
                // The returned board's data holds a BoardSave UUID; orElseThrow fails the test
                // with an exception when the board came back without one.
                UUID reference = ItemData.read(saved).read("BoardSave", UUIDUtil.CODEC)
                    .orElseThrow();
                // peek reads the stored compound and leaves it in place, so the restore further
                // down can still find and consume it.
                BoardGameSaves saves = BoardGameSaves.get(h.getLevel());
                h.assertTrue(saves.peek(reference).getStringOr("State", "").equals(position),
                    "saved position changed");

                // saved is reassigned in the loop above, so it is not effectively final; this copy
                // is, and the nested lambda can capture it.
                ItemStack board = saved;
                // A second 22-tick wait separates removal from refitting the same table.
                h.runAfterDelay(22, () -> {
                    try {
                        h.assertTrue(table.fitBoard(owner, board) == null,
                            "saved board restore refused");
                        // The restored position must equal the captured encoding, and peek must
                        // now return null, showing the restore used up the one save.
                        h.assertTrue(table.state().encode().equals(position)
                                && saves.peek(reference) == null,
                            "restore did not consume exactly one saved position");
                        h.succeed();
                    } finally {
                        // This is the last step, so the finally removes both players on success
                        // and failure alike.
                        h.getLevel().getServer().getPlayerList().remove(owner);
                        h.getLevel().getServer().getPlayerList().remove(second);
                    }
                });
            } catch (RuntimeException failure) {
                h.getLevel().getServer().getPlayerList().remove(owner);
                h.getLevel().getServer().getPlayerList().remove(second);
                throw failure;
            }
        });
    }

    public static void destructionCleansOnlyTheDestroyedBoard(GameTestHelper h) {
        // Unloading an item keeps its stored board; damage and despawn expiry
        // drop it, and an unrelated stored board is left untouched.
        BoardGameSaves saves = BoardGameSaves.get(h.getLevel());
        // The stored compound uses the keys Game, Version and State, with the initial chess
        // position encoded as State.
        CompoundTag state = new CompoundTag();
        state.putString("Game", "chess");
        state.putInt("Version", 1);
        state.putString("State", Games.require("chess").initial().encode());
        // The same compound is stored twice; each put returns its own UUID, so the two saves can
        // be checked separately.
        UUID doomed = saves.put(state);
        UUID preserved = saves.put(state);
        // Both items come from the drop helper, each carrying one reference in its BoardSave data.
        ItemEntity entity = drop(h, doomed);
        ItemEntity detached = drop(h, preserved);
        // Removal with UNLOADED_TO_CHUNK is the unloading case, so the save behind this item must
        // remain.
        detached.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        // A generic hit of 100 is well above an item entity's health and destroys it. The
        // assertion then expects this save gone and the unloaded item's save kept.
        entity.hurt(h.getLevel().damageSources().generic(), 100.0F);
        h.assertTrue(saves.peek(doomed) == null && saves.peek(preserved) != null,
            "damage/unload lifetime policy changed");

        UUID expiringSave = saves.put(state);
        ItemEntity expiringItem = drop(h, expiringSave);
        // To reach the despawn point without waiting, the item is saved to a tag, its Age is
        // rewritten, and the tag is loaded back into the same entity.
        TagValueOutput output = TagValueOutput
            .createWithContext(ProblemReporter.DISCARDING, h.getLevel().registryAccess());
        expiringItem.saveWithoutId(output);
        CompoundTag data = output.buildResult();
        // 5999 is one tick short of the 6000-tick age at which item entities despawn, so the
        // single tick() below makes this item expire.
        data.putShort("Age", (short) 5999);
        expiringItem.load(TagValueInput.create(
            ProblemReporter.DISCARDING, h.getLevel().registryAccess(), data));
        expiringItem.tick();
        // The checks run two ticks after the forced tick rather than at once.
        h.runAfterDelay(2, () -> {
            h.assertTrue(expiringItem.isRemoved() && saves.peek(expiringSave) == null,
                "confirmed expiry retained saved state");
            h.assertTrue(saves.peek(preserved) != null,
                "expiry removed an unrelated stored board");
            // The preserved save's item was removed by unloading, so nothing else will consume it;
            // it is consumed here to keep the level's saves free of it after the test.
            saves.consume(preserved);
            h.succeed();
        });
    }

    public static void dealCounterAndSettingsWindowGuardTheTable(GameTestHelper h) {
        // The deal counter rejects intents for an earlier deal, and the settings
        // stay open only to seated players before stakes or the first move.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "chess");
        net.minecraft.world.entity.player.Player white = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player black = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player outside = h.makeMockPlayer(GameType.SURVIVAL);
        h.assertTrue(table.sit(white, Player.ONE) && table.sit(black, Player.TWO), "fixture seat refused");

        // Every deal moves the counter, a repeat of the same game included.
        int first = table.deal();
        // deal() with no arguments reads the counter, while deal with a game id deals. Expecting
        // first + 1 shows that one deal, even a repeat of the same game, moves the counter by
        // exactly one.
        h.assertTrue(table.deal("chess", 7L) && table.deal() == first + 1,
            "a deal did not move the counter");

        // An intent stamped with an earlier deal is refused; one for this deal,
        // or an unchecked one, is accepted.
        Move move = table.state().legalMoves().get(0);
        // The payload is built for this table's dimension and position and stamped with the
        // earlier counter; withDeal yields a copy with another counter, used twice below.
        TableActionPayload old = TableActionPayload
            .move(h.getLevel().dimension().identifier(), absolute, move.from(), move.to(), move.promotion())
            .withDeal(first);
        // With the table at first + 1, a payload stamped first is stale. A payload stamped with
        // the current counter, or with -1, must pass.
        h.assertTrue(!TTNetwork.forThisDeal(table, old), "an intent for an earlier deal was accepted");
        h.assertTrue(TTNetwork.forThisDeal(table, old.withDeal(table.deal())),
            "an intent for this deal was refused");
        h.assertTrue(TTNetwork.forThisDeal(table, old.withDeal(-1)), "an unchecked intent was refused");

        // Only a seated player may change the settings.
        String refused = table.settingsRefusal(outside.getUUID());
        // Refusals are checked only by their ending, so the prefix of each refusal key can change
        // without breaking these checks.
        h.assertTrue(refused != null && refused.endsWith("not_seated"), "a stranger may change settings");
        h.assertTrue(table.settingsRefusal(white.getUUID()) == null, "a seated player may not change settings before play");
        // The counter is still first + 1, so a refused option does not trigger another deal.
        h.assertTrue(!table.setOption(white, "nope", "1") && table.deal() == first + 1,
            "chess accepted an option it does not have");

        // Stakes on the table close the settings; taking them back reopens them.
        h.assertTrue(table.stake(white, new ItemStack(Items.EMERALD, 3)), "stake refused");
        // With 3 emeralds staked the refusal ends in stakes. After unstake the refusal clears, so
        // the lock follows the stake being on the table rather than staying set once triggered.
        h.assertTrue(table.settingsRefusal(white.getUUID()).endsWith("stakes"),
            "settings stayed open with stakes down");
        h.assertTrue(table.unstake(white), "unstake refused");
        h.assertTrue(table.settingsRefusal(white.getUUID()) == null, "settings stayed locked after the stake came back");

        // The first move closes the settings.
        h.assertTrue(table.move(white, move.from(), move.to(), move.promotion()), "opening move refused");
        // The opening move switches the refusal to one ending in started.
        h.assertTrue(table.settingsRefusal(white.getUUID()).endsWith("started"),
            "settings stayed open after the first move");

        // The deal counter survives a save and reload.
        CompoundTag disk = table.saveWithoutMetadata(h.getLevel().registryAccess());
        GameTableBlockEntity restored = new GameTableBlockEntity(absolute, table.getBlockState());
        restored.setLevel(h.getLevel());
        restored.loadWithComponents(disk, h.getLevel().registryAccess());
        h.assertTrue(restored.deal() == table.deal(), "the deal counter was not saved");
        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void corruptedPositionResetDealsAgain(GameTestHelper h) {
        // An unreadable saved position is replaced by a fresh deal that drops the
        // old forfeit and move count.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));

        // Chess and Truco are run the same way; each pass edits the table's real saved tag instead
        // of building one from scratch.
        for (String gameId : new String[] {"chess", "truco"}) {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, gameId);
            CompoundTag saved = table.saveWithoutMetadata(h.getLevel().registryAccess());
            // The counter before corruption; a tag without Deal would give -1, and the checks
            // below would then expect 0.
            int before = saved.getIntOr("Deal", -1);
            // Only State is broken. Forfeit 0 and Moves 5 are injected so that the reset has to
            // drop them, rather than passing merely because they were absent.
            saved.putString("State", "unreadable");
            saved.putInt("Forfeit", 0);
            saved.putInt("Moves", 5);
            GameTableBlockEntity loaded = new GameTableBlockEntity(absolute, table.getBlockState());
            loaded.setLevel(h.getLevel());
            loaded.loadWithComponents(saved, h.getLevel().registryAccess());

            // The reset carries the new deal's counter.
            CompoundTag update = loaded.getUpdateTag(h.getLevel().registryAccess());
            h.assertTrue(update.getIntOr("Deal", -1) == before + 1 && loaded.deal() == before + 1,
                gameId + ": the reset position was sent with the old deal");
            h.assertTrue(loaded.forfeitedBy().isEmpty() && loaded.moveCount() == 0,
                gameId + ": the reset kept the unreadable game's forfeit or moves");

            if (gameId.equals("truco")) {
                // The reset must not fall back to the fixed seed-0 hand.
                h.assertTrue(!loaded.state().encode().equals(loaded.rules().initial().encode()),
                    "truco: the reset dealt the fixed seed-0 hand");
            }
            // parse reports an unreadable position with IllegalArgumentException; any other
            // exception escapes and fails the test.
            boolean parses;
            try {
                loaded.rules().parse(update.getStringOr("State", ""));
                parses = true;
            } catch (IllegalArgumentException reachesNothing) {
                parses = false;
            }
            h.assertTrue(parses, gameId + ": the update carried the unreadable position");

            TableFixtures.clear(h.getLevel(), absolute);
        }

        // A saved board whose position does not read is fitted as a fresh game,
        // and its save is consumed.
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        // Second half: a chess board item whose stored save holds a State that does not parse,
        // fitted onto a freshly placed table.
        h.getLevel().setBlock(absolute,
            TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        GameTableBlockEntity table = (GameTableBlockEntity) h.getLevel().getBlockEntity(absolute);
        table.setOwner(player);
        CompoundTag stored = new CompoundTag();
        stored.putString("Game", "chess");
        stored.putInt("Version", 1);
        stored.putString("State", "S2 unreadable");
        stored.putInt("Moves", 5);
        stored.putInt("Forfeit", 0);
        // The save carries Moves 5 and Forfeit 0, and fitting must discard both along with the
        // save itself.
        UUID reference = BoardGameSaves.get(h.getLevel()).put(stored);
        ItemStack board = new ItemStack(TTBoardItems.byGame("chess"));
        CompoundTag data = new CompoundTag();
        // The BoardSave UUID goes into the item's data in the same way as in the drop helper.
        data.store("BoardSave", UUIDUtil.CODEC, reference);
        ItemData.write(board, data);

        // The player is removed in finally whatever the assertions do.
        try {
            h.assertTrue(table.fitBoard(player, board) == null, "a saved board with an unreadable position was refused");
            // A zero move count, no forfeit and a null peek together show the board was fitted as
            // a fresh game and its save was consumed.
            h.assertTrue(table.moveCount() == 0 && table.forfeitedBy().isEmpty()
                    && BoardGameSaves.get(h.getLevel()).peek(reference) == null,
                "the stale board kept its old moves or forfeit, or its save");
        } finally {
            h.getLevel().getServer().getPlayerList().remove(player);
        }
        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void actionCodecPreservesDimensionAndIntent(GameTestHelper h) {
        // Dimension and intent must survive the codec, or an action could reach
        // the wrong table or do the wrong thing.
        for (TableActionPayload.Action action : TableActionPayload.Action.values()) {
            // Every field is set to a non-default value, including the Nether dimension and a
            // negative X coordinate, so a field that the codec drops or swaps breaks equality.
            TableActionPayload original = new TableActionPayload(Level.NETHER.identifier(),
                new BlockPos(-9, 70, 42), action, -1, 23, "queen", 7);
            // An unpooled heap buffer, released in finally whatever the outcome.
            ByteBuf buffer = Unpooled.buffer();
            try {
                TableActionPayload.STREAM_CODEC.encode(buffer, original);
                TableActionPayload decoded = TableActionPayload.STREAM_CODEC.decode(buffer);
                // !isReadable() shows that decoding read exactly what encoding wrote and left no
                // trailing bytes.
                h.assertTrue(original.equals(decoded) && !buffer.isReadable(),
                    "action codec changed " + action);
            } finally {
                buffer.release();
            }
        }
        h.succeed();
    }

    public static void practiceCodecsKeepSessionRevisionAndStage(GameTestHelper h) {
        // Practice intents and views must keep their session and revision, so an
        // old answer cannot be taken for a newer lesson.
        for (PracticeActionPayload.Action action : PracticeActionPayload.Action.values()) {
            // A random UUID fills the session field. Record equality then covers it together with
            // revision 7, the action, the values 48 and 56, and the promotion text.
            PracticeActionPayload original = new PracticeActionPayload(Level.NETHER.identifier(),
                new BlockPos(-9, 70, 42), java.util.UUID.randomUUID(), 7, action, 48, 56, "queen");
            // This codec works on a FriendlyByteBuf, so the unpooled buffer is wrapped, and the
            // wrapper is released.
            FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
            try {
                PracticeActionPayload.STREAM_CODEC.encode(buffer, original);
                PracticeActionPayload decoded = PracticeActionPayload.STREAM_CODEC.decode(buffer);
                h.assertTrue(original.equals(decoded) && !buffer.isReadable(),
                    "practice intent codec changed " + action);
            } finally {
                buffer.release();
            }
        }

        // One view payload with fixed values; equality after decoding covers every field, and the
        // buffer must be drained.
        PracticeViewPayload view = new PracticeViewPayload(java.util.UUID.randomUUID(), 8,
            "chess", "teaching view", "complete", 2, true, false, 2);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        try {
            PracticeViewPayload.STREAM_CODEC.encode(buffer, view);
            h.assertTrue(view.equals(PracticeViewPayload.STREAM_CODEC.decode(buffer))
                && !buffer.isReadable(), "practice stage lost");
        } finally {
            buffer.release();
        }
        h.succeed();
    }

    public static void repetitionAndPublicJournalSurviveReload(GameTestHelper h) {
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "chess");
        net.minecraft.world.entity.player.Player player = h.makeMockPlayer(GameType.SURVIVAL);
        // Solo play for 2 lets the one mock player move for both sides in turn.
        h.assertTrue(table.sit(player, Player.ONE) && table.setSolo(player, true, 2),
            "fixture seats");
        // Each pair is a from square and a to square. The last two moves undo the first two, so
        // every cycle of four returns the board to where it began. The start position is seen once
        // at the outset and once after each of two cycles, which gives the count of 3 asserted
        // below.
        int[][] moves = new int[][]{{6, 21}, {62, 45}, {21, 6}, {45, 62}};
        // i % 4 walks the four moves twice: 0, 1, 2, 3, 0, 1, 2, 3.
        for (int i = 0; i < 8; i++) {
            h.assertTrue(table.move(player, moves[i % 4][0], moves[i % 4][1], null),
                "repetition move");
        }
        h.assertTrue(table.history().size() == 8
                && ((ChessState) table.state()).repetitionCount() == 3,
            "history missing");
        GameTableBlockEntity copy = new GameTableBlockEntity(absolute, table.getBlockState());
        copy.setLevel(h.getLevel());
        // The copy loads the full saved tag, so both the journal and the repetition claim must be
        // rebuilt from disk.
        copy.loadWithComponents(
            table.saveWithoutMetadata(h.getLevel().registryAccess()),
            h.getLevel().registryAccess());
        h.assertTrue(copy.history().equals(table.history())
                && ((ChessState) copy.state()).canClaimRepetition(),
            "reload lost journal or claim");
        // A refused input is not recorded; an accepted one is.
        h.assertTrue(!table.move(player, -1, -1, null) && table.history().size() == 8,
            "invalid intent recorded");
        // The claim is sent with -1 squares and the claim_draw token, and it must be accepted now
        // that the position has been repeated three times.
        h.assertTrue(table.move(player, -1, -1, "claim_draw") && table.state().status().isDraw(),
            "explicit claim failed");
        // A new deal must empty the journal.
        h.assertTrue(table.deal("chess", 7L) && table.history().isEmpty(),
            "new game retained journal");

        // alone() fits a fresh table and seats this player solo for the given count.
        table = alone(h, absolute, player, "crazy_eights", 2);
        h.assertTrue(table.deal("crazy_eights", 7L), "card fixture");
        Move draw = table.state().legalMoves().get(0);
        h.assertTrue(table.move(player, draw.from(), draw.to(), draw.promotion()), "card action");
        // The first journal entry for the card action must hold only the generic word action and
        // no squares, so the chosen card stays out of the public journal.
        h.assertTrue(table.history().get(0).action().equals("action")
                && table.history().get(0).squares().isEmpty(), "private intent leaked");
        // Each game here uses its minimum player count, and its move endpoints must be hidden from
        // clients.
        for (String id : java.util.List.of("sea_battle", "hearts", "cribbage", "go_fish", "president")) {
            table = alone(h, absolute, player, id, Games.require(id).minPlayers());
            h.assertTrue(table.deal(id, 7L), "private fixture: " + id);

            // A second tile at the same position, loaded below from a snapshot
            // carrying the private endpoints.
            copy = new GameTableBlockEntity(absolute, table.getBlockState());
            copy.setLevel(h.getLevel());

            Move hidden = table.state().legalMoves().get(0);
            h.assertTrue(table.move(player, hidden.from(), hidden.to(), hidden.promotion()),
                "private action: " + id);
            CompoundTag update = table.getUpdateTag(h.getLevel().registryAccess());
            // The default of 0 makes a missing key fail; only an explicit -1 passes.
            h.assertTrue(update.getIntOr("LastFrom", 0) == -1
                    && update.getIntOr("LastTo", 0) == -1,
                "private endpoints: " + id);

            // The same decision must hold after a save and reload.
            CompoundTag saved = table.saveWithoutMetadata(h.getLevel().registryAccess());
            // The real endpoints are written into the saved tag before loading, so the copy has to
            // blank them in its update itself rather than echo what it loaded.
            saved.putInt("LastFrom", hidden.from());
            saved.putInt("LastTo", hidden.to());
            copy.loadWithComponents(saved, h.getLevel().registryAccess());
            update = copy.getUpdateTag(h.getLevel().registryAccess());
            h.assertTrue(update.getIntOr("LastFrom", 0) == -1
                    && update.getIntOr("LastTo", 0) == -1,
                "restored endpoints: " + id);
        }

        // Public moves keep their endpoints for the animation.
        for (PracticeLesson lesson : java.util.List.of(PracticeLesson.BACKGAMMON, PracticeLesson.LUDO)) {
            table = alone(h, absolute, player, lesson.gameId(), 2);
            h.assertTrue(table.deal(lesson.gameId(), 7L), "public fixture");
            // The practice course's opening position replaces the dealt one, so the move is played
            // from a known public position.
            h.assertTrue(table.setPosition(PracticeCourse.initial(lesson, 1).encode()),
                "public position");
            // Moves with a negative square are skipped; the first move with both squares on the
            // board is played.
            Move move = table.state().legalMoves().stream()
                .filter(candidate -> candidate.from() >= 0 && candidate.to() >= 0)
                .findFirst()
                .orElseThrow();
            h.assertTrue(table.move(player, move.from(), move.to(), move.promotion()),
                "public move");
            CompoundTag update = table.getUpdateTag(h.getLevel().registryAccess());
            // For a public move the update carries the real from and to squares, not -1.
            h.assertTrue(update.getIntOr("LastFrom", 0) == move.from()
                    && update.getIntOr("LastTo", 0) == move.to(),
                "public animation endpoints");
        }
        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void settingsFollowTheChairsNotTheOwner(GameTestHelper h) {
        // Whoever sits in a chair may change the settings; an owner who is not
        // seated may not.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "go");
        net.minecraft.world.entity.player.Player owner = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player black = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player white = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player onLookers = h.makeMockPlayer(GameType.SURVIVAL);
        table.setOwner(owner);
        h.assertTrue(table.isOwner(owner.getUUID()), "fixture owner not recorded");

        // Go deals two chairs, so chair 3 is occupied but outside the deal; playersFor must report
        // 2.
        h.assertTrue(table.sit(white, Player.ONE) && table.sit(black, Player.TWO)
                && table.sit(onLookers, Player.THREE),
            "fixture seat refused");
        h.assertTrue(table.deal("go", 11L) && table.playersFor(table.rules()) == 2,
            "go did not deal for chairs 1 and 2");

        // The player in chair 3 may change the settings, the unseated owner not.
        h.assertTrue(table.settingsRefusal(onLookers.getUUID()) == null,
            "an onlooker seated in chair 3 may not change settings");
        // A komi of 5.5 is held doubled in the state, so komiTimesTwo reads 11.
        h.assertTrue(table.setOption(onLookers, "komi", "5.5"),
            "an onlooker seated in chair 3 could not change komi");
        h.assertTrue(table.state() instanceof GoState go && go.komiTimesTwo() == 11,
            "the onlooker's komi did not reach the deal");

        String refusal = table.settingsRefusal(owner.getUUID());
        h.assertTrue(refusal != null && refusal.endsWith("not_seated"),
            "an unseated owner may change settings");
        // Had the owner's 6.5 been accepted, komiTimesTwo would read 13; it must stay 11.
        h.assertTrue(!table.setOption(owner, "komi", "6.5"),
            "an unseated owner changed komi");
        h.assertTrue(table.state() instanceof GoState kept && kept.komiTimesTwo() == 11,
            "a refused komi change reached the deal");

        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void trucoSettingsAreGuarded(GameTestHelper h) {
        // Truco's ruleset and its ruleset-scoped options are open only to seated
        // players and only until the first move.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "truco");
        net.minecraft.world.entity.player.Player one = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player two = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player outside = h.makeMockPlayer(GameType.SURVIVAL);
        h.assertTrue(table.sit(one, Player.ONE) && table.sit(two, Player.TWO), "fixture seat refused");
        // Two seated players must give a two-player Truco deal; the counter is kept to show later
        // refusals do not deal again.
        h.assertTrue(table.deal("truco", 5L) && table.state().players() == 2, "two-player deal failed");
        int deal = table.deal();

        // An unseated player, an unknown ruleset and a key the current ruleset
        // hides are all refused without dealing again.
        h.assertTrue(!table.setOption(outside, "ruleset", "uy"), "an unseated player changed the ruleset");
        h.assertTrue(!table.setOption(one, "ruleset", "xx"), "a ruleset Truco does not have was accepted");
        h.assertTrue(!table.setOption(one, "match_uy", "40"), "a key the Argentine ruleset hides was accepted");
        // All three refusals above leave the counter unchanged.
        h.assertTrue(table.deal() == deal, "a refused setting dealt again");

        // Choosing a ruleset deals again, so the counter moves from deal to deal + 1.
        h.assertTrue(table.setOption(one, "ruleset", "uy") && table.deal() == deal + 1,
            "a seated player could not choose Uruguayan");
        // match_uy is accepted once the Uruguayan ruleset is active, and its value must arrive in
        // the state as a target of 40.
        h.assertTrue(table.setOption(two, "match_uy", "40"), "the Uruguayan match length was refused");
        h.assertTrue(table.state() instanceof TrucoState learning
                && learning.ruleset() == TrucoRuleset.URUGUAYAN && learning.target() == 40,
            "the settings did not reach the deal");
        h.assertTrue(!table.setOption(one, "flor_ar", "on"), "a key the Uruguayan ruleset hides was accepted");

        // A move closes the settings.
        net.minecraft.world.entity.player.Player toMove = table.state().toMove() == Player.ONE ? one : two;
        List<Move> moves = table.state().legalMoves();
        h.assertTrue(!moves.isEmpty(), "the dealt hand has no legal move");
        // Prefer a move with a path, falling back to the first legal move.
        Move move = moves.stream().filter(m -> !m.path().isEmpty()).findFirst().orElse(moves.get(0));
        h.assertTrue(table.move(toMove, move.from(), move.to(), move.promotion()), "the first move was refused: " + move);
        String refused = table.settingsRefusal(one.getUUID());
        // After the move the refusal ends in started, and a further match_uy change is refused.
        h.assertTrue(refused != null && refused.endsWith("started") && !table.setOption(one, "match_uy", "30"),
            "settings stayed open after the first move");

        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void trucoRefusesThreePlayers(GameTestHelper h) {
        // Three seated players cannot be dealt Truco and get a reason; a fourth
        // player makes the table dealable.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        // Three players are seated in chairs Player.of(0) to Player.of(2).
        net.minecraft.world.entity.player.Player[] players = new net.minecraft.world.entity.player.Player[3];
        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "truco");
        for (int i = 0; i < players.length; i++) {
            players[i] = h.makeMockPlayer(GameType.SURVIVAL);
            h.assertTrue(table.sit(players[i], Player.of(i)), "fixture seat refused");
        }
        String refusal = table.seatRefusal(table.rules());
        // playersFor returns 0 when the chairs cannot be dealt, and seatRefusal explains why with
        // a key ending in .count.
        h.assertTrue(table.playersFor(table.rules()) == 0
                && refusal != null && refusal.endsWith(".count"),
            "three chairs were not refused with a reason");
        h.assertTrue(!table.deal("truco", 3L), "Truco dealt three hands");
        // Filling chair FOUR makes the same table dealable, and the deal must hold four hands.
        h.assertTrue(table.sit(h.makeMockPlayer(GameType.SURVIVAL), Player.FOUR)
                && table.deal("truco", 3L) && table.state().players() == 4,
            "four chairs did not deal four hands");
        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
    }

    public static void trucoDealsPlayACallAndAnswer(GameTestHelper h) {
        // A call is answered by the next opponent, and in the four-player game
        // partners sit opposite each other. Both table sizes are checked.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        for (int players : new int[] {2, 4}) {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "truco");
            net.minecraft.world.entity.player.Player[] seated =
                new net.minecraft.world.entity.player.Player[players];
            for (int i = 0; i < players; i++) {
                seated[i] = h.makeMockPlayer(GameType.SURVIVAL);
                // seated is indexed by ordinal so that seated[p.ordinal()] later finds the mock
                // player in chair p.
                h.assertTrue(table.sit(seated[i], Player.of(i)), "fixture seat refused: " + players);
            }
            h.assertTrue(table.deal("truco", 9L) && table.state().players() == players,
                "deal failed: " + players);

            // Whoever is to move makes the truco call.
            Player caller = table.state().toMove();
            h.assertTrue(table.move(seated[caller.ordinal()], -1, -1, "truco"),
                "Truco was refused: " + players);
            TrucoState called = (TrucoState) table.state();
            Player answerer = called.toMove();
            // Exactly one bet is pending, and the turn passes to TrucoState.next(caller, players).
            h.assertTrue(called.pendingBets().size() == 1
                    && answerer == TrucoState.next(caller, players),
                "the next opponent does not answer: " + players);
            h.assertTrue(called.team(answerer) != called.team(caller),
                "a partner answers: " + players);
            // For four players, ONE and TWO must share a team, and when ONE is the caller FOUR
            // must answer; the two-player game short-circuits this clause.
            h.assertTrue(players == 2
                    || called.team(Player.ONE) == called.team(Player.TWO)
                    && (caller != Player.ONE || answerer == Player.FOUR),
                "partners are not opposite, or play does not pass right");

            // The caller never answers its own call.
            h.assertTrue(!table.move(seated[caller.ordinal()], -1, -1, "quiero"),
                "the caller answered its own call: " + players);

            // The answerer accepts with quiero.
            h.assertTrue(table.move(seated[answerer.ordinal()], -1, -1, "quiero"),
                "Quiero was refused: " + players);
            TrucoState answered = (TrucoState) table.state();
            // After quiero no bet is pending, the truco level is 1, the recorded answer is quiero,
            // and the turn returns to the caller.
            h.assertTrue(answered.pendingBets().isEmpty() && answered.trucoLevel() == 1
                    && answered.lastAnswer().token().equals("quiero")
                    && answered.toMove() == caller,
                "the answer did not settle the bet: " + players);
            TableFixtures.clear(h.getLevel(), absolute);
        }
        h.succeed();
    }

    public static void trucoSettingsSurvivePickupAndRematch(GameTestHelper h) {
        // The chosen settings survive a rematch, and a picked-up board carries
        // them to another table.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        net.minecraft.world.entity.player.Player one = h.makeMockPlayer(GameType.SURVIVAL);
        net.minecraft.world.entity.player.Player two = h.makeMockPlayer(GameType.SURVIVAL);
        h.getLevel().setBlock(absolute,
            TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        GameTableBlockEntity table = (GameTableBlockEntity) h.getLevel().getBlockEntity(absolute);
        table.setOwner(one);
        h.assertTrue(table.fitBoard(one, new ItemStack(TTBoardItems.byGame("truco"))) == null,
            "board fitting refused");

        // Checks run 22 ticks after fitting the board.
        h.runAfterDelay(22, () -> {
            h.assertTrue(table.sit(one, Player.ONE) && table.sit(two, Player.TWO),
                "fixture seat refused");
            // Two options are changed, so the state's options are no longer the defaults.
            h.assertTrue(table.setOption(one, "ruleset", "va") && table.setOption(one, "match_va", "cama"),
                "settings refused");
            // Captured right after setting, as the reference for both the rematch and the carried
            // board.
            GameOptions chosen = table.state().options();
            h.assertTrue(!chosen.isDefault(), "the settings were not kept");
            // A rematch with the same game id must keep options equal to the captured ones.
            h.assertTrue(table.newGame(one, "truco") && table.state().options().equals(chosen),
                "a rematch lost the settings");

            // Removing the board returns it to the owner's inventory.
            h.assertTrue(table.removeBoard(one) == null, "removal refused");
            ItemStack taken = ItemStack.EMPTY;
            for (int i = 0; i < one.getInventory().getContainerSize(); i++) {
                ItemStack stack = one.getInventory().getItem(i);
                if (stack.is(TTBoardItems.byGame("truco"))) {
                    taken = stack;
                    break;
                }
            }
            h.assertTrue(!taken.isEmpty(), "the picked-up board was not returned");

            ItemStack carried = taken;
            // After another 22 ticks the carried board is fitted elsewhere.
            h.runAfterDelay(22, () -> {
                // A fresh table, not the one the board came from.
                BlockPos elsewhere = h.absolutePos(new BlockPos(2, 1, 2));
                h.getLevel().setBlock(elsewhere,
                    TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
                GameTableBlockEntity other = (GameTableBlockEntity) h.getLevel().getBlockEntity(elsewhere);
                other.setOwner(one);
                h.assertTrue(other.fitBoard(one, carried) == null,
                    "fitting the picked-up board to a fresh table was refused");
                // The fresh table's options must equal those captured on the first table.
                h.assertTrue(other.state().options().equals(chosen),
                    "the picked-up board lost its settings");
                h.succeed();
            });
        });
    }

    public static void botPlaysPausesAndResumes(GameTestHelper h) {
        // End to end through the tick: a real table with a bot chair, and what
        // standing up and sitting down again do to it.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer person = h.makeMockServerPlayerInLevel();
        // Connect Four gives a short game in which the bot's replies are counted by move count.
        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "connect_four");
        Player seat = Player.ONE;
        Player seat2 = Player.TWO;

        h.assertTrue(table.sit(person, seat), "owner seat refused");
        // The person sits in chair 1 and an Easy bot takes chair 2; the person's opening move
        // hands the turn to the bot.
        h.assertTrue(table.setBot(person, seat2, BotLevel.EASY), "bot refused");
        Move opening = table.state().legalMoves().get(0);
        h.assertTrue(table.move(person, opening.from(), opening.to(), opening.promotion()),
            "owner move refused");

        // After 16 ticks the bot's reply must be in, giving two counted moves and two journal
        // entries. The person then replies and stands up.
        h.runAfterDelay(16, () -> {
            try {
                h.assertTrue(table.moveCount() == 2, "the bot did not move: " + table.moveCount());
                h.assertTrue(table.history().size() == 2, "the bot's move is not in the history");

                Move reply = table.state().legalMoves().get(0);
                h.assertTrue(table.move(person, reply.from(), reply.to(), reply.promotion()),
                    "owner second move refused");

                // With nobody seated the bot must not move.
                h.assertTrue(table.stand(person), "stand refused");
            } catch (RuntimeException failure) {
                h.getLevel().getServer().getPlayerList().remove(person);
                throw failure;
            }

            // 20 ticks later the count must still be 3: the person's second move with no answer
            // from the bot while nobody is seated.
            h.runAfterDelay(20, () -> {
                try {
                    h.assertTrue(table.moveCount() == 3,
                        "the bot moved with nobody playing: " + table.moveCount());

                    // Sitting down again lets the bot move again.
                    h.assertTrue(table.sit(person, seat), "owner could not sit again");
                } catch (RuntimeException failure) {
                    h.getLevel().getServer().getPlayerList().remove(person);
                    throw failure;
                }
                // 16 ticks after the person sits again, the bot's reply brings the count to 4.
                h.runAfterDelay(16, () -> {
                    try {
                        h.assertTrue(table.moveCount() == 4,
                            "the bot did not resume: " + table.moveCount());

                        // While a person is playing, the bot keeps its chair...
                        h.assertTrue(!table.setBot(person, seat2, null),
                            "a bot was removed mid-game beside a person");

                        // ...and once the game is abandoned it can be removed.
                        h.assertTrue(table.stand(person), "second stand refused");
                        // With the owner set and inPlay() still true, removal succeeds for a game
                        // left without a person, even though it has not ended.
                        table.setOwner(person);
                        h.assertTrue(table.inPlay()
                                && table.setBot(person, seat2, null) && table.bot(seat2) == null,
                            "an abandoned game's bot could not be removed");
                        TableFixtures.clear(h.getLevel(), absolute);
                    } catch (RuntimeException failure) {
                        h.getLevel().getServer().getPlayerList().remove(person);
                        throw failure;
                    }

                    // A bot that would open the deal waits for the person to
                    // press Start.
                    GameTableBlockEntity game = TableFixtures.fitted(h.getLevel(), absolute, "chess");
                    try {
                        // The person takes chair 2 and the bot chair 1, so the bot would make the
                        // opening move of chess.
                        h.assertTrue(game.sit(person, seat2)
                                && game.setBot(person, seat, BotLevel.EASY), "chess seats refused");
                    } catch (RuntimeException failure) {
                        h.getLevel().getServer().getPlayerList().remove(person);
                        throw failure;
                    }
                    h.runAfterDelay(20, () -> {
                        try {
                            // 20 ticks pass with no move, and the refusal shown to the person ends
                            // in bot_start.
                            h.assertTrue(game.moveCount() == 0,
                                "the bot opened a deal nobody started");
                            h.assertTrue(game.botWaitsForStart()
                                    && game.moveRefusal(person.getUUID()).endsWith("bot_start"),
                                "the person is not told to press Start");

                            // The Start hold, and its release, survive a reload.
                            CompoundTag disk = game.saveWithoutMetadata(h.getLevel().registryAccess());
                            GameTableBlockEntity reloaded = new GameTableBlockEntity(
                                absolute, game.getBlockState());
                            reloaded.setLevel(h.getLevel());
                            reloaded.loadWithComponents(disk, h.getLevel().registryAccess());
                            h.assertTrue(reloaded.botWaitsForStart(),
                                "the Start hold did not survive a reload");
                            // newGame acts as pressing Start and must clear the hold.
                            h.assertTrue(game.newGame(person, "chess"), "Start refused");
                            h.assertTrue(!game.botWaitsForStart(), "Start did not release the bot");
                            // A second reload after Start shows that the released hold is also
                            // what gets saved.
                            GameTableBlockEntity afterReleaseReload = new GameTableBlockEntity(
                                absolute, game.getBlockState());
                            CompoundTag afterRelease = game.saveWithoutMetadata(h.getLevel().registryAccess());
                            afterReleaseReload.setLevel(h.getLevel());
                            afterReleaseReload.loadWithComponents(afterRelease,
                                h.getLevel().registryAccess());
                            h.assertTrue(!afterReleaseReload.botWaitsForStart(),
                                "the Start hold did not survive a reload");
                        } catch (RuntimeException failure) {
                            h.getLevel().getServer().getPlayerList().remove(person);
                            throw failure;
                        }
                        // 16 ticks after Start the bot has made the single opening move.
                        h.runAfterDelay(16, () -> {
                            try {
                                h.assertTrue(game.moveCount() == 1,
                                    "the bot did not open after Start: " + game.moveCount());
                                TableFixtures.clear(h.getLevel(), absolute);
                                h.succeed();
                            } finally {
                                h.getLevel().getServer().getPlayerList().remove(person);
                            }
                        });
                    });
                });
            });
        });
    }

    public static void botThinkingIsDroppedWhenThePositionChanges(GameTestHelper h) {
        // A bot answer computed for the previous deal must not be played after
        // the table deals again.
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer person = h.makeMockServerPlayerInLevel();
        Player seat = Player.ONE;
        Player seat2 = Player.TWO;

        // A slow test bot that records every view it is handed and every move
        // it answers with.
        ConcurrentLinkedQueue<GameState> seen = new ConcurrentLinkedQueue<>();
        ConcurrentLinkedQueue<Move> answered = new ConcurrentLinkedQueue<>();
        // One 10-second wall-clock deadline bounds both polling loops below, so a bot that never
        // answers ends the wait instead of rescheduling forever.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        // The queues are concurrent because the bot is called away from the tick thread, as the
        // botThinking check below expects.
        Bot slow = (state, player, level, rng, budget) -> {
            boolean first = seen.isEmpty();
            seen.add(state);
            try {
                // The 150 ms sleep keeps the first request running while the table deals again a
                // few ticks later.
                Thread.sleep(150);
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag that catching InterruptedException cleared.
                Thread.currentThread().interrupt();
            }
            List<Move> moves = state.legalMoves();
            // The first request answers with the first legal move, later ones
            // with the last, so the two answers differ.
            Move answer = first ? moves.get(0) : moves.get(moves.size() - 1);
            answered.add(answer);
            return answer;
        };

        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "connect_four");
        try {
            // setTestThinker puts the slow lambda in place of the table's normal bot; it is reset
            // to null at the end.
            table.setTestThinker(slow);
            table.setOwner(person);
            // The bot is in chair 1 and opens the game, and newGame presses Start so it begins
            // thinking.
            h.assertTrue(table.sit(person, seat2) && table.setBot(person, seat, BotLevel.EASY),
                "seats refused");
            h.assertTrue(table.newGame(person, "connect_four"), "Start refused");
        } catch (RuntimeException failure) {
            h.getLevel().getServer().getPlayerList().remove(person);
            throw failure;
        }

        // Wait until the bot has been asked once, then deal again while it is
        // still thinking.
        Runnable[] arrangeReset = new Runnable[1];
        // The Runnable array lets the lambda reschedule itself through its own slot, which a
        // lambda cannot do by naming itself.
        arrangeReset[0] = () -> {
        // Polls one tick at a time until the first request arrives or the deadline passes. Past
        // the deadline it falls through, and the assertions report the failure.
        if (seen.isEmpty() && System.nanoTime() < deadline) {
            h.runAfterDelay(1, () -> arrangeReset[0].run());
            return;
        }
        try {
            h.assertTrue(table.botThinking() && seen.size() == 1,
                "the bot is not thinking on the executor: " + seen.size());
            // The state handed to the bot must be no more than seat ONE's view of the live state.
            h.assertTrue(Bots.isSeatView(table.state(), seen.peek(), seat),
                "the bot was handed more than its seat's view");
            // The reset comes while the first request is still sleeping, so its answer belongs to
            // the old deal.
            h.assertTrue(table.newGame(person, "connect_four"), "reset refused");
        } catch (RuntimeException failure) {
            h.getLevel().getServer().getPlayerList().remove(person);
            throw failure;
        }

        // The new deal starts from the same empty board; only the deal differs.
        GameState onTwo = table.state();
        // Poll until both answers are in and a move was played, or the deadline
        // passes, then report.
        Runnable[] awaitAnswers = new Runnable[1];
        // Same self-rescheduling pattern as above, this time waiting for both answers and at least
        // one played move.
        awaitAnswers[0] = () -> {
        if (!(answered.size() >= 2 && table.moveCount() >= 1) && System.nanoTime() < deadline) {
            h.runAfterDelay(1, () -> awaitAnswers[0].run());
            return;
        }
        try {
            h.assertTrue(seen.size() == 2 && answered.size() == 2,
                "the bot was not asked again for the new deal: " + seen.size());
            // Two distinct moves in the set show the first and last legal moves differ; otherwise
            // the check below could not tell which answer was played.
            h.assertTrue(new HashSet<Move>(answered).size() == 2,
                "the two answers cannot be told apart");

            // The played move must be the second answer, the last legal move of
            // the new deal.
            List<Move> onThree = onTwo.legalMoves();
            // The second request answers with the last legal move of the new deal, so applying it
            // to onTwo gives the state the table must now hold.
            Move sentToTwo = onThree.get(onThree.size() - 1);
            h.assertTrue(table.moveCount() == 1,
                "the bot did not move once: " + table.moveCount());
            h.assertTrue(table.state().encode().equals(onTwo.apply(sentToTwo).encode()),
                "the bot played its answer for the reset deal");
            h.assertTrue(!table.botThinking(), "the bot is still thinking after its move");
            table.setTestThinker(null);
            TableFixtures.clear(h.getLevel(), absolute);

            h.succeed();
        } finally {
            h.getLevel().getServer().getPlayerList().remove(person);
        }
        };
        // The answer wait is first scheduled 12 ticks after the reset.
        h.runAfterDelay(12, awaitAnswers[0]);
        };
        // The first poll runs 3 ticks after the test starts.
        h.runAfterDelay(3, arrangeReset[0]);
    }

    public static void botSeatsAreGuardedAndSaved(GameTestHelper h) {
        BlockPos absolute = h.absolutePos(new BlockPos(1, 1, 1));
        BotLevel easy = BotLevel.EASY;
        Player seat = Player.ONE;
        Player seat2 = Player.TWO;
        Player seat3 = Player.THREE;
        ServerPlayer person = h.makeMockServerPlayerInLevel();
        net.minecraft.world.entity.player.Player stranger = h.makeMockPlayer(GameType.SURVIVAL);
        // The try covers every check so that the finally always removes the mock server player.
        try {

        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, "chess");
        // A bot needs a seated person at the table.
        h.assertTrue(!table.setBot(person, seat2, easy),
            "a bot was seated with no person at the deal");

        h.assertTrue(table.sit(person, seat), "owner seat refused");
        h.assertTrue(table.stake(person, new ItemStack(Items.EMERALD, 5)), "stake refused");
        // Chess deals only two chairs, so a bot in chair 3 is refused.
        h.assertTrue(!table.setBot(person, seat3, easy), "a bot sat in a seat chess never deals");

        h.assertTrue(table.setBot(person, seat2, easy), "bot refused");

        // Seating a bot returns the stake and closes the stakes.
        h.assertTrue(table.stake(seat).isEmpty() && count(person, Items.EMERALD) == 5,
            "seating a bot did not refund the stake");
        h.assertTrue(!table.stakesOpen(), "stakes are open beside a bot");

        // Nobody may sit in the bot's chair, and solo play is off beside a bot.
        h.assertTrue(!table.canSit(stranger.getUUID(), seat2) && !table.sit(stranger, seat2),
            "a person sat on the bot's seat");
        // The two-argument setSolo is refused while a bot holds a chair.
        h.assertTrue(!table.setSolo(person, true), "Play alone turned on beside a bot");

        // The bot counts as a player for the deal.
        h.assertTrue(table.playersFor(table.rules()) == 2 && table.seatRefusal(table.rules()) == null,
            "the deal ignored the bot");

        // Clients are told about the bot, and it survives a reload.
        CompoundTag saved = table.saveWithoutMetadata(h.getLevel().registryAccess());
        // Bot2 is the update-tag key for chair 2's bot; it must hold the level name easy.
        CompoundTag shown = table.getUpdateTag(h.getLevel().registryAccess());
        h.assertTrue(shown.getStringOr("Bot2", "").equals("easy"),
            "clients are not told about the bot");

        GameTableBlockEntity reloaded = new GameTableBlockEntity(absolute, table.getBlockState());
        reloaded.setLevel(h.getLevel());
        reloaded.loadWithComponents(saved, h.getLevel().registryAccess());
        // After reload, chair 2 holds the Easy bot but no person, and chair 1 holds no bot.
        h.assertTrue(reloaded.bot(seat2) == easy && reloaded.bot(seat) == null
                && reloaded.seat(seat2) == null,
            "the bot did not survive a reload");

        // Once the game has started the bot cannot be removed.
        Move afterTheStart = table.state().legalMoves().get(0);
        // After the first move, the bot in chair 2 stays put.
        h.assertTrue(table.move(person, afterTheStart.from(), afterTheStart.to(), afterTheStart.promotion()),
            "owner move refused");
        h.assertTrue(!table.setBot(person, seat2, null), "a bot was removed mid-game");
        TableFixtures.clear(h.getLevel(), absolute);

        // Chinese Checkers deals a run of occupied chairs starting at 1, so a
        // bot cannot be seated past an empty chair.
        GameTableBlockEntity stars = TableFixtures.fitted(h.getLevel(), absolute, "chinese_checkers");
        h.assertTrue(stars.sit(person, seat), "chinese checkers seat refused");
        // Chair 3 is refused while chair 2 is empty, because it would break the run from chair 1.
        h.assertTrue(!stars.setBot(person, seat3, easy), "a bot left a gap in the run from chair 1");
        h.assertTrue(stars.setBot(person, seat2, easy) && stars.setBot(person, seat3, easy),
            "chinese checkers bots refused");
        // Removing the last bot of the run is allowed.
        h.assertTrue(stars.setBot(person, seat3, null) && stars.bot(seat3) == null,
            "removing a bot failed");
        TableFixtures.clear(h.getLevel(), absolute);

        // The run is counted from chair 1: with the person in chair 4, bots in
        // the chairs before it make no game until the run reaches the person.
        GameTableBlockEntity detached = TableFixtures.fitted(h.getLevel(), absolute, "chinese_checkers");
        // Chairs are filled in the order 4, then 1, then 2, then 3.
        h.assertTrue(detached.sit(person, Player.FOUR), "chair 4 refused");
        h.assertTrue(detached.setBot(person, seat, easy),
            "a person in chair 4 could not add a bot to chair 1");
        // With bots in 1, or in 1 and 2, the run stops before chair 4 and playersFor gives 0. Once
        // chair 3 is filled the run 1 to 4 is unbroken and reaches the person, giving 4.
        h.assertTrue(detached.playersFor(detached.rules()) == 0,
            "bots alone were dealt a game while the person sits beyond the run");
        h.assertTrue(detached.setBot(person, seat2, easy)
                && detached.playersFor(detached.rules()) == 0,
            "bots alone were dealt the run of chairs 1 and 2");
        h.assertTrue(detached.setBot(person, seat3, easy)
                && detached.playersFor(detached.rules()) == 4,
            "the run did not reach the person");
        TableFixtures.clear(h.getLevel(), absolute);

        // Bots alone are not dealt a game.
        GameTableBlockEntity alone = TableFixtures.fitted(h.getLevel(), absolute, "chess");
        // The person sits, adds a bot, then stands, leaving only the bot at the table.
        h.assertTrue(alone.sit(person, seat) && alone.setBot(person, seat2, easy)
                && alone.stand(person), "chess fixture refused");
        h.assertTrue(alone.playersFor(alone.rules()) == 0
                && alone.seatRefusal(alone.rules()).endsWith("no_person"),
            "bots alone were dealt a game");
        TableFixtures.clear(h.getLevel(), absolute);

        // Shogi refuses a bot level it does not offer.
        GameTableBlockEntity withheld = TableFixtures.fitted(h.getLevel(), absolute, "shogi");
        h.assertTrue(withheld.sit(person, seat), "shogi seat refused");
        // HARD is refused for Shogi while EASY is accepted for the same chair.
        h.assertTrue(!withheld.setBot(person, seat2, BotLevel.HARD), "a level shogi does not offer was seated");
        h.assertTrue(withheld.setBot(person, seat2, easy), "shogi refused an Easy bot");
        TableFixtures.clear(h.getLevel(), absolute);
        h.succeed();
        } finally {
            // Remove the temporary player whatever the outcome.
            h.getLevel().getServer().getPlayerList().remove(person);
        }
    }

    /**
     * Fits a table with the game and seats the one player in chair ONE in solo mode for the given
     * player count. The assertion fails the test if either step is refused, so callers receive a
     * ready table.
     */
    private static GameTableBlockEntity alone(GameTestHelper h, BlockPos absolute,
                                              net.minecraft.world.entity.player.Player player,
                                              String game, int players) {
        GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), absolute, game);
        h.assertTrue(table.sit(player, Player.ONE)
            && table.setSolo(player, true, players), "fixture seats: " + game);
        return table;
    }

    /**
     * Builds a chess board item whose data carries the given save reference and spawns it at
     * relative 2,2,2, centred on the block in X and Z.
     */
    private static ItemEntity drop(GameTestHelper h, UUID reference) {
        ItemStack board = new ItemStack(TTBoardItems.byGame("chess"));
        CompoundTag data = new CompoundTag();
        data.store("BoardSave", UUIDUtil.CODEC, reference);
        ItemData.write(board, data);
        BlockPos absolute = h.absolutePos(new BlockPos(2, 2, 2));
        ItemEntity entity = new ItemEntity(h.getLevel(), absolute.getX() + 0.5,
            absolute.getY(), absolute.getZ() + 0.5, board);
        // Keep the item from falling while it is tested.
        entity.setNoGravity(true);
        h.getLevel().addFreshEntity(entity);
        return entity;
    }

    /**
     * Adds up the counts in every slot, so several stacks of the item are summed; an item that is
     * absent gives 0.
     */
    private static int count(net.minecraft.world.entity.player.Player player, Item item) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }
}
