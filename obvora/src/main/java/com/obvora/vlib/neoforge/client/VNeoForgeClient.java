/*
 * Connects the client requests that common code makes through VClient to NeoForge's events, one
 * installed instance per mod. Key mappings and client setup go through the mod's own event bus,
 * and they must be requested before their events fire. Ticks, HUD drawing, world drawing, client
 * commands and disconnects are handled by listeners on NeoForge's game bus. At install time it
 * also listens for the two mod-bus events, and on the first client tick it checks whether either
 * event fired before install, failing loudly if something was registered for an event that already
 * passed.
 */
package com.obvora.vlib.neoforge.client;

import com.obvora.vlib.client.ClientCommandTree;
import com.obvora.vlib.client.VClient;
import com.obvora.vlib.client.VersionBridge;
import com.obvora.vlib.client.WorldFrame;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.arguments.coordinates.Vec3Argument;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;

/**
 * The {@link VClient} implementation for NeoForge.
 */
public final class VNeoForgeClient implements VClient.ClientServices {

    /**
     * The mod's own bus, which delivers RegisterKeyMappingsEvent and FMLClientSetupEvent; the
     * container supplies the mod id for error messages and takes the config-screen extension
     * point.
     */
    private final IEventBus modBus;
    private final ModContainer container;

    // The closed flags record that the event has fired, the late flags that it
    // fired before this install, and the asked flags that something was
    // registered for it.
    private boolean keyMappingsClosed;
    private boolean keyMappingsLate;
    private boolean keyMappingsAsked;
    private boolean clientSetupClosed;
    private boolean clientSetupLate;
    private boolean clientSetupAsked;
    // Set once checkLateInstall has run without mod loading errors.
    private volatile boolean lateInstallSettled;

    /**
     * Instances are built only through install, which also wires up the listeners that set the
     * closed flags.
     */
    private VNeoForgeClient(IEventBus modBus, ModContainer container) {
        this.modBus = modBus;
        this.container = container;
    }

    /**
     * VClient.install comes first, so common code can reach this instance through VClient as soon
     * as install returns.
     */
    public static void install(IEventBus modBus, ModContainer container) {
        VNeoForgeClient client = new VNeoForgeClient(Objects.requireNonNull(modBus, "modBus"),
                Objects.requireNonNull(container, "container"));
        VClient.install(client);
        // These flags turn true only when the event reaches this listener, so an event that fired
        // before install leaves its flag false until checkLateInstall reads it.
        modBus.addListener((RegisterKeyMappingsEvent event) -> {
            synchronized (client) { client.keyMappingsClosed = true; }
        });
        modBus.addListener((FMLClientSetupEvent event) -> {
            synchronized (client) { client.clientSetupClosed = true; }
        });
        // Both mod-bus events have fired by the first client tick.
        NeoForge.EVENT_BUS.addListener((ClientTickEvent.Pre event) -> {
            // The volatile read lets every tick after settling skip the lock; while mod loading
            // has errors the check stays unsettled and runs again on the next tick.
            if (!client.lateInstallSettled) { client.checkLateInstall(); }
        });
    }

    /**
     * Settles both late-install verdicts once, unless mod loading has errors,
     * and fails if something was registered for an event that fired before
     * this install.
     */
    private synchronized void checkLateInstall() {
        // With loading errors the mod-bus events may never have fired, so a false closed flag
        // proves nothing yet and the verdict is put off.
        if (ModLoader.hasErrors()) { return; }
        lateInstallSettled = true;
        // For example, if install ran after RegisterKeyMappingsEvent, keyMappingsClosed is still
        // false at the first tick, so keysLate is true and the flags are set so that later
        // keyMapping calls get the late message.
        boolean keysLate = !keyMappingsClosed;
        boolean setupLate = !clientSetupClosed;
        if (keysLate) {
            keyMappingsLate = true;
            keyMappingsClosed = true;
        }
        if (setupLate) {
            clientSetupLate = true;
            clientSetupClosed = true;
        }
        // Throws only when a listener was added for the missed event, because that listener will
        // never run; the exception is thrown from inside the tick listener.
        if (keysLate && keyMappingsAsked) {
            throw new IllegalStateException("VClient.keyMapping was called, but "
                    + "NeoForge's RegisterKeyMappingsEvent never reached "
                    + container.getModId() + ": VNeoForgeClient.install came "
                    + "after the event, so the keys were never registered; "
                    + "install it from the mod's constructor");
        }
        if (setupLate && clientSetupAsked) {
            throw new IllegalStateException("VClient.clientSetup was called, but "
                    + "NeoForge's FMLClientSetupEvent never reached "
                    + container.getModId() + ": VNeoForgeClient.install came "
                    + "after the event, so the setup never ran; install it "
                    + "from the mod's constructor");
        }
    }

    // ---- Lifecycle -------------------------------------------------------

    @Override
    public void clientSetup(Runnable action) {
        synchronized (this) {
            // The late check comes first because checkLateInstall sets both the late and the
            // closed flag, and the late case needs the message that points at install.
            if (clientSetupLate) {
                throw new IllegalStateException("VClient.clientSetup was called "
                        + "after NeoForge's FMLClientSetupEvent, which fired "
                        + "before VNeoForgeClient.install: install it, and call "
                        + "clientSetup, from the mod's constructor");
            }
            if (clientSetupClosed) {
                throw new IllegalStateException("VClient.clientSetup was called "
                        + "after NeoForge's FMLClientSetupEvent: call it from "
                        + "the mod's constructor");
            }
            // The flag is set under the lock, but the listener is added after the lock is
            // released.
            clientSetupAsked = true;
        }
        // enqueueWork runs the action on the main thread during client setup.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(action));
    }

    @Override
    public void clientTick(VClient.Phase phase, Runnable action) {
        // Any phase other than START, END included, registers on ClientTickEvent.Post.
        if (phase == VClient.Phase.START) {
            NeoForge.EVENT_BUS.addListener(
                    (ClientTickEvent.Pre event) -> action.run());
        } else {
            NeoForge.EVENT_BUS.addListener(
                    (ClientTickEvent.Post event) -> action.run());
        }
    }

    @Override
    public void keyMapping(VClient.Key key) {
        synchronized (this) {
            if (keyMappingsLate) {
                throw new IllegalStateException("VClient.keyMapping was called "
                        + "after NeoForge's RegisterKeyMappingsEvent, which "
                        + "fired before VNeoForgeClient.install: install it, "
                        + "and register key mappings, from the mod's "
                        + "constructor");
            }
            if (keyMappingsClosed) {
                throw new IllegalStateException("VClient.keyMapping was called "
                        + "after NeoForge's RegisterKeyMappingsEvent: register "
                        + "key mappings from the mod's constructor");
            }
            keyMappingsAsked = true;
        }
        // key.make() is called inside the event, so the KeyMapping is built only when registration
        // happens.
        modBus.addListener((RegisterKeyMappingsEvent event) ->
                event.register(key.make()));
    }

    @Override
    public InputConstants.Key boundKey(KeyMapping key) {
        return key.getKey();
    }

    @Override
    public boolean modifierActive(KeyMapping key) {
        // The modifier counts as active only within the key's own conflict context.
        return key.getKeyModifier().isActive(key.getKeyConflictContext());
    }

    @Override
    public void hud(Identifier id, VClient.HudLayer layer) {
        NeoForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            // While VersionBridge.hudHidden() is true the layer is not drawn at all.
            if (!VersionBridge.hudHidden()) {
                layer.render(event.getGuiGraphics(),
                        event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
    }

    @Override
    public void renderWorld(Consumer<WorldFrame> renderer) {
        NeoForge.EVENT_BUS.addListener((RenderLevelStageEvent.AfterLevel event) -> {
            Minecraft minecraft = Minecraft.getInstance();
            // The camera comes from VersionBridge and the partial tick from Minecraft's delta
            // tracker, not from the event.
            renderer.accept(new WorldFrame(event.getPoseStack(),
                    VersionBridge.camera(),
                    minecraft.getDeltaTracker().getGameTimeDeltaPartialTick(false)));
        });
    }

    @Override
    public void clientCommands(ClientCommandTree tree) {
        // RegisterClientCommandsEvent is the client command dispatcher's
        // registration point.
        NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                event.getDispatcher().register(tree.build(Vec3Argument::getVec3)));
    }

    @Override
    public void configScreen(Function<Screen, Screen> factory) {
        // The mod argument is ignored; only the parent screen is passed to the factory, which
        // builds the config screen.
        container.registerExtensionPoint(IConfigScreenFactory.class,
                (IConfigScreenFactory) (mod, parent) -> factory.apply(parent));
    }

    @Override
    public void disconnect(Runnable action) {
        // Only run when a player was logged in.
        NeoForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            // A logout event with a null player is skipped, so the action does not run.
            if (event.getPlayer() != null) {
                action.run();
            }
        });
    }
}
