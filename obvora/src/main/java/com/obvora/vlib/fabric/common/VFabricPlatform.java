package com.obvora.vlib.fabric.common;

import com.obvora.vlib.common.RegistryRef;
import com.obvora.vlib.common.VPlatform;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.fabric.api.creativetab.v1.CreativeModeTabEvents;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLevelEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;

/**
 * The Fabric implementation of {@link VPlatform.Services}: every driver forwards to the
 * matching Fabric loader query or Fabric API event.
 *
 * {@link #install()} hands this implementation to {@link VPlatform}.
 */
public final class VFabricPlatform implements VPlatform.Services {

    /**
     * Only install() creates an instance.
     */
    private VFabricPlatform() {}

    /** Bind the Fabric services. */
    public static void install() {
        // Each call hands VPlatform a new instance; the class keeps no state of its own.
        VPlatform.install(new VFabricPlatform());
    }

    // ---- Loader queries ----

    @Override
    public Path configDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    @Override
    public Optional<String> modVersion(String id) {
        return FabricLoader.getInstance()
            .getModContainer(id)
            .map(mod -> mod.getMetadata().getVersion().getFriendlyString());
    }

    @Override
    public boolean isModLoaded(String id) {
        return FabricLoader.getInstance().isModLoaded(id);
    }

    @Override
    public boolean isClient() {
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isDevelopment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    // ---- Lifecycle ----

    @Override
    public void commonSetup(Runnable action) {
        // No separate common setup phase on Fabric: the action runs inline.
        action.run();
    }

    @Override
    public void serverStarting(Consumer<MinecraftServer> action) {
        // The method reference adapts the Consumer to Fabric's listener type. Each call adds
        // another listener, and none is ever removed.
        ServerLifecycleEvents.SERVER_STARTING.register((ServerLifecycleEvents.ServerStarting) action::accept);
    }

    @Override
    public void serverStarted(Consumer<MinecraftServer> action) {
        ServerLifecycleEvents.SERVER_STARTED.register((ServerLifecycleEvents.ServerStarted) action::accept);
    }

    @Override
    public void serverStopping(Consumer<MinecraftServer> action) {
        ServerLifecycleEvents.SERVER_STOPPING.register((ServerLifecycleEvents.ServerStopping) action::accept);
    }

    @Override
    public void serverStopped(Consumer<MinecraftServer> action) {
        ServerLifecycleEvents.SERVER_STOPPED.register((ServerLifecycleEvents.ServerStopped) action::accept);
    }

    @Override
    public void serverTick(VPlatform.Phase phase, Consumer<MinecraftServer> action) {
        // Any phase other than START is registered at the end of the tick.
        if (phase == VPlatform.Phase.START) {
            ServerTickEvents.START_SERVER_TICK.register((ServerTickEvents.StartTick) action::accept);
        } else {
            ServerTickEvents.END_SERVER_TICK.register((ServerTickEvents.EndTick) action::accept);
        }
    }

    @Override
    public void levelLoad(Consumer<ServerLevel> action) {
        // The server argument is dropped; the action only sees the level.
        ServerLevelEvents.LOAD.register((ServerLevelEvents.Load) (server, level) -> action.accept(level));
    }

    @Override
    public void levelUnload(Consumer<ServerLevel> action) {
        ServerLevelEvents.UNLOAD.register((ServerLevelEvents.Unload) (server, level) -> action.accept(level));
    }

    /**
     * Fired at {@code ENTITY_LOAD} for a player whose connection is in the join set, so the
     * player is already in a level when the action runs. The set is cleared at the start of
     * each tick and when the server stops, so an entry that never loads does not linger.
     */
    @Override
    public void playerJoin(Consumer<ServerPlayer> action) {
        // Compared by identity, not equals(). Each playerJoin call gets its own set, so several
        // actions never share entries.
        Set<ServerGamePacketListenerImpl> joining = Collections.newSetFromMap(new IdentityHashMap<>());
        ServerPlayConnectionEvents.JOIN.register((ServerPlayConnectionEvents.Join) (handler, sender, server) -> joining.add(handler));
        ServerEntityEvents.ENTITY_LOAD.register((ServerEntityEvents.Load) (entity, level) -> {
            // remove() succeeds once per join, so later loads of the same player, such as moving
            // to another level, do not run the action again.
            if (entity instanceof ServerPlayer player && joining.remove(player.connection)) {
                action.accept(player);
            }
        });
        // The player must load before the next tick starts. A join whose entity loads later is
        // dropped, and the action never runs for it.
        ServerTickEvents.START_SERVER_TICK.register((ServerTickEvents.StartTick) server -> joining.clear());
        ServerLifecycleEvents.SERVER_STOPPED.register((ServerLifecycleEvents.ServerStopped) server -> joining.clear());
    }

    /**
     * Tracks joined connections explicitly; see {@link Leaves}.
     */
    @Override
    public void playerLeave(Consumer<ServerPlayer> action) {
        new Leaves(action).register();
    }

    /**
     * A {@code SERVER_STOPPING} phase ordered after {@code DEFAULT_PHASE}, so leave
     * callbacks run after the default stopping listeners. Ordered once.
     */
    private static final Identifier AFTER_STOPPING = Identifier.fromNamespaceAndPath("vigenere_lib", "after_stopping");

    /**
     * Read and written only inside the synchronized orderStoppingPhase().
     */
    private static boolean stoppingPhaseOrdered;

    private static synchronized void orderStoppingPhase() {
        if (stoppingPhaseOrdered) {
            return;
        }
        // The flag is set before the ordering call, so a failing call is not retried.
        stoppingPhaseOrdered = true;
        // DEFAULT_PHASE runs before AFTER_STOPPING.
        ServerLifecycleEvents.SERVER_STOPPING.addPhaseOrdering(Event.DEFAULT_PHASE, AFTER_STOPPING);
    }

    /**
     * Reports each joined connection's player once when it leaves: on {@code DISCONNECT}
     * (on the server thread), when a tick finds the player no longer in the player list,
     * or when the server stops.
     */
    private static final class Leaves {

        private final Consumer<ServerPlayer> action;

        /**
         * A handler enters on JOIN and leaves only through left(). That is the only place the
         * action fires, so it fires at most once per join.
         */
        private final Set<ServerGamePacketListenerImpl> online =
            Collections.newSetFromMap(new IdentityHashMap<>());

        Leaves(Consumer<ServerPlayer> action) {
            this.action = action;
        }

        void register() {
            orderStoppingPhase();
            ServerPlayConnectionEvents.JOIN.register((ServerPlayConnectionEvents.Join) (handler, sender, server) -> online.add(handler));
            ServerPlayConnectionEvents.DISCONNECT.register((ServerPlayConnectionEvents.Disconnect) (handler, server) -> {
                // DISCONNECT can arrive off the server thread. left() is then deferred to the
                // server thread, where the tick and stopping listeners also call it.
                if (server.isSameThread()) {
                    left(handler);
                } else {
                    server.execute(() -> left(handler));
                }
            });
            ServerTickEvents.START_SERVER_TICK.register((ServerTickEvents.StartTick) server -> {
                // Skips the copy when nobody is tracked.
                if (online.isEmpty()) {
                    return;
                }
                // Iterates over a copy because left() removes from online during the loop.
                for (ServerGamePacketListenerImpl handler : new ArrayList<>(online)) {
                    // Compares by identity: a player who rejoined with the same UUID has a new
                    // ServerPlayer, so the old handler counts as left.
                    if (server.getPlayerList().getPlayer(handler.player.getUUID()) != handler.player) {
                        left(handler);
                    }
                }
            });
            // Runs in AFTER_STOPPING, after the default stopping listeners, so players still
            // connected are reported last.
            ServerLifecycleEvents.SERVER_STOPPING.register(AFTER_STOPPING, (ServerLifecycleEvents.ServerStopping) server -> {
                for (ServerGamePacketListenerImpl handler : new ArrayList<>(online)) {
                    left(handler);
                }
            });
        }

        private void left(ServerGamePacketListenerImpl handler) {
            // remove() returns false if the handler was already reported, so a DISCONNECT after a
            // tick or stop check does not fire twice.
            if (online.remove(handler)) {
                action.accept(handler.player);
            }
        }
    }

    // ---- Registration ----

    /**
     * Registers directly into the built-in registry named by {@code registry}; fails if
     * that registry is missing, already holds {@code id}, or refuses the entry.
     */
    @Override
    public <T> RegistryRef<T> register(
        String call,
        ResourceKey<? extends Registry<? super T>> registry,
        Identifier id,
        Supplier<T> factory
    ) {
        // Raw cast; the registry is found by its key's identifier in the root registry, and a
        // missing one comes back as null.
        Registry<? super T> target = (Registry) BuiltInRegistries.REGISTRY.getValue(registry.identifier());
        if (target == null) {
            throw new IllegalArgumentException(
                "VPlatform." + call + "(" + id + "): Fabric has no registry " + registry.identifier()
            );
        }
        // Checked before factory.get(), so the factory never runs for a duplicate id.
        if (target.containsKey(id)) {
            throw new IllegalStateException(
                "VPlatform." + call + "(" + id + "): Fabric's " + registry.identifier()
                    + " registry already holds " + id + ": register each id once"
            );
        }
        final T value;
        try {
            // The factory is called here exactly once; a refusal from the registry surfaces as
            // IllegalStateException.
            value = Registry.register(target, id, factory.get());
        } catch (IllegalStateException refused) {
            // Rethrow with the call and registry for context.
            throw new IllegalStateException(
                "VPlatform." + call + "(" + id + ") was refused by Fabric's "
                    + registry.identifier() + " registry: " + refused.getMessage()
                    + ". If the registry is frozen, register from the mod's main entrypoint",
                refused
            );
        }
        // The supplier always returns this same registered instance.
        return new RegistryRef<>(id, () -> value);
    }

    // ---- Creative tabs ----

    @Override
    public void creativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item) {
        // item.get() runs each time the tab's contents are built, not at registration.
        CreativeModeTabEvents.modifyOutputEvent(tab).register(
            (CreativeModeTabEvents.ModifyOutput) output -> output.accept(item.get())
        );
    }

    // ---- Data packs ----

    @Override
    public void reloadListener(Identifier id, PreparableReloadListener listener) {
        // Only server data packs reach this listener.
        ResourceLoader.get(PackType.SERVER_DATA).registerReloadListener(id, listener);
    }
}
