/*
 * Contract for a game's table view: draw renders state for a perspective, while click and activate
 * send resulting Moves through sender; reset is optional.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.GameState;
import com.obvora.core.game.Move;
import com.obvora.core.game.Player;

import java.util.function.Consumer;

interface ExpansionPresenter {
    void draw(ExpansionCanvas canvas, GameState state, Player perspective, boolean yourTurn);
    boolean click(double mouseX, double mouseY, Consumer<Move> sender);
    void activate(ExpansionCanvas.Hit hit, Consumer<Move> sender);
    default void reset() {}
}
