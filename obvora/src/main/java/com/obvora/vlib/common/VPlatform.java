package com.obvora.vlib.common;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The bridge boundary: the questions common code asks the loader, answered by
 * one installed {@link Services} implementation per loader.
 */
public final class VPlatform {

    /**
     * Volatile so that services() can read the installed implementation without locking. install
     * and reset write it under the class lock.
     */
    private static volatile Services services;

    /**
     * Static access only: no instances are made.
     */
    private VPlatform() {}

    /**
     * Install the implementation for this loader, once, from the mod's common
     * entrypoint. Installing twice is an error.
     */
    public static synchronized void install(Services loader) {
        Objects.requireNonNull(loader, "loader");
        // A second install throws rather than replacing the first, so every later call answers
        // from the same loader. Only reset clears the field so that install can run again.
        if (services != null) {
            throw new IllegalStateException(
                    "VPlatform.install was called twice: install it once, from the mod's common entrypoint");
        }
        // Published through the volatile field, so calls on other threads see the implementation
        // once install returns.
        services = loader;
    }

    /** The game's config directory. */
    public static Path configDir() { return services("configDir").configDir(); }

    /** The version of a loaded mod, if it is loaded. */
    public static Optional<String> modVersion(String id) {
        // The loader is fetched before the id is checked, so a missing install is reported ahead
        // of a null id. The same order holds in every forwarding method.
        Services loader = services("modVersion");
        return loader.modVersion(Objects.requireNonNull(id, "id"));
    }

    /** Whether a mod with this id is loaded. */
    public static boolean isModLoaded(String id) {
        Services loader = services("isModLoaded");
        return loader.isModLoaded(Objects.requireNonNull(id, "id"));
    }

    /** Whether this runs on the client. */
    public static boolean isClient() { return services("isClient").isClient(); }

    /** Whether the game runs in a development environment. */
    public static boolean isDevelopment() { return services("isDevelopment").isDevelopment(); }

    // ---- Lifecycle -------------------------------------------------------

    /** Run once the loader sets the mod up — common code's setup step. */
    public static void commonSetup(Runnable action) {
        Services loader = services("commonSetup");
        loader.commonSetup(Objects.requireNonNull(action, "action"));
    }

    // ---- Game triggers ---------------------------------------------------

    public static void serverStarting(Consumer<MinecraftServer> action) {
        Services loader = services("serverStarting");
        loader.serverStarting(Objects.requireNonNull(action, "action"));
    }

    public static void serverStarted(Consumer<MinecraftServer> action) {
        Services loader = services("serverStarted");
        loader.serverStarted(Objects.requireNonNull(action, "action"));
    }

    public static void serverStopping(Consumer<MinecraftServer> action) {
        Services loader = services("serverStopping");
        loader.serverStopping(Objects.requireNonNull(action, "action"));
    }

    public static void serverStopped(Consumer<MinecraftServer> action) {
        Services loader = services("serverStopped");
        loader.serverStopped(Objects.requireNonNull(action, "action"));
    }

    /**
     * Both the phase and the action are null-checked before anything reaches the loader.
     */
    public static void serverTick(Phase phase, Consumer<MinecraftServer> action) {
        Services loader = services("serverTick");
        loader.serverTick(Objects.requireNonNull(phase, "phase"),
                Objects.requireNonNull(action, "action"));
    }

    public static void levelLoad(Consumer<ServerLevel> action) {
        Services loader = services("levelLoad");
        loader.levelLoad(Objects.requireNonNull(action, "action"));
    }

    public static void levelUnload(Consumer<ServerLevel> action) {
        Services loader = services("levelUnload");
        loader.levelUnload(Objects.requireNonNull(action, "action"));
    }

    public static void playerJoin(Consumer<ServerPlayer> action) {
        Services loader = services("playerJoin");
        loader.playerJoin(Objects.requireNonNull(action, "action"));
    }

    public static void playerLeave(Consumer<ServerPlayer> action) {
        Services loader = services("playerLeave");
        loader.playerLeave(Objects.requireNonNull(action, "action"));
    }

    // ---- Registration ----------------------------------------------------

    /**
     * Register an item under `id`, returning the entry as a reference.
     */
    public static <T extends Item> RegistryRef<T> item(Identifier id, Supplier<T> item) {
        // "item" names this method in the not-installed error and is handed on to the loader's
        // register as `call`.
        return register("item", Registries.ITEM, id, item);
    }

    /**
     * Register a block under `id`, returning the entry as a reference. The
     * block's item form, if any, is registered separately.
     */
    public static <T extends Block> RegistryRef<T> block(Identifier id, Supplier<T> block) {
        // Only the block itself is registered here. Its item needs its own item call.
        return register("block", Registries.BLOCK, id, block);
    }

    /**
     * Register a block-entity type under `id`, returning it as a reference. The
     * caller builds the type itself.
     */
    public static <T extends BlockEntity> RegistryRef<BlockEntityType<T>> blockEntityType(Identifier id,
            Supplier<BlockEntityType<T>> type) {
        // The registry holds BlockEntityType values, so `? super T` accepts the caller's
        // BlockEntityType<T>.
        return register("blockEntityType", Registries.BLOCK_ENTITY_TYPE, id, type);
    }

    /**
     * Put an item into a creative tab. The item is given as a lazy supplier.
     */
    public static void creativeTab(ResourceKey<CreativeModeTab> tab,
                                   Supplier<? extends ItemLike> item) {
        // The supplier is forwarded unresolved, so the loader decides when the item is read.
        Services loader = services("creativeTab");
        loader.creativeTab(Objects.requireNonNull(tab, "tab"),
                Objects.requireNonNull(item, "item"));
    }

    /**
     * Register a data reload listener under `id`.
     */
    public static void reloadListener(Identifier id, PreparableReloadListener listener) {
        Services loader = services("reloadListener");
        loader.reloadListener(Objects.requireNonNull(id, "id"),
                Objects.requireNonNull(listener, "listener"));
    }

    /** The tick phases the game offers, started and ended. */
    public enum Phase { START, END }

    /**
     * A loader's answers to common code's questions, one implementation per
     * loader. Each method binds an intent to that loader's event model.
     */
    public interface Services {

        Path configDir();

        Optional<String> modVersion(String id);

        boolean isModLoaded(String id);

        boolean isClient();

        boolean isDevelopment();

        void commonSetup(Runnable action);

        void serverStarting(Consumer<MinecraftServer> action);

        void serverStarted(Consumer<MinecraftServer> action);

        void serverStopping(Consumer<MinecraftServer> action);

        void serverStopped(Consumer<MinecraftServer> action);

        void serverTick(Phase phase, Consumer<MinecraftServer> action);

        void levelLoad(Consumer<ServerLevel> action);

        void levelUnload(Consumer<ServerLevel> action);

        void playerJoin(Consumer<ServerPlayer> action);

        void playerLeave(Consumer<ServerPlayer> action);

        /**
         * Registration backend: register `factory`'s object at `id` in `registry`
         * and return a RegistryRef to it. `call` names the requesting method.
         */
        <T> RegistryRef<T> register(String call,
                                    ResourceKey<? extends Registry<? super T>> registry,
                                    Identifier id,
                                    Supplier<T> factory);

        /** Creative-tab contribution: see {@link VPlatform#creativeTab}. */
        void creativeTab(ResourceKey<CreativeModeTab> tab, Supplier<? extends ItemLike> item);

        /** Data reload registration: see {@link VPlatform#reloadListener}. */
        void reloadListener(Identifier id, PreparableReloadListener listener);
    }

    // ---- Forwarding ------------------------------------------------------

    public static synchronized void reset() { services = null; }

    /**
     * The registration backend shared by the public register methods. `call`
     * names the public method for the not-installed error.
     */
    private static <T> RegistryRef<T> register(String call,
                                               ResourceKey<? extends Registry<? super T>> registry,
                                               Identifier id,
                                               Supplier<T> factory) {
        // Shared by item, block and blockEntityType. The install check comes first, then the null
        // checks on id and factory.
        Services loader = services(call);
        return loader.register(call, registry, Objects.requireNonNull(id, "id"),
                Objects.requireNonNull(factory, "factory"));
    }

    /** The loader's answers, or the installation error naming what was asked. */
    private static Services services(String call) {
        // Read once into a local, so the null check and the returned value agree even if reset
        // runs between them.
        Services installed = services;
        if (installed == null) {
            // The message names the public method, for example "VPlatform.item was called before
            // VPlatform.install".
            throw new IllegalStateException(
                    "VPlatform." + call + " was called before VPlatform.install: "
                    + "install the loader's answers from the mod's common entrypoint first");
        }
        return installed;
    }
}
