package com.obvora.neoforge.gametest;

import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Games;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.testing.TableFixtures;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Crosses all 16 sets of the four chairs with every game in {@link Games#all()}, checking how many
 * players each set deals and who may move in the first few plies.
 */
@GameTestHolder("obvora")
@PrefixGameTestTemplate(false)
public final class SeatMatrixTests {
    private SeatMatrixTests() {}

    /** Plies walked after each deal. */
    private static final int PLIES = 4;

    /**
     * How many players a game should deal from this chair set, or 0 if the set is refused. A game that
     * allows one player deals one from a single chair; otherwise the count follows the run of occupied
     * chairs starting at the first one.
     */
    static int expectedPlayers(GameRules game, int mask) {
        // Any single chair deals one player when the game allows one, whichever chair it is.
        if (game.minPlayers() == 1 && Integer.bitCount(mask) == 1) return 1;
        // run counts occupied chairs from chair 1 up to the first gap: mask 0b0111 gives 3, mask
        // 0b0110 gives 0.
        int run = 0;
        while (run < 4 && (mask & (1 << run)) != 0) run++;
        if (game.maxPlayers() <= 2) {
            // contiguous means no chair above maxPlayers is taken. With max 2, mask 0b0010 is
            // contiguous and deals 2. Mask 0b0100 is not contiguous, has run 0, and is refused.
            // Mask 0b0111 has run 3 and deals 2. An empty mask still reads 2.
            boolean contiguous = mask >> game.maxPlayers() == 0;
            return !contiguous && run < game.maxPlayers() ? 0 : game.maxPlayers();
        }
        // Wider games deal the run capped at max, provided the game allows that count. With max 4,
        // mask 0b1011 gives 2 and mask 0b1110 gives 0.
        int wanting = Math.min(run, game.maxPlayers());
        return wanting >= game.minPlayers() && game.allowsPlayers(wanting) ? wanting : 0;
    }

    /**
     * Every game, every chair set: fit the board, seat the chairs, compare the dealt player count with
     * {@link #expectedPlayers}, deal, then walk up to {@link #PLIES} plies checking that only the chair
     * holding the turn can move and that an unseated player cannot.
     */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void everyGameDealsFromEveryChairSet(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BlockPos pos = helper.absolutePos(new BlockPos(1, 1, 1));
        List<ServerPlayer> players = new ArrayList<>();
        // The outsider never sits, so it can check that unseated players cannot move.
        ServerPlayer outsider = online(helper);
        try {
            for (int i = 0; i < 4; i++) players.add(online(helper));

            List<String> failures = new ArrayList<>();
            int dealt = 0;
            for (GameRules game : Games.all())
                for (int mask = 0; mask < 16; mask++) {
                    String where = game.id() + " " + describe(mask) + ": ";
                    // A one-player board seats the first chair; the other chairs must be refused.
                    if (game.maxPlayers() == 1 && Integer.bitCount(mask) > 1) {
                        GameTableBlockEntity locked = TableFixtures.fitted(level, pos, game.id());
                        int first = Integer.numberOfTrailingZeros(mask);
                        if (!locked.sit(players.get(first), Player.of(first))) failures.add(where + "chair " + (first + 1) + " refused");
                        for (int i = first + 1; i < 4; i++)
                            if ((mask & (1 << i)) != 0 && locked.sit(players.get(i), Player.of(i)))
                                failures.add(where + "chair " + (i + 1) + " joined a fitted one-player board");
                        if (locked.playersFor(game) != 1)
                            failures.add(where + "deals " + locked.playersFor(game) + ", the lock says 1");
                        continue;
                    }
                    // Each mask gets a freshly fitted table so seats from the previous set do not
                    // carry over.
                    GameTableBlockEntity table = TableFixtures.fitted(level, pos, game.id());
                    for (int i = 0; i < 4; i++)
                        if ((mask & (1 << i)) != 0 && !table.sit(players.get(i), Player.of(i)))
                            failures.add(where + "chair " + (i + 1) + " refused");

                    int dealers = expectedPlayers(game, mask);
                    int reads = table.playersFor(game);
                    if (reads != dealers) failures.add(where + "deals " + reads + ", rule says " + dealers);
                    else {
                        // A refusal reason must exist exactly when the rule deals nobody.
                        if ((table.seatRefusal(game) == null) != (dealers > 0)) failures.add(where + "refusal reason disagrees with the deal");
                        if (dealers == 0) {
                            if (table.deal(game.id(), 7L)) failures.add(where + "dealt a refused chair set");
                        } else if (!table.deal(game.id(), 7L) || table.state().players() != dealers) {
                            failures.add(where + "deal failed or dealt " + table.state().players());
                        } else {
                            dealt++;
                            walk(table, players, outsider, mask, where, failures);
                        }
                    }
                }
            helper.assertTrue(failures.isEmpty(), failures.size() + " seat matrix failures, first: "
                    + String.join(" | ", failures.subList(0, Math.min(6, failures.size()))));
            // This guards against a matrix that passes only because almost nothing was dealt.
            helper.assertTrue(dealt > 100, "the matrix dealt too few games to mean anything: " + dealt);
            helper.succeed();
        } finally {
            // Even on failure, remove the mock players and clear the table.
            for (ServerPlayer p : players) level.getServer().getPlayerList().remove(p);
            level.getServer().getPlayerList().remove(outsider);
            TableFixtures.clear(level, pos);
        }
    }

    private static void walk(GameTableBlockEntity table, List<ServerPlayer> players, ServerPlayer outsider,
                             int mask, String where, List<String> failures) {
        for (int ply = 0; ply < PLIES && !table.status().isOver(); ply++) {
            GameState state = table.state();
            // A one-player game is moved from the lowest occupied chair; otherwise the chair whose turn
            // it is moves, if it is occupied.
            int moverChair;
            // Integer.numberOfTrailingZeros(0) is 32, which is why an empty mask is set to -1 just
            // below.
            if (state.players() == 1) moverChair = Integer.numberOfTrailingZeros(mask);
            else moverChair = (mask & (1 << state.toMove().ordinal())) != 0 ? state.toMove().ordinal() : -1;
            if (state.players() == 1 && mask == 0) moverChair = -1;

            for (int i = 0; i < 4; i++) {
                if ((mask & (1 << i)) == 0) continue;
                boolean can = table.canMove(players.get(i).getUUID());
                if (can != (i == moverChair))
                    failures.add(where + "ply " + ply + ": chair " + (i + 1) + (can ? " could" : " could not")
                            + " move for " + state.toMove());
            }
            if (table.canMove(outsider.getUUID())) failures.add(where + "an unseated player could move");

            List<Move> legal = state.legalMoves();
            // The canMove checks above still run on plies where nobody seated holds the turn.
            if (moverChair < 0) return; // no seated player holds the turn
            if (legal.isEmpty()) return; // no legal move left
            Move move = legal.getFirst();

            // Every other occupied chair tries the same move first. If one succeeds, the state has
            // changed, so the walk stops.
            for (int i = 0; i < 4; i++) {
                if ((mask & (1 << i)) == 0 || i == moverChair) continue;
                if (table.move(players.get(i), move.from(), move.to(), move.promotion())) {
                    failures.add(where + "ply " + ply + ": chair " + (i + 1) + " moved out of turn");
                    return;
                }
            }
            if (!table.move(players.get(moverChair), move.from(), move.to(), move.promotion())) {
                failures.add(where + "ply " + ply + ": chair " + (moverChair + 1) + " was refused " + move);
                return;
            }
        }
    }

    /**
     * For example, mask 0b1010 gives "{2,4}" and mask 0 gives "{}".
     */
    private static String describe(int mask) {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < 4; i++)
            if ((mask & (1 << i)) != 0) out.append(out.length() > 1 ? "," : "").append(i + 1);
        return out.append('}').toString();
    }

    /** A mock server player whose connection drops every packet. */
    private static ServerPlayer online(GameTestHelper helper) {
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.connection = new Quiet(player);
        return player;
    }

    private static final class Quiet extends ServerGamePacketListenerImpl {
        Quiet(ServerPlayer player) {
            // The mock's existing Connection is reused, and both send overloads below discard
            // every packet.
            super(player.server, player.connection.getConnection(), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        @Override public void send(Packet<?> packet) {}

        public void send(Packet<?> packet, PacketSendListener listener) {}
    }
}
