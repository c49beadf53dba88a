// Stand-in for the game's net.minecraft.commands.arguments.coordinates.Coordinates (not served by any registry).
package net.minecraft.commands.arguments.coordinates;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/** Parsed coordinates, resolved against a command source's position when used. */
public interface Coordinates {
    Vec3 getPosition(CommandSourceStack source);

    default BlockPos getBlockPos(CommandSourceStack source) {
        Vec3 position = getPosition(source);
        return BlockPos.containing(position.x, position.y, position.z);
    }

    boolean isXRelative();

    boolean isYRelative();

    boolean isZRelative();
}
