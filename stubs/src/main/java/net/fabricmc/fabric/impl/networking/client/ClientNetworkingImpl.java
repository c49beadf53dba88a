// Stand-in for the Fabric API's internal net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl (not served by any registry).
package net.fabricmc.fabric.impl.networking.client;

/** The client's current configuring connection, set by the connection while it configures. */
public final class ClientNetworkingImpl {
    private static volatile ClientConfigurationNetworkAddon configurationAddon;

    private ClientNetworkingImpl() {
    }

    /** The addon of the connection now configuring, or null. */
    public static ClientConfigurationNetworkAddon getClientConfigurationAddon() {
        return configurationAddon;
    }

    /** Set when a connection starts configuring; null once it plays or closes. */
    public static void setClientConfigurationAddon(ClientConfigurationNetworkAddon addon) {
        configurationAddon = addon;
    }
}
