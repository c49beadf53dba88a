// Stand-in for the game's net.minecraft.network.protocol.PacketFlow (not served by any registry).
package net.minecraft.network.protocol;

/** The direction packets travel. */
public enum PacketFlow {
    SERVERBOUND("serverbound"),
    CLIENTBOUND("clientbound");

    private final String id;

    PacketFlow(String id) {
        this.id = id;
    }

    public PacketFlow getOpposite() {
        return this == CLIENTBOUND ? SERVERBOUND : CLIENTBOUND;
    }

    public String id() {
        return id;
    }
}
