/*
 * Drives one test table from the client, one call per client tick. Each call first spends one tick
 * of the time budget, then runs the leak checks on the synchronized state for each game family,
 * then reports a finished game or a checkpoint, and only after that may pick and send a single
 * move. Between calls it keeps the remaining tick budget, a cooldown after each send, the number
 * of moves sent and the key of the last position it moved in. Together these stop it from
 * answering the same unchanged position twice.
 */
package com.obvora.neoforge.client;

import com.obvora.core.blackjack.BlackjackState;
import com.obvora.core.cards.CardGameState;
import com.obvora.core.dominoes.DominoesState;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.mahjong.MahjongState;
import com.obvora.core.poker.PokerState;
import com.obvora.core.seabattle.SeaBattleState;
import com.obvora.core.truco.TrucoState;
import com.obvora.neoforge.block.GameTableBlockEntity;
import com.obvora.neoforge.network.TableActionPayload;
import com.obvora.neoforge.platform.Platform;

import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.stream.IntStream;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;

/** Client-side multiplayer driver: reacts to the synchronized table state,
 * sends ordinary TableActionPayload moves, rejects any state that contains
 * hidden information the acting client must not see, and finishes when the
 * synchronized block entity reports an ended game or the stop move count is
 * reached. Move choice depends only on the seed and the table state, never the
 * wall clock, so the same seed replays the same game. */
final class CaptureGameDriver {
    private final BlockPos pos;
    private final int seed;
    /**
     * ticks is the remaining budget and is spent even while the table is not loaded yet. cooldown
     * starts at zero, so the first call that reaches the move step can act at once.
     */
    private int ticks, cooldown, sent;
    /**
     * Every real position key contains "|", so this empty start value never matches one.
     */
    private String last = "";
    private final int stopAt;

    CaptureGameDriver(BlockPos pos, int ticks, int seed) {
        // With Integer.MAX_VALUE as stopAt the checkpoint branch never fires, so the run ends only
        // on a finished game, a failure or the timeout.
        this(pos, ticks, seed, Integer.MAX_VALUE);
    }

    /** stopAt: stop once the table has reached this many moves, leaving the
     * game live. */
    CaptureGameDriver(BlockPos pos, int ticks, int seed, int stopAt) {
        this.pos = pos;
        this.ticks = ticks;
        this.seed = seed;
        this.stopAt = stopAt;
    }

    /** @return true once the run is over; the outcome is added to passes or failures. */
    boolean tick(Minecraft mc, java.util.List<String> passes, java.util.List<String> failures) {
        // The decrement comes first, so a budget of 1 times out on the first call, and a budget of
        // n leaves n - 1 calls that can do work.
        if (--ticks <= 0) {
            failures.add("Multiplayer game timed out at " + pos + " after sending " + sent + " moves");
            return true;
        }
        // Returns false until the table's block entity exists on the client; these calls still use
        // up ticks.
        if (!(mc.level.getBlockEntity(pos) instanceof GameTableBlockEntity table)) return false;
        var state = table.state();
        var controlled = table.controlledSeats(mc.player.getUUID());
        if (table.rules().hiddenInformation() && state.isFullView()) {
            failures.add("Full hidden state exposed at " + pos + " game=" + table.rules().id());
            return true;
        }
        if (state instanceof DominoesState domino) {
            // An opponent seat in play leaks if its rack is flagged visible or holds any tiles at
            // all, so the view sent to this client must carry opponent racks empty.
            for (var seat : Player.values()) if (seat.ordinal() < domino.players()
                    && !controlled.contains(seat) && (domino.handVisible(seat) || !domino.hand(seat).isEmpty())) {
                failures.add("Opponent domino rack exposed at " + pos);
                return true;
            }
        }
        if (state instanceof SeaBattleState battle) {
            for (var seat : new Player[] {Player.ONE, Player.TWO}) if (!controlled.contains(seat))
                for (int ship = 0; ship < 5; ship++) if (battle.shipStart(seat, ship) >= 0) {
                    failures.add("Opponent fleet exposed at " + pos);
                    return true;
                }
        }
        if (state instanceof CardGameState cards) {
            if (cards.isFullView()) {
                failures.add("Private full card state exposed to client at " + pos);
                return true;
            }
            for (var seat : Player.values()) {
                // Showdown exception: an opponent's hand may be shown only in RESULT or
                // MATCH_OVER, with all five board cards out, when that seat has not folded and at
                // least two seats are still in. For example, with three players and one fold the
                // count is 2, so both remaining hands may be shown.
                boolean pokerShowdown = state instanceof PokerState poker
                        && seat.ordinal() < poker.players()
                        && (poker.phase() == PokerState.Phase.RESULT
                            || poker.phase() == PokerState.Phase.MATCH_OVER)
                        && poker.board().size() == 5
                        && !poker.folded(seat)
                        && java.util.stream.IntStream.range(0, poker.players())
                            .filter(i -> !poker.folded(Player.of(i))).count() >= 2;
                // Blackjack seats are exempt from this hand check; only its dealer hand is tested,
                // below.
                if (seat.ordinal() < cards.players() && !controlled.contains(seat)
                        && !pokerShowdown
                        && !(state instanceof BlackjackState)
                        && (cards.handVisible(seat) || !cards.hand(seat).isEmpty())) {
                    failures.add("Opponent hand exposed at " + pos + " seat " + seat);
                    return true;
                }
            }
        }
        if (state instanceof BlackjackState blackjack
                && blackjack.phase() == BlackjackState.Phase.PLAYER
                && blackjack.dealerHand().size() != 1) {
            failures.add("Blackjack dealer hole card exposed during play at " + pos);
            return true;
        }
        if (state instanceof TrucoState truco) {
            for (var seat : Player.values()) {
                if (seat.ordinal() < truco.players() && !controlled.contains(seat)
                        && truco.handVisible(seat)) {
                    failures.add("Opponent Truco hand exposed at " + pos + " seat " + seat);
                    return true;
                }
            }
        }
        if (state instanceof MahjongState mahjong) {
            for (var seat : Player.values()) {
                // In phases 2, 3 and 4 any hand may be visible; in other phases a visible hand of
                // a seat this client does not control is a leak.
                boolean publicResult = mahjong.phase() == 2
                        || mahjong.phase() == 3 || mahjong.phase() == 4;
                if (!controlled.contains(seat) && !publicResult && mahjong.handVisible(seat)) {
                    failures.add("Opponent Mahjong tiles exposed at " + pos + " seat " + seat);
                    return true;
                }
            }
        }
        // A finished game logs both the view with no seats (viewFor with an empty set) and the
        // full encoding, so a capture can compare what was public with what was private.
        if (table.status().isOver()) {
            passes.add("Multiplayer finished " + table.rules().id() + " moves=" + table.moveCount()
                    + " status=" + table.status() + " sent=" + sent + " solo=" + table.isSolo()
                    + " dimension=" + mc.level.dimension().identifier());
            passes.add("Final public " + table.rules().id() + " " + state.viewFor(java.util.Set.of()).encode());
            passes.add("Final private " + table.rules().id() + " " + state.encode());
            return true;
        }
        // Reaching stopAt records a checkpoint and ends the driver without sending a move, leaving
        // the game live.
        if (table.moveCount() >= stopAt) {
            passes.add("Multiplayer checkpoint " + table.rules().id() + " moves=" + table.moveCount()
                    + " controlled=" + controlled + " solo=" + table.isSolo()
                    + " view=" + state.encode());
            passes.add("Checkpoint public " + table.rules().id() + " " + state.viewFor(java.util.Set.of()).encode());
            return true;
        }
        // cooldown is decremented only on calls that reach this line, and a move is considered
        // only when one of this client's seats is to move.
        if (--cooldown > 0 || !controlled.contains(state.toMove())) return false;
        // The key joins the move count with the encoded state. Until the server's update changes
        // either of them, the key equals last and nothing more is sent.
        var positionKey = table.moveCount() + "|" + state.encode();
        if (positionKey.equals(last)) return false;
        var moves = state.legalMoves();
        if (moves.isEmpty()) return false;
        Move move;
        // Move choice depends on the rules id; ids starting with "go", except "go_fish", take the
        // Go branch.
        if (table.rules().id().equals("chess")) {
            // Fixed Fool's-mate line; any divergence from it fails the run.
            var line = new int[][] {{13,21}, {52,36}, {14,30}, {59,31}};
            // The line is indexed by the table's move count, which counts every seat's moves; if
            // the game is still running at count 4, the fixture has run out.
            int n = table.moveCount();
            if (n >= line.length) { failures.add("Chess full-match fixture diverged"); return true; }
            move = Move.of(line[n][0], line[n][1]);
            if (!moves.contains(move)) { failures.add("Scripted chess move was not legal: " + move); return true; }
        } else if (table.rules().id().startsWith("go")
                && !table.rules().id().equals("go_fish")
                && table.moveCount() >= 20 && moves.contains(Move.PASS)) {
            // After 20 moves, pass so the Go game can end.
            move = Move.PASS;
        } else if (table.rules().id().equals("poker")) {
            // Check or call whenever possible so the hand stays short.
            move = moves.stream()
                    .filter(m -> "check".equals(m.promotion()) || "call".equals(m.promotion()))
                    .findFirst().orElse(moves.getFirst());
        } else {
            // Drop pass/draw and choose deterministically from the seed and the
            // synchronized move count, never the wall clock.
            var candidates = moves.stream()
                    .filter(m -> !m.isPass() && !m.isDraw()).toList();
            // If every legal move is a pass or a draw, the full list is used, so a forced pass is
            // still played.
            if (candidates.isEmpty()) candidates = moves;
            // The multiplication is done in long, so it cannot overflow. For example, seed 7 at
            // move count 3 gives 7*31 + 3*104729 = 314404 as the Random seed, and the same seed
            // and count always give the same index.
            move = candidates.get(new java.util.Random(
                    (long) seed * 31 + table.moveCount() * 104729L)
                    .nextInt(candidates.size()));
        }
        // The promotion string is sent too, since the poker branch chooses its check or call by
        // that field.
        Platform.sendToServer(TableActionPayload.move(mc.level.dimension().identifier(),
                pos, move.from(), move.to(), move.promotion()));
        last = positionKey;
        sent++;
        // After a send, the next three calls that reach the cooldown step return early (cooldown
        // 3, 2, 1) and the fourth may act again.
        cooldown = 4;
        return false;
    }
}
