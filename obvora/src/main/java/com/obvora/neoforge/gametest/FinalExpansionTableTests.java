/*
 * Tests the eight games in GAMES in two ways. One sequence runs gamePackets for each game in turn,
 * with a tick between games, all at the same position. gamePackets deals to four mock players and
 * takes up to five actions; for each it checks private and public views, refuses the same action
 * from the wrong seat, and round-trips the save. The per-game BoardSave tests call portable, which
 * builds a bare small or 3x3 large frame, fits the game's board item, and plays a few moves. It
 * then removes the board and refits the returned item, expecting the unfinished game to come back
 * unchanged.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.item.BoardInsertItem;
import com.obvora.neoforge.network.TTNetwork;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.network.TableViewPayload;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.gametest.framework.GameTestSequence;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class FinalExpansionTableTests {
    /**
     * Every id here must resolve through Games.require and TTBoardItems.byGame, since both tests
     * look it up.
     */
    private static final List<String> GAMES = List.of("poker", "blackjack", "yahtzee", "spider",
            "chinese_checkers", "president", "mahjong", "carrom");

    @GameTest(template = "empty")
    public static void allFinalGamesUsePrivatePacketsAndRejectWrongPlayers(GameTestHelper h) {
        // Each game gets its own step, and gamePackets clears the table in its finally block, so
        // one game's table and players never carry into the next.
        GameTestSequence sequence = h.startSequence();
        for (String id : GAMES) {
            sequence.thenExecute(() -> gamePackets(h, id)).thenIdle(1);
        }
        sequence.thenSucceed();
    }

    private static void gamePackets(GameTestHelper h, String game) {
        BlockPos at = h.absolutePos(new BlockPos(1, 1, 1));
        List<ServerPlayer> players = new ArrayList<>();
        try {
            GameTableBlockEntity table = TableFixtures.fitted(h.getLevel(), at, game);
            for (int i = 0; i < 4; i++) {
                ServerPlayer p = h.makeMockServerPlayerInLevel();
                p.connection = new Listener(p);
                p.setPos(at.getX() + 0.5D, at.getY() + 1D, at.getZ() + 0.5D);
                players.add(p);
                h.assertTrue(table.sit(p, Player.of(i)), "seat refused");
                // For a game whose maxPlayers is 1, seating chair 0 leaves a game in progress.
                // That game is played one move and then forfeited, so it is over before the
                // remaining chairs are filled and the fresh deal below.
                if (i == 0 && Games.require(game).maxPlayers() == 1) {
                    Move first = table.state().legalMoves().getFirst();
                    h.assertTrue(table.move(p, first.from(), first.to(), first.promotion())
                            && table.forfeit(p), game + " lone game did not end");
                }
            }
            // The list holds only game, so the body runs once with id equal to game.
            for (String id : List.of(game)) {
                h.assertTrue(table.deal(id, 133L), id + " did not deal");
                // Stops after five actions, or sooner if the game ends, to keep each game's run
                // short.
                for (int step = 0; step < 5 && !table.status().isOver(); step++) {
                    GameState before = table.state();
                    // The seat to move, as an ordinal, picks the matching player, because chair i
                    // was filled by players.get(i).
                    int acting = before.toMove().ordinal();
                    ServerPlayer player = players.get(acting);
                    Listener listener = (Listener) player.connection;
                    listener.packets.clear();
                    table.sendViewTo(player);
                    if (before.rules().hiddenInformation()) {
                        // Reads the first TableViewPayload among the captured packets; orElseThrow
                        // fails the test if the refresh sent none.
                        TableViewPayload view = listener.packets.stream()
                                .filter(ClientboundCustomPayloadPacket.class::isInstance)
                                .map(packet -> ((ClientboundCustomPayloadPacket) packet).payload())
                                .filter(TableViewPayload.class::isInstance)
                                .map(TableViewPayload.class::cast).findFirst().orElseThrow();
                        GameState received = before.rules().parse(view.view());
                        h.assertTrue(!received.isFullView(), id + " sent full secret state");
                        // The seat's private view still lists every legal action.
                        h.assertTrue(received.legalMoves().equals(before.legalMoves()),
                                id + " seat view lost legal actions");
                        // The public update tag must not carry the full hidden state.
                        GameState publicState = before.rules().parse(table.getUpdateTag(
                                h.getLevel().registryAccess()).getString("State"));
                        h.assertTrue(!publicState.isFullView(),
                                id + " public block tag contains future deck/seed");
                        // While players act, their cards are public but the dealer's hole card is not.
                        if (before instanceof BlackjackState blackjack
                                && blackjack.phase() == BlackjackState.Phase.PLAYER) {
                            BlackjackState visible = (BlackjackState) publicState;
                            for (int seat = 0; seat < blackjack.players(); seat++) {
                                h.assertTrue(visible.hands(Player.of(seat)).equals(
                                                blackjack.hands(Player.of(seat))),
                                        "Blackjack public player cards differ");
                            }
                            // During the PLAYER phase the public dealer hand must hold just the
                            // upcard.
                            h.assertTrue(visible.dealerHand().size() == 1
                                            && visible.dealerHand().getFirst().equals(
                                                    blackjack.dealerUpcard()),
                                    "Blackjack dealer hole exposed");
                        }
                    }
                    // For blackjack the bet:100 action is chosen when it is legal. Every other
                    // case falls back to the first legal move.
                    Move move = before.legalMoves().stream()
                            .filter(m -> id.equals("blackjack") && "bet:100".equals(m.promotion()))
                            .findFirst().orElse(before.legalMoves().getFirst());
                    String encoded = table.encoded();
                    // The wrong player is the next chair round the table: acting 3 gives (3 + 1) %
                    // 4 = 0. The identical action packet from that player must leave the encoded
                    // state unchanged.
                    ServerPlayer wrong = players.get((acting + 1) % 4);
                    TTNetwork.handleActionForPlayer(TableActionPayload.move(
                            h.getLevel().dimension().location(), at, move.from(), move.to(),
                            move.promotion()), wrong);
                    h.assertTrue(encoded.equals(table.encoded()), id + " wrong seat changed the state");
                    TTNetwork.handleActionForPlayer(TableActionPayload.move(
                            h.getLevel().dimension().location(), at, move.from(), move.to(),
                            move.promotion()), player);
                    // The same packet from the acting player must change the state, so the refusal
                    // above is tied to the sender, not to a bad action.
                    h.assertTrue(!encoded.equals(table.encoded()), id + " valid packet was refused");
                    // Each action is followed by a full save and load into a new entity, which
                    // must encode to the same string.
                    GameTableBlockEntity restored = new GameTableBlockEntity(at, table.getBlockState());
                    restored.loadWithComponents(table.saveWithoutMetadata(h.getLevel().registryAccess()),
                            h.getLevel().registryAccess());
                    h.assertTrue(restored.encoded().equals(table.encoded()),
                            id + " table save did not round-trip");
                }
            }
        } finally {
            for (ServerPlayer p : players) {
                h.getLevel().getServer().getPlayerList().remove(p);
            }
            TableFixtures.clear(h.getLevel(), at);
        }
    }

    /**
     * Each board save test waits twice for 23 ticks, 46 ticks in total, within the 120-tick
     * timeout.
     */
    @GameTest(template = "empty", timeoutTicks = 120)
    public static void pokerBoardSave(GameTestHelper h) { portable(h, "poker"); }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void blackjackBoardSave(GameTestHelper h) { portable(h, "blackjack"); }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void yahtzeeBoardSave(GameTestHelper h) { portable(h, "yahtzee"); }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void spiderBoardSave(GameTestHelper h) { portable(h, "spider"); }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void chineseCheckersBoardSave(GameTestHelper h) { portable(h, "chinese_checkers"); }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void presidentBoardSave(GameTestHelper h) { portable(h, "president"); }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void mahjongBoardSave(GameTestHelper h) { portable(h, "mahjong"); }

    @GameTest(template = "empty", timeoutTicks = 120)
    public static void carromBoardSave(GameTestHelper h) { portable(h, "carrom"); }

    private static void portable(GameTestHelper h, String id) {
        // A plain mock player, not a ServerPlayer, owns the table here; no packets are captured in
        // this test.
        net.minecraft.world.entity.player.Player owner = h.makeMockPlayer(GameType.SURVIVAL);
        BoardInsertItem item = TTBoardItems.byGame(id);
        BlockPos local = new BlockPos(1, 1, 1);
        BlockPos at = h.absolutePos(local);
        // A large table fills a 3x3 footprint. Offsets -1 to 1 map to part values 0 to 2, so
        // offset (-1,-1) becomes part (0,0) and the centre block is part (1,1).
        if (item.large()) {
            // A large table fills a 3x3 footprint centred on the fixture position.
            BlockState base = TTBlocks.LARGE_GAME_TABLE.get().defaultBlockState()
                    .setValue(LargeGameTableBlock.FITTED, false);
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    h.setBlock(local.offset(x, 0, z), base
                            .setValue(LargeGameTableBlock.PART_X, x + 1)
                            .setValue(LargeGameTableBlock.PART_Z, z + 1));
                }
            }
        } else {
            // The small table also uses the FITTED property from LargeGameTableBlock, set to false
            // for a bare frame.
            h.setBlock(local, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState()
                    .setValue(LargeGameTableBlock.FITTED, false));
        }
        GameTableBlockEntity table =
                (GameTableBlockEntity) h.getLevel().getBlockEntity(at);
        table.setOwner(owner);
        // The owner deals on the bare frame first. The state that follows is then turned into a
        // table without an installed board.
        h.assertTrue(table.deal(id, 23L),
                id + " operator fixture rejects its matching physical frame");
        h.getLevel().setBlock(at, table.getBlockState(), Block.UPDATE_ALL);
        // The table is saved, the board-installation and board-transition fields in the tag are
        // reset, and the tag is loaded back. After this the test expects fitBoard to accept the
        // item.
        CompoundTag tag = table.saveWithoutMetadata(h.getLevel().registryAccess());
        tag.putBoolean("InstalledBoard", false);
        tag.putLong("BoardTransitionStart", 0L);
        tag.putInt("BoardTransitionKind", 0);
        table.loadWithComponents(tag, h.getLevel().registryAccess());
        // The block state is set to unfitted as well, so that it agrees with the reset entity
        // data.
        h.getLevel().setBlock(at, table.getBlockState().setValue(LargeGameTableBlock.FITTED, false),
                Block.UPDATE_ALL);
        ItemStack board = new ItemStack(item);
        // A successful fit returns null and uses up the one-item board stack.
        h.assertTrue(table.fitBoard(owner, board) == null && board.isEmpty(), id + " item not fitted");
        h.runAfterDelay(23L, () -> {
            // At least two seats are requested even for a one-player game: maxPlayers 1 gives 2,
            // and 6 gives 6.
            h.assertTrue(table.sit(owner, Player.ONE) && table.setSolo(owner, true,
                    Math.max(2, Games.require(id).maxPlayers())), id + " solo fixture failed");
            h.assertTrue(table.newGame(owner, id), id + " start refused");
            // Plays up to four first legal moves, stopping early if the game ends, so the game is
            // unfinished or finished when the board is removed.
            for (int step = 0; step < 4 && !table.status().isOver(); step++) {
                Move move = table.state().legalMoves().getFirst();
                h.assertTrue(table.move(owner, move.from(), move.to(), move.promotion()),
                        id + " legal move refused");
            }
            // Snapshot taken before removal; after refitting, the encoded game must equal this
            // string.
            String saved = table.encoded();
            h.assertTrue(table.removeBoard(owner) == null, id + " board removal failed");
            ItemStack returned = ItemStack.EMPTY;
            // Takes the first inventory slot holding the board item, which removeBoard should have
            // handed back to the owner.
            for (int slot = 0; slot < owner.getInventory().getContainerSize(); slot++) {
                if (owner.getInventory().getItem(slot).is(item)) {
                    returned = owner.getInventory().getItem(slot);
                    break;
                }
            }
            h.assertTrue(!returned.isEmpty(), id + " saved board not returned");
            // A final copy is needed because returned is reassigned, and the lambda below may only
            // capture effectively final variables.
            final ItemStack ref = returned;
            h.runAfterDelay(23L, () -> {
                h.assertTrue(table.fitBoard(owner, ref) == null && ref.isEmpty(),
                        id + " saved board not refitted");
                h.assertTrue(saved.equals(table.encoded()), id + " unfinished game changed on refit");
                h.succeed();
            });
        });
    }

    /**
     * Works the same way as TestListener: it is built on the player's current connection, so it
     * must be constructed before being assigned to that player, and both send overloads record
     * packets instead of sending them.
     */
    private static final class Listener extends ServerGamePacketListenerImpl {
        final List<Packet<?>> packets = new ArrayList<>();

        Listener(ServerPlayer p) {
            super(p.server, p.connection.getConnection(), p,
                    CommonListenerCookie.createInitial(p.getGameProfile(), false));
        }

        @Override
        public void send(Packet<?> packet) {
            packets.add(packet);
        }

        public void send(Packet<?> packet, PacketSendListener listener) {
            packets.add(packet);
        }
    }
}
