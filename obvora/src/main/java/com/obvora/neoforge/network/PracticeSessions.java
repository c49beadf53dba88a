/*
 * Keeps at most one practice session per server player, built from a table's practice lesson and
 * advanced only on the server. Each request is checked against the table the player can currently
 * reach before the attempt changes. Every outcome except a rejected request or a plain CLOSE ends
 * in a view payload to that player. A revision counter lets stale or duplicated requests be
 * ignored while the current view is still resent.
 */
package com.obvora.neoforge.network;

import com.obvora.core.practice.PracticeAttempt;
import com.obvora.core.practice.PracticeLesson;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.block.LargeGameTableBlock;
import com.obvora.neoforge.platform.Platform;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Server-owned practice sessions. The client renders a mirror and cannot bypass the live rules. */
public final class PracticeSessions {
    /**
     * Weak keys let an entry go once the player object is otherwise unreachable, and logout and
     * stopped also remove entries explicitly.
     */
    private static final Map<ServerPlayer, Session> SESSIONS = new WeakHashMap<>();

    private PracticeSessions() { }

    private static final class Session {
        final UUID id;
        final Identifier dimension;
        final BlockPos pos;
        final GameTableBlockEntity table;
        /**
         * This is read when the session is created, and a different value later closes the
         * session.
         */
        final long installation;
        PracticeAttempt attempt;
        /**
         * Starts at 0 and rises by one per applied request, so the client must echo the current
         * value for its action to take effect.
         */
        int revision;
        Session(PracticeActionPayload request, GameTableBlockEntity table, PracticeLesson lesson) {
            this.id = request.session();
            this.dimension = request.dimension();
            this.pos = request.pos();
            this.table = table;
            this.installation = table.boardTransitionStart();
            this.attempt = PracticeAttempt.start(lesson);
        }
        boolean matches(PracticeActionPayload request) {
            return id.equals(request.session()) && dimension.equals(request.dimension()) && pos.equals(request.pos());
        }
    }

    public static void handleForPlayer(PracticeActionPayload request, ServerPlayer player) {
        // Rejected requests get no reply at all.
        if (!TTNetwork.acceptAction(player)) return;
        Session session = SESSIONS.get(player);
        if (request.action() == PracticeActionPayload.Action.CLOSE) {
            if (session != null && session.id.equals(request.session())) SESSIONS.remove(player);
            return;
        }

        GameTableBlockEntity table = resolve(request, player);
        // A missing, unplayable, busy or out-of-reach table ends the session and sends the
        // unavailable view.
        if (table == null || !table.isPlayable() || table.boardBusy() || !table.inReach(player)) {
            close(request, player, session);
            return;
        }
        // START builds a fresh attempt only for a new session id, and repeating START with the
        // current id keeps the attempt and just resends its view.
        if (request.action() == PracticeActionPayload.Action.START
                && (session == null || !session.id.equals(request.session()))) {
            Optional<PracticeLesson> lesson = PracticeLesson.forGame(table.rules().id());
            if (lesson.isEmpty()) {
                close(request, player, session);
                return;
            }
            session = new Session(request, table, lesson.get());
            SESSIONS.put(player, session);
        }
        // This also catches non-START requests with no session, a different table at the spot, a
        // changed board transition start, or a game that no longer matches the lesson.
        if (session == null || !session.matches(request)
                || session.table != table
                || session.installation != table.boardTransitionStart()
                || !session.attempt.lesson().gameId().equals(table.rules().id())) {
            close(request, player, session);
            return;
        }
        // For example, at revision 3 a MOVE carrying 3 is applied and the revision becomes 4,
        // while a duplicate MOVE still carrying 3 changes nothing and the revision-4 view is sent
        // again.
        if (request.action() != PracticeActionPayload.Action.START && request.revision() == session.revision) {
            PracticeAttempt attempt = switch (request.action()) {
                case MOVE -> session.attempt.play(request.from(), request.to(), request.choice());
                case HINT -> session.attempt.hint();
                case RESET -> session.attempt.reset();
                case NEXT -> session.attempt.next();
                case PREVIOUS -> session.attempt.previous();
                default -> session.attempt;
            };
            session.attempt = attempt;
            session.revision++;
        }
        Platform.sendToPlayer(player, new PracticeViewPayload(session.id, session.revision,
                session.attempt.lesson().gameId(), session.attempt.view().encode(), session.attempt.feedback(),
                session.attempt.outcome().ordinal(), session.attempt.hinted(), false, session.attempt.stage()));
    }

    private static GameTableBlockEntity resolve(PracticeActionPayload request, ServerPlayer player) {
        ServerLevel level = player.level();
        // A request naming another dimension or an unloaded chunk resolves to no table.
        if (!level.dimension().identifier().equals(request.dimension()) || !level.hasChunkAt(request.pos())) {
            return null;
        }
        return level.getBlockEntity(request.pos()) instanceof GameTableBlockEntity table
                ? table : LargeGameTableBlock.resolve(level, request.pos()).orElse(null);
    }

    private static void close(PracticeActionPayload request, ServerPlayer player, Session session) {
        if (session != null && session.id.equals(request.session())) SESSIONS.remove(player);
        // This revision -1 view is sent whether or not a stored session was removed.
        Platform.sendToPlayer(player, new PracticeViewPayload(request.session(), -1, "", "", "unavailable", 0, false, true));
    }

    public static void logout(ServerPlayer player) { SESSIONS.remove(player); }
    public static void stopped(MinecraftServer server) {
        // Drops only sessions whose player's level belongs to the server being stopped.
        SESSIONS.keySet().removeIf(player -> player.level().getServer() == server);
    }
}
