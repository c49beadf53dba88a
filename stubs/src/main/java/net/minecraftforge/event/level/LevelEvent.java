// Stand-in for Forge's net.minecraftforge.event.level.LevelEvent (not served by any registry).
package net.minecraftforge.event.level;

import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.Event;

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

    /** Posted when a level is unloaded. */
    public static final class Unload extends LevelEvent {
        public Unload(Level level) {
            super(level);
        }
    }
}
