// Stand-in for the game's net.minecraft.nbt.NumericTag (not served by any registry).
package net.minecraft.nbt;

import java.util.Optional;

/** A tag holding one number. */
public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() {
        return Optional.of(box());
    }
}
