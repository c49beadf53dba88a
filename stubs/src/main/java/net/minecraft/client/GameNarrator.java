// Stand-in for the game's net.minecraft.client.GameNarrator (not served by any registry).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Speaks messages; here every spoken message is kept in order, to be read back. */
public final class GameNarrator {
    private final List<Component> spoken = new ArrayList<>();

    public void saySystemNow(Component message) {
        spoken.add(message);
    }

    /** Everything said so far, oldest first. */
    public List<Component> spoken() {
        return List.copyOf(spoken);
    }
}
