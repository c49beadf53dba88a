// Stand-in for NeoForge's net.neoforged.neoforge.common.extensions.ICommonPacketListener (not served by any registry).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** What NeoForge adds to both sides' connection listeners: which payloads the other side takes, and disconnecting. */
public interface ICommonPacketListener {
    /** Whether the other side registered this payload type (so it may be sent to it). */
    boolean hasChannel(CustomPacketPayload.Type<?> type);

    void disconnect(Component reason);
}
