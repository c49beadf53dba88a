/*
 * GameTests that drive the server's practice-lesson handler with a mock player and check the
 * single PracticeViewPayload it sends back. Each test fits a table at LOCAL and opens one or more
 * Learners in try-with-resources, so logout and the connection swap are undone even when an
 * assertion throws. A Learner replaces the player's connection with a Listener that records
 * outgoing packets, and its ask method clears that record before each request so latest() sees
 * only that request's reply. The assertions cover revision numbers, outcomes, session closure,
 * codec round trips, and that saved NBT or encoded live state stays unchanged.
 */
package com.obvora.neoforge.gametest;

import com.obvora.core.cards.CardGameState;
import com.obvora.core.cards.Suit;
import com.obvora.core.crazyeights.CrazyEightsState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.practice.PracticeAttempt;
import com.obvora.core.practice.PracticeLesson;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.PracticeActionPayload;
import com.obvora.neoforge.network.PracticeSessions;
import com.obvora.neoforge.network.PracticeViewPayload;
import com.obvora.neoforge.testing.TableFixtures;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** The authoritative learning loop across replacement, distance and exact progress isolation. */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class PracticeSessionTests {
    /**
     * Position relative to the test structure; h.absolutePos turns it into world coordinates
     * wherever the template is placed.
     */
    private static final BlockPos LOCAL = new BlockPos(1, 1, 1);

    @GameTest(template = "empty")
    public static void lessonCannotChangeLiveMatchOrReplayOldRevision(GameTestHelper h) {
        GameTableBlockEntity table = table(h);
        try (Learner learner = new Learner(h, table)) {
            h.assertTrue(table.sit(learner.player, Player.ONE), "live seat refused");
            table.setOwner(learner.player);
            h.assertTrue(table.stake(learner.player, new ItemStack(Items.EMERALD, 3)), "live stake refused");
            // The snapshot is taken after the seat, owner and emerald stake are set, so the
            // comparison further down also covers all three.
            CompoundTag saved = table.saveWithoutMetadata(h.getLevel().registryAccess());

            // START carries revision -1 and no squares; a new attempt is expected to answer at
            // revision 0 with outcome 0.
            PracticeViewPayload start = learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            h.assertTrue(start.revision() == 0 && start.outcome() == 0, "lesson did not start");
            // Each accepted action sends the revision it last saw: HINT at 0 moves the attempt to
            // 1, and the move from 4 to 5 at 1 finishes it at revision 2 with outcome 2.
            PracticeViewPayload hint = learner.ask(PracticeActionPayload.Action.HINT, 0, -1, -1);
            h.assertTrue(hint.hinted() && hint.revision() == 1, "hint missing");
            PracticeViewPayload done = learner.ask(PracticeActionPayload.Action.MOVE, 1, 4, 5);
            h.assertTrue(done.outcome() == 2 && done.revision() == 2, "escape refused");
            // A RESET or a repeated MOVE carrying the already-used revision 1 must return the
            // finished view unchanged instead of acting again.
            h.assertTrue(learner.ask(PracticeActionPayload.Action.RESET, 1, -1, -1).equals(done), "stale reset replayed");
            h.assertTrue(learner.ask(PracticeActionPayload.Action.MOVE, 1, 4, 5).equals(done), "duplicate move replayed");
            h.assertTrue(saved.equals(table.saveWithoutMetadata(h.getLevel().registryAccess())),
                    "practice mutated live board, seats, ownership or wager");
            // After CLOSE, a START under a new session id must begin at revision 0, unhinted and
            // unfinished.
            learner.closeAttempt();
            learner.id = UUID.randomUUID();
            PracticeViewPayload fresh = learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            h.assertTrue(fresh.revision() == 0 && !fresh.hinted() && fresh.outcome() == 0, "progress survived exit");
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void learnersAtOneTableHaveIndependentSessions(GameTestHelper h) {
        GameTableBlockEntity table = table(h);
        try (Learner first = new Learner(h, table); Learner second = new Learner(h, table)) {
            // Both learners send the same session id, so their independence can only come from
            // being different players.
            second.id = first.id;
            first.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            PracticeViewPayload secondStart = second.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            first.ask(PracticeActionPayload.Action.MOVE, 0, 4, 5);
            // ask clears only the caller's own listener, so the second learner still holding just
            // its START reply shows the first learner's move was never sent to it.
            h.assertTrue(second.listener.views().size() == 1, "another learner received the reply");
            h.assertTrue(second.ask(PracticeActionPayload.Action.START, -1, -1, -1).equals(secondStart),
                    "one learner advanced another");

            UUID old = first.id;
            first.id = UUID.randomUUID();
            first.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            // A CLOSE for the replaced id is handled directly; the following HINT on the new id
            // must still be accepted.
            PracticeSessions.handleForPlayer(
                    first.request(PracticeActionPayload.Action.CLOSE, 0, -1, -1, old), first.player);
            h.assertTrue(!first.ask(PracticeActionPayload.Action.HINT, 0, -1, -1).closed(),
                    "late close removed the newer session");
            PracticeSessions.logout(first.player);
            // After logout, any action is answered with a closed view rather than silence.
            h.assertTrue(first.ask(PracticeActionPayload.Action.HINT, 1, -1, -1).closed(),
                    "logout retained the session");
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void replacementAndDistanceInvalidatePractice(GameTestHelper h) {
        GameTableBlockEntity table = table(h);
        try (Learner learner = new Learner(h, table)) {
            learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            // The table is cleared and refitted at the same coordinates; requests still name that
            // position, so only the identity of the block entity differs.
            TableFixtures.clear(h.getLevel(), h.absolutePos(LOCAL));
            table(h);
            h.assertTrue(learner.ask(PracticeActionPayload.Action.MOVE, 0, 4, 5).closed(),
                    "lesson survived replacement at same coordinates");

            learner.id = UUID.randomUUID();
            learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            // Moved 20 blocks along x from the table; the next action must report the session as
            // closed.
            learner.player.moveTo(table.getBlockPos().getX() + 20, table.getBlockPos().getY(),
                    table.getBlockPos().getZ());
            h.assertTrue(learner.ask(PracticeActionPayload.Action.HINT, 0, -1, -1).closed(),
                    "out-of-reach lesson accepted an action");
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void dimensionAndInstallationInvalidatePractice(GameTestHelper h) {
        GameTableBlockEntity table = table(h);
        try (Learner learner = new Learner(h, table)) {
            learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            // The payload names the Nether but otherwise matches the live session's position and
            // id. It is handled without ask, so the packet list is cleared by hand first.
            PracticeActionPayload wrong = new PracticeActionPayload(Level.NETHER.location(), table.getBlockPos(),
                    learner.id, 0, PracticeActionPayload.Action.HINT, -1, -1, "");
            learner.listener.packets.clear();
            PracticeSessions.handleForPlayer(wrong, learner.player);
            h.assertTrue(learner.latest().closed(), "cross-dimension action accepted");

            learner.id = UUID.randomUUID();
            learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            // Reloading the table from its own save with BoardTransitionStart raised by one must
            // end the session, as a board reinstallation does.
            CompoundTag data = table.saveWithoutMetadata(h.getLevel().registryAccess());
            data.putLong("BoardTransitionStart", table.boardTransitionStart() + 1L);
            table.loadWithComponents(data, h.getLevel().registryAccess());
            h.assertTrue(learner.ask(PracticeActionPayload.Action.MOVE, 0, 4, 5).closed(),
                    "lesson survived board reinstallation");
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void practicePayloadsRoundTrip(GameTestHelper h) {
        PracticeActionPayload action = new PracticeActionPayload(h.getLevel().dimension().location(),
                h.absolutePos(LOCAL), UUID.randomUUID(), 7, PracticeActionPayload.Action.MOVE,
                -1, 20, "clubs");
        // The view reuses the action's session id so the two payloads share an identity.
        PracticeViewPayload view = new PracticeViewPayload(action.session(), 8, "chess",
                "a permitted view", "complete", 2, true, false, 2);
        // Both payloads share one buffer: the action is fully decoded before the view is written,
        // so each decode reads only its own bytes.
        ByteBuf buffer = Unpooled.buffer();
        try {
            PracticeActionPayload.STREAM_CODEC.encode(buffer, action);
            h.assertTrue(action.equals(PracticeActionPayload.STREAM_CODEC.decode(buffer)),
                    "action codec lost identity or intent");
            PracticeViewPayload.STREAM_CODEC.encode(buffer, view);
            h.assertTrue(view.equals(PracticeViewPayload.STREAM_CODEC.decode(buffer)),
                    "view codec lost revision or feedback");
        } finally {
            // Released in finally so the buffer is freed even if an assertion throws.
            buffer.release();
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void cardLessonMasksOtherHandAndRequiresSuitChoice(GameTestHelper h) {
        GameTableBlockEntity table = table(h, "crazy_eights");
        try (Learner learner = new Learner(h, table)) {
            // Seating a solo player and dealing with seed 17 creates a live hidden-hand match
            // whose encoded form is kept to compare against at the end.
            table.sit(learner.player, Player.ONE);
            table.setSolo(learner.player, true);
            h.assertTrue(table.deal("crazy_eights", 17L), "live deal failed");
            String live = table.encoded();
            PracticeViewPayload start = learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            // The lesson view is parsed with the table's own rules; player two's hand must be
            // hidden and empty, so no real cards leak.
            CardGameState permitted = (CardGameState) table.rules().parse(start.view());
            h.assertTrue(!permitted.isFullView() && permitted.handVisible(Player.ONE)
                    && !permitted.handVisible(Player.TWO) && permitted.hand(Player.TWO).isEmpty(),
                    "lesson exposed hidden hand");
            // Playing from 20 to 20 with an empty promotion string must answer "invalid" with
            // outcome 0, so an eight never picks a suit on its own.
            PracticeViewPayload invalid = learner.ask(PracticeActionPayload.Action.MOVE, 0, 20, 20);
            h.assertTrue(invalid.outcome() == 0 && invalid.feedback().equals("invalid"),
                    "eight silently chose a suit");
            learner.listener.packets.clear();
            // The same play is sent at revision 1 with "hearts" in the promotion field, which
            // carries the suit choice for an eight.
            PracticeSessions.handleForPlayer(new PracticeActionPayload(h.getLevel().dimension().location(),
                    table.getBlockPos(), learner.id, 1, PracticeActionPayload.Action.MOVE, 20, 20, "hearts"),
                    learner.player);
            PracticeViewPayload done = learner.latest();
            h.assertTrue(done.outcome() == 2 && done.feedback().equals("complete_eight"), "eight choice refused");
            h.assertTrue(((CrazyEightsState) table.rules().parse(done.view())).activeSuit() == Suit.HEARTS,
                    "chosen suit was not applied");
            // The live match's encoded state must be byte-for-byte what it was before the lesson
            // began.
            h.assertTrue(table.encoded().equals(live), "lesson changed live hidden match");
        }
        h.succeed();
    }

    /**
     * Longer timeout because one run fits, seats, deals and exercises a table for every lesson in
     * PracticeLesson.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void allRosterLessonsKeepLiveStateAndUsePrivateReplies(GameTestHelper h) {
        for (PracticeLesson lesson : PracticeLesson.values()) {
            GameTableBlockEntity table = table(h, lesson.gameId());
            try (Learner learner = new Learner(h, table)) {
                h.assertTrue(table.sit(learner.player, Player.ONE), "seat failed: " + lesson);
                h.assertTrue(table.setSolo(learner.player, true, 4), "solo failed: " + lesson);
                h.assertTrue(table.deal(lesson.gameId(), 27L), "live deal failed: " + lesson);
                CompoundTag live = table.saveWithoutMetadata(h.getLevel().registryAccess());
                PracticeViewPayload start = learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
                // The expected attempt is replayed locally from PracticeAttempt.start so the
                // server's reply can be compared with an independent result.
                PracticeAttempt expected = PracticeAttempt.start(lesson);
                h.assertTrue(!start.closed() && start.view().equals(expected.view().encode()),
                        "wrong lesson view: " + lesson);

                // Whatever move is listed first as legal is applied both locally and through the
                // handler; the two views and outcome ordinals must match.
                Move move = expected.position().legalMoves().getFirst();
                expected = expected.play(move.from(), move.to(), move.promotion());
                learner.listener.packets.clear();
                // A null promotion is sent as an empty string because the payload field is a plain
                // string.
                PracticeSessions.handleForPlayer(new PracticeActionPayload(h.getLevel().dimension().location(),
                        table.getBlockPos(), learner.id, 0, PracticeActionPayload.Action.MOVE,
                        move.from(), move.to(), move.promotion() == null ? "" : move.promotion()), learner.player);
                PracticeViewPayload reply = learner.latest();
                h.assertTrue(reply.view().equals(expected.view().encode())
                        && reply.outcome() == expected.outcome().ordinal(),
                        "server did not evaluate intent: " + lesson);

                ByteBuf bytes = Unpooled.buffer();
                try {
                    PracticeViewPayload.STREAM_CODEC.encode(bytes, reply);
                    h.assertTrue(reply.equals(PracticeViewPayload.STREAM_CODEC.decode(bytes)),
                            "roster view codec: " + lesson);
                } finally {
                    bytes.release();
                }
                // RESET at revision 1 must return the opening view with outcome 0.
                PracticeViewPayload reset = learner.ask(PracticeActionPayload.Action.RESET, 1, -1, -1);
                h.assertTrue(reset.outcome() == 0 && reset.view().equals(start.view()), "reset failed: " + lesson);
                h.assertTrue(live.equals(table.saveWithoutMetadata(h.getLevel().registryAccess())),
                        "live state changed: " + lesson);
            }
            // Clearing the table lets the next lesson fit a fresh table at the same position.
            TableFixtures.clear(h.getLevel(), h.absolutePos(LOCAL));
        }
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void courseNavigationCannotSkipOrReplayExercises(GameTestHelper h) {
        GameTableBlockEntity table = table(h);
        try (Learner learner = new Learner(h, table)) {
            PracticeViewPayload start = learner.ask(PracticeActionPayload.Action.START, -1, -1, -1);
            h.assertTrue(start.stage() == 0, "new session retained course progress");
            // NEXT before the first exercise is finished must leave the stage at 0 and the outcome
            // unfinished.
            PracticeViewPayload refused = learner.ask(PracticeActionPayload.Action.NEXT, 0, -1, -1);
            h.assertTrue(refused.stage() == 0 && refused.outcome() == 0, "skipped an incomplete exercise");

            PracticeViewPayload complete = learner.ask(PracticeActionPayload.Action.MOVE, 1, 4, 5);
            h.assertTrue(complete.outcome() == 2, "first exercise did not finish");
            // Once the move completes the exercise, NEXT moves to stage 1 with a fresh, unhinted
            // attempt; repeating it at the same revision must return that same view.
            PracticeViewPayload next = learner.ask(PracticeActionPayload.Action.NEXT, 2, -1, -1);
            h.assertTrue(next.stage() == 1 && next.outcome() == 0 && !next.hinted(), "next exercise failed");
            h.assertTrue(learner.ask(PracticeActionPayload.Action.NEXT, 2, -1, -1).equals(next), "replayed advance");
            // RESET reloads the current stage's exercise, and PREVIOUS returns to stage 0 with a
            // view equal to the very first START.
            PracticeViewPayload reset = learner.ask(PracticeActionPayload.Action.RESET, 3, -1, -1);
            h.assertTrue(reset.stage() == 1 && reset.view().equals(next.view()), "reset selected a different exercise");
            PracticeViewPayload back = learner.ask(PracticeActionPayload.Action.PREVIOUS, 4, -1, -1);
            h.assertTrue(back.stage() == 0 && back.view().equals(start.view()), "previous exercise failed");
        }
        h.succeed();
    }

    /**
     * Tests that don't name a game use chess.
     */
    private static GameTableBlockEntity table(GameTestHelper h) { return table(h, "chess"); }

    private static GameTableBlockEntity table(GameTestHelper h, String game) {
        return TableFixtures.fitted(h.getLevel(), h.absolutePos(LOCAL), game);
    }

    /**
     * Wraps a mock player whose outgoing packets are captured, plus the session id it sends, so
     * each test can issue lesson requests and read the replies; close undoes the setup.
     */
    private static final class Learner implements AutoCloseable {
        final GameTestHelper h;
        final GameTableBlockEntity table;
        final ServerPlayer player;
        final ServerGamePacketListenerImpl original;
        final Listener listener;
        /**
         * Session id placed in every request; tests replace it to begin a new attempt while old-id
         * requests act as stale ones.
         */
        UUID id = UUID.randomUUID();

        Learner(GameTestHelper h, GameTableBlockEntity table) {
            this.h = h;
            this.table = table;
            player = h.makeMockServerPlayerInLevel();
            // Placed at the block's horizontal centre so the player starts within reach of the
            // table.
            player.moveTo(table.getBlockPos().getX() + 0.5, table.getBlockPos().getY(),
                    table.getBlockPos().getZ() + 0.5);
            // The real connection is kept so close can restore it; the Listener is built before
            // the swap, so it borrows that real connection.
            original = player.connection;
            listener = new Listener(player);
            player.connection = listener;
        }

        /**
         * Requests always name the helper's dimension and the table's position, and carry an empty
         * promotion string.
         */
        PracticeActionPayload request(PracticeActionPayload.Action action, int revision, int from, int to, UUID id) {
            return new PracticeActionPayload(h.getLevel().dimension().location(), table.getBlockPos(), id,
                    revision, action, from, to, "");
        }

        /**
         * Clearing first means latest() judges only the reply to this request.
         */
        PracticeViewPayload ask(PracticeActionPayload.Action action, int revision, int from, int to) {
            listener.packets.clear();
            PracticeSessions.handleForPlayer(request(action, revision, from, to, id), player);
            return latest();
        }

        /**
         * Fails the test unless exactly one lesson view was captured, so both a missing and an
         * extra reply are caught.
         */
        PracticeViewPayload latest() {
            List<PracticeViewPayload> views = listener.views();
            h.assertTrue(views.size() == 1, "expected exactly one lesson response, got " + views.size());
            return views.getFirst();
        }

        /**
         * CLOSE is sent at revision 0 and its reply is not checked.
         */
        void closeAttempt() { PracticeSessions.handleForPlayer(request(PracticeActionPayload.Action.CLOSE, 0, -1, -1, id), player); }

        /**
         * Logout runs first so no session outlives the test, then the connection is restored
         * before the player is removed from the server's list.
         */
        @Override public void close() {
            PracticeSessions.logout(player);
            player.connection = original;
            h.getLevel().getServer().getPlayerList().remove(player);
        }
    }

    /**
     * Server packet listener whose two send overloads record packets in order instead of
     * transmitting them.
     */
    private static final class Listener extends ServerGamePacketListenerImpl {
        final List<Packet<?>> packets = new ArrayList<>();

        Listener(ServerPlayer player) {
            super(player.server, player.connection.getConnection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override public void send(Packet<?> p) { packets.add(p); }
        @Override public void send(Packet<?> p, PacketSendListener callback) { packets.add(p); }

        /**
         * Keeps only PracticeViewPayloads carried in custom-payload packets, in the order they
         * were sent.
         */
        List<PracticeViewPayload> views() {
            return packets.stream().filter(p -> p instanceof ClientboundCustomPayloadPacket)
                    .map(p -> ((ClientboundCustomPayloadPacket) p).payload())
                    .filter(p -> p instanceof PracticeViewPayload).map(p -> (PracticeViewPayload) p).toList();
        }
    }
}
