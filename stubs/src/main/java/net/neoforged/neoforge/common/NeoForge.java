// Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge (not served by any registry).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/** Holds the game's event bus: the bus for game events (ticks, players, commands, levels). */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
