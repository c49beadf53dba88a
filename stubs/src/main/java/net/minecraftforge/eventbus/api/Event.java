// Stand-in for Forge's net.minecraftforge.eventbus.api.Event (not served by any registry).
package net.minecraftforge.eventbus.api;

/**
 * The base of every Forge event. It rides the real event bus library (net.neoforged:bus, which grew
 * out of Forge's own), so a Forge bus hands each event to the listeners of its type. That library
 * wants every class above an abstract event to be abstract, hence abstract here.
 */
public abstract class Event extends net.neoforged.bus.api.Event {
    protected Event() {
    }
}
