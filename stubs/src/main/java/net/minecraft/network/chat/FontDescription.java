// Stand-in for the game's net.minecraft.network.chat.FontDescription (not served by any registry).
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text is drawn with. */
public interface FontDescription {
    Resource DEFAULT = new Resource(Identifier.withDefaultNamespace("default"));

    /** A font loaded from resources by id. */
    record Resource(Identifier id) implements FontDescription {
    }
}
