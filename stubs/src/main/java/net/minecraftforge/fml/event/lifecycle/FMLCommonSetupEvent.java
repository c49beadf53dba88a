// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent (not served by any registry).
package net.minecraftforge.fml.event.lifecycle;

/** The loader's common setup: posted on each mod bus once the registries are filled. */
public final class FMLCommonSetupEvent extends ParallelDispatchEvent {
    public FMLCommonSetupEvent() {
    }
}
