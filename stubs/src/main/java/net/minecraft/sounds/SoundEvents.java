// Stand-in for the game's net.minecraft.sounds.SoundEvents (not served by any registry).
package net.minecraft.sounds;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/** The built-in sounds the mod plays (and the wood block sounds). */
public final class SoundEvents {
    /**
     * This stub registers only these seven sounds, while the game's own SoundEvents class
     * registers many more.
     */
    public static final SoundEvent BELL_BLOCK = register("block.bell.use");
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup");
    public static final SoundEvent WOOD_BREAK = register("block.wood.break");
    public static final SoundEvent WOOD_STEP = register("block.wood.step");
    public static final SoundEvent WOOD_PLACE = register("block.wood.place");
    public static final SoundEvent WOOD_HIT = register("block.wood.hit");
    public static final SoundEvent WOOD_FALL = register("block.wood.fall");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
