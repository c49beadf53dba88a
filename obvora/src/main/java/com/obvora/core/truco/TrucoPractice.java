package com.obvora.core.truco;

import com.obvora.core.game.GameOptions;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;
import com.obvora.core.spanish.SpanishCard;
import com.obvora.core.spanish.SpanishSuit;

import java.util.Comparator;
import java.util.List;

/**
 * The positions the Truco practice exercises start from, the checks of their
 * results, and a simple opponent to play them against.
 */
public final class TrucoPractice {
    private TrucoPractice() {
    }

    /**
     * The first exercise's position: player one holds the aces of espadas and
     * bastos and the seven of espadas, and truco has been called.
     */
    public static TrucoState answerTrucoCall() {
        return trucoCalled(
                List.of(card(1, SpanishSuit.ESPADAS), card(1, SpanishSuit.BASTOS), card(7, SpanishSuit.ESPADAS)),
                List.of(card(4, SpanishSuit.COPAS), card(5, SpanishSuit.OROS), card(6, SpanishSuit.BASTOS)));
    }

    /**
     * The second exercise's position: player one holds the ace of bastos, the
     * seven of espadas and the two of oros, and truco has been called.
     */
    public static TrucoState raiseToRetruco() {
        return trucoCalled(
                List.of(card(1, SpanishSuit.BASTOS), card(7, SpanishSuit.ESPADAS), card(2, SpanishSuit.OROS)),
                List.of(card(3, SpanishSuit.COPAS), card(4, SpanishSuit.COPAS), card(6, SpanishSuit.BASTOS)));
    }

    /**
     * The third exercise's position: player one holds only low cards against
     * the opponent's top cards, and truco has been called.
     */
    public static TrucoState refuseHopelessCall() {
        return trucoCalled(
                List.of(card(4, SpanishSuit.COPAS), card(5, SpanishSuit.OROS), card(6, SpanishSuit.BASTOS)),
                List.of(card(1, SpanishSuit.ESPADAS), card(1, SpanishSuit.BASTOS), card(7, SpanishSuit.ESPADAS)));
    }

    /**
     * Deals the two given hands with player one to move, no muestra and zero
     * scores, then calls truco.
     */
    private static TrucoState trucoCalled(List<SpanishCard> player, List<SpanishCard> opponent) {
        // Hands go in seat order, player one first; null means no muestra, and the zeroed arrays
        // start every count at zero.
        TrucoState dealt = TrucoState.fixed(GameOptions.DEFAULTS, Player.ONE,
                List.of(player, opponent), null, new int[2], new int[2], 0L);
        return dealt.apply(new Move(List.of(), "truco"));
    }

    /**
     * Whether the exercise was solved, or null while no hand has finished:
     * <ul>
     *   <li>0: team one won the hand on tricks, for two points or more.</li>
     *   <li>1: team one won the hand on tricks, for three points or more.</li>
     *   <li>2: team two took the hand by refusal, for exactly one point.</li>
     * </ul>
     */
    public static Boolean result(int exercise, GameState position) {
        // A position not built by the Truco rules fails this cast with ClassCastException.
        TrucoState truco = (TrucoState) position;
        TrucoState.HandResult hand = truco.lastHand();
        if (hand == null) {
            return null;
        }
        return switch (exercise) {
            case 0 -> handWon(position);
            // Three points or more means truco was raised at least to retruco and accepted, since
            // trucoAccepted(2) is 3.
            case 1 -> hand.team() == 0 && hand.reason().equals("tricks") && hand.points() >= 3;
            // A refused plain truco is worth trucoRefused(1) = 1, so this holds when team one
            // declined at the first call.
            case 2 -> hand.team() == 1 && hand.reason().equals("refused") && hand.points() == 1;
            default -> throw new IllegalArgumentException("No Truco exercise " + exercise);
        };
    }

    /*
     * ============================================================
     *  PRACTICE OPPONENT
     * ============================================================
     */

    /**
     * Plays player two's moves until the game or the hand ends or the turn
     * passes: refuses any envido, accepts any other call, and otherwise plays
     * its weakest card.
     */
    public static GameState opponentReply(GameState position) {
        TrucoState state = (TrucoState) position;
        // Remembering the hand keeps the opponent from playing on into the next deal, even when
        // player two leads it.
        int handAtCall = state.handNumber();
        while (!state.status().isOver() && state.handNumber() == handAtCall
                && state.toMove() == Player.TWO) {
            List<TrucoState.Bet> bets = state.pendingBets();
            Move answer;
            if (!bets.isEmpty()) {
                // Only the latest call in the chain is answered.
                TrucoState.Bet raise = bets.get(bets.size() - 1);
                answer = new Move(List.of(),
                        raise.kind() == TrucoState.BetKind.ENVIDO ? "noquiero" : "quiero");
            } else {
                // The lambda needs an effectively final copy, since state is reassigned on every
                // pass.
                TrucoState now = state;
                SpanishCard weakest = state.hand(Player.TWO).stream()
                        .min(Comparator.comparingInt(c -> now.ruleset().strength(c, now.muestra())))
                        .orElseThrow();
                answer = Move.place(weakest.id());
            }
            state = state.apply(answer);
        }
        return state;
    }

    /** Whether team one won the last finished hand on tricks, for two points or more. */
    public static boolean handWon(GameState position) {
        TrucoState state = (TrucoState) position;
        TrucoState.HandResult hand = state.lastHand();
        return hand != null && hand.team() == 0 && hand.reason().equals("tricks") && hand.points() >= 2;
    }

    private static SpanishCard card(int rank, SpanishSuit suit) {
        return SpanishCard.of(rank, suit);
    }
}
