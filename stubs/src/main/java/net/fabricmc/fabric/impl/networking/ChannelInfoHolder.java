// Stand-in for the Fabric API's internal net.fabricmc.fabric.impl.networking.ChannelInfoHolder (not served by any registry).
package net.fabricmc.fabric.impl.networking;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.Map;

import net.minecraft.network.ConnectionProtocol;
import net.minecraft.resources.Identifier;

/** The channels the other end of a connection announced, per phase, before they are taken into use. */
public final class ChannelInfoHolder {
    private final Map<ConnectionProtocol, Collection<Identifier>> pending = new EnumMap<>(ConnectionProtocol.class);

    /** The announced channel ids of the phase; the collection itself, which the connection fills. */
    public synchronized Collection<Identifier> fabric_getPendingChannelsNames(ConnectionProtocol protocol) {
        return pending.computeIfAbsent(protocol, key -> new LinkedHashSet<>());
    }
}
