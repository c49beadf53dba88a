// Stand-in for Forge's net.minecraftforge.common.MinecraftForge (not served by any registry).
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

/** Holds Forge's game bus: the bus for game events (ticks, players, commands, levels). */
public final class MinecraftForge {
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private MinecraftForge() {
    }
}
