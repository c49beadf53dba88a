// Stand-in for the game's net.minecraft.network.PacketSendListener (not served by any registry).
package net.minecraft.network;

/** Told when a sent packet went out (or failed). */
public interface PacketSendListener {
    static PacketSendListener thenRun(Runnable action) {
        return new PacketSendListener() {
            @Override
            public void onSuccess() {
                action.run();
            }
        };
    }

    default void onSuccess() {
    }

    default void onFailure(Throwable cause) {
    }
}
