// Stand-in for NeoForge's net.neoforged.fml.event.IModBusEvent (not served by any registry).
package net.neoforged.fml.event;

/** Marks events posted on a mod's own bus; a mod bus built with markerType(IModBusEvent.class) accepts only these. */
public interface IModBusEvent {
}
