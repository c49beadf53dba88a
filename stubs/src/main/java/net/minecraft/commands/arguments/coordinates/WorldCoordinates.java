// Stand-in for the game's net.minecraft.commands.arguments.coordinates.WorldCoordinates (not served by any registry).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

/** Three world coordinates ("1 ~2 ~"). */
public final class WorldCoordinates implements Coordinates {
    private final WorldCoordinate x;
    private final WorldCoordinate y;
    private final WorldCoordinate z;

    /**
     * This stub defines no equals or hashCode, so two instances holding the same coordinates are
     * not equal, unlike the game's class, which compares the three.
     */
    public WorldCoordinates(WorldCoordinate x, WorldCoordinate y, WorldCoordinate z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static WorldCoordinates parseInt(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseInt(reader);
        WorldCoordinate y = next(reader, start, () -> WorldCoordinate.parseInt(reader));
        WorldCoordinate z = next(reader, start, () -> WorldCoordinate.parseInt(reader));
        return new WorldCoordinates(x, y, z);
    }

    public static WorldCoordinates parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        int start = reader.getCursor();
        WorldCoordinate x = WorldCoordinate.parseDouble(reader, centerCorrect);
        WorldCoordinate y = next(reader, start, () -> WorldCoordinate.parseDouble(reader, false));
        WorldCoordinate z = next(reader, start, () -> WorldCoordinate.parseDouble(reader, centerCorrect));
        return new WorldCoordinates(x, y, z);
    }

    private static WorldCoordinate next(StringReader reader, int start, Part part) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
        return part.read();
    }

    /** Reads one coordinate. */
    @FunctionalInterface
    private interface Part {
        WorldCoordinate read() throws CommandSyntaxException;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec3 at = source.getPosition();
        return new Vec3(x.get(at.x), y.get(at.y), z.get(at.z));
    }

    @Override
    public boolean isXRelative() {
        return x.isRelative();
    }

    @Override
    public boolean isYRelative() {
        return y.isRelative();
    }

    @Override
    public boolean isZRelative() {
        return z.isRelative();
    }
}
