// Stand-in for the game's net.minecraft.commands.arguments.coordinates.WorldCoordinate (not served by any registry).
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import net.minecraft.network.chat.Component;

/** One coordinate: absolute, or relative to the source ("~", "~5"). */
public final class WorldCoordinate {
    public static final SimpleCommandExceptionType ERROR_EXPECTED_DOUBLE =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.double",
                    "A coordinate was expected"));
    public static final SimpleCommandExceptionType ERROR_EXPECTED_INT =
            new SimpleCommandExceptionType(Component.translatableWithFallback("argument.pos.missing.int",
                    "A block coordinate was expected"));

    private final boolean relative;
    private final double value;

    public WorldCoordinate(boolean relative, double value) {
        this.relative = relative;
        this.value = value;
    }

    public double get(double sourceValue) {
        return relative ? value + sourceValue : value;
    }

    public boolean isRelative() {
        return relative;
    }

    /**
     * This stub only peeks at the '~' and leaves the cursor where it was, unlike the game's
     * method, which also skips the '~', so the callers here skip it themselves.
     */
    public static boolean isRelative(StringReader reader) {
        return reader.canRead() && reader.peek() == '~';
    }

    public static WorldCoordinate parseInt(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        if (!reader.canRead()) throw ERROR_EXPECTED_INT.createWithContext(reader);
        boolean relative = isRelative(reader);
        if (relative) reader.skip();
        double value = reader.canRead() && reader.peek() != ' ' ? (relative ? reader.readDouble() : reader.readInt()) : 0.0;
        return new WorldCoordinate(relative, value);
    }

    /** Whole absolute numbers get +0.5 when centerCorrect (the middle of the block). */
    public static WorldCoordinate parseDouble(StringReader reader, boolean centerCorrect) throws CommandSyntaxException {
        if (reader.canRead() && reader.peek() == '^') {
            throw Vec3Argument.ERROR_MIXED_TYPE.createWithContext(reader);
        }
        if (!reader.canRead()) throw ERROR_EXPECTED_DOUBLE.createWithContext(reader);
        boolean relative = isRelative(reader);
        if (relative) reader.skip();
        int start = reader.getCursor();
        double value = reader.canRead() && reader.peek() != ' ' ? reader.readDouble() : 0.0;
        String number = reader.getString().substring(start, reader.getCursor());
        if (!relative && centerCorrect && !number.contains(".")) value += 0.5;
        return new WorldCoordinate(relative, value);
    }
}
