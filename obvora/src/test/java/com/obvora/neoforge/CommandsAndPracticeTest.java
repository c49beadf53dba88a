/*
 * Drives the mod's table features end to end through a host that runs both a client and a server,
 * with most tests setting up a table at one fixed position and then acting as a player or the
 * console would. Practice tests either press screen widgets found by their labels' translation
 * keys, or send practice actions straight to the server and read the single view it answers with.
 * Command tests run /obvora commands and check the translation key and arguments of the one
 * feedback line. Board-save tests take a fitted board off the table, read its save id from the
 * item's custom data, and watch the level's save store as the dropped item despawns, unloads or is
 * destroyed. The host lives across tests and only its server restarts after each, so listeners put
 * on the global event bus must be removed within the test.
 */
package com.obvora.neoforge;

import static com.obvora.HostSupport.dealTable;
import static com.obvora.HostSupport.frame;
import static com.obvora.HostSupport.hold;
import static com.obvora.HostSupport.joinClient;
import static com.obvora.HostSupport.op;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvora.core.chess.ChessState;
import com.obvora.neoforge.block.BoardGameSaves;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.PracticeActionPayload;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.network.TTWire;
import com.obvora.neoforge.registry.TTBlocks;
import com.obvora.neoforge.registry.TTBoardItems;
import com.obvora.neoforge.registry.TTItems;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.item.ItemExpireEvent;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/**
 * The operator's {@code /obvora} commands, the practice lesson a player opens from the table
 * screen, and the saved board released when its dropped item despawns.
 */
class CommandsAndPracticeTest extends HostTestBase {
    /**
     * Lies in chunk 0,0, which is the chunk the chunkprobe test expects to find resident.
     */
    private static final BlockPos TABLE = new BlockPos(1, 64, 2);
    /**
     * The same position as TABLE, written the way command arguments expect it.
     */
    private static final String AT = "1 64 2";

    // ── practice ────────────────────────────────────────────────────────────

    @Test
    void practiceLessonOpenedFromTheTableScreenIsPlayedToComplete() {
        ServerPlayer player = joinClient(host.game());
        GameTableBlockEntity table = placeTableAndFitBoard(player, "chess");
        // Snapshot of the live game, compared at the end to show that playing the lesson never
        // touched the table's own state.
        String live = table.encoded();
        Minecraft mc = host.minecraft();

        // An empty hand without sneaking makes the use open the table screen rather than fit or
        // take off a board.
        useTable();
        assertEquals("GameTableScreen", mc.gui.screen().getClass().getSimpleName());
        // The rules book sits in the tray: open the tray, wait out its slide, open the book.
        press(widget(mc.gui.screen(), "screen.obvora.game_table.expand_tray"));
        // The tray slides in real time, not in game ticks, so this waits on the wall clock; the
        // frame drawn afterwards comes before the rules button is looked up.
        sleep(400);
        mc.extractFrame(0, 0, 0f);
        press(widget(mc.gui.screen(), "screen.obvora.game_table.rules"));
        // Pressing this replaces the rules view with the practice screen, which asks the server to
        // start a lesson.
        press(widget(mc.gui.screen(), "practice.obvora.try"));
        Screen practice = mc.gui.screen();
        assertEquals("PracticeScreen", practice.getClass().getSimpleName());

        host.tick(2); // START reaches the server; the lesson's view comes back
        AbstractWidget next = widget(practice, "practice.obvora.next");
        assertFalse(next.active, "the next exercise is locked before this one is complete");
        // The lesson: the white king on e1 steps out of the rook's file to f1.
        click(practice, cell(practice, "e1"));
        click(practice, cell(practice, "f1"));
        // One tick carries the move to the server and the next brings the updated view back to the
        // screen.
        host.tick(2);

        assertTrue(widget(practice, "practice.obvora.next").active, "the next exercise opened once complete");
        // Completion is announced through the narrator, so its last spoken line must carry the
        // lesson's completion key.
        assertEquals("practice.obvora.chess.complete", key(last(mc.getNarrator().spoken())));
        assertEquals(live, table.encoded(), "the lesson left the live game alone");
    }

    @Test
    void practiceIgnoresStaleRevisionsAndClosesOutOfReach() {
        ServerPlayer learner = host.addPlayer("Learner");
        learner.setPos(TABLE.getX() + 0.5, TABLE.getY(), TABLE.getZ() - 0.5);
        dealtTable("chess");
        UUID session = UUID.randomUUID();

        // START picks no squares, so both square indexes are -1; a fresh lesson answers at
        // revision 0 for the table's game.
        PracticeViewPayload start = ask(learner, session, 0, PracticeActionPayload.Action.START, -1, -1);
        assertEquals(0, start.revision());
        assertEquals("chess", start.game());
        // A rejected move still moves the revision from 0 to 1, while the outcome stays 0, meaning
        // the lesson is not finished.
        PracticeViewPayload wrong = ask(learner, session, 0, PracticeActionPayload.Action.MOVE, 4, 60);
        assertEquals("invalid", wrong.feedback());
        assertEquals(1, wrong.revision());
        assertEquals(0, wrong.outcome());
        // The same click again carries the old revision: it changes nothing and gets the current view.
        assertEquals(wrong, ask(learner, session, 0, PracticeActionPayload.Action.MOVE, 4, 5));
        // Another session id is not this lesson.
        assertTrue(ask(learner, UUID.randomUUID(), 1, PracticeActionPayload.Action.HINT, -1, -1).closed());

        // The old lesson is ended, so a new session id starts again at revision 0; the
        // reassignment keeps the later HINT on this new session.
        PracticeViewPayload again = ask(learner, session = UUID.randomUUID(), 0, PracticeActionPayload.Action.START, -1, -1);
        assertFalse(again.closed());
        // At x 21.5 the learner is 20 blocks from the table, and the next action closes the lesson
        // instead of answering it.
        learner.setPos(TABLE.getX() + 20.5, TABLE.getY(), TABLE.getZ());
        assertTrue(ask(learner, session, 0, PracticeActionPayload.Action.HINT, -1, -1).closed(),
                "a lesson out of reach ends");
    }

    // ── commands ────────────────────────────────────────────────────────────

    @Test
    void dealShowAndPositionCommandsSetUpTheTable() {
        // A bare table with no game yet, so the deal command has to fit one itself.
        host.level().setBlock(TABLE, TTBlocks.SMALL_GAME_TABLE.get().defaultBlockState(), Block.UPDATE_ALL);
        MutableComponent dealt = only(host.runConsoleCommand("obvora deal " + AT + " chess 7"));
        assertEquals("command.obvora.dealt", dealt.getTranslationKey());
        GameTableBlockEntity table = table();
        assertTrue(table.isPlayable());
        assertEquals("chess", table.rules().id());

        MutableComponent shown = only(host.runConsoleCommand("obvora show " + AT));
        assertEquals("command.obvora.show", shown.getTranslationKey());
        // The show feedback carries four arguments: the game id, the position as "1, 64, 2", the
        // move count, and the encoded state.
        assertEquals(List.of("chess", "1, 64, 2", 0, table.encoded()), List.of(shown.getArgs()));

        // FEN for a king against king and rook, turned into the table's own encoding so the
        // position command can take it.
        String endgame = ChessState.fromFen("4k3/8/8/8/8/8/8/4K2R w K - 0 1").encode();
        assertEquals("command.obvora.position_set",
                only(host.runConsoleCommand("obvora position " + AT + " " + endgame)).getTranslationKey());
        assertEquals(endgame, table.encoded());
        // After the position command the table reports one move, not zero.
        assertEquals(1, table.moveCount());

        // A failed parse must leave the previous position in place, which the next line checks.
        assertFailure("command.obvora.bad_position", host.runConsoleCommand("obvora position " + AT + " not a board"));
        assertEquals(endgame, table.encoded());
        assertFailure("command.obvora.cannot_deal", host.runConsoleCommand("obvora deal " + AT + " no_such_game 1"));
        // Checkers is a real game, but it is refused as well because this table already holds
        // chess.
        assertFailure("command.obvora.cannot_deal", host.runConsoleCommand("obvora deal " + AT + " checkers 1"));
        assertEquals("chess", table.rules().id(), "a dealt board only redeals its own game");
        // No block entity stands at 5 64 5, so the command reports that there is no table.
        assertFailure("command.obvora.not_a_table", host.runConsoleCommand("obvora show 5 64 5"));
    }

    /** The mod's language file gives the answer its English text, with the table's game and move count. */
    @Test
    void showAnswersInEnglish() {
        // getString resolves the translation through the mod's language file, so this checks the
        // full English sentence and not only the key.
        dealTable(host.game(), TABLE, "chess");
        assertEquals("Table at 1, 64, 2: chess, moves: 0, position: " + table().encoded(),
                only(host.runConsoleCommand("obvora show " + AT)).getString());
    }

    @Test
    void seatAndSoloCommandsSeatPlayers() {
        ServerPlayer operator = operator("Operator");
        ServerPlayer guest = host.addPlayer("Guest");
        GameTableBlockEntity table = dealtTable("chess");

        MutableComponent seated = only(host.runCommand(operator, "obvora seat " + AT + " 1 Operator"));
        assertEquals("command.obvora.seated", seated.getTranslationKey());
        // Arguments are the player's name, the seat number as an int, and the position text.
        assertEquals(List.of("Operator", 1, "1, 64, 2"), List.of(seated.getArgs()));
        assertEquals(operator.getUUID(), table.seat(com.obvora.core.game.Player.ONE));
        // Seat one already holds the operator, so the guest cannot take it.
        assertFailure("command.obvora.cannot_seat", host.runCommand(operator, "obvora seat " + AT + " 1 Guest"));

        assertEquals("command.obvora.solo",
                only(host.runCommand(operator, "obvora solo " + AT + " 2")).getTranslationKey());
        assertTrue(table.isSolo());
        // A solo game takes no one else; the console is no player to play one.
        assertFailure("command.obvora.cannot_seat", host.runCommand(operator, "obvora seat " + AT + " 2 Guest"));
        assertNull(table.seat(com.obvora.core.game.Player.TWO));
        // The console does get an answer, yet the next line shows the solo seat count still at the
        // 2 set above.
        assertFalse(host.runConsoleCommand("obvora solo " + AT + " 3").isEmpty());
        assertEquals(2, table.soloSeats());

        // Solo needs its player seated alone.
        BlockPos other = TABLE.east(3);
        // TABLE.east(3) is 4, 64, 2, a second table that does not share state with the first.
        String otherAt = other.getX() + " " + other.getY() + " " + other.getZ();
        dealTable(host.game(), other, "chess");
        host.runCommand(operator, "obvora seat " + otherAt + " 1 Operator");
        host.runCommand(operator, "obvora seat " + otherAt + " 2 Guest");
        // Both seats are filled here, one per player, which is what makes the solo request below
        // fail.
        assertEquals(guest.getUUID(), ((GameTableBlockEntity) host.level().getBlockEntity(other)).seat(com.obvora.core.game.Player.TWO));
        assertFailure("command.obvora.cannot_solo", host.runCommand(operator, "obvora solo " + otherAt + " 2"));
    }

    @Test
    void chunkprobeTellsWhetherAChunkIsLoaded() {
        // Setting a block inside chunk 0,0 makes sure that chunk is loaded before it is probed.
        host.level().setBlock(TABLE, Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        assertEquals("ChunkProbe minecraft:overworld 0,0 resident=true",
                only(host.runConsoleCommand("obvora chunkprobe 0 0")).getString());
        assertEquals("ChunkProbe minecraft:overworld 4000,-4000 resident=false",
                only(host.runConsoleCommand("obvora chunkprobe 4000 -4000")).getString());
        // getChunkNow returns only chunks that are already loaded, so null here shows that the
        // probe did not load the chunk to answer.
        assertNull(host.level().getChunkSource().getChunkNow(4000, -4000), "the probe loaded nothing");
    }

    @Test
    void boardSaveCommandsCountListInspectAndRemoveSavedBoards() {
        ServerPlayer operator = host.joinClient();
        op(host.game(), operator);
        placeTableAndFitBoard(operator, "chess");
        UUID saved = boardSave(takeBoardOff(operator));

        MutableComponent stats = only(host.runCommand(operator, "obvora board_saves stats"));
        assertEquals("commands.obvora.board_saves.count", stats.getTranslationKey());
        assertEquals("Saved board records: 1", stats.getString());
        List<Component> list = host.runCommand(operator, "obvora board_saves list");
        // Two lines: one line comes ahead of the records, then the single saved record.
        assertEquals(2, list.size());
        assertEquals(saved + " | chess | moves: 0", list.get(1).getString());
        // Without a page number the list is page 1, so its record line is the same.
        assertEquals(list.get(1), host.runCommand(operator, "obvora board_saves list 1").get(1), "page 1 is the first");
        // Page 2 has only the leading line, with no records on it.
        assertEquals(1, host.runCommand(operator, "obvora board_saves list 2").size(), "page 2 is empty");
        assertEquals(saved + " | chess | moves: 0",
                only(host.runCommand(operator, "obvora board_saves inspect " + saved)).getString());

        // Remove asks for its confirm word first.
        assertFalse(host.runCommand(operator, "obvora board_saves remove " + saved).isEmpty());
        // An unconfirmed remove leaves the record in the store.
        assertEquals(1, saves().size());
        assertEquals("commands.obvora.board_saves.removed",
                only(host.runCommand(operator, "obvora board_saves remove " + saved + " confirm")).getTranslationKey());
        assertEquals(0, saves().size());
        assertFailure("commands.obvora.board_saves.missing",
                host.runCommand(operator, "obvora board_saves inspect " + saved));
        assertFailure("commands.obvora.board_saves.missing",
                host.runCommand(operator, "obvora board_saves remove " + saved + " confirm"));
    }

    @Test
    void playerWhoIsNoOperatorIsRefused() {
        GameTableBlockEntity table = dealtTable("chess");
        // An empty tag is enough to get a real record id that the guest can then try to remove.
        UUID kept = saves().put(new net.minecraft.nbt.CompoundTag());
        ServerPlayer guest = host.addPlayer("Guest");

        List<Component> refused = host.runCommand(guest, "obvora deal " + AT + " chess 9");
        assertFalse(refused.isEmpty());
        // A player without permission sees the command as unknown, so the reply starts with
        // "Unknown" and the deal never runs.
        assertTrue(refused.getFirst().getString().startsWith("Unknown"), refused.getFirst().getString());
        assertEquals(0, table.moveCount());
        // The reply is ignored; only the store's contents afterwards matter.
        host.runCommand(guest, "obvora board_saves remove " + kept + " confirm");
        assertNotNull(saves().peek(kept), "a guest removed a saved board");
    }

    // ── saved boards on dropped items ───────────────────────────────────────

    @Test
    void savedBoardIsReleasedWhenItsDroppedItemDespawns() {
        ServerPlayer player = joinClient(host.game());
        placeTableAndFitBoard(player, "chess");
        UUID saved = boardSave(takeBoardOff(player));
        assertNotNull(saves().peek(saved));

        ItemEntity dropped = drop(player);
        assertNotNull(saves().peek(saved), "a board lying on the ground keeps its game");
        // Ticks one past the item's lifespan counted from its current age; for a lifespan of 6000
        // and age 2, that is 5999 ticks.
        host.tick(dropped.lifespan - dropped.getAge() + 1); // its five minutes on the ground
        assertTrue(dropped.isRemoved(), "the item despawned");
        assertNull(saves().peek(saved), "the despawned board's game was released");
    }

    @Test
    void savedBoardOutlivesExtendedLifeAndUnloadingAndIsReleasedWhenDestroyed() {
        ServerPlayer player = host.joinClient();
        assertNotNull(player);
        placeTableAndFitBoard(player, "chess");
        UUID saved = boardSave(takeBoardOff(player));
        ItemEntity dropped = drop(player);

        // Compares identity so only this item gains life; the 100 extra ticks carry it past the
        // expiry that is ticked through below.
        Consumer<ItemExpireEvent> extend = event -> {
            if (event.getEntity() == dropped) event.addExtraLife(100);
        };
        NeoForge.EVENT_BUS.addListener(extend);
        try {
            host.tick(dropped.lifespan - dropped.getAge() + 1);
        } finally {
            // Removed in finally because the bus outlives the restarted server and would otherwise
            // extend items in later tests.
            NeoForge.EVENT_BUS.unregister(extend);
        }
        assertFalse(dropped.isRemoved());
        assertNotNull(saves().peek(saved), "an item given more life keeps its game");

        // The player walks far off and the chunk unloads with the item: that loses nothing.
        player.setPos(4000.5, 64, 4000.5);
        // Enough ticks past the level's unload delay for the far-off chunk holding the item to
        // unload.
        host.tick(ServerLevel.UNLOAD_DELAY + 2);
        assertTrue(dropped.isRemoved(), "the item went with its chunk");
        assertNotNull(saves().peek(saved), "an unloaded board keeps its game");
        // Back again, the item is loaded with its chunk; breaking it loses the board and its game.
        player.setPos(0.5, 64, 0.5);
        // Loads the chunk at TABLE again, and the following tick lets its saved entities join the
        // level.
        host.level().getChunkAt(TABLE);
        host.tick();
        // The reloaded item is a new entity, so it is found again rather than reusing dropped.
        ItemEntity reloaded = onlyItemNear(player);
        // 100 damage is far more than an item entity's health, so the hit destroys it.
        reloaded.hurtServer(host.level(), host.level().damageSources().generic(), 100f);
        assertTrue(reloaded.isRemoved());
        assertNull(saves().peek(saved), "a destroyed board's game was released");
    }

    // ── the player's and operator's actions ─────────────────────────────────

    /** The player places a small table on stone beside them and fits a board from their hand; the fitting settles. */
    private static GameTableBlockEntity placeTableAndFitBoard(ServerPlayer player, String game) {
        // Stone below TABLE gives a top face to place on, so the table lands exactly at TABLE.
        host.level().setBlock(TABLE.below(), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
        hold(host.game(), player, new ItemStack(TTItems.SMALL_GAME_TABLE.get()));
        use(player, TABLE.below(), Direction.UP);
        GameTableBlockEntity table = table();
        assertTrue(table.isOwner(player.getUUID()), "the placer owns the table");
        hold(host.game(), player, new ItemStack(TTBoardItems.byGame(game)));
        use(player, TABLE, Direction.UP);
        assertTrue(table.isPlayable(), "the board was fitted");
        // Waits one tick past the board's transition so the fitting has settled before the caller
        // works with the table.
        host.tick(table.boardTransitionDuration() + 1);
        return table;
    }

    /** The player sneaks and uses the table with an empty hand: the board, its game saved, goes to their inventory. */
    private static ItemStack takeBoardOff(ServerPlayer player) {
        // use copies this flag onto the client player, so the server sees a sneaking use and the
        // board comes off.
        player.setShiftKeyDown(true);
        use(player, TABLE, Direction.UP);
        // Sneaking is turned off again so later uses do not take the board off by mistake.
        player.setShiftKeyDown(false);
        assertFalse(table().isPlayable(), "the board was taken off");
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.getItem() == TTBoardItems.byGame("chess")) {
                // Selecting the board's slot is what makes drop throw this stack and not another
                // one.
                player.getInventory().setSelectedSlot(slot);
                return stack;
            }
        }
        throw new AssertionError("no board came back");
    }

    /** The client player throws the selected stack; the dropped item is found in the level. */
    private static ItemEntity drop(ServerPlayer player) {
        // Ticks on both sides let the selected slot and then the drop reach the server, where the
        // item entity appears.
        host.tick();
        // true drops the whole selected stack rather than a single item.
        host.minecraft().gameMode.dropSelected(true);
        host.tick();
        return onlyItemNear(player);
    }

    private static ItemEntity onlyItemNear(ServerPlayer player) {
        // A one-block box around the player's block grown by 4 on each side, so 9 blocks along
        // each axis.
        List<ItemEntity> items = host.level().getEntitiesOfClass(ItemEntity.class, new AABB(player.blockPosition()).inflate(4));
        assertEquals(1, items.size(), "one board lies on the ground");
        return items.getFirst();
    }

    /** The client player uses the block's face through its game mode (the server does it at the next tick). */
    private static void use(ServerPlayer player, BlockPos pos, Direction face) {
        // Only the client player has a game mode to act through; any other server player cannot
        // act here.
        assertSame(host.clientPlayer(), player, "only the client player acts through a game mode");
        // Aims at the middle of the chosen face: for UP on TABLE.below() that is the block's
        // centre raised by 0.5, the top surface.
        Vec3 at = Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        // The game mode reads the client player's sneak state, so the server player's flag is
        // copied onto it.
        host.minecraft().player.setShiftKeyDown(player.isShiftKeyDown());
        host.minecraft().gameMode.useItemOn(host.minecraft().player, InteractionHand.MAIN_HAND,
                new BlockHitResult(at, face, pos, false));
        // The use is only sent by the client; the server handles it on this tick.
        host.tick();
    }

    private static void useTable() {
        host.minecraft().player.setShiftKeyDown(false);
        hold(host.game(), host.clientPlayer(), ItemStack.EMPTY);
        use(host.clientPlayer(), TABLE, Direction.UP);
        // A second tick lets the server's answer open the screen on the client.
        host.tick();
    }

    private static ServerPlayer operator(String name) {
        ServerPlayer player = host.addPlayer(name);
        op(host.game(), player);
        return player;
    }

    /** A table the console has dealt a game on (as an operator sets one up). */
    private static GameTableBlockEntity dealtTable(String game) {
        // Goes through the console deal command and requires its single "dealt" reply.
        assertEquals("command.obvora.dealt", only(dealTable(host.game(), TABLE, game)).getTranslationKey());
        return table();
    }

    private static GameTableBlockEntity table() {
        // Fails the test if the block at TABLE has no table entity; otherwise returns it already
        // cast.
        return assertInstanceOf(GameTableBlockEntity.class, host.level().getBlockEntity(TABLE));
    }

    private static BoardGameSaves saves() {
        return BoardGameSaves.get(host.level());
    }

    private static UUID boardSave(ItemStack board) {
        // A board without custom data falls back to an empty tag, so a missing save id fails as an
        // assertion rather than a null pointer.
        return board.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag()
                .read("BoardSave", UUIDUtil.CODEC).orElseThrow(() -> new AssertionError("the board carries no saved game"));
    }

    /** Sends a practice action from the player's client and returns the one view the server answers with. */
    private static PracticeViewPayload ask(ServerPlayer player, UUID session, int revision,
            PracticeActionPayload.Action action, int from, int to) {
        // Clears what the player received before, so only replies to this action are counted.
        host.clearReceived(player);
        // On the wire the action is the channel's frame: its codec's bytes under the channel's id.
        host.sendToServer(player, frame(PracticeActionPayload.TYPE.id(), PracticeActionPayload.STREAM_CODEC,
                new PracticeActionPayload(Level.OVERWORLD.identifier(), TABLE, session, revision, action, from, to, "")));
        // One tick lets the server handle the frame and send its reply.
        host.tick();
        List<PracticeViewPayload> views = new ArrayList<>();
        for (CustomPacketPayload payload : host.received(player)) {
            // Received payloads arrive still wrapped in the channel frame; unwrapping yields the
            // practice view.
            if (TTWire.unwrap(payload) instanceof PracticeViewPayload view) views.add(view);
        }
        // Every action, stale or refused ones included, must get exactly one view back.
        assertEquals(1, views.size(), "one answer to " + action);
        return views.getFirst();
    }

    // ── reading the screen and the feedback ─────────────────────────────────

    /** The screen's widget whose label has the key. */
    private static AbstractWidget widget(Screen screen, String key) {
        for (GuiEventListener child : screen.children()) {
            // Plain-text labels have no key, and key.equals(null) is false, so such widgets never
            // match.
            if (child instanceof AbstractWidget widget && key.equals(key(widget.getMessage()))) return widget;
        }
        throw new AssertionError("no widget " + key + " on " + screen.getClass().getSimpleName());
    }

    /** The practice board's square with the given name (its label's first argument). */
    private static AbstractWidget cell(Screen screen, String square) {
        for (GuiEventListener child : screen.children()) {
            // Squares are told apart by the first argument of their label, such as "e1".
            if (child instanceof AbstractWidget widget && widget.getMessage() instanceof MutableComponent label
                    && label.getArgs().length > 0 && square.equals(label.getArgs()[0])) return widget;
        }
        throw new AssertionError("no square " + square);
    }

    /** Focus and Enter, as a keyboard player presses a button. */
    private static void press(AbstractWidget widget) {
        Screen screen = host.minecraft().gui.screen();
        // Enter on an inactive button would do nothing, so the test fails here and names the
        // button's key.
        assertTrue(widget.active, () -> "inactive: " + key(widget.getMessage()));
        screen.setFocused(widget);
        // Enter goes to the focused widget, which is why focus is set first.
        screen.keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
    }

    private static void click(Screen screen, AbstractWidget widget) {
        // Clicks the widget's centre; a widget at x 100 with width 20 is clicked at x 110.0.
        screen.mouseClicked(new MouseButtonEvent(widget.getX() + widget.getWidth() / 2.0,
                widget.getY() + widget.getHeight() / 2.0, new MouseButtonInfo(GLFW.GLFW_MOUSE_BUTTON_LEFT, 0)), false);
    }

    private static String key(Component component) {
        // Returns null for text with no translation key.
        return component instanceof MutableComponent mutable ? mutable.getTranslationKey() : null;
    }

    private static MutableComponent only(List<Component> feedback) {
        // On a wrong count, the failure message lists the text of every feedback line.
        assertEquals(1, feedback.size(), () -> "feedback: " + feedback.stream().map(Component::getString).toList());
        return (MutableComponent) feedback.getFirst();
    }

    /** The failure (red, wrapping the message) names the key. */
    private static void assertFailure(String key, List<Component> feedback) {
        MutableComponent failure = only(feedback);
        // The key sits in the first sibling of the wrapping component, and the full text is shown
        // if the check fails.
        assertEquals(key, key(failure.getSiblings().getFirst()), failure.getString());
    }

    private static Component last(List<Component> spoken) {
        // An empty narrator log fails here rather than with an exception from getLast.
        assertFalse(spoken.isEmpty());
        return spoken.getLast();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
