// Stand-in for the game's net.minecraft.world.level.ScheduledTickAccess (not served by any registry).
package net.minecraft.world.level;

/** Where block ticks are scheduled; nothing schedules ticks in the stand-ins. */
public interface ScheduledTickAccess {
}
