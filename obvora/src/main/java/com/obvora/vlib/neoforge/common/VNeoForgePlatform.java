package com.obvora.vlib.neoforge.common;

import com.obvora.vlib.common.RegistryRef;
import com.obvora.vlib.common.VPlatform;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The NeoForge implementation of {@link VPlatform.Services}: registration through
 * {@link DeferredRegister}s on the mod bus, game events on {@link NeoForge#EVENT_BUS}.
 *
 * {@link #install(ModContainer)} hands this implementation to {@link VPlatform}.
 */
public final class VNeoForgePlatform implements VPlatform.Services {

    private final IEventBus modBus;

    /**
     * One DeferredRegister per registry and namespace, each bound to the mod bus as it is made.
     * Guarded by this.
     */
    private final Map<List<Object>, DeferredRegister<?>> registers = new HashMap<>();

    /**
     * Only install() creates an instance.
     */
    private VNeoForgePlatform(IEventBus modBus) {
        this.modBus = modBus;
    }

    /** Bind the NeoForge services to the mod's event bus; call from the mod's constructor. */
    public static void install(ModContainer container) {
        IEventBus modBus = Objects.requireNonNull(container, "container").getEventBus();
        if (modBus == null) {
            throw new IllegalStateException("VNeoForgePlatform.install: " + container.getModId()
                    + " has no mod event bus");
        }
        VPlatform.install(new VNeoForgePlatform(modBus));
    }

    // ---- Loader queries ----

    @Override
    public Path configDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Optional<String> modVersion(String id) {
        return ModList.get().getModContainerById(id)
            .map(mod -> mod.getModInfo().getVersion().toString());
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
        return !FMLEnvironment.production;
    }

    // ---- Lifecycle ----

    @Override
    public void commonSetup(Runnable action) {
        // enqueueWork runs the action on the main thread during common setup.
        modBus.addListener((FMLCommonSetupEvent event) -> event.enqueueWork(action));
    }

    @Override
    public void serverStarting(Consumer<MinecraftServer> action) {
        NeoForge.EVENT_BUS.addListener((ServerStartingEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStarted(Consumer<MinecraftServer> action) {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStopping(Consumer<MinecraftServer> action) {
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverStopped(Consumer<MinecraftServer> action) {
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> action.accept(event.getServer()));
    }

    @Override
    public void serverTick(VPlatform.Phase phase, Consumer<MinecraftServer> action) {
        // Any phase other than START is bound to the end of the tick.
        if (phase == VPlatform.Phase.START) {
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre event) -> action.accept(event.getServer()));
        } else {
            NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) -> action.accept(event.getServer()));
        }
    }

    @Override
    public void levelLoad(Consumer<ServerLevel> action) {
        // Client levels load through the same event; only server levels reach the action.
        NeoForge.EVENT_BUS.addListener((LevelEvent.Load event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                action.accept(level);
            }
        });
    }

    @Override
    public void levelUnload(Consumer<ServerLevel> action) {
        NeoForge.EVENT_BUS.addListener((LevelEvent.Unload event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                action.accept(level);
            }
        });
    }

    /** Fired once the player has been placed in its level. */
    @Override
    public void playerJoin(Consumer<ServerPlayer> action) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                action.accept(player);
            }
        });
    }

    /** Fired once per login, when the player's connection is removed (server stop included). */
    @Override
    public void playerLeave(Consumer<ServerPlayer> action) {
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                action.accept(player);
            }
        });
    }

    // ---- Registration ----

    /**
     * Registers through the {@link DeferredRegister} for {@code registry} and the id's
     * namespace; the entry exists once NeoForge's registration event has run, and the
     * returned reference fails to read before that.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public synchronized <T> RegistryRef<T> register(
        String call,
        ResourceKey<? extends Registry<? super T>> registry,
        Identifier id,
        Supplier<T> factory
    ) {
        DeferredRegister<Object> target = (DeferredRegister<Object>) registers.computeIfAbsent(
            List.of(registry, id.getNamespace()),
            key -> {
                DeferredRegister<?> made = DeferredRegister.create((ResourceKey) registry, id.getNamespace());
                made.register(modBus);
                return made;
            });
        final DeferredHolder<Object, T> holder;
        try {
            holder = target.register(id.getPath(), factory);
        } catch (IllegalStateException | IllegalArgumentException refused) {
            // A duplicate id, or registration after NeoForge's registration event.
            throw new IllegalStateException(
                "VPlatform." + call + "(" + id + ") was refused by NeoForge's "
                    + registry.identifier() + " registry: " + refused.getMessage()
                    + ". Register each id once, from the mod's constructor",
                refused
            );
        }
        return new RegistryRef<>(id, holder::get);
    }

    // ---- Creative tabs ----

    @Override
    public void creativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item) {
        // item.get() runs each time the tab's contents are built.
        modBus.addListener((BuildCreativeModeTabContentsEvent event) -> {
            if (event.getTabKey().equals(tab)) {
                event.accept(item.get());
            }
        });
    }

    // ---- Data packs ----

    @Override
    public void reloadListener(Identifier id, PreparableReloadListener listener) {
        // Only server data reloads reach this listener.
        NeoForge.EVENT_BUS.addListener((AddServerReloadListenersEvent event) -> event.addListener(id, listener));
    }
}
