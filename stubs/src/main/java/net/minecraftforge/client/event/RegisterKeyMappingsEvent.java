// Stand-in for Forge's net.minecraftforge.client.event.RegisterKeyMappingsEvent (not served by any registry).
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;

/** Posted on each mod bus so mods add their key mappings before the game's options are built. */
public final class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping> registered = new ArrayList<>();

    public void register(KeyMapping mapping) {
        registered.add(mapping);
    }

    public List<KeyMapping> registered() {
        return List.copyOf(registered);
    }
}
