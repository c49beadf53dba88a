// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus (not served by any registry).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/** A Forge event bus: listeners are added by the event type they take, and posted events reach them. */
public interface IEventBus {
    /** Adds a listener for the event type its parameter names (a typed lambda or a method reference). */
    <T extends Event> void addListener(Consumer<T> listener);

    /** Adds a listener for the given event type. */
    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    /** Hands the event to every listener of its type and its supertypes; returns it. */
    <T extends Event> T post(T event);
}
