// Stand-in for NeoForge's net.neoforged.neoforge.client.event.ClientTickEvent (not served by any registry).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus around every client tick. */
public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {
    }

    /** Before the client's tick work. */
    public static final class Pre extends ClientTickEvent {
    }

    /** After the client's tick work. */
    public static final class Post extends ClientTickEvent {
    }
}
