// Stand-in for Forge's net.minecraftforge.eventbus.api.BusBuilder (not served by any registry).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** Builds a Forge event bus; each bus is backed by one bus of the real event bus library. */
public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        net.neoforged.bus.api.IEventBus bus = net.neoforged.bus.api.BusBuilder.builder().build();
        return new IEventBus() {
            @Override
            public <T extends Event> void addListener(Consumer<T> listener) {
                bus.addListener(listener);
            }

            @Override
            public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
                bus.addListener(type, listener);
            }

            @Override
            public <T extends Event> T post(T event) {
                return bus.post(event);
            }
        };
    }
}
