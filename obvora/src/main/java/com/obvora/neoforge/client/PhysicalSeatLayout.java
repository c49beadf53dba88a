/*
 * Places each seat at a fixed quarter turn around the table: ONE at 0, FOUR at 1, TWO opposite at
 * 2 and THREE at 3. screenTurn gives a seat's quarter relative to the viewer, for example viewer
 * ONE and seat FOUR give floorMod(0 - 1, 4) = 3, and seatAtScreenTurn inverts it.
 */
package com.obvora.neoforge.client;

import com.obvora.core.game.Player;

/** Maps seats to physical quarter turns around the table. */
final class PhysicalSeatLayout {
    private PhysicalSeatLayout() {
    }

    private static int worldQuarter(Player seat) {
        return switch (seat) {
            case ONE -> 0;
            case TWO -> 2;
            case THREE -> 3;
            case FOUR -> 1;
        };
    }

    static float worldDegrees(Player seat) {
        return worldQuarter(seat) * 90F;
    }

    static int screenTurn(Player viewer, Player seat) {
        return Math.floorMod(worldQuarter(viewer) - worldQuarter(seat), 4);
    }

    static Player seatAtScreenTurn(Player viewer, int turn) {
        // The four seats occupy distinct quarters, so each turn reduced mod 4 matches exactly one
        // seat.
        for (var seat : Player.values()) {
            if (screenTurn(viewer, seat) == Math.floorMod(turn, 4)) {
                return seat;
            }
        }
        throw new IllegalArgumentException("No physical seat for screen turn " + turn);
    }
}
