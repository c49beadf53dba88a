/*
 * Adapts the loader-neutral VPlatform services to Forge. The static install checks that the given
 * id belongs to the mod Forge is constructing right now, then hands VPlatform one instance bound
 * to that mod's event bus. Setup, registration and creative-tab hooks listen on that mod bus,
 * while server, tick, level and player hooks listen on the global Forge bus. Each hook call adds
 * one more listener, so registering the same action twice runs it twice. Registrations share one
 * DeferredRegister per registry and namespace, and each one joins the mod bus the first time it is
 * made.
 */
package com.obvora.vlib.forge.common;

import com.obvora.vlib.common.RegistryRef;
import com.obvora.vlib.common.VPlatform;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStartingEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

/**
 * The Forge implementation of {@link VPlatform.Services}: registration through
 * {@link DeferredRegister}s on the mod bus, game events on {@link MinecraftForge#EVENT_BUS}.
 */
public final class VForgePlatform implements VPlatform.Services {

    /**
     * Bus of the mod that called install. Listeners for setup, DeferredRegisters and creative-tab
     * contents are attached here rather than to the global bus.
     */
    private final IEventBus modBus;

    /** One DeferredRegister per registry and namespace, each bound to the mod bus as it is made. */
    private final Map<List<Object>, DeferredRegister<?>> registers = new HashMap<>();

    private VForgePlatform(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** Binds the Forge services to the mod bus of the mod being constructed; call from its constructor. */
    public static void install(String modId) {
        FMLJavaModLoadingContext context = FMLJavaModLoadingContext.get();
        // The loading context reports the mod whose constructor is running now. A different id
        // means install was called from elsewhere, and binding here would put this mod's
        // registrations on another mod's bus, so it throws instead.
        if (!context.getContainer().getModId().equals(modId)) {
            throw new IllegalStateException("VForgePlatform.install(" + modId + ") was called while "
                    + context.getContainer().getModId() + " is loading: call it from the mod's constructor");
        }
        VPlatform.install(new VForgePlatform(context.getModEventBus()));
    }

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Optional<String> modVersion(String id) {
        // Empty when no mod with this id is loaded, so callers can tell an absent mod from a
        // version string.
        return ModList.get().getModContainerById(id).map(mod -> mod.getModInfo().getVersion().toString());
    }

    @Override
    public boolean isModLoaded(String id) {
        return ModList.get().isLoaded(id);
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.dist == Dist.CLIENT;
    }

    @Override
    public boolean isDevelopment() {
        // Development is simply the opposite of the loader's production flag.
        return !FMLEnvironment.production;
    }

    @Override
    public void commonSetup(Runnable action) {
        // enqueueWork hands the action to Forge to run on the main thread instead of inside the
        // setup event handler itself.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(action));
    }

    @Override
    public void serverStarting(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStartingEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStarted(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStartedEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStopping(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStopped(Consumer<MinecraftServer> action) {
        MinecraftForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverTick(VPlatform.Phase phase, Consumer<MinecraftServer> action) {
        // Forge posts one event per phase; any phase other than START is bound to the end.
        TickEvent.Phase wanted = phase == VPlatform.Phase.START ? TickEvent.Phase.START : TickEvent.Phase.END;
        // The listener receives both phase events and filters them. For example, asking for START
        // runs the action once per tick at the start, and asking for END or any other phase runs
        // it at the end.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ServerTickEvent event) -> {
            if (event.phase == wanted) {
                action.accept(event.getServer());
            }
        });
    }

    @Override
    public void levelLoad(Consumer<ServerLevel> action) {
        // Only server levels reach the action.
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                action.accept(level);
            }
        });
    }

    @Override
    public void levelUnload(Consumer<ServerLevel> action) {
        MinecraftForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                action.accept(level);
            }
        });
    }

    @Override
    public void playerJoin(Consumer<ServerPlayer> action) {
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            // The login event carries a general player entity, and only ServerPlayer instances are
            // passed on.
            if (event.getEntity() instanceof ServerPlayer player) {
                action.accept(player);
            }
        });
    }

    @Override
    public void playerLeave(Consumer<ServerPlayer> action) {
        MinecraftForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                action.accept(player);
            }
        });
    }

    /**
     * Registers through the {@link DeferredRegister} for {@code registry} and the id's namespace;
     * the entry exists once Forge's registration event has run.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <T> RegistryRef<T> register(String call, ResourceKey<? extends Registry<? super T>> registry,
                                                    Identifier id, Supplier<T> factory) {
        // The key is a two-element list, so it relies on List equality. For example, ids
        // mymod:chair and mymod:table in the block registry share one register, while other:chair
        // gets a second one. The method is synchronized because this HashMap is not built for
        // concurrent use, and two threads racing here could create two registers for one key.
        DeferredRegister<Object> target = (DeferredRegister<Object>) registers.computeIfAbsent(
                List.of(registry, id.getNamespace()),
                key -> {
                    // A raw cast is needed because the registry key's wildcard type does not fit
                    // DeferredRegister.create's parameter.
                    DeferredRegister<?> made = DeferredRegister.create((ResourceKey) registry, id.getNamespace());
                    // The register is bound as soon as it is made, so entries added to it later
                    // are still covered by Forge's registration event.
                    made.register(modBus);
                    return made;
                });
        final RegistryObject<T> entry;
        try {
            // The factory is stored, not called here. It runs when Forge fires its registration
            // event.
            entry = target.register(id.getPath(), factory);
        } catch (IllegalStateException | IllegalArgumentException refused) {
            // A duplicate id, or registration after Forge's registration event.
            throw new IllegalStateException("VPlatform." + call + "(" + id + ") was refused by Forge's "
                    + registry.identifier() + " registry: " + refused.getMessage()
                    + ". Register each id once, from the mod's constructor", refused);
        }
        // The ref reads through the RegistryObject on every get, so it holds no value of its own
        // before registration has run.
        return new RegistryRef<>(id, entry::get);
    }

    @Override
    public void creativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item) {
        // item.get() runs each time the tab's contents are built.
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            // The listener runs each time any tab's contents are built, and it adds the item only
            // to the tab whose key matches.
            if (event.getTabKey().equals(tab)) {
                event.accept(item.get());
            }
        });
    }

    @Override
    public void reloadListener(Identifier id, PreparableReloadListener listener) {
        // Forge's server reload listeners carry no id; only server data reloads reach this one.
        MinecraftForge.EVENT_BUS.addListener((AddReloadListenerEvent event) -> event.addListener(listener));
    }
}
