// Stand-in for Forge's net.minecraftforge.network.ChannelBuilder (not served by any registry).
package net.minecraftforge.network;

import java.util.Objects;

import net.minecraft.resources.Identifier;

/** Builds a named network channel. */
public final class ChannelBuilder {
    private final Identifier name;

    private ChannelBuilder(Identifier name) {
        this.name = Objects.requireNonNull(name, "name");
    }

    public static ChannelBuilder named(Identifier name) {
        return new ChannelBuilder(name);
    }

    /** A channel the other side may lack without the connection being refused at login (none is refused here). */
    public ChannelBuilder optional() {
        return this;
    }

    /** A channel whose arriving payloads are handed, as raw bytes, to its listeners. */
    public EventNetworkChannel eventNetworkChannel() {
        return EventNetworkChannel.create(name);
    }
}
