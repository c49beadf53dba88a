// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent (not served by any registry).
package net.neoforged.fml.event.lifecycle;

import net.neoforged.fml.ModContainer;

/** The setup stage both sides run, after registration. */
public final class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent(ModContainer container) {
        super(container);
    }
}
