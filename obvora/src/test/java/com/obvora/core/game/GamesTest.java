/*
 * Builds one dynamic test per registered game id: each starts its game with seed 7 at its minimum
 * seat count and default options, checks it is not over and has a move, plays the first legal
 * move, and checks that the encoding changed and parses back to the same string.
 */
package com.obvora.core.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.obvora.core.rng.SeededRng;

import java.util.stream.Stream;

import org.junit.jupiter.api.DynamicTest;
import org.junit.jupiter.api.TestFactory;

/** Every registered game starts, takes a legal move and round-trips its encoding, as a table uses it. */
class GamesTest {

    @TestFactory
    Stream<DynamicTest> everyGameStartsPlaysAndRoundTrips() {
        // The registry must hold exactly 33 ids, so adding or removing a game means changing this
        // count.
        assertEquals(33, Games.ids().size());
        return Games.ids().stream().map(id -> DynamicTest.dynamicTest(id, () -> {
            GameRules rules = Games.require(id);
            GameState start = rules.initial(new SeededRng(7), rules.minPlayers(), GameOptions.DEFAULTS);
            assertFalse(start.status().isOver(), id + " starts over");
            assertFalse(start.legalMoves().isEmpty(), id + " has no opening move");
            GameState after = start.apply(start.legalMoves().getFirst());
            assertNotEquals(start.encode(), after.encode(), id + " move changed nothing");
            // Status is read on the played position only to show that working it out does not
            // throw.
            after.status();
            // The round trip compares encodings rather than states, so a parse need only rebuild
            // what the encoding carries.
            assertEquals(after.encode(), rules.parse(after.encode()).encode(), id + " encoding");
        }));
    }
}
