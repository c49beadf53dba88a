// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent (not served by any registry).
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

/** The client's setup stage, after registration. */
public final class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent(ModContainer container) {
        super(container);
    }
}
