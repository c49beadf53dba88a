/*
 * Reports which rule sets may show from/to endpoints for an animation, and derives one index for
 * an animation to focus on by comparing the state before and after a move. addedTarget first
 * requires both states to share a rules id. It then picks a comparison by concrete state type:
 * dominoes chains, spades tricks and cribbage pegging are compared as id lists through added, and
 * sea battle compares both players' shot masks. Any other type, a null, a rules mismatch or an
 * ambiguous change gives -1.
 */
package com.obvora.core.ui;

import com.obvora.core.cards.Card;
import com.obvora.core.cribbage.CribbageState;
import com.obvora.core.dominoes.DominoesState;
import com.obvora.core.game.GameRules;
import com.obvora.core.game.GameState;
import com.obvora.core.game.Player;
import com.obvora.core.seabattle.SeaBattleState;
import com.obvora.core.spades.SpadesState;

import java.math.BigInteger;
import java.util.List;

/** Helpers for animating publicly visible moves. */
public final class PublicAnimation {
    private PublicAnimation() {}

    /** Returns whether this rules id is safe to disclose in from/to animation endpoints. */
    public static boolean exposesEndpoints(GameRules rules) {
        // Games without hidden information always qualify; among hidden-information games only the
        // two named ids do.
        return !rules.hiddenInformation() || rules.id().equals("backgammon") || rules.id().equals("ludo");
    }

    /** Returns the target tile/focus for a public move, or -1 when no safe target is obvious. */
    public static int addedTarget(GameState before, GameState after) {
        if (before == null || after == null || !before.rules().id().equals(after.rules().id())) return -1;
        if (before instanceof DominoesState oldChain && after instanceof DominoesState newChain)
            return added(oldChain.chain().stream().map(DominoesState.OrientedTile::id).toList(),
                         newChain.chain().stream().map(DominoesState.OrientedTile::id).toList());
        if (before instanceof SeaBattleState oldBattle && after instanceof SeaBattleState newBattle) {
            // Each set bit marks a shot cell; andNot keeps only the bits that became set during
            // the move, for each player separately.
            BigInteger one = newBattle.shotMask(Player.ONE).andNot(oldBattle.shotMask(Player.ONE));
            BigInteger two = newBattle.shotMask(Player.TWO).andNot(oldBattle.shotMask(Player.TWO));
            // Only a single new shot has an unambiguous target.
            return one.bitCount() + two.bitCount() == 1 ? one.or(two).getLowestSetBit() : -1;
        }
        if (before instanceof SpadesState oldTrick && after instanceof SpadesState newTrick)
            return added(oldTrick.trick().stream().map(Card::id).toList(),
                         newTrick.trick().stream().map(Card::id).toList());
        if (before instanceof CribbageState oldPegging && after instanceof CribbageState newPegging)
            return added(oldPegging.pegging().stream().map(Card::id).toList(),
                         newPegging.pegging().stream().map(Card::id).toList());
        return -1;
    }

    /**
     * Returns the one id present in after but not in before. For example, [3,7] to [3,7,9] gives
     * 9; no new id, or two or more, gives -1.
     */
    private static int added(List<Integer> before, List<Integer> after) {
        List<Integer> added = after.stream().filter(id -> !before.contains(id)).toList();
        return added.size() == 1 ? added.get(0) : -1;
    }
}
