// Stand-in for NeoForge's net.neoforged.neoforge.event.level.LevelEvent (not served by any registry).
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.Level;
import net.neoforged.bus.api.Event;

/** An event about a whole level. */
public abstract class LevelEvent extends Event {
    private final Level level;

    protected LevelEvent(Level level) {
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    /** Posted when a level has been loaded, before players enter it. */
    public static final class Load extends LevelEvent {
        public Load(Level level) {
            super(level);
        }
    }

    /** Posted when a level is unloaded, as the server stops. */
    public static final class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
