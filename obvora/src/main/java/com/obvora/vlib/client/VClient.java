package com.obvora.vlib.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.resources.Identifier;

/**
 * Client services a mod reaches without naming the loader: client setup, the
 * client tick, key mappings, hud and world-render callbacks, client commands,
 * a config screen and disconnect handling.
 *
 * <p>Each loader provides its own {@link ClientServices} and the mod installs
 * it once from its client entrypoint; every other call fails until then.
 */
public final class VClient {

    /**
     * This field is volatile so the unlocked read in services(String) sees an install made on
     * another thread. Writes happen only under the class lock.
     */
    private static volatile ClientServices services;
    /**
     * Guarded the same way: written under the class lock and read without it by configScreen().
     */
    private static volatile Function<Screen, Screen> configScreen;

    /** A point of the client tick. */
    public enum Phase {
        START,
        END
    }

    @FunctionalInterface
    public interface HudLayer {

        /** Draws the layer. */
        void render(GuiGraphicsExtractor graphics, float partialTick);
    }

    /** How a loader's client-side callbacks reach the mod. */
    public interface ClientServices {

        void clientSetup(Runnable action);

        void clientTick(Phase phase, Runnable action);

        /** Registers a key mapping handle. */
        void keyMapping(Key key);

        InputConstants.Key boundKey(KeyMapping key);

        boolean modifierActive(KeyMapping key);

        void hud(Identifier id, HudLayer layer);

        void renderWorld(Consumer<WorldFrame> renderer);

        /** Registers a client command tree. */
        void clientCommands(ClientCommandTree tree);

        void configScreen(Function<Screen, Screen> factory);

        void disconnect(Runnable action);
    }

    private VClient() {}

    /** Installs the loader's client services. Call exactly once, from the mod's client entrypoint. */
    public static synchronized void install(ClientServices loader) {
        Objects.requireNonNull(loader, "loader");
        // A second install fails even with the same loader. Only reset() clears the slot.
        if (services != null) {
            throw new IllegalStateException(
                    "VClient.install was called twice: install it once, from the mod's client entrypoint");
        }
        services = loader;
    }

    /** Runs the action once the client is set up. */
    public static void clientSetup(Runnable action) {
        ClientServices loader = services("clientSetup");
        loader.clientSetup(Objects.requireNonNull(action, "action"));
    }

    /** Runs the action on every client tick, at the given phase. */
    public static void clientTick(Phase phase, Runnable action) {
        ClientServices loader = services("clientTick");
        loader.clientTick(
                Objects.requireNonNull(phase, "phase"),
                Objects.requireNonNull(action, "action"));
    }

    /**
     * A lazily-made key mapping handle: {@link #keyMapping} hands it to the
     * loader, whose key-mapping registration calls {@link #make()}; the mod
     * reads the mapping with {@link #get()} afterwards.
     */
    public static final class Key {

        private final Supplier<KeyMapping> factory;
        /**
         * Null until make() runs. It is read and written only under this Key's lock.
         */
        private KeyMapping made;

        private Key(Supplier<KeyMapping> factory) {
            this.factory = factory;
        }

        /** The made key mapping; fails if registration has not made it yet. */
        public synchronized KeyMapping get() {
            // Fails instead of making the mapping, so the factory runs only on the loader's
            // registration path.
            if (made == null) {
                throw new IllegalStateException("This key mapping is made "
                        + "when the loader registers key mappings: read it "
                        + "after mod loading");
            }
            return made;
        }

        /** Makes the key mapping once; the loaders' registration paths call this. */
        public synchronized KeyMapping make() {
            // Repeat calls return the same mapping. If the factory returns null, the call throws
            // and made stays null, so the next call runs the factory again.
            if (made == null) {
                made = Objects.requireNonNull(factory.get(),
                        "the key mapping factory returned null");
            }
            return made;
        }
    }

    /**
     * Declares a key mapping: the factory runs when the loader registers key
     * mappings, so read the binding only after mod loading.
     */
    public static Key keyMapping(Supplier<KeyMapping> factory) {
        ClientServices loader = services("keyMapping");
        Key key = new Key(Objects.requireNonNull(factory, "factory"));
        // The loader decides when make() runs. Until then, get() on the returned Key throws.
        loader.keyMapping(key);
        return key;
    }

    /** The key the mapping is currently bound to. */
    public static InputConstants.Key boundKey(KeyMapping key) {
        ClientServices loader = services("boundKey");
        return loader.boundKey(Objects.requireNonNull(key, "key"));
    }

    /** Whether the key's current modifier is held. */
    public static boolean modifierActive(KeyMapping key) {
        ClientServices loader = services("modifierActive");
        return loader.modifierActive(Objects.requireNonNull(key, "key"));
    }

    /** Registers a hud layer under the given id. */
    public static void hud(Identifier id, HudLayer layer) {
        ClientServices loader = services("hud");
        loader.hud(
                Objects.requireNonNull(id, "id"),
                Objects.requireNonNull(layer, "layer"));
    }

    /** Registers a world render callback, given a {@link WorldFrame} per frame. */
    public static void renderWorld(Consumer<WorldFrame> renderer) {
        ClientServices loader = services("renderWorld");
        loader.renderWorld(Objects.requireNonNull(renderer, "renderer"));
    }

    /** Registers a client command tree. */
    public static void clientCommands(ClientCommandTree tree) {
        ClientServices loader = services("clientCommands");
        loader.clientCommands(Objects.requireNonNull(tree, "tree"));
    }

    /** Sets the mod's config screen factory; a mod has exactly one. */
    public static synchronized void configScreen(
            Function<Screen, Screen> factory) {
        ClientServices loader = services("configScreen");
        Objects.requireNonNull(factory, "factory");
        // This is checked before the loader is told, so the loader sees one factory. The field is
        // set only after the loader accepts it, so if that call throws, a later call may try
        // again.
        if (configScreen != null) {
            throw new IllegalStateException(
                    "VClient.configScreen was called twice: a mod has one config screen");
        }
        loader.configScreen(factory);
        configScreen = factory;
    }

    /** Runs the action when the client disconnects. */
    public static void disconnect(Runnable action) {
        ClientServices loader = services("disconnect");
        loader.disconnect(Objects.requireNonNull(action, "action"));
    }

    /** The config screen factory set by {@link #configScreen(Function)}. */
    public static Function<Screen, Screen> configScreen() {
        // Install is checked first. Before install, the error names the missing install rather
        // than a missing factory.
        services("configScreen");
        Function<Screen, Screen> factory = configScreen;
        if (factory == null) {
            throw new IllegalStateException(
                    "VClient.configScreen() was read before VClient.configScreen(factory) set one");
        }
        return factory;
    }

    /** Forgets the installed services and config screen. */
    public static synchronized void reset() {
        // Only these fields are cleared. Callbacks, key mappings and the factory already handed to
        // the loader stay registered with it.
        services = null;
        configScreen = null;
    }

    private static ClientServices services(String call) {
        // The field is read once into a local, so the check and the return see the same value even
        // if reset runs concurrently.
        ClientServices installed = services;
        if (installed == null) {
            throw new IllegalStateException("VClient." + call
                    + " was called before VClient.install: install the loader's client part from the mod's client entrypoint first");
        }
        return installed;
    }
}
