// Stand-in for the game's net.minecraft.world.item.crafting.display.SlotDisplayContext (not served by any registry).
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;

/** What a slot display is resolved against: the level it is shown in. */
public final class SlotDisplayContext {
    private final Level level;

    private SlotDisplayContext(Level level) {
        this.level = level;
    }

    public static SlotDisplayContext fromLevel(Level level) {
        return new SlotDisplayContext(level);
    }

    public Level level() {
        return level;
    }
}
