package com.obvora.neoforge.gametest;

import com.obvora.core.chess.ChessState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameChairBlock;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TTNetwork;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;
import com.mojang.authlib.GameProfile;

import io.netty.channel.embedded.EmbeddedChannel;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestInfo;
import net.minecraft.gametest.framework.GameTestListener;
import net.minecraft.gametest.framework.GameTestRunner;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * The block entity as the authority on the server: what it deals, who sits
 * down, who may move, and how the settlement pays.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class TableAuthorityTests {

    /** Black has mated White, so White is to move with nothing legal. */
    private static final String FOOLS_MATE =
            "rnb1kbnr/pppp1ppp/8/4p3/6Pq/5P2/PPPPP2P/RNBQKBNR w KQkq - 1 3";

    private TableAuthorityTests() {
    }

    // ---------- one-player seat ----------

    /**
     * With the holder of chair 1 offline, a one-player game dealt to chair 3
     * is played from chair 3, and a newcomer is not sat down into it once it
     * is under way.
     */
    @GameTest(template = "empty")
    public static void onePlayerGameSkipsOfflineLowerChairAndRefusesNewcomers(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "klondike")) {
            ServerPlayer carol = f.player();
            ServerPlayer alice = f.player();
            ServerPlayer bob = f.player();

            h.assertTrue(f.table.sit(carol, Player.ONE), "seat setup refused");
            f.logout(carol); // chair 1 keeps its holder, who is now offline
            h.assertTrue(f.table.sit(alice, Player.THREE), "seat setup refused");

            // The offline chair 1 does not play; chair 3, the one present, does.
            h.assertTrue(f.table.deal("klondike", 3L) && f.table.state().players() == 1,
                    "Klondike deal refused");
            // onePlayerChair is compared with a Player ordinal, so chair 3 reads as
            // THREE.ordinal().
            h.assertTrue(f.table.onePlayerChair() == Player.THREE.ordinal(),
                    "an offline chair 1 still plays: " + f.table.onePlayerChair());
            h.assertTrue(f.table.canMove(alice.getUUID()) && !f.table.canMove(carol.getUUID()),
                    "an offline holder of a lower chair blocked the player who is here");
            h.assertTrue(f.table.move(alice, Move.DRAW.from(), Move.DRAW.to(), Move.DRAW.promotion()),
                    "chair three could not draw");

            // The game is under way, so a newcomer is not sat down into it.
            h.assertTrue(f.table.inPlay(), "fixture is not under way");
            h.assertTrue(!f.table.canSit(bob.getUUID(), Player.TWO) && !f.table.sit(bob, Player.TWO),
                    "a newcomer sat down at a one-player game under way");
            h.assertTrue(!f.table.canMove(bob.getUUID()) && f.table.canMove(alice.getUUID()),
                    "a newcomer took the game over");
            String prefix = "screen.obvora.game_table.refused.";
            // A player with no chair and a player holding another chair get different refusal
            // keys.
            h.assertTrue((prefix + "not_seated").equals(f.table.moveRefusal(bob.getUUID()))
                    && (prefix + "other_chair").equals(f.table.moveRefusal(carol.getUUID())),
                    "refusal reasons: " + f.table.moveRefusal(bob.getUUID())
                    + ", " + f.table.moveRefusal(carol.getUUID()));

            // Which chair plays is synced to clients.
            h.assertTrue(f.table.getUpdateTag(h.getLevel().registryAccess())
                            .getInt("OnePlayerChair") == Player.THREE.ordinal(),
                    "clients were not told which chair plays");
            h.succeed();
        }
    }

    /**
     * Once the first move records who plays a one-player game, the holder of a
     * lower chair who returns does not take it over, and the game stays with
     * its player while they are offline.
     */
    @GameTest(template = "empty")
    public static void returningLowerChairCannotTakeOverOnePlayerGame(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "klondike")) {
            ServerPlayer carol = f.player();
            ServerPlayer alice = f.player();

            h.assertTrue(f.table.sit(carol, Player.ONE), "seat setup refused");
            GameProfile carolProfile = carol.getGameProfile();
            f.logout(carol); // carol keeps chair 1 while away
            h.assertTrue(f.table.sit(alice, Player.THREE), "seat setup refused");
            // Two chairs were taken at the deal, one of them offline, so nobody is recorded until
            // the first move.
            h.assertTrue(f.table.deal("klondike", 3L) && f.table.onePlayer() == null,
                    "two chairs at the deal recorded somebody");
            h.assertTrue(f.table.move(alice, Move.DRAW.from(), Move.DRAW.to(), Move.DRAW.promotion()),
                    "chair three could not draw");
            h.assertTrue(alice.getUUID().equals(f.table.onePlayer()),
                    "the first move did not record its player");

            // Carol comes back to chair 1.
            ServerPlayer back = f.login(carolProfile);
            h.assertTrue(f.table.isSeated(back.getUUID(), Player.ONE), "fixture lost carol's chair");
            h.assertTrue(!f.table.canMove(back.getUUID()) && f.table.canMove(alice.getUUID())
                            && f.table.onePlayerChair() == Player.THREE.ordinal(),
                    "a returning holder of a lower chair took the one-player game over");

            // While alice is offline the game waits for her.
            GameProfile aliceProfile = alice.getGameProfile();
            f.logout(alice);
            // Chair 3 keeps the game while its player is offline; it does not pass to the online
            // holder of chair 1.
            h.assertTrue(f.table.onePlayerChair() == Player.THREE.ordinal()
                    && !f.table.canMove(back.getUUID()),
                    "the game passed to another chair while its player was offline");

            h.assertTrue(f.table.isSeated(aliceProfile.getId(), Player.THREE),
                    "fixture lost alice's chair");
            h.succeed();
        }
    }

    /**
     * A deal with a single chair occupied records that chair's player, so a
     * newcomer is refused even before the first move. Once the player stands
     * up, the next player to sit takes the game.
     */
    @GameTest(template = "empty")
    public static void newcomerRefusedBetweenDealAndFirstMove(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "klondike")) {
            ServerPlayer alice = f.player();
            ServerPlayer bob = f.player();

            h.assertTrue(f.table.sit(alice, Player.THREE), "seat setup refused");
            // With one chair taken at the deal, its player is recorded before any move.
            h.assertTrue(f.table.deal("klondike", 3L) && alice.getUUID().equals(f.table.onePlayer()),
                    "a lone chair at the deal was not recorded");

            // Nothing has been played yet, and the newcomer is still refused.
            h.assertTrue(f.table.moveCount() == 0
                            && !f.table.canSit(bob.getUUID(), Player.ONE) && !f.table.sit(bob, Player.ONE),
                    "a newcomer sat down at a dealt one-player game before its first move");
            h.assertTrue(f.table.canMove(alice.getUUID()) && !f.table.canMove(bob.getUUID()),
                    "the dealt game changed hands");

            // Once the chair falls vacant, the next player to sit takes the game.
            h.assertTrue(f.table.stand(alice) && f.table.sit(bob, Player.ONE),
                    "chairs stayed locked after the player left");
            h.assertTrue(f.table.canMove(bob.getUUID()), "the game did not pass to the one player seated");
            h.succeed();
        }
    }

    /**
     * Changing chairs keeps the record, standing up clears it, and the next
     * player's first move records them. That player keeps the record through
     * a disconnect, so nobody else sits down into their game meanwhile.
     */
    @GameTest(template = "empty")
    public static void successorIsRecordedAndKeepsTheGameWhileAway(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "klondike")) {
            ServerPlayer alice = f.player();
            ServerPlayer bob = f.player();
            ServerPlayer carol = f.player();

            h.assertTrue(f.table.sit(alice, Player.ONE) && f.table.deal("klondike", 3L)
                            && alice.getUUID().equals(f.table.onePlayer()),
                    "a lone chair at the deal was not recorded");
            // Moving between chairs keeps the record.
            h.assertTrue(f.table.sit(alice, Player.TWO) && alice.getUUID().equals(f.table.onePlayer()),
                    "changing chairs cleared the record");

            // Standing up gives the game to whoever comes next.
            h.assertTrue(f.table.stand(alice) && f.table.onePlayer() == null, "standing up kept the record");
            // Standing up cleared the record, so the lock on the chairs is gone as well.
            h.assertTrue(f.table.sit(bob, Player.THREE), "the chairs stayed locked after the player left");
            h.assertTrue(f.table.move(bob, Move.DRAW.from(), Move.DRAW.to(), Move.DRAW.promotion())
                            && bob.getUUID().equals(f.table.onePlayer()),
                    "the successor's first move did not record them");

            // While bob is offline the table still names him, so carol finds
            // the game taken.
            f.logout(bob);
            // A disconnect keeps both the seat and the record, unlike standing up.
            h.assertTrue(f.table.isSeated(bob.getUUID(), Player.THREE)
                            && bob.getUUID().equals(f.table.onePlayer()),
                    "a disconnect cleared the seat or the record");
            h.assertTrue(!f.table.canSit(carol.getUUID(), Player.ONE) && !f.table.sit(carol, Player.ONE),
                    "a third player sat down at the successor's game during their grace");
            h.assertTrue(!f.table.canMove(carol.getUUID()), "a third player took the successor's game");
            h.succeed();
        }
    }

    /**
     * With real chairs placed, moving between chairs through the rail Sit
     * action or by right-clicking a chair keeps the record; only a real
     * stand-up clears it.
     */
    @GameTest(template = "empty")
    public static void recordedPlayerKeepsTheGameWhenMovingBetweenRealChairs(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "klondike")) {
            ServerLevel level = h.getLevel();
            List<BlockPos> chairs = new ArrayList<>();
            for (Player seat : Player.values()) {
                BlockPos chair = f.table.chairPos(seat);
                // Each chair faces the opposite of sideFor(seat). Flag 3 updates neighbours and
                // sends the change to clients.
                level.setBlock(chair, TTBlocks.GAME_CHAIR.get().defaultBlockState()
                        .setValue(GameChairBlock.FACING, f.table.sideFor(seat).getOpposite()), Block.UPDATE_ALL);
                chairs.add(chair);
            }
            // The chairs are taken down when the test passes or fails.
            onEnd(h, () -> {
                for (BlockPos chair : chairs) {
                    level.setBlock(chair, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                }
            });

            ServerPlayer alice = f.player();
            ServerPlayer bob = f.player();
            ResourceLocation dimension = level.dimension().location();

            // Alice sits and gives up a lone game.
            TTNetwork.handleActionForPlayer(TableActionPayload.sit(dimension, f.pos, Player.ONE), alice);
            // Alice's lone game is played and then forfeited so that it is over. A one-player game
            // under way would refuse Bob's seat, as the tests above show.
            h.assertTrue(f.table.move(alice, Move.DRAW.from(), Move.DRAW.to(), Move.DRAW.promotion())
                            && f.table.forfeit(alice) && f.table.status().isOver(),
                    "Alice could not give up her lone game");

            // Bob takes chair 2.
            TTNetwork.handleActionForPlayer(TableActionPayload.sit(dimension, f.pos, Player.TWO), bob);
            h.assertTrue(f.table.isSeated(alice.getUUID(), Player.ONE)
                            && f.table.isSeated(bob.getUUID(), Player.TWO)
                            && alice.isPassenger() && bob.isPassenger(),
                    "rail Sit did not seat both on their chairs");

            // Two chairs are taken at the deal, so nobody is recorded until the first move.
            h.assertTrue(f.table.deal("klondike", 3L) && f.table.onePlayer() == null,
                    "two chairs at the deal recorded somebody");
            h.assertTrue(f.table.move(alice, Move.DRAW.from(), Move.DRAW.to(), Move.DRAW.promotion())
                            && alice.getUUID().equals(f.table.onePlayer()),
                    "the first move did not record chair 1");

            // Rail Sit moves Alice to chair 3.
            TTNetwork.handleActionForPlayer(TableActionPayload.sit(dimension, f.pos, Player.THREE), alice);
            h.assertTrue(f.table.seatsOf(alice.getUUID()).equals(EnumSet.of(Player.THREE)) && alice.isPassenger(),
                    "rail Sit did not move Alice to chair 3");
            h.assertTrue(alice.getUUID().equals(f.table.onePlayer()) && f.table.canMove(alice.getUUID())
                            && !f.table.canMove(bob.getUUID()),
                    "moving chairs from the rail handed the game to chair 2");

            // Right-clicking chair 4 moves her again.
            BlockPos four = f.table.chairPos(Player.FOUR);
            // This right-clicks the chair block with no item, along the same path a player's click
            // takes.
            level.getBlockState(four).useWithoutItem(level, alice,
                    new BlockHitResult(Vec3.atCenterOf(four), Direction.UP, four, false));
            h.assertTrue(f.table.seatsOf(alice.getUUID()).equals(EnumSet.of(Player.FOUR)),
                    "the chair did not move Alice");
            h.assertTrue(alice.getUUID().equals(f.table.onePlayer()) && f.table.canMove(alice.getUUID())
                            && !f.table.canMove(bob.getUUID()),
                    "moving chairs by right-click handed the game to chair 2");

            // A real stand-up clears the seat and the record.
            alice.stopRiding();
            // Dismounting counts as standing up, unlike moving between chairs. Chair 2 is then the
            // one seated player and may move.
            h.assertTrue(!f.table.isSeated(alice.getUUID()) && f.table.onePlayer() == null
                            && f.table.canMove(bob.getUUID()),
                    "a real stand-up kept the seat or the record");
            h.succeed();
        }
    }

    // ---------- multi-hand games on a freshly fitted board ----------

    /**
     * Friends can sit at a freshly fitted Yahtzee board before Start, and
     * Start deals a hand to each of them.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void friendsSitAtFreshMultiHandBoardBeforeStart(GameTestHelper h) {
        Fixture f = new Fixture(h, "yahtzee");
        // The last checks run in a delayed callback. A try-with-resources would close the fixture
        // as soon as this method returns, before that callback runs, so closing is tied to the end
        // of the test instead.
        onEnd(h, f::close);
        ServerPlayer a = f.player();
        ServerPlayer b = f.player();
        ServerPlayer c = f.player();
        f.table.setOwner(a);
        h.assertTrue(f.fit(a, "yahtzee"), "could not fit Yahtzee");
        // The single 22-tick delay fits inside the 100-tick timeout.
        h.runAfterDelay(22, () -> {
            // Before anyone sits, the freshly fitted board already holds a one-hand deal.
            h.assertTrue(f.table.state().players() == 1,
                    "a fresh Yahtzee board is not dealt one hand");
            h.assertTrue(f.table.sit(a, Player.ONE)
                            && f.table.sit(b, Player.TWO)
                            && f.table.sit(c, Player.THREE),
                    "friends could not sit at a fresh Yahtzee board before Start");
            h.assertTrue(f.table.newGame(a, "yahtzee") && f.table.state().players() == 3,
                    "Start did not deal three hands");

            // Only the seat whose turn it is may move.
            List<ServerPlayer> seated = List.of(a, b, c);
            // The loop runs at most six plies and stops early if the game ends. Seated index i sat
            // in chair i + 1, so it matches Player ordinal i.
            for (int ply = 0; ply < 6 && !f.table.status().isOver(); ply++) {
                Player turn = f.table.state().toMove();
                for (int i = 0; i < seated.size(); i++) {
                    h.assertTrue(f.table.canMove(seated.get(i).getUUID()) == (i == turn.ordinal()),
                            "ply " + ply + ": chair " + (i + 1) + " wrong for " + turn);
                }
                // The first legal move is enough here; the test only checks who may make it.
                Move move = f.table.state().legalMoves().getFirst();
                h.assertTrue(f.table.move(seated.get(turn.ordinal()), move.from(), move.to(), move.promotion()),
                        "ply " + ply + ": the seat to move was refused");
            }
            h.succeed();
        });
    }

    // ---------- the one-player game through a refit ----------

    /**
     * Removing a board and fitting the saved board again brings back both
     * chairs and keeps the one-player game with the player it recorded.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void refittedOnePlayerGameKeepsItsRecordedPlayer(GameTestHelper h) {
        Fixture f = new Fixture(h, "klondike");
        // As above: the checks run in delayed callbacks, so the fixture is closed when the test
        // passes or fails, not when this method returns.
        onEnd(h, f::close);
        ServerPlayer owner = f.player();
        ServerPlayer carol = f.player();
        ServerPlayer alice = f.player();
        f.table.setOwner(owner);
        h.assertTrue(f.fit(owner, "klondike"), "could not fit Klondike");
        // The three delays add up to 22 + 22 + 22 = 66 ticks, which stays inside the 200-tick
        // timeout.
        h.runAfterDelay(22, () -> {
            h.assertTrue(f.table.sit(carol, Player.ONE), "chair 1 refused");
            GameProfile carolProfile = carol.getGameProfile();
            f.logout(carol); // carol keeps chair 1 while offline
            h.assertTrue(f.table.sit(alice, Player.THREE),
                    "chair 3 refused with chair 1's holder offline");
            h.assertTrue(f.table.move(alice, Move.DRAW.from(), Move.DRAW.to(), Move.DRAW.promotion())
                            && alice.getUUID().equals(f.table.onePlayer()),
                    "the first move did not record chair 3");

            // The board comes back to the owner as an item.
            h.assertTrue(f.table.removeBoard(owner) == null, "board removal refused");
            ItemStack board = ItemStack.EMPTY;
            // The loop keeps the last slot that holds a Klondike board item.
            for (int slot = 0; slot < owner.getInventory().getContainerSize(); slot++) {
                if (owner.getInventory().getItem(slot).getItem()
                        == TTBoardItems.byGame("klondike")) {
                    board = owner.getInventory().getItem(slot);
                }
            }
            h.assertTrue(!board.isEmpty(), "the saved board was not returned");
            // The board is copied into an effectively final name for the lambdas below.
            ItemStack saved = board;

            // Carol is back before the saved board is fitted again.
            h.runAfterDelay(22, () -> {
                ServerPlayer back = f.login(carolProfile);
                // fitBoard returns null when it accepts the board.
                h.assertTrue(f.table.fitBoard(owner, saved) == null, "the saved board could not be refitted");
                h.runAfterDelay(22, () -> {
                    h.assertTrue(f.table.isSeated(back.getUUID(), Player.ONE)
                                    && f.table.isSeated(alice.getUUID(), Player.THREE),
                            "the refit did not bring both chairs back");
                    h.assertTrue(alice.getUUID().equals(f.table.onePlayer()) && f.table.canMove(alice.getUUID())
                                    && !f.table.canMove(back.getUUID()),
                            "refitting handed the saved game to another chair");
                    h.succeed();
                });
            });
        });
    }

    // ---------- chairs that fit the board ----------

    /**
     * A freshly fitted chess board refuses the first move while the occupied
     * chairs are not a pair it can be played from, and plays once they are.
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void freshlyFittedBoardRefusesFirstMoveFromChairsThatDoNotFit(GameTestHelper h) {
        ServerLevel level = h.getLevel();
        BlockPos pos = h.absolutePos(new BlockPos(1, 1, 1));
        // Mock players stay in the player list unless removed, so the cleanup
        // removes them along with the table, on success and on failure.
        List<ServerPlayer> players = new ArrayList<>();
        // Both exits below share this cleanup. It removes the mock players first, then the block
        // entity, then the table block.
        Runnable cleanup = () -> {
            for (ServerPlayer player : players) {
                level.getServer().getPlayerList().remove(player);
            }
            level.removeBlockEntity(pos);
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        };
        // If setup throws before the delayed check is scheduled, the catch runs the cleanup. Once
        // the check is scheduled, its finally runs the cleanup, so the cleanup runs on either
        // path.
        try {
            ServerPlayer a = h.makeMockServerPlayerInLevel();
            ServerPlayer b = h.makeMockServerPlayerInLevel();
            players.add(a);
            players.add(b);
            // Quiet replaces each player's listener, so packets sent to these players are dropped.
            a.connection = new Quiet(a);
            b.connection = new Quiet(b);

            // On the small table, chairs 1 and 3 are not a pair the board accepts.
            level.setBlock(pos, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
            GameTableBlockEntity table = (GameTableBlockEntity) level.getBlockEntity(pos);

            table.setOwner(a);
            h.assertTrue(table.fitBoard(a, new ItemStack(TTBoardItems.item("chess").get())) == null,
                    "could not fit chess");
            h.runAfterDelay(22, () -> {
                try {
                    h.assertTrue(table.sit(a, Player.ONE) && table.sit(b, Player.THREE),
                            "seat setup refused");
                    // Chess squares are passed as the indices ChessState.parseSquare gives; the
                    // promotion is null.
                    int e2 = ChessState.parseSquare("e2");
                    int e4 = ChessState.parseSquare("e4");
                    String before = table.encoded();
                    // A refused move must also leave the encoded state and the move count
                    // unchanged.
                    h.assertTrue(!table.move(a, e2, e4, null)
                                    && table.encoded().equals(before)
                                    && table.moveCount() == 0,
                            "chair 1 moved on a board dealt for chairs that do not fit it");
                    h.assertTrue("screen.obvora.game_table.seats_refused.pair"
                                    .equals(table.moveRefusal(a.getUUID())),
                            "wrong reason: " + table.moveRefusal(a.getUUID()));

                    // Once chair 2 is taken instead of chair 3, the game can start.
                    h.assertTrue(table.stand(b) && table.sit(b, Player.TWO) && table.move(a, e2, e4, null),
                            "chairs that fit the board could not start");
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

    // ---------- moves and settlement ----------

    /**
     * When two checkers captures share the same start and landing squares,
     * the requested path chooses which one is played.
     */
    @GameTest(template = "empty")
    public static void checkersCaptureRouteIsChosenByPath(GameTestHelper h) {
        // A man on square 2 can capture to 34 along two routes, each taking
        // a different pair of the four opposing men.
        StringBuilder board = new StringBuilder(".".repeat(64));
        // The board is 64 characters, indexed from 0. 'm' on 2 is the man that moves, and the four
        // 'M' squares are the men it can capture.
        board.setCharAt(2, 'm');
        // Each captured square lies midway between two landing squares: (2+16)/2 = 9, (16+34)/2 =
        // 25, (2+20)/2 = 11 and (20+34)/2 = 27.
        for (int square : new int[]{9, 25, 11, 27}) {
            board.setCharAt(square, 'M');
        }
        String position = board + " " + Player.ONE.code() + " 0";

        try (Fixture f = Fixture.fitted(h, "checkers")) {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO)
                            && f.table.deal("checkers", 1L), "setup");

            // from, via, to, two captured squares, two squares left standing
            int[][] routes = {
                    {2, 16, 34, 9, 25, 11, 27},    // over 9 and 25
                    {2, 20, 34, 11, 27, 9, 25}     // over 11 and 27
            };
            // The position is set again on each pass, because the previous route's captures
            // changed the board.
            for (int[] route : routes) {
                h.assertTrue(f.table.setPosition(position), "position refused");
                h.assertTrue(f.table.state().legalMoves().stream()
                                        .filter(m -> m.from() == 2 && m.to() == 34).count() == 2,
                        "fixture does not offer two routes");
                // Both bad paths are refused even though they are sent with from 2 and to 34. The
                // first names no middle landing square. The second names a real middle square but
                // ends on 35, not 34.
                h.assertTrue(!f.table.move(a, 2, 34, "path:2,34")
                                && !f.table.move(a, 2, 34, "path:2," + route[1] + ",35"),
                        "a path that is no route was played");
                h.assertTrue(f.table.move(a, 2, 34, "path:2," + route[1] + ",34"),
                        "route over " + route[1] + " refused");

                GameState state = f.table.state();
                // route[3] and route[4] were jumped and must now be empty. route[5] and route[6]
                // belong to the other route and must still hold their men.
                h.assertTrue(state.pieceAt(34) != null && state.pieceAt(route[3]) == null
                                && state.pieceAt(route[4]) == null
                                && state.pieceAt(route[5]) != null && state.pieceAt(route[6]) != null,
                        "the route over " + route[1] + " captured the wrong pieces");
            }
            h.succeed();
        }
    }

    /**
     * A three-hand Yahtzee deal redealt to one hand returns every remaining
     * stake to its seat.
     */
    @GameTest(template = "empty")
    public static void redealToOneHandReturnsEveryStake(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "yahtzee")) {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            ServerPlayer c = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO)
                            && f.table.sit(c, Player.THREE), "seats");
            h.assertTrue(f.table.deal("yahtzee", 4L) && f.table.state().players() == 3,
                    "three-hand Yahtzee refused");
            h.assertTrue(f.stake(a, 2) && f.stake(b, 3) && f.stake(c, 4), "stakes refused");

            // No move has been played, so standing up refunds the stake.
            h.assertTrue(f.table.stand(b) && emeralds(b) == 3,
                    "standing before the first move did not refund");

            // The redeal is for one hand, so no stake follows the game.
            h.assertTrue(f.table.playersFor(f.table.rules()) == 1 && f.table.newGame(a, "yahtzee"),
                    "redeal refused");
            h.assertTrue(f.table.state().players() == 1 && !f.table.hasStakes(),
                    "stakes carried into a one-hand deal");
            // a staked 2 and c staked 4, and each gets exactly that back. b's 3 came back earlier,
            // when b stood.
            h.assertTrue(emeralds(a) == 2 && emeralds(c) == 4,
                    "one-hand redeal did not return each stake to its seat");
            h.succeed();
        }
    }

    /**
     * A smaller redeal returns the stake of a seat it does not deal into, and
     * the pot is exactly the dealt seats' stakes.
     */
    @GameTest(template = "empty")
    public static void smallerRedealReturnsOnlookerStakeAndPotPaysDealtSeats(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "ludo")) {
            List<ServerPlayer> p = List.of(f.player(), f.player(), f.player(), f.player());
            for (int i = 0; i < 4; i++) {
                h.assertTrue(f.table.sit(p.get(i), Player.of(i)), "seat " + i);
            }
            h.assertTrue(f.table.deal("ludo", 5L) && f.table.state().players() == 4,
                    "four-hand Ludo refused");
            for (int i = 0; i < 4; i++) {
                // Chair i + 1 stakes i + 1 emeralds: 1, 2, 3 and 4. Inventories start empty, so
                // each seat then holds none.
                h.assertTrue(f.stake(p.get(i), i + 1), "stake " + i);
            }

            // Standing up before any move refunds the stake.
            h.assertTrue(f.table.stand(p.get(2)) && emeralds(p.get(2)) == 3, "standing did not refund");

            // With chair 3 gone, the redeal is for two hands, leaving the player in chair 4
            // outside it.
            h.assertTrue(f.table.playersFor(f.table.rules()) == 2 && f.table.newGame(p.get(0), "ludo"),
                    "2-hand redeal refused");
            h.assertTrue(f.table.stake(Player.FOUR).isEmpty() && emeralds(p.get(3)) == 4,
                    "the onlooker in chair 4 kept a stake in a game it is not dealt into");
            h.assertTrue(f.table.stake(Player.ONE).getCount() == 1
                            && f.table.stake(Player.TWO).getCount() == 2,
                    "the dealt seats lost their stakes");

            // The winner takes the dealt seats' stakes and nothing more.
            f.playOnePly();
            // A move is played first, so the forfeit comes once the game is under way rather than
            // in the window where standing up refunds.
            h.assertTrue(f.table.forfeit(p.get(1)) && f.table.status().winner().orElse(null) == Player.ONE,
                    "forfeit");
            // Chair 1 wins its own 1 plus chair 2's 2, so 3 in all. Chair 4 still holds the 4
            // refunded at the redeal, which shows it was never in the pot.
            h.assertTrue(emeralds(p.get(0)) == 3 && emeralds(p.get(3)) == 4,
                    "the pot was not exactly the dealt seats'");
            h.succeed();
        }
    }

    /**
     * The settlement pays only the stakes of seats dealt into the game; a
     * stake on a chair outside the deal is refunded to its holder.
     */
    @GameTest(template = "empty")
    public static void settlementRefundsStakesOutsideTheDeal(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "chess")) {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            ServerPlayer onlooker = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO)
                            && f.table.sit(onlooker, Player.THREE), "seats");
            h.assertTrue(f.table.deal("chess", 1L) && f.stake(a, 2) && f.stake(b, 3), "stakes refused");

            // Plant a stake on chair 3, which is not dealt into the game,
            // through the table's own save data.
            RegistryAccess registries = h.getLevel().registryAccess();
            // Chair 3 is given a stake by rewriting the table's saved items and loading them back.
            net.minecraft.nbt.CompoundTag tag = f.table.saveWithoutMetadata(registries);
            net.minecraft.core.NonNullList<ItemStack> stakes =
                    net.minecraft.core.NonNullList.withSize(4, ItemStack.EMPTY);
            net.minecraft.world.ContainerHelper.loadAllItems(tag, stakes, registries);
            // Stakes sit in a four-slot list indexed by chair ordinal, so slot THREE.ordinal() is
            // chair 3's. The fixture check after the load confirms this.
            stakes.set(Player.THREE.ordinal(), new ItemStack(Items.EMERALD, 7));
            // The old list is removed before the rewritten one is saved in its place.
            tag.remove("Items");
            net.minecraft.world.ContainerHelper.saveAllItems(tag, stakes, registries);
            f.table.loadWithComponents(tag, registries);
            h.assertTrue(f.table.stake(Player.THREE).getCount() == 7, "fixture stake missing");

            // A moves, B forfeits: A wins B's 3; the planted 7 goes back to chair 3.
            f.playOnePly();
            h.assertTrue(f.table.forfeit(b), "forfeit refused");
            // a staked 2 and wins b's 3, so a holds 2 + 3 = 5. The onlooker gets back exactly the
            // planted 7, and no stake is left on the table.
            h.assertTrue(emeralds(a) == 5 && emeralds(onlooker) == 7 && !f.table.hasStakes(),
                    "settlement pooled a seat outside the deal: winner " + emeralds(a)
                            + ", onlooker " + emeralds(onlooker));
            h.succeed();
        }
    }

    // ---------- refunds held for absent players ----------

    /**
     * A refund for an offline player is held in the block entity, not
     * dropped, and delivered whole when they come back and open the screen.
     */
    @GameTest(template = "empty")
    public static void offlineRefundIsHeldAndDeliveredOnReturn(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "chess")) {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO), "seats");

            // A named stack, so the held refund can be checked as the original.
            ItemStack named = new ItemStack(Items.EMERALD, 5);
            named.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal("Blue tokens"));
            // named.isEmpty() shows the table took the whole stack, which is also what the held
            // refund is later checked against.
            h.assertTrue(f.table.deal("chess", 1L) && f.table.stake(b, named) && named.isEmpty(),
                    "stake refused");
            GameProfile profile = b.getGameProfile();
            f.logout(b);

            h.assertTrue(f.table.kick(a, Player.TWO), "kicking an offline holder refused");

            // Nothing lands on the floor where others could pick it up.
            h.assertTrue(f.dropped() == 0, "the refund dropped where whoever is present could take it");

            // The refund is looked up by the account's UUID, because b is no longer online.
            List<ItemStack> held = f.table.pendingFor(profile.getId());
            h.assertTrue(held.size() == 1 && held.getFirst().getCount() == 5
                            && held.getFirst().has(
                                    net.minecraft.core.component.DataComponents.CUSTOM_NAME),
                    "the refund was not held whole");

            // Held items stay on the server and are not part of the update tag.
            h.assertTrue(!f.table.getUpdateTag(h.getLevel().registryAccess()).contains("Pending"),
                    "held items were synced");

            // Opening the screen on return delivers the refund.
            ServerPlayer back = f.login(profile);
            h.assertTrue(f.table.setWatching(back, true), "the returning player could not open the screen");
            h.assertTrue(emeralds(back) == 5 && f.table.pendingFor(profile.getId()).isEmpty(),
                    "opening the screen did not deliver the held refund");
            // A non-negative time means the table noted when the items came back. The next test
            // shows that note is later dropped from sync.
            h.assertTrue(f.table.returnedAt(profile.getId()) >= 0L, "the screen was not told items came back");
            h.succeed();
        }
    }

    /**
     * A dead player's refund is held by UUID and delivered to the respawned
     * player.
     */
    @GameTest(template = "empty")
    public static void deadPlayersRefundSurvivesRespawn(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "chess")) {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO), "seats");
            h.assertTrue(f.table.deal("chess", 1L) && f.stake(b, 4), "stake refused");

            // At zero health the player is no longer alive, so standing up must hold the refund
            // rather than put it into this inventory.
            b.setHealth(0.0f);
            h.assertTrue(f.table.stand(b), "the dead player did not leave the seat");
            h.assertTrue(emeralds(b) == 0 && f.table.pendingFor(b.getUUID()).size() == 1,
                    "the refund went into a dead player's inventory");

            // Respawn makes a new ServerPlayer with the same UUID.
            ServerPlayer respawned = h.getLevel().getServer().getPlayerList()
                    .respawn(b, false, Entity.RemovalReason.KILLED);
            // The respawned player is tracked so close removes it. b is then skipped in close,
            // because the list maps the UUID to the new object.
            f.track(respawned);
            h.assertTrue(respawned != b && respawned.isAlive(), "respawn fixture failed");
            h.assertTrue(f.table.setWatching(respawned, true) && emeralds(respawned) == 4
                            && f.table.pendingFor(b.getUUID()).isEmpty(),
                    "the respawned player did not receive the held refund");
            h.succeed();
        }
    }

    /**
     * Held items survive a save and load, the loaded list is capped, and an
     * unreadable row does not cost the readable ones.
     */
    @GameTest(template = "empty")
    public static void heldItemsSurviveSaveAndLoad(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "chess")) {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO), "seats");
            // A named stack, so the reloaded item can be told from a plain emerald.
            ItemStack named = new ItemStack(Items.EMERALD, 9);
            named.set(net.minecraft.core.component.DataComponents.CUSTOM_NAME,
                    net.minecraft.network.chat.Component.literal("Gold chip"));
            h.assertTrue(f.table.deal("chess", 1L) && f.table.stake(b, named), "stake refused");

            GameProfile profile = b.getGameProfile();
            f.logout(b);
            h.assertTrue(f.table.kick(a, Player.TWO) && f.table.pendingFor(profile.getId()).size() == 1,
                    "nothing held");

            // Save, then load into a new block entity.
            RegistryAccess registries = h.getLevel().registryAccess();
            net.minecraft.nbt.CompoundTag disk = f.table.saveWithoutMetadata(registries);
            // The new block entity has the same position and state and is given the level before
            // the saved data is loaded into it.
            GameTableBlockEntity restored = new GameTableBlockEntity(f.pos, f.table.getBlockState());
            restored.setLevel(h.getLevel());
            restored.loadWithComponents(disk, registries);
            List<ItemStack> held = restored.pendingFor(profile.getId());
            h.assertTrue(held.size() == 1 && held.getFirst().getCount() == 9
                            && "Gold chip".equals(held.getFirst().getHoverName().getString()),
                    "held items did not survive a reload");

            // Sitting down at the reloaded table delivers the held items.
            h.getLevel().setBlockEntity(restored);
            ServerPlayer back = f.login(profile);
            // The sit goes through the reloaded block entity, which was placed in the level at pos
            // just above.
            h.assertTrue(restored.sit(back, Player.TWO) && emeralds(back) == 9,
                    "sitting did not deliver the reloaded items");

            // A save with too many held rows is cut down on load.
            net.minecraft.nbt.CompoundTag flood = restored.saveWithoutMetadata(registries);
            net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
            // This writes 74 rows, ten more than the 64 the load keeps.
            for (int i = 0; i < GameTableBlockEntity.PENDING_LIMIT + 10; i++) {
                net.minecraft.nbt.CompoundTag row = new net.minecraft.nbt.CompoundTag();
                row.putUUID("Player", profile.getId());
                row.put("Item", new ItemStack(Items.EMERALD).save(registries));
                list.add(row);
            }
            // flood is reused, so each load below replaces only the held list and keeps the rest
            // of the saved table.
            flood.put("Pending", list);
            restored.loadWithComponents(flood, registries);
            h.assertTrue(restored.pendingFor(profile.getId()).size() == GameTableBlockEntity.PENDING_LIMIT, "held list unbounded");

            // One unreadable row between two readable ones: only it is dropped.
            net.minecraft.nbt.ListTag mixed = new net.minecraft.nbt.ListTag();
            // Count 0 marks the unreadable row. The readable rows hold 3 + 5 = 8, which is what
            // must survive.
            for (int count : new int[]{3, 0, 5}) {
                net.minecraft.nbt.CompoundTag row = new net.minecraft.nbt.CompoundTag();
                row.putUUID("Player", profile.getId());
                // save returns a Tag, so it is cast to add nothing more. The unreadable row starts
                // from an empty compound.
                net.minecraft.nbt.CompoundTag item = count == 0 ? new net.minecraft.nbt.CompoundTag()
                        : (net.minecraft.nbt.CompoundTag) new ItemStack(Items.EMERALD, count).save(registries);
                if (count == 0) {
                    // An item id that does not exist.
                    item.putString("id", "obvora:no_such_item");
                    item.putInt("count", 1);
                }
                row.put("Item", item);
                mixed.add(row);
            }
            flood.put("Pending", mixed);
            restored.loadWithComponents(flood, registries);
            List<ItemStack> kept = restored.pendingFor(profile.getId());
            h.assertTrue(kept.size() == 2
                            && kept.stream().mapToInt(ItemStack::getCount).sum() == 8,
                    "an unreadable held row cost the readable ones: " + kept);
            h.succeed();
        }
    }

    /**
     * The "came back" notice drops out of the update tag on its own after a
     * while, with no other change at the table.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void returnedNoticeExpiresFromSync(GameTestHelper h) {
        Fixture f = Fixture.fitted(h, "chess");
        // The fixture is not in a try-with-resources, because the last check runs 110 ticks later.
        // If setup throws, the catch below closes it. Once the callback is scheduled, the
        // callback's finally closes it instead.
        try {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO), "seats");
            h.assertTrue(f.table.deal("chess", 1L) && f.stake(b, 2), "stake refused");

            GameProfile profile = b.getGameProfile();
            f.logout(b);
            h.assertTrue(f.table.kick(a, Player.TWO), "kick refused");

            ServerPlayer back = f.login(profile);
            h.assertTrue(f.table.setWatching(back, true) && emeralds(back) == 2, "delivery failed");

            // Freshly delivered, the notice is synced...
            net.minecraft.core.RegistryAccess registries = h.getLevel().registryAccess();
            h.assertTrue(f.table.getUpdateTag(registries).getList("Returned", Tag.TAG_COMPOUND).size() == 1,
                    "a fresh delivery was not synced");

            // ...and later it is gone.
            h.runAfterDelay(110, () -> {
                try {
                    h.assertTrue(f.table.getUpdateTag(registries).getList("Returned", Tag.TAG_COMPOUND).isEmpty(),
                            "an old delivery stayed in the synced list");
                    h.succeed();
                } finally {
                    f.close();
                }
            });
        } catch (RuntimeException | Error failure) {
            f.close();
            throw failure;
        }
    }

    // ---------- playing alone: no stakes against oneself ----------

    /**
     * Turning on Play alone refunds every stake, and no stake can be made
     * while playing alone.
     */
    @GameTest(template = "empty")
    public static void playingAloneClosesStakes(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "chess")) {
            ServerPlayer a = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.deal("chess", 1L), "setup");
            h.assertTrue(f.stake(a, 3), "pre-solo stake refused");

            // The existing stake is refunded, not carried.
            h.assertTrue(f.table.setSolo(a, true, 2) && emeralds(a) == 3 && !f.table.hasStakes(),
                    "turning on Play alone kept a stake against oneself");

            // After a two-hand deal, stakes stay closed.
            h.assertTrue(f.table.deal("chess", 2L) && f.table.state().players() == 2, "solo deal");
            ItemStack more = new ItemStack(Items.EMERALD, 2);
            // more keeps its count of 2 only if the refused stake took nothing from it.
            h.assertTrue(!f.table.stakesOpen() && !f.table.stake(a, more) && more.getCount() == 2,
                    "a lone player staked against themselves");
            h.succeed();
        }
    }

    // ---------- finishing a game by setting its position ----------

    /**
     * Setting a position in which the game is already over settles the
     * stakes just as playing it out would.
     */
    @GameTest(template = "empty")
    public static void settingFinishedPositionSettles(GameTestHelper h) {
        try (Fixture f = Fixture.fitted(h, "chess")) {
            ServerPlayer a = f.player();
            ServerPlayer b = f.player();
            h.assertTrue(f.table.sit(a, Player.ONE) && f.table.sit(b, Player.TWO), "seats");
            h.assertTrue(f.table.deal("chess", 1L) && f.stake(a, 5) && f.stake(b, 3), "stakes refused");
            h.assertTrue(f.table.setPosition(FOOLS_MATE), "position refused");
            // Black has mated White: Black wins and takes White's stake.
            h.assertTrue(f.table.status().winner().orElse(null) == Player.TWO, "fixture is not a win for Black");
            // a staked 5 and b staked 3. Black, in chair 2, takes both, so b ends with 3 + 5 = 8
            // and a with none.
            h.assertTrue(!f.table.hasStakes() && emeralds(b) == 8 && emeralds(a) == 0,
                    "a finished position did not pay out");
            h.succeed();
        }
    }

    // ---------- plumbing ----------

    private static int emeralds(ServerPlayer player) {
        // This counts emeralds across the whole inventory. prepare empties it first, so the count
        // is only what the test staked, won or got back.
        return player.getInventory().countItem(Items.EMERALD);
    }

    // ---------- fixture ----------

    private static final class Fixture implements AutoCloseable {
        final GameTestHelper h;
        final BlockPos pos;
        final GameTableBlockEntity table;
        private final List<ServerPlayer> players = new ArrayList<>();

        /** A table with the game's board already fitted. */
        static Fixture fitted(GameTestHelper h, String game) {
            return new Fixture(h, new BlockPos(1, 1, 1), game, true);
        }

        /** A bare table frame; the test fits the board itself. */
        Fixture(GameTestHelper h, String boardGame) {
            this(h, new BlockPos(2, 1, 2), boardGame, false);
        }

        private Fixture(GameTestHelper h, BlockPos local, String game, boolean fitted) {
            this.h = h;
            // The local position is turned into a world position inside this test's structure.
            pos = h.absolutePos(local);
            table = fitted
                    ? TableFixtures.fitted(h.getLevel(), pos, game)
                    : TableFixtures.frame(h.getLevel(), pos, game, null);
        }

        /** Fits a new board item for the game; true when the table accepted it. */
        boolean fit(ServerPlayer owner, String boardGame) {
            ItemStack board = new ItemStack(TTBoardItems.byGame(boardGame));
            // The table accepted the board when fitBoard returns null.
            return table.fitBoard(owner, board) == null;
        }

        ServerPlayer player() {
            ServerPlayer player = h.makeMockServerPlayerInLevel();
            return prepare(player);
        }

        /** Logs the same account in again as a new ServerPlayer with the same UUID. */
        ServerPlayer login(GameProfile profile) {
            ServerLevel level = h.getLevel();
            net.minecraft.server.network.CommonListenerCookie cookie =
                    CommonListenerCookie.createInitial(profile, false);
            // The overrides fix the returning player as a creative non-spectator, whatever game
            // mode placeNewPlayer applies.
            ServerPlayer player = new ServerPlayer(level.getServer(), level, profile,
                    cookie.clientInformation()) {
                @Override public boolean isSpectator() { return false; }
                @Override public boolean isCreative() { return true; }
            };
            // A serverbound Connection on an in-memory EmbeddedChannel lets placeNewPlayer add the
            // player without a socket. The channel object is not kept, because only its attachment
            // to the connection is used.
            Connection connection = new Connection(PacketFlow.SERVERBOUND);
            new EmbeddedChannel(connection);
            level.getServer().getPlayerList().placeNewPlayer(connection, player, cookie);
            // prepare swaps in Quiet over the listener placeNewPlayer installed and clears the
            // inventory, so a returning player's emerald count starts at zero.
            return prepare(player);
        }

        private ServerPlayer prepare(ServerPlayer player) {
            player.connection = new Quiet(player);
            // Start with an empty inventory so item counts start at zero.
            player.getInventory().clearContent();
            // The player is placed one block above the centre of the table block.
            player.setPos(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5);
            return track(player);
        }

        /** Adds a player made outside this fixture (a respawn) so that close removes them too. */
        ServerPlayer track(ServerPlayer player) {
            players.add(player);
            return player;
        }

        /** Disconnects the player through the server's player list. */
        void logout(ServerPlayer player) {
            h.getLevel().getServer().getPlayerList().remove(player);
        }

        /** Stakes emeralds; true only if the table took the whole stack. */
        boolean stake(ServerPlayer player, int count) {
            ItemStack stake = new ItemStack(Items.EMERALD, count);
            // Only a fully emptied stack counts; a partial take is reported as refused.
            return table.stake(player, stake) && stake.isEmpty();
        }

        /** Plays the first legal move through the tracked player who may move. */
        void playOnePly() {
            Move move = table.state().legalMoves().getFirst();
            // This throws if no tracked player may move, rather than skipping the ply.
            ServerPlayer mover = players.stream().filter(p -> table.canMove(p.getUUID())).findFirst().orElseThrow();
            h.assertTrue(table.move(mover, move.from(), move.to(), move.promotion()), "opening move refused");
        }

        /** Emeralds lying on the ground near the table. */
        int dropped() {
            // The search box reaches 4 blocks past the table block in every direction.
            return h.getLevel().getEntitiesOfClass(ItemEntity.class,
                            new AABB(pos).inflate(4.0)).stream()
                    .filter(entity -> entity.getItem().is(Items.EMERALD))
                    .mapToInt(entity -> entity.getItem().getCount()).sum();
        }

        @Override
        public void close() {
            // Each tracked player is removed only while the list still maps their UUID to that
            // exact object. After a login or a respawn, the old object's UUID names a newer
            // ServerPlayer. That newer player is tracked too and gets removed under its own entry,
            // so the old object is skipped and no account is removed twice.
            PlayerList list = h.getLevel().getServer().getPlayerList();
            for (ServerPlayer player : players) {
                // Logged-out players are already gone from the list.
                if (list.getPlayer(player.getUUID()) == player) {
                    list.remove(player);
                }
            }
            // The table goes after the players. The emeralds within 4 blocks are then discarded,
            // so nothing this test dropped is left lying near the position.
            TableFixtures.clear(h.getLevel(), pos);
            for (ItemEntity item : h.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(pos).inflate(4.0))) {
                item.discard();
            }
        }
    }

    /** Runs the action once, when the test passes or fails. */
    private static void onEnd(GameTestHelper h, Runnable action) {
        // The one-element array lets the lambda change the flag, since captured locals must be
        // effectively final. The flag keeps the action to one run even if both outcome callbacks
        // fire.
        final boolean[] done = {false};
        Runnable once = () -> {
            if (!done[0]) {
                done[0] = true;
                action.run();
            }
        };
        h.testInfo.addListener(new GameTestListener() {
            // Only the pass and fail callbacks run the action; loading and reruns do nothing.
            @Override public void testStructureLoaded(GameTestInfo info) { }
            @Override public void testPassed(GameTestInfo info, GameTestRunner runner) { once.run(); }
            @Override public void testFailed(GameTestInfo info, GameTestRunner runner) { once.run(); }
            @Override public void testAddedForRerun(GameTestInfo first, GameTestInfo next, GameTestRunner runner) { }
        });
    }

    /** A packet listener that drops every packet sent to the player. */
    private static final class Quiet extends ServerGamePacketListenerImpl {
        /**
         * This reuses the Connection of the listener it replaces, so the player must already have
         * one. Every player here gets it from the helper or from login before prepare installs
         * Quiet.
         */
        Quiet(ServerPlayer player) {
            super(player.server, player.connection.getConnection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        /**
         * Both send overloads do nothing, so no packet reaches the connection from either path.
         */
        @Override
        public void send(Packet<?> packet) {
        }

        @Override
        public void send(Packet<?> packet, PacketSendListener listener) {
        }
    }
}
