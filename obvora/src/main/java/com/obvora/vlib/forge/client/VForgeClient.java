/*
 * Adapts the loader-neutral client services to Forge by turning each request into an event
 * listener registered at call time, so every call must come before the event it waits for is
 * posted. The static install checks both arguments and hands one instance to VClient. Mod-loading
 * steps such as setup and key registration listen on the stored mod bus, while ticks, HUD, world
 * rendering, commands and logout listen on the global game bus and filter by phase, stage or
 * player. The mod id is read only when a config screen is registered.
 */
package com.obvora.vlib.forge.client;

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
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModContainer;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * The {@link VClient} implementation for Forge: mod-loading steps on the mod bus, game events on
 * {@link MinecraftForge#EVENT_BUS}.
 */
public final class VForgeClient implements VClient.ClientServices {

    /**
     * Used only by configScreen, to find this mod's container in the mod list.
     */
    private final String modId;
    /**
     * Setup and key-mapping events are posted on the mod's own bus, so those listeners must be
     * added here rather than on the game bus.
     */
    private final IEventBus modBus;

    private VForgeClient(String modId, IEventBus modBus) {
        this.modId = modId;
        this.modBus = modBus;
    }

    /** Installs the Forge client services; call from the mod's client wiring, during its construction. */
    public static void install(String modId, IEventBus modBus) {
        // A null id or bus fails here with the parameter's name, before any instance reaches
        // VClient.
        VClient.install(new VForgeClient(Objects.requireNonNull(modId, "modId"),
                Objects.requireNonNull(modBus, "modBus")));
    }

    @Override
    public void clientSetup(Runnable action) {
        // enqueueWork runs the action on the main thread during client setup.
        modBus.addListener((FMLClientSetupEvent event) -> event.enqueueWork(action));
    }

    @Override
    public void clientTick(VClient.Phase phase, Runnable action) {
        // Forge posts one event per phase; any phase other than START is bound to the end.
        TickEvent.Phase wanted = phase == VClient.Phase.START ? TickEvent.Phase.START : TickEvent.Phase.END;
        // Each call adds its own listener, so registering the same action twice runs it twice per
        // tick.
        MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent event) -> {
            if (event.phase == wanted) {
                action.run();
            }
        });
    }

    @Override
    public void keyMapping(VClient.Key key) {
        // key.make() runs only when the event fires.
        modBus.addListener((RegisterKeyMappingsEvent event) -> event.register(key.make()));
    }

    @Override
    public InputConstants.Key boundKey(KeyMapping key) {
        // Reads the key the mapping is bound to now, so a rebinding by the player shows up on the
        // next call.
        return key.getKey();
    }

    @Override
    public boolean modifierActive(KeyMapping key) {
        // Forge's modifier is judged within the mapping's conflict context, not just by the keys
        // held down.
        return key.getKeyModifier().isActive(key.getKeyConflictContext());
    }

    @Override
    public void hud(Identifier id, VClient.HudLayer layer) {
        MinecraftForge.EVENT_BUS.addListener((RenderGuiEvent.Post event) -> {
            // Layers are skipped entirely while the HUD is hidden, so a layer never has to check
            // this itself.
            if (!VersionBridge.hudHidden()) {
                layer.render(event.getGuiGraphics(), event.getPartialTick().getGameTimeDeltaPartialTick(false));
            }
        });
    }

    @Override
    public void renderWorld(Consumer<WorldFrame> renderer) {
        MinecraftForge.EVENT_BUS.addListener((RenderLevelStageEvent event) -> {
            // Every other stage of the event is ignored, so the renderer runs once, after the
            // level has been drawn.
            if (event.getStage() == RenderLevelStageEvent.Stage.AFTER_LEVEL) {
                renderer.accept(new WorldFrame(event.getPoseStack(), VersionBridge.camera(),
                        Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false)));
            }
        });
    }

    @Override
    public void clientCommands(ClientCommandTree tree) {
        // The tree is built anew each time the event fires, with Vec3Argument resolving its
        // coordinate arguments against the command source.
        MinecraftForge.EVENT_BUS.addListener((RegisterClientCommandsEvent event) ->
                event.getDispatcher().register(tree.build(Vec3Argument::getVec3)));
    }

    @Override
    public void configScreen(Function<Screen, Screen> factory) {
        // The game argument is dropped, so only the parent screen reaches the factory.
        ModContainer container = ModList.get().getModContainerById(modId).orElseThrow(() ->
                new IllegalStateException("VClient.configScreen: " + modId + " is not a loaded mod"));
        // The supplier builds a new factory object each time Forge asks for the extension point.
        container.registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> factory.apply(parent)));
    }

    @Override
    public void disconnect(Runnable action) {
        // Only run when a player was logged in.
        MinecraftForge.EVENT_BUS.addListener((ClientPlayerNetworkEvent.LoggingOut event) -> {
            if (event.getPlayer() != null) {
                action.run();
            }
        });
    }
}
