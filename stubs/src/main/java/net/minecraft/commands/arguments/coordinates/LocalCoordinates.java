// Stand-in for the game's net.minecraft.commands.arguments.coordinates.LocalCoordinates (not served by any registry).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;

/** "^left ^up ^forwards" coordinates, turned by the source's rotation. */
public final class LocalCoordinates implements Coordinates {
    private final double left;
    private final double up;
    private final double forwards;

    public LocalCoordinates(double left, double up, double forwards) {
        this.left = left;
        this.up = up;
        this.forwards = forwards;
    }

    public static LocalCoordinates parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double left = readDouble(reader, start);
        expectSpace(reader, start);
        double up = readDouble(reader, start);
        expectSpace(reader, start);
        double forwards = readDouble(reader, start);
        return new LocalCoordinates(left, up, forwards);
    }

    private static void expectSpace(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead() || reader.peek() != ' ') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_NOT_COMPLETE.createWithContext(reader);
        }
        reader.skip();
    }

    private static double readDouble(StringReader reader, int start) throws CommandSyntaxException {
        if (!reader.canRead()) throw WorldCoordinate.ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        if (reader.peek() != '^') {
            reader.setCursor(start);
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        reader.skip();
        return reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
    }

    @Override
    public Vec3 getPosition(CommandSourceStack source) {
        Vec2 rotation = source.getRotation();
        // This starts from the source's own position and ignores its anchor. The game's version
        // starts from the anchor point, so with an eyes anchor its result sits at eye height.
        Vec3 at = source.getPosition();
        float yawCos = Mth.cos((rotation.y + 90.0F) * Mth.DEG_TO_RAD);
        float yawSin = Mth.sin((rotation.y + 90.0F) * Mth.DEG_TO_RAD);
        float pitchCos = Mth.cos(-rotation.x * Mth.DEG_TO_RAD);
        float pitchSin = Mth.sin(-rotation.x * Mth.DEG_TO_RAD);
        float upCos = Mth.cos((-rotation.x + 90.0F) * Mth.DEG_TO_RAD);
        float upSin = Mth.sin((-rotation.x + 90.0F) * Mth.DEG_TO_RAD);
        double fx = yawCos * pitchCos;
        double fy = pitchSin;
        double fz = yawSin * pitchCos;
        double ux = yawCos * upCos;
        double uy = upSin;
        double uz = yawSin * upCos;
        double lx = fy * uz - fz * uy;
        double ly = fz * ux - fx * uz;
        double lz = fx * uy - fy * ux;
        double x = fx * forwards + ux * up + lx * -left;
        double y = fy * forwards + uy * up + ly * -left;
        double z = fz * forwards + uz * up + lz * -left;
        return new Vec3(at.x + x, at.y + y, at.z + z);
    }

    @Override
    public boolean isXRelative() {
        return true;
    }

    @Override
    public boolean isYRelative() {
        return true;
    }

    @Override
    public boolean isZRelative() {
        return true;
    }
}
