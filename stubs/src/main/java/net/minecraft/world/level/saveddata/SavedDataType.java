// Stand-in for the game's net.minecraft.world.level.saveddata.SavedDataType (not served by any registry).
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Supplier;
import net.minecraft.resources.Identifier;

/**
 * A kind of saved data: its id, how to make it fresh and its codec. The last component stands
 * for the game's data-fixer type, which the stand-ins never use.
 */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec,
        Object dataFixType) {
}
