/*
 * Game tests for table sync that install a table block entity subclass counting its broadcast()
 * calls, then drive it through seating, watching, moves, deals and network action handling. They
 * assert which sync keys change, which cached public and private game projections survive as the
 * same objects, and which packets reach each player. place() builds every table and deals the
 * game. Tests that inspect packets swap a mock server player's connection for a RecordingListener
 * and restore it afterwards. onlyView then requires exactly one private view payload among the
 * captured packets.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.cards.CardGameState;
import com.obvora.core.game.GameState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TTNetwork;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** Regression tests for the public/private/heartbeat/watcher sync contract. */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class TableSyncTests {

    /**
     * Position relative to the test structure; place() converts it with absolutePos, so every test
     * puts its table at the same spot inside its own test area.
     */
    private static final BlockPos TABLE = new BlockPos(1, 1, 1);

    @GameTest(template = "empty")
    public static void watcherKeysPreservePositionButMovesInvalidate(GameTestHelper h) {
        ObservedTable table = place(h);
        Player white = h.makeMockPlayer(GameType.SURVIVAL);
        Player black = h.makeMockPlayer(GameType.SURVIVAL);
        Player spectator = h.makeMockPlayer(GameType.SURVIVAL);
        h.assertTrue(table.sit(white, com.obvora.core.game.Player.ONE)
                && table.sit(black, com.obvora.core.game.Player.TWO), "seats refused");
        // Snapshots taken after both seats are filled, so only the watch toggles and the move
        // below can account for later differences.
        String sync = table.syncKey();
        String interaction = table.interactionKey();
        GameState position = table.publicState();

        // A new watcher must change the sync key so watcher widgets refresh, but must keep the
        // interaction key so a half-made move survives. The public position must stay the
        // identical object (reference ==), proving it came from cache rather than being rebuilt.
        h.assertTrue(table.setWatching(spectator, true), "watch refused");
        h.assertTrue(!sync.equals(table.syncKey()), "watcher widgets would not update");
        h.assertTrue(interaction.equals(table.interactionKey()), "watcher cancelled a prepared move");
        h.assertTrue(position == table.publicState(), "watcher recomputed an unchanged position");

        h.assertTrue(table.setWatching(spectator, false), "watch close refused");
        h.assertTrue(interaction.equals(table.interactionKey()), "watch close cancelled a prepared move");

        // The move named e2-e4 in the message must renew the interaction key and public position,
        // and the public encoding must then equal the fresh full-state encoding.
        h.assertTrue(table.move(white, 12, 28, null), "e2-e4 refused");
        h.assertTrue(!interaction.equals(table.interactionKey()), "move kept stale selection key");
        h.assertTrue(position != table.publicState(), "move kept stale public position");
        h.assertTrue(table.publicStateKey().equals(table.state().encode()), "public encoding stale after move");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void duplicateSyncReusesViewsAndSeatRevocationClearsThem(GameTestHelper h) {
        ObservedTable source = place(h, "crazy_eights");
        Player player = h.makeMockPlayer(GameType.SURVIVAL);
        h.assertTrue(source.sit(player, com.obvora.core.game.Player.ONE) && source.setSolo(player, true),
                "solo refused");
        // Solo play lets one player hold seat ONE for a full deal, so seat ONE owns a private hand
        // to check below.
        h.assertTrue(source.deal("crazy_eights", 57), "deal refused");
        RegistryAccess registries = h.getLevel().registryAccess();
        // The client update tag must leave out the LastSeen1 heartbeat, while the full disk save
        // must still carry it.
        CompoundTag tag = source.getUpdateTag(registries);
        h.assertTrue(!tag.contains("LastSeen1"), "server heartbeat leaked into sync");
        h.assertTrue(source.saveWithoutMetadata(registries).contains("LastSeen1"), "heartbeat lost from disk save");

        // A second entity loaded from the update tag stands in for a client's copy of the table.
        GameTableBlockEntity mirror = new GameTableBlockEntity(source.getBlockPos(), source.getBlockState());
        mirror.loadWithComponents(tag, registries);
        // Seat ONE's private projection, encoded as the server would send it to that seat.
        String own = source.state().viewFor(Set.of(com.obvora.core.game.Player.ONE)).encode();
        mirror.setClientView(own);
        // After a private view is applied, state() shows the owner's hand while publicState()
        // still hides it, so rendering of the shared table never exposes the hand.
        GameState privatePosition = mirror.state();
        GameState publicPosition = mirror.publicState();
        h.assertTrue(((CardGameState) privatePosition).handVisible(com.obvora.core.game.Player.ONE),
                "own hand missing");
        h.assertTrue(!((CardGameState) publicPosition).handVisible(com.obvora.core.game.Player.ONE),
                "renderer sees private hand");
        // Loading the same tag and applying the same view a second time must keep both cached
        // projections as identical objects.
        mirror.loadWithComponents(tag, registries);
        mirror.setClientView(own);
        h.assertTrue(mirror.state() == privatePosition && mirror.publicState() == publicPosition,
                "duplicate packet rebuilt cached projections");

        // Applying the public key as the client view acts as a revocation and must drop the
        // private hand.
        mirror.setClientView(source.publicStateKey());
        h.assertTrue(!((CardGameState) mirror.state()).handVisible(com.obvora.core.game.Player.ONE),
                "revoked hand retained");
        mirror.setClientView(own);
        // Bumping BoardTransitionStart by one starts a new board epoch, so the private view
        // applied just before must be discarded on load.
        tag.putLong("BoardTransitionStart", tag.getLong("BoardTransitionStart") + 1);
        mirror.loadWithComponents(tag, registries);
        h.assertTrue(!((CardGameState) mirror.state()).handVisible(com.obvora.core.game.Player.ONE),
                "old board epoch retained private view");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void rejectedActionBurstOnlyCorrectsSenderOnce(GameTestHelper h) {
        ObservedTable table = place(h);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.moveTo(table.getBlockPos().getX() + 0.5, table.getBlockPos().getY(),
                table.getBlockPos().getZ() + 0.5);
        ServerGamePacketListenerImpl original = player.connection;
        // The listener is built from the player's current connection, so it must be created before
        // the swap. The original is restored in finally, even if an assertion fails.
        RecordingListener listener = new RecordingListener(player);
        player.connection = listener;
        try {
            String before = table.encoded();
            // Move request from a player who holds no seat, so the handler must reject it.
            TableActionPayload invalid = TableActionPayload.move(h.getLevel().dimension().location(),
                    table.getBlockPos(), 12, 28, null);
            // One hundred identical rejected requests. The sender gets a single correction, and
            // nothing goes to other connections.
            for (int i = 0; i < 100; i++) TTNetwork.handleActionForPlayer(invalid, player);
            h.assertTrue(table.broadcasts == 0, "rejected request broadcast to other connections");
            // The correction is exactly two packets: the block entity data packet with the public
            // epoch first, then one view payload whose view is empty, because chess has no private
            // information.
            h.assertTrue(listener.packets.size() == 2,
                    "burst produced repeated corrections: " + listener.packets.size());
            h.assertTrue(listener.packets.getFirst() instanceof ClientboundBlockEntityDataPacket,
                    "correction did not send public epoch first");
            h.assertTrue(onlyView(h, listener).view().isEmpty(), "public game received unexpected private view");
            h.assertTrue(before.equals(table.encoded()), "unseated sender moved a piece");
        } finally {
            player.connection = original;
            h.getLevel().getServer().getPlayerList().remove(player);
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void watcherJoinDoesNotResendSeatedHands(GameTestHelper h) {
        ObservedTable table = place(h, "crazy_eights");
        ServerPlayer seated = h.makeMockServerPlayerInLevel();
        ServerPlayer watcher = h.makeMockServerPlayerInLevel();
        ServerGamePacketListenerImpl seatedOriginal = seated.connection;
        ServerGamePacketListenerImpl watcherOriginal = watcher.connection;
        RecordingListener seatedPackets = new RecordingListener(seated);
        RecordingListener watcherPackets = new RecordingListener(watcher);
        seated.connection = seatedPackets;
        watcher.connection = watcherPackets;
        try {
            h.assertTrue(table.sit(seated, com.obvora.core.game.Player.ONE) && table.setSolo(seated, true),
                    "solo refused");
            h.assertTrue(table.deal("crazy_eights", 88), "deal refused");
            // The seated player also watches. The list is cleared afterwards, so only packets
            // caused by the next watcher join are counted.
            table.setWatching(seated, true);
            seatedPackets.packets.clear();

            h.assertTrue(table.setWatching(watcher, true), "watch refused");
            h.assertTrue(seatedPackets.packets.isEmpty(), "watcher join resent an unchanged private hand");
            // The spectator's single view must parse to a state hiding seat ONE's hand.
            CardGameState view = (CardGameState) table.rules().parse(onlyView(h, watcherPackets).view());
            h.assertTrue(!view.handVisible(com.obvora.core.game.Player.ONE), "spectator received seated hand");

            // Standing removes the seat but leaves the player watching, so they get exactly one
            // new view, and it no longer shows their hand.
            h.assertTrue(table.stand(seated), "stand refused");
            CardGameState revoked = (CardGameState) table.rules().parse(onlyView(h, seatedPackets).view());
            h.assertTrue(!revoked.handVisible(com.obvora.core.game.Player.ONE), "standing watcher kept their hand");
        } finally {
            seated.connection = seatedOriginal;
            watcher.connection = watcherOriginal;
            h.getLevel().getServer().getPlayerList().remove(seated);
            h.getLevel().getServer().getPlayerList().remove(watcher);
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void actionBudgetRecoversOnNextTick(GameTestHelper h) {
        ObservedTable table = place(h);
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        player.moveTo(table.getBlockPos().getX() + 0.5, table.getBlockPos().getY(),
                table.getBlockPos().getZ() + 0.5);
        ServerGamePacketListenerImpl original = player.connection;
        player.connection = new RecordingListener(player);
        // Shared cleanup: the delayed check runs after this method returns, so a finally here
        // would restore the connection too early. Cleanup instead runs when the delayed task ends,
        // or in the catch if setup throws.
        Runnable cleanup = () -> {
            player.connection = original;
            h.getLevel().getServer().getPlayerList().remove(player);
        };
        try {
            for (int i = 0; i < 100; i++) {
                // Requests alternate watch on (even i) and off (odd i) within one tick.
                TTNetwork.handleActionForPlayer(TableActionPayload.watch(h.getLevel().dimension().location(),
                        table.getBlockPos(), i % 2 == 0), player);
            }
            // Only eight requests may be accepted. Eight accepted toggles starting with on at i =
            // 0 end on off, which is why watching() must be 0.
            h.assertTrue(table.broadcasts == 8 && table.watching() == 0,
                    "watch flood exceeded eight accepted actions: " + table.broadcasts);
            // One tick later the budget must allow a new request: one more on-toggle gives one
            // watcher and nine broadcasts in all.
            h.runAfterDelay(1, () -> {
                try {
                    TTNetwork.handleActionForPlayer(TableActionPayload.watch(h.getLevel().dimension().location(),
                            table.getBlockPos(), true), player);
                    h.assertTrue(table.watching() == 1 && table.broadcasts == 9, "budget did not recover next tick");
                    h.succeed();
                } finally {
                    cleanup.run();
                }
            });
        } catch (RuntimeException | Error failure) {
            cleanup.run();
            throw failure;
        }
    }

    @GameTest(template = "empty")
    public static void loadResetsWatchersWithoutTouchingTheChunk(GameTestHelper h) {
        ObservedTable saved = place(h);
        CompoundTag tag = saved.saveWithoutMetadata(h.getLevel().registryAccess());
        // Forces a saved watcher count of 1 that a freshly placed table would not have.
        tag.putInt("Watching", 1);
        ObservedTable loaded = new ObservedTable(saved.getBlockPos(), saved.getBlockState());
        loaded.loadWithComponents(tag, h.getLevel().registryAccess());
        h.assertTrue(loaded.watching() == 1, "the saved watcher count was not read: " + loaded.watching());
        // The entity is put into the level first so onLoad and serverTick run against a live block
        // entity. The counter is then zeroed to drop any broadcast caused by placement.
        h.getLevel().setBlockEntity(loaded);
        loaded.broadcasts = 0;
        // onLoad must clear the watcher count without broadcasting. The reset is announced by the
        // first server tick, once; a second tick must not repeat it.
        loaded.onLoad();
        h.assertTrue(loaded.watching() == 0, "onLoad kept the saved watchers: " + loaded.watching());
        h.assertTrue(loaded.broadcasts == 0, "onLoad broadcast during the load: " + loaded.broadcasts);
        loaded.serverTick();
        h.assertTrue(loaded.broadcasts == 1,
                "the first tick did not announce the reset once: " + loaded.broadcasts);
        loaded.serverTick();
        h.assertTrue(loaded.broadcasts == 1,
                "the reset was announced again: " + loaded.broadcasts);
        h.succeed();
    }

    private static TableViewPayload onlyView(GameTestHelper h, RecordingListener listener) {
        // Keeps only custom payload packets, unwraps each through TTWire and retains the
        // TableViewPayload instances. Block entity data packets and other payloads are ignored.
        List<TableViewPayload> views = listener.packets.stream()
                .filter(p -> p instanceof ClientboundCustomPayloadPacket)
                .map(p -> TTWire.unwrap(((ClientboundCustomPayloadPacket) p).payload()))
                .filter(p -> p instanceof TableViewPayload)
                .map(p -> (TableViewPayload) p)
                .toList();
        // The assertion fails before getFirst() can be reached on an empty list.
        h.assertTrue(views.size() == 1, "expected one private projection, got " + views.size());
        return views.getFirst();
    }

    /**
     * Chess is the default game for tests that need no hidden hands.
     */
    private static ObservedTable place(GameTestHelper h) { return place(h, "chess"); }

    private static ObservedTable place(GameTestHelper h, String game) {
        BlockPos at = h.absolutePos(TABLE);
        // TableFixtures builds the table frame for the chosen game. Only its block state is
        // reused, because the block entity is replaced by an ObservedTable.
        BlockState state = TableFixtures.frame(h.getLevel(), at, game, null).getBlockState();
        ObservedTable table = new ObservedTable(at, state);
        h.getLevel().setBlockEntity(table);
        // The deal must succeed, with argument 0, for the game to fit the frame. The counter is
        // then zeroed so setup broadcasts do not count against the tests.
        h.assertTrue(table.deal(game, 0), "could not fit " + game);
        table.broadcasts = 0;
        return table;
    }

    /**
     * Table that counts each broadcast() call before running the normal broadcast, so tests can
     * tell when a change was pushed to clients.
     */
    private static final class ObservedTable extends GameTableBlockEntity {
        int broadcasts;

        ObservedTable(BlockPos pos, BlockState state) {
            super(pos, state);
        }

        @Override
        public void broadcast() {
            broadcasts++;
            super.broadcast();
        }
    }

    /**
     * Packet listener that stores every outgoing packet in order instead of sending it. Both send
     * overloads record the packet, and the PacketSendListener is ignored. Its super call uses the
     * player's current connection and a fresh initial cookie for the player's profile.
     */
    private static final class RecordingListener extends ServerGamePacketListenerImpl {
        final List<net.minecraft.network.protocol.Packet<?>> packets = new ArrayList<>();

        RecordingListener(ServerPlayer player) {
            super(player.server, player.connection.getConnection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override public void send(net.minecraft.network.protocol.Packet<?> packet) { packets.add(packet); }
        @Override public void send(net.minecraft.network.protocol.Packet<?> packet, PacketSendListener l) {
            packets.add(packet);
        }
    }
}
