/*
 * Runs in-world game tests against a game table block entity, using mock server players whose
 * outgoing packets are recorded instead of sent. Each test builds a table through TableFixtures at
 * relative position (1,1,1), seats players on Player chairs and deals with a fixed seed. It then
 * checks stakes, seating, moves or the packets a view refresh produces. Cleanup removes every mock
 * player from the server player list and clears the table, from a finally block or, for delayed
 * steps, from a shared Runnable. The count helper tallies paid-out emeralds, split by whether they
 * carry a custom name.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Registers the tests under the "obvora" namespace; with prefixing turned off, the template name
 * "empty" is used as written rather than prefixed with the class name.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class ExpansionTableTests {
    /**
     * Checks a four-seat Spades table: stakes of mixed emerald stacks are paid once to the two
     * winners after a forfeit, and that settled result survives a save and reload.
     */
    @GameTest(template = "empty")
    public static void partnershipPotSplitsAggregatedComponentsOnce(GameTestHelper h) {
        BlockPos at = h.absolutePos(new BlockPos(1, 1, 1));
        List<ServerPlayer> players = new ArrayList<>();
        try {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), at, "spades");
            // Chairs 0 to 3 are filled in order, so players.get(i) always holds seat Player.of(i),
            // and later code indexes players by seat ordinal.
            for (int i = 0; i < 4; i++) {
                ServerPlayer player = h.makeMockServerPlayerInLevel();
                players.add(player);
                // The listener must be built before this assignment, because its constructor reads
                // the player's current connection.
                player.connection = new TestListener(player);
                player.setPos(at.getX() + 0.5D, at.getY() + 1D, at.getZ() + 0.5D);
                // Emptying the inventory means count later sees only emeralds that came back from
                // the pot.
                player.getInventory().clearContent();
                h.assertTrue(table.sit(player, Player.of(i)), "seat " + i + " refused");
            }
            h.assertTrue(table.deal("spades", 42L), "Spades deal refused");
            for (int i = 0; i < 4; i++) {
                // Seats 0 to 2 stake 3 plain emeralds each, which makes 9. Seat 3 stakes 5
                // emeralds renamed "Blue tokens"; the name gives them a different component set,
                // so they cannot join the plain ones.
                ItemStack stake = new ItemStack(Items.EMERALD, i == 3 ? 5 : 3);
                if (i == 3) {
                    stake.set(DataComponents.CUSTOM_NAME, Component.literal("Blue tokens"));
                }
                // The stack must be fully emptied, so the table took the whole stake, not part of
                // it.
                h.assertTrue(table.stake(players.get(i), stake) && stake.isEmpty(),
                        "stake not moved into pot");
            }

            // Plays the first legal bid for whichever seat is to move, so the forfeit below
            // happens in a game already under way.
            Move bid = table.state().legalMoves().getFirst();
            h.assertTrue(table.move(players.get(table.state().toMove().ordinal()), bid.from(),
                    bid.to(), bid.promotion()), "first bid refused");
            // Seat 2 forfeits, and the expected winners are ONE and TWO. Their payouts are read
            // from players 0 and 1.
            h.assertTrue(table.forfeit(players.get(2)), "partnership forfeit refused");
            h.assertTrue(table.status().winners().equals(Set.of(Player.ONE, Player.TWO)),
                    "wrong winning team");

            // The nine plain emeralds are pooled and split between the two winners.
            h.assertTrue(count(players.get(0), false) == 5 && count(players.get(1), false) == 4,
                    "nine matching emeralds were not split 5/4");
            // The named emeralds form their own pot and are split separately.
            h.assertTrue(count(players.get(0), true) == 3 && count(players.get(1), true) == 2,
                    "five named emeralds were not split separately 3/2");
            h.assertTrue(!table.hasStakes(), "paid stakes retained");
            // Forfeiting again on a finished game must be refused. The next check confirms the
            // plain total is still 9 rather than 18.
            h.assertTrue(!table.forfeit(players.get(2)), "terminal game paid twice");
            h.assertTrue(count(players.get(0), false) + count(players.get(1), false) == 9,
                    "payout duplicated");

            // A fresh entity is loaded from the saved tag to prove that the emptied pot and the
            // winner set are both written to disk.
            GameTableBlockEntity restored = new GameTableBlockEntity(at, table.getBlockState());
            restored.loadWithComponents(table.saveWithoutMetadata(h.getLevel().registryAccess()),
                    h.getLevel().registryAccess());
            h.assertTrue(!restored.hasStakes()
                            && restored.status().winners().equals(table.status().winners()),
                    "settled team result did not persist");
            h.succeed();
        } finally {
            // Runs whether the test passed or failed, so the next test at the same position starts
            // without leftover players or table state.
            for (ServerPlayer player : players) {
                h.getLevel().getServer().getPlayerList().remove(player);
            }
            TableFixtures.clear(h.getLevel(), at);
        }
    }

    /**
     * Klondike deals a single participant: staking must be closed, and a refused stake must leave
     * all 7 emeralds in the stack.
     */
    @GameTest(template = "empty")
    public static void solitaireCannotStakeAndKeepsOneParticipant(GameTestHelper h) {
        BlockPos at = h.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.connection = new TestListener(player);
        try {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), at, "klondike");
            player.setPos(at.getX() + 0.5D, at.getY() + 1D, at.getZ() + 0.5D);
            // This sit result is not asserted; the players() == 1 check below covers the seating
            // outcome.
            table.sit(player, Player.ONE);
            h.assertTrue(table.deal("klondike", 3L), "Klondike deal refused");
            ItemStack stake = new ItemStack(Items.EMERALD, 7);
            h.assertTrue(table.state().players() == 1 && !table.stakesOpen(),
                    "single participant wager gate wrong");
            h.assertTrue(!table.stake(player, stake) && stake.getCount() == 7,
                    "Solitaire consumed stake");
            h.succeed();
        } finally {
            h.getLevel().getServer().getPlayerList().remove(player);
            TableFixtures.clear(h.getLevel(), at);
        }
    }

    /**
     * The lone Klondike player sits in chair THREE rather than ONE. The game must still treat them
     * as its only seat, ONE, and shut out a second player who arrives after the deal.
     */
    @GameTest(template = "empty")
    public static void solitairePlaysFromAnyFirstChair(GameTestHelper h) {
        BlockPos at = h.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        ServerPlayer late = h.makeMockServerPlayerInLevel();
        player.connection = new TestListener(player);
        late.connection = new TestListener(late);
        try {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), at, "klondike");
            player.setPos(at.getX() + 0.5D, at.getY() + 1D, at.getZ() + 0.5D);
            late.setPos(at.getX() + 0.5D, at.getY() + 1D, at.getZ() + 0.5D);
            h.assertTrue(table.sit(player, Player.THREE), "seat three refused");
            h.assertTrue(table.deal("klondike", 3L), "Klondike deal refused");
            // Once a one-player game is dealt, any other chair, here FOUR, must be refused.
            h.assertTrue(!table.sit(late, Player.FOUR), "a newcomer sat at a dealt one-player game");
            h.assertTrue(table.canMove(player.getUUID()) && !table.canMove(late.getUUID()),
                    "first chair taken must play solitaire alone");
            h.assertTrue(table.controlledSeats(player.getUUID()).equals(Set.of(Player.ONE)),
                    "solitaire player must view seat one");
            // The onlooker's draw must fail before the seated player's draw is tried, so the
            // success below belongs to the right player.
            h.assertTrue(!table.move(late, Move.DRAW.from(), Move.DRAW.to(),
                            Move.DRAW.promotion()), "onlooker drew a card");
            h.assertTrue(table.move(player, Move.DRAW.from(), Move.DRAW.to(), Move.DRAW.promotion()),
                    "seat three could not draw");
            h.succeed();
        } finally {
            h.getLevel().getServer().getPlayerList().remove(player);
            h.getLevel().getServer().getPlayerList().remove(late);
            TableFixtures.clear(h.getLevel(), at);
        }
    }

    /**
     * Swaps a dominoes board for a gin_rummy board on one table, then checks that a view refresh
     * sends the new game identity before the private view. Three 22-tick waits add up to 66 ticks,
     * inside the 100-tick timeout.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void legacyViewFollowsGameIdentity(GameTestHelper h) {
        BlockPos at = h.absolutePos(new BlockPos(1, 1, 1));
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        TestListener listener = new TestListener(player);
        player.connection = listener;
        // Shared by every stage. The delayed callbacks run after this method returns, so an outer
        // finally block would clean up too early. Earlier stages therefore clean up only on
        // failure, and the last stage always does.
        Runnable cleanup = () -> {
            h.getLevel().getServer().getPlayerList().remove(player);
            TableFixtures.clear(h.getLevel(), at);
        };
        try {
            // Starts from a bare frame, with null as the last argument. fitBoard signals
            // acceptance by returning null.
            GameTableBlockEntity table = TableFixtures.frame(h.getLevel(), at, "dominoes", null);
            player.setPos(at.getX() + 0.5D, at.getY() + 1D, at.getZ() + 0.5D);
            table.setOwner(player);
            h.assertTrue(table.fitBoard(player, new ItemStack(TTBoardItems.byGame("dominoes")))
                    == null, "first board refused");
            // The first game is started only after a 22-tick wait following the fit, and each
            // later board change waits the same 22 ticks.
            h.runAfterDelay(22L, () -> {
                try {
                    // Each step stops at the first refusal, so a failed sit skips setSolo and the
                    // deal.
                    h.assertTrue(table.sit(player, Player.ONE) && table.setSolo(player, true, 2)
                            && table.deal("dominoes", 42L), "first game refused");
                    h.assertTrue(table.removeBoard(player) == null, "first board was not removed");
                    h.runAfterDelay(22L, () -> {
                        try {
                            h.assertTrue(table.fitBoard(player,
                                    new ItemStack(TTBoardItems.byGame("gin_rummy"))) == null,
                                    "second board refused");
                            h.runAfterDelay(22L, () -> {
                                try {
                                    h.assertTrue(table.sit(player, Player.ONE)
                                                    && table.setSolo(player, true, 2)
                                                    && table.deal("gin_rummy", 43L),
                                            "second game refused");
                                    // Clearing the list leaves only the packets produced by
                                    // sendViewTo, so the count of 2 is exact.
                                    listener.packets.clear();
                                    table.sendViewTo(player);
                                    h.assertTrue(listener.packets.size() == 2,
                                            "expected identity then private view");
                                    h.assertTrue(listener.packets.get(0)
                                                    instanceof ClientboundBlockEntityDataPacket,
                                            "view preceded the game identity");
                                    ClientboundBlockEntityDataPacket identity =
                                            (ClientboundBlockEntityDataPacket) listener.packets.get(0);
                                    // The block entity data tag must name gin_rummy, not the
                                    // dominoes game that was on the table before.
                                    h.assertTrue(identity.getTag().getString("Game")
                                                    .equals("gin_rummy"),
                                            "identity belongs to previous game");
                                    h.assertTrue(listener.packets.get(1)
                                            instanceof ClientboundCustomPayloadPacket,
                                            "private view missing");
                                    ClientboundCustomPayloadPacket payload =
                                            (ClientboundCustomPayloadPacket) listener.packets.get(1);
                                    // The view string is parsed with gin_rummy rules; its rules id
                                    // must match the identity sent just before it.
                                    TableViewPayload view = (TableViewPayload) payload.payload();
                                    h.assertTrue(Games.require("gin_rummy").parse(view.view()).rules().id()
                                                    .equals("gin_rummy"),
                                            "view and identity disagree");
                                    h.succeed();
                                } finally {
                                    cleanup.run();
                                }
                            });
                        } catch (RuntimeException | Error failure) {
                            cleanup.run();
                            throw failure;
                        }
                    });
                } catch (RuntimeException | Error failure) {
                    cleanup.run();
                    throw failure;
                }
            });
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    /**
     * Adds up the emerald counts in every inventory slot, keeping only stacks whose custom name
     * presence matches named. For example, slots holding 3 named and 5 plain emeralds give 3 for
     * true and 5 for false.
     */
    private static int count(ServerPlayer player, boolean named) {
        int total = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(Items.EMERALD) && stack.has(DataComponents.CUSTOM_NAME) == named) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /**
     * Reuses the player's existing network connection and profile to satisfy the parent
     * constructor. Both send overloads only append to packets, so tests can inspect what a table
     * call would transmit, in order.
     */
    private static final class TestListener extends ServerGamePacketListenerImpl {
        private final List<Packet<?>> packets = new ArrayList<>();

        TestListener(ServerPlayer player) {
            super(player.server, player.connection.getConnection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {
            packets.add(packet);
        }

        /**
         * The overload that takes a send listener also just records the packet, so that callback
         * is never invoked.
         */
        public void send(Packet<?> packet, PacketSendListener listener) {
            packets.add(packet);
        }
    }
}
