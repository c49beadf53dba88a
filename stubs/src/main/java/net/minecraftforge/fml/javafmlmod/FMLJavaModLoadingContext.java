// Stand-in for Forge's net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (not served by any registry).
package net.minecraftforge.fml.javafmlmod;

import java.util.Objects;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;

/** The loading context of the mod being constructed on this thread: its container and its mod bus. */
public final class FMLJavaModLoadingContext {
    private static final ThreadLocal<FMLJavaModLoadingContext> ACTIVE = new ThreadLocal<>();

    private final ModContainer container;

    private FMLJavaModLoadingContext(ModContainer container) {
        this.container = container;
    }

    /** The loader's part: makes this container the active one on this thread (null clears it). */
    public static void setActiveContainer(ModContainer container) {
        if (container == null) ACTIVE.remove();
        else ACTIVE.set(new FMLJavaModLoadingContext(container));
    }

    public static FMLJavaModLoadingContext get() {
        return Objects.requireNonNull(ACTIVE.get(), "No mod is being loaded on this thread");
    }

    public ModContainer getContainer() {
        return container;
    }

    public IEventBus getModEventBus() {
        return container.getEventBus();
    }
}
