// Stand-in for the Fabric API's internal net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon (not served by any registry).
package net.fabricmc.fabric.impl.networking.client;

import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.impl.networking.ChannelInfoHolder;

/** The networking state of the client's connection while it configures: its sender and the server's channels. */
public final class ClientConfigurationNetworkAddon {
    private final PacketSender sender;
    private final ChannelInfoHolder channels = new ChannelInfoHolder();

    public ClientConfigurationNetworkAddon(PacketSender sender) {
        this.sender = sender;
    }

    public PacketSender getSender() {
        return sender;
    }

    public ChannelInfoHolder getChannelInfoHolder() {
        return channels;
    }
}
