// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent (not served by any registry).
package net.minecraftforge.fml.event.lifecycle;

/** The loader's client setup: posted on each mod bus on the client after common setup. */
public final class FMLClientSetupEvent extends ParallelDispatchEvent {
    public FMLClientSetupEvent() {
    }
}
