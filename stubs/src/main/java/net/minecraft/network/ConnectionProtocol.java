// Stand-in for the game's net.minecraft.network.ConnectionProtocol (not served by any registry).
package net.minecraft.network;

/** The phases of a connection. */
public enum ConnectionProtocol {
    HANDSHAKING("handshake"),
    PLAY("play"),
    STATUS("status"),
    LOGIN("login"),
    CONFIGURATION("configuration");

    private final String id;

    ConnectionProtocol(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
