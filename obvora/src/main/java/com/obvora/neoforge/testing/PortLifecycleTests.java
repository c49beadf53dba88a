/*
 * Exercises the game-table lifecycle in a live server level through GameTestHelper. One test seats
 * a mock player on a chair and checks that the seat entity is never saved and is gone after
 * dismount. Three removal tests share one routine: it builds a table, deals a game, seats and
 * stakes a player, breaks one part and counts the dropped item entities. A last test round-trips
 * the save vault, the logout times and a table's held items through NBT. Each test anchors at
 * relative (1,1,1) and calls helper.succeed() only after every assertion has passed.
 */
package com.obvora.neoforge.testing;

import com.obvora.neoforge.block.BoardGameSaves;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.block.SeatOfflineTimes;
import com.obvora.neoforge.entity.ChairSeatEntity;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.phys.AABB;

/** Runtime checks for transient seating, table removal and saved-data round trips. */
public final class PortLifecycleTests {
    /**
     * Mounting uses the transient chair entity, but that entity must never be written to world or
     * player persistence.
     */
    public static void chairMountIsTransient(GameTestHelper helper) {
        // absolutePos turns the relative (1,1,1) into a world position, and the chair block goes
        // there before seat is asked to mount the player at that position.
        BlockPos chairPos = helper.absolutePos(new BlockPos(1, 1, 1));
        helper.getLevel().setBlock(chairPos, TTBlocks.GAME_CHAIR.get().defaultBlockState(), Block.UPDATE_ALL);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();

        helper.assertTrue(ChairSeatEntity.seat(helper.getLevel(), chairPos, player),
                "chair refuses a real server-player passenger");
        // Success is confirmed through the player's vehicle, which must be the chair entity for
        // the persistence checks below to test anything.
        Entity chair = player.getVehicle();
        helper.assertTrue(chair instanceof ChairSeatEntity, "passenger has no chair entity");

        // The discarding reporter ignores problems while writing, so only the boolean from
        // saveAsPassenger decides the check.
        TagValueOutput output = TagValueOutput.createWithContext(ProblemReporter.DISCARDING,
                helper.getLevel().registryAccess());
        // Both routes must refuse: shouldBeSaved governs saving with the chunk and saveAsPassenger
        // governs being written as part of a rider's save; either one returning true fails the
        // test.
        helper.assertTrue(!chair.shouldBeSaved() && !chair.saveAsPassenger(output),
                "temporary chair leaked into world/player persistence");

        // Dismount, then let the empty chair tick so it removes itself.
        player.stopRiding();
        // A single manual tick is used because removal is asserted straight afterwards rather than
        // waiting on the test clock.
        chair.tick();
        helper.assertTrue(chair.isRemoved(), "empty chair entity survived dismount");
        helper.succeed();
    }

    /**
     * Small table, broken at its only block.
     */
    public static void smallRemoval(GameTestHelper helper) {
        removal(helper, false, false);
    }

    /**
     * Large table, broken at its center part.
     */
    public static void largeCenterRemoval(GameTestHelper helper) {
        removal(helper, true, false);
    }

    /**
     * Large table, broken at the part one block toward +x from the center.
     */
    public static void largeEdgeRemoval(GameTestHelper helper) {
        removal(helper, true, true);
    }

    /**
     * When large is true this builds a 3x3 large table, otherwise a single small block; breakEdge
     * chooses the +x neighbour instead of the center. Every variant expects exactly 4 emeralds and
     * 1 board item near the center, and still 4 emeralds after stone is placed later.
     */
    private static void removal(GameTestHelper helper, boolean large, boolean breakEdge) {
        ServerLevel level = helper.getLevel();
        BlockPos center = helper.absolutePos(new BlockPos(1, 1, 1));
        if (large) {
            // PART_X and PART_Z run 0..2, so each offset -1..1 maps to a part index by adding 1;
            // for example the center (0,0) becomes part (1,1) and the east edge (1,0) becomes
            // (2,1).
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                level.setBlock(center.offset(x, 0, z), TTBlocks.LARGE_GAME_TABLE.get().defaultBlockState()
                        .setValue(LargeGameTableBlock.PART_X, x + 1)
                        .setValue(LargeGameTableBlock.PART_Z, z + 1), Block.UPDATE_ALL);
            }
        } else {
            level.setBlock(center, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        }

        // The block entity is read at the center, so for a large table it is the center part that
        // holds it.
        GameTableBlockEntity table = (GameTableBlockEntity) level.getBlockEntity(center);
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        // Large tables are dealt backgammon and small ones chess, matching the board item counted
        // after removal.
        helper.assertTrue(table.deal(large ? "backgammon" : "chess", 41L), "fixture deal failed");
        helper.assertTrue(table.sit(player, com.obvora.core.game.Player.ONE), "fixture seat failed");
        // These four emeralds, staked for seat ONE, are the 4 that the drop counts expect.
        helper.assertTrue(table.stake(player, new ItemStack(Items.EMERALD, 4)), "fixture stake failed");

        // Break the center or an edge part; stakes and board must each drop exactly once.
        BlockPos attacked = breakEdge ? center.offset(1, 0, 0) : center;
        // Setting air goes through the ordinary block-change path, so the drops must come from the
        // table's own removal handling.
        level.setBlock(attacked, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // dropped sums across all matching item entities, so 4 passes whether the emeralds land as
        // one stack or several, while 8 would reveal a double drop.
        helper.assertTrue(dropped(helper, center, Items.EMERALD) == 4, "removal lost or duplicated stakes");
        helper.assertTrue(dropped(helper, center, TTBoardItems.byGame(large ? "backgammon" : "chess")) == 1,
                "removal lost or duplicated board");
        // Breaking any single part of a large table must clear all nine parts.
        if (large) {
            for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
                helper.assertTrue(level.getBlockState(center.offset(x, 0, z)).isAir(),
                        "large removal left a frame part");
            }
        }

        // Repeating the ordinary block-change loss path after this generation is gone must be a
        // no-op. A second drop here would mean repeated notification could mint stakes.
        level.setBlock(center, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        // The first drops are still lying in the world, so the count stays 4 unless the stone
        // placement drops stakes again.
        helper.assertTrue(dropped(helper, center, Items.EMERALD) == 4,
                "repeated replacement duplicated stakes");
        helper.succeed();
    }

    /**
     * The box is the center block's unit cube grown by 2 on every side, a 5x5x5 region that covers
     * all nine parts of a large table and their drops.
     */
    private static int dropped(GameTestHelper helper, BlockPos center, Item item) {
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class, new AABB(center).inflate(2))
                .stream().filter(entity -> entity.getItem().is(item))
                .mapToInt(entity -> entity.getItem().getCount()).sum();
    }

    /** Round-trip the board save vault, the logout clock and the table's held items. */
    public static void savedDataRoundTrip(GameTestHelper helper) {
        // put returns a UUID ticket, and save writes into a fresh compound that load turns into a
        // separate vault, so peek on loadedVault tests the codec rather than the original object.
        BoardGameSaves vault = new BoardGameSaves();
        CompoundTag snapshot = new CompoundTag();
        snapshot.putString("Game", "chess");
        snapshot.putString("State", "private-state");
        java.util.UUID ticket = vault.put(snapshot);
        BoardGameSaves loadedVault = BoardGameSaves.load(
                vault.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertTrue(snapshot.equals(loadedVault.peek(ticket)),
                "vault snapshot changed during codec round trip");
        // Consuming on the loaded copy must remove the entry, so that peek then returns null.
        loadedVault.consume(ticket);
        helper.assertTrue(loadedVault.peek(ticket) == null, "consumed reference survived");

        SeatOfflineTimes times = new SeatOfflineTimes();
        // The ticket UUID is reused here purely as a key for the logout time 100L.
        times.recordLogout(ticket, 100L);
        SeatOfflineTimes loadedTimes = SeatOfflineTimes.load(
                times.save(new CompoundTag(), helper.getLevel().registryAccess()),
                helper.getLevel().registryAccess());
        helper.assertTrue(loadedTimes.lastLogout(ticket) == 100L, "logout clock changed during round trip");

        // Load the table with held items where an unknown item sits between two readable ones;
        // only the unreadable row may be lost.
        BlockPos tablePos = helper.absolutePos(new BlockPos(1, 1, 1));
        // A fresh small table supplies the block entity whose held items are rewritten.
        helper.getLevel().setBlock(tablePos, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        GameTableBlockEntity table = (GameTableBlockEntity) helper.getLevel().getBlockEntity(tablePos);
        RegistryAccess access = helper.getLevel().registryAccess();
        // Registry-aware ops let ItemStack.CODEC encode item ids and components into NBT.
        RegistryOps<Tag> ops = access.createSerializationContext(NbtOps.INSTANCE);
        java.util.UUID owner = java.util.UUID.randomUUID();
        net.minecraft.nbt.ListTag pending = new net.minecraft.nbt.ListTag();
        // The counts 3, 0 and 5 build three rows, where 0 marks the unreadable middle row; the
        // readable rows give 2 stacks totalling 3 + 5 = 8, which the final assertion expects.
        for (int count : new int[] {3, 0, 5}) {
            CompoundTag row = new CompoundTag();
            // Every row names the same random owner, so pendingFor(owner) should collect both
            // readable rows.
            row.store("Player", UUIDUtil.CODEC, owner);
            CompoundTag item = count == 0
                    ? new CompoundTag()
                    : (CompoundTag) ItemStack.CODEC.encodeStart(ops,
                            new ItemStack(Items.EMERALD, count)).getOrThrow();
            // The middle row is built by hand with an id that no registry holds and a count of 1,
            // so only that row should fail to decode.
            if (count == 0) {
                item.putString("id", "obvora:no_such_item");
                item.putInt("count", 1);
            }
            row.put("Item", item);
            pending.add(row);
        }
        // Saving first keeps every other field valid; only the Pending list is replaced before the
        // compound is loaded back.
        CompoundTag tableSave = table.saveWithoutMetadata(access);
        tableSave.put("Pending", pending);
        table.loadWithComponents(tableSave, access);
        List<ItemStack> retained = table.pendingFor(owner);
        // The block entity is removed before the block turns to air, the same order
        // TableFixtures.clear uses, so the air placement happens with no table entity present.
        helper.getLevel().removeBlockEntity(tablePos);
        helper.getLevel().setBlock(tablePos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        helper.assertTrue(retained.size() == 2 && retained.stream()
                        .mapToInt(ItemStack::getCount).sum() == 8,
                "an unreadable held row cost the readable ones: " + retained);

        helper.succeed();
    }
}
