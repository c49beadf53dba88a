/*
 * Starts the mod in the host that HostTestBase supplies and checks what loading leaves behind: the
 * mod's entry in the mod list, its registry objects, its creative tab, its network payload ids,
 * the obvora command and the client handshake. Every test reads state through the inherited host
 * field. The client tests join with host.joinClient, tick the server so queued work runs, and
 * leave again so the player list ends empty. The last test carries one table from the server's
 * level to the client's level, then one action back, and checks the watch count on both sides
 * after ticks.
 */
package com.obvora.neoforge;

import static com.obvora.HostSupport.assertContentRegistered;
import static com.obvora.HostSupport.dealTable;
import static com.obvora.HostSupport.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.neoforge.network.OpenTablePayload;
import com.obvora.neoforge.network.PracticeActionPayload;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.network.registration.PayloadRegistration;

import org.junit.jupiter.api.Test;

/** The stand-in loader and game start the mod: its content is registered and a joining client passes the hello. */
class StartTest extends HostTestBase {

    /**
     * Lookups by id must return the very objects the mod's holders give (assertSame, not equals),
     * so a renamed id or a second registration under it fails here. The table block entity type
     * must also accept the default state of both table blocks.
     */
    @Test
    void modIsLoadedWithItsBlocksItemsAndTableType() {
        assertTrue(ModList.get().isLoaded("obvora"));
        assertEquals("Block & Board", ModList.get().getModContainerById("obvora").orElseThrow().getModInfo().getDisplayName());
        assertContentRegistered();
        assertSame(TTItems.LARGE_GAME_TABLE.get(), BuiltInRegistries.ITEM.getValue(id("large_game_table")));
        assertSame(TTBoardItems.byGame("chess"), BuiltInRegistries.ITEM.getValue(id("chess_board")));

        var tableType = BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id("game_table"));
        assertSame(TTBlockEntities.GAME_TABLE.get(), tableType);
        assertTrue(tableType.isValid(TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState()));
        assertTrue(tableType.isValid(TTBlocks.LARGE_GAME_TABLE.get().defaultBlockState()));
    }

    /**
     * The tab's display items must number exactly 3 + 33 = 36, with the chair first, while the
     * tab's icon is the small table. Adding any item to the tab or taking one out breaks this
     * count.
     */
    @Test
    void creativeTabHoldsChairTablesAndEveryBoard() {
        CreativeModeTab tab = BuiltInRegistries.CREATIVE_MODE_TAB.getValue(id("main"));
        assertNotNull(tab);
        // The display items are copied into a List so they can be counted and read by index.
        List<ItemStack> items = List.copyOf(tab.getDisplayItems());
        assertEquals(3 + 33, items.size());
        assertSame(TTItems.GAME_CHAIR.get(), items.get(0).getItem());
        assertSame(TTItems.SMALL_GAME_TABLE.get(), tab.getIconItem().getItem());
    }

    /**
     * The configuration-phase hello must be allowed both ways. Each play-phase payload is checked
     * for its own direction only: the two action payloads toward the server, the open and the two
     * view payloads toward the client.
     */
    @Test
    void vlibChannelsAreRegistered() {
        var hello = NetworkRegistry.get(PayloadRegistration.Phase.CONFIGURATION, id("vigenere_hello")).orElseThrow();
        assertTrue(hello.allows(PacketFlow.CLIENTBOUND) && hello.allows(PacketFlow.SERVERBOUND));
        Set<Identifier> play = NetworkRegistry.ids(PayloadRegistration.Phase.PLAY);
        for (Identifier toServer : List.of(TableActionPayload.TYPE.id(), PracticeActionPayload.TYPE.id())) {
            // The id is the failure message, so a missing channel is named in the report.
            assertTrue(play.contains(toServer), toServer.toString());
            assertTrue(NetworkRegistry.get(PayloadRegistration.Phase.PLAY, toServer).orElseThrow().allows(PacketFlow.SERVERBOUND));
        }
        for (Identifier toClient : List.of(OpenTablePayload.TYPE.id(), TableViewPayload.TYPE.id(), PracticeViewPayload.TYPE.id())) {
            assertTrue(play.contains(toClient), toClient.toString());
            assertTrue(NetworkRegistry.get(PayloadRegistration.Phase.PLAY, toClient).orElseThrow().allows(PacketFlow.CLIENTBOUND));
        }
    }

    /**
     * Both the obvora literal and its show child must hang under the dispatcher's root before the
     * command is run.
     */
    @Test
    void obvoraCommandIsRegisteredAndRunsFromTheConsole() {
        assertNotNull(host.server().getCommands().getDispatcher().getRoot().getChild("obvora"));
        assertNotNull(host.server().getCommands().getDispatcher().getRoot().getChild("obvora").getChild("show"));
        // An empty world has no table there: the command answers (a failure), it does not go unparsed.
        assertFalse(host.runConsoleCommand("obvora show 1 64 1").isEmpty());
    }

    /**
     * joinClient gives null when the join is refused. The message supplier is only called when the
     * assertion fails, so the disconnect reason is read only then.
     */
    @Test
    void joiningClientPassesTheHello() {
        ServerPlayer player = host.joinClient();
        assertNotNull(player, () -> "refused: " + host.lastDisconnectReason());
        assertTrue(host.server().getPlayerList().getPlayers().contains(player));
        Minecraft minecraft = Minecraft.getInstance();
        // The Minecraft singleton must be the host's own instance, or the client checks below
        // would look at a different game.
        assertSame(host.minecraft(), minecraft);
        assertNotNull(minecraft.player);
        assertNotNull(minecraft.level);
        assertNotNull(minecraft.getConnection());
        assertTrue(minecraft.getConnection().getConnection().isConnected());
        host.tick(5);
        assertTrue(minecraft.getConnection().getConnection().isConnected(), "still connected after ticks");

        // A second player, added on the server without a client, counts toward the list. After
        // both leave, the list is back to zero and the client has no player.
        ServerPlayer other = host.addPlayer("Second");
        assertEquals(2, host.server().getPlayerList().getPlayers().size());
        host.leave(other);
        host.leaveClient(net.minecraft.network.chat.Component.literal("bye"));
        assertEquals(0, host.server().getPlayerList().getPlayers().size());
        assertEquals(null, minecraft.player);
    }

    /**
     * A refused join gives null. The reason must be a MutableComponent, which the cast requires,
     * and its translation key must be obvora.network.version_mismatch. Afterwards neither the
     * server nor the client holds a player.
     */
    @Test
    void clientWithoutTheModIsRefused() {
        assertEquals(null, host.joinClientWithoutMods());
        Component reason = host.lastDisconnectReason();
        assertNotNull(reason);
        assertEquals("obvora.network.version_mismatch", ((MutableComponent) reason).getTranslationKey());
        assertTrue(host.server().getPlayerList().getPlayers().isEmpty());
        assertEquals(null, Minecraft.getInstance().player);
    }

    @Test
    void tableSyncsToTheClientAndPayloadsTravelBothWays() {
        ServerPlayer player = host.joinClient();
        assertNotNull(player);
        // dealTable puts a chess table at pos in the server's level. Two ticks carry the block and
        // its block entity to the client's level, where the rules id must read chess.
        BlockPos pos = new BlockPos(1, 64, 2);
        dealTable(host.game(), pos, "chess");
        host.tick(2);
        Minecraft minecraft = Minecraft.getInstance();
        assertSame(TTBlocks.SMALL_GAME_TABLE.get(), minecraft.level.getBlockState(pos).getBlock());
        GameTableBlockEntity clientTable = (GameTableBlockEntity) minecraft.level.getBlockEntity(pos);
        assertEquals("chess", clientTable.rules().id());

        // Client to server: the watch action is encoded, decoded and handled at the server's tick.
        TTWire.sendToServer(TableActionPayload.watch(Level.OVERWORLD.identifier(), pos, true));
        // Zero here, before any tick, shows that sending the payload changes nothing by itself.
        GameTableBlockEntity serverTable = (GameTableBlockEntity) host.level().getBlockEntity(pos);
        assertEquals(0, serverTable.watching());
        host.tick(2);
        assertEquals(1, serverTable.watching());
        assertEquals(1, clientTable.watching(), "the block entity update reached the client");
        // Leaving ends the test with no client player, as the other client tests do.
        host.leaveClient(Component.literal("bye"));
    }
}
