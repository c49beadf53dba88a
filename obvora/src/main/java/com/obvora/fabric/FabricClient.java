/*
 * Sets up the mod's client side on Fabric, once, when the client initializer runs. It installs the
 * vlib client services first, then adds a configuration-complete check that disconnects from
 * servers offering the old play channels. It also registers the game-table and chair-seat
 * renderers, puts the board's special model type into the client's map and adds the issue report
 * command. Capture hooks are added only during a capture run, and a reload listener clears the
 * client caches. Each listener registered here then runs on its own event, not during this method.
 */
package com.obvora.fabric;

import com.obvora.fabric.mixin.SpecialModelsAccessor;
import com.obvora.neoforge.client.BoardItemRendering;
import com.obvora.neoforge.client.CaptureMetrics;
import com.obvora.neoforge.client.CaptureRun;
import com.obvora.neoforge.client.ClientCaches;
import com.obvora.neoforge.client.GameTableRenderer;
import com.obvora.neoforge.client.IssueReport;
import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTEntities;
import com.obvora.vlib.client.VClient;
import com.obvora.vlib.fabric.client.VFabricClient;

import java.util.Set;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.BlockEntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.fabricmc.fabric.impl.networking.client.ClientConfigurationNetworkAddon;
import net.fabricmc.fabric.impl.networking.client.ClientNetworkingImpl;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.network.ConnectionProtocol;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client-side Fabric wiring: the visual block-entity renderer and the chair-seat entity. */
public final class FabricClient implements ClientModInitializer {

    /**
     * Used only by the old-server check, for the warning when channels cannot be read and for the
     * disconnect message.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FabricClient.class);

    // Channels that only a 0.3.1-or-earlier server offers.
    private static final Set<Identifier> OLD_SERVER_CHANNELS = Set.of(
            Identifier.parse("obvora:table_action"),
            Identifier.parse("obvora:practice_action"));

    @Override
    public void onInitializeClient() {
        // Runs before everything else here so that the VClient.clientTick call further down has
        // Fabric services installed to register through.
        VFabricClient.install();
        // Refuse a 0.3.1-or-earlier server visibly, with a version-mismatch message.
        refuseOldServers();
        // The registry references are read with get() here, which relies on the main entrypoint
        // having registered them; Fabric runs main initializers before client ones.
        BlockEntityRendererRegistry.register(TTBlockEntities.GAME_TABLE.get(), GameTableRenderer::new);
        // NoopRenderer draws nothing, so the seat entity is present but never visible.
        EntityRendererRegistry.register(TTEntities.CHAIR_SEAT.get(), NoopRenderer::new);

        // The board item's special model type goes into the client's special-model map.
        Minecraft.getInstance();
        // The entry is keyed by the board id; a later put with the same id would replace this
        // codec.
        SpecialModelsAccessor.obvora$types().put(Platform.id("board"), BoardItemRendering.codec());

        // The client-side issue report command.
        ClientCommandRegistrationCallback.EVENT.register(
                (dispatcher, registryAccess) -> dispatcher.register(IssueReport.command()));

        // A capture run records every tick and frame; a normal session never enters here.
        if (CaptureRun.isCapturing()) {
            // END phase: CaptureRun.tick runs after each client tick for the whole session.
            VClient.clientTick(VClient.Phase.END, CaptureRun::tick);
            // END_MAIN fires once per rendered frame, after the main level pass, so
            // CaptureMetrics.frame counts frames.
            LevelRenderEvents.END_MAIN.register(context -> CaptureMetrics.frame());
        }

        // The client-side caches are dropped whenever client resources are reloaded
        // (F3+T and resource packs).
        ResourceManagerHelper.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                new SimpleSynchronousResourceReloadListener() {
                    @Override
                    public Identifier getFabricId() {
                        // Identifies this listener to Fabric's resource manager helper.
                        return Platform.id("client_caches");
                    }
                    @Override
                    public void onResourceManagerReload(ResourceManager manager) {
                        // A synchronous listener, so the caches are empty before later reload work
                        // reads them.
                        ClientCaches.clear();
                    }
                });
    }

    /**
     * Disconnect, at the end of configuration, from a server that offers one of
     * {@link #OLD_SERVER_CHANNELS}, read from the configuration addon's pending play
     * channels.
     *
     * <p>If the channels cannot be read, nobody is disconnected.</p>
     */
    private static void refuseOldServers() {
        // A dedicated event phase for this check, so it can be ordered relative to other COMPLETE
        // listeners.
        Identifier early = Identifier.fromNamespaceAndPath("obvora", "old_server_check");
        // Orders the early phase before the default phase, so the disconnect decision is made
        // before default-phase listeners run.
        ClientConfigurationConnectionEvents.COMPLETE.addPhaseOrdering(
                early, net.fabricmc.fabric.api.event.Event.DEFAULT_PHASE);
        ClientConfigurationConnectionEvents.COMPLETE.register(early, (handler, client) -> {
            boolean oldServer;
            try {
                ClientConfigurationNetworkAddon addon =
                        ClientNetworkingImpl.getClientConfigurationAddon();
                // A null addon gives false, so nobody is disconnected. The pending PLAY channel
                // names are the play-phase channels the server announced during configuration; one
                // match with the old channels is enough.
                oldServer = addon != null
                        && addon.getChannelInfoHolder().fabric_getPendingChannelsNames(ConnectionProtocol.PLAY)
                                .stream().anyMatch(OLD_SERVER_CHANNELS::contains);
            } catch (LinkageError | RuntimeException unreadable) {
                // LinkageError is caught as well, so a changed or missing internal Fabric class or
                // method ends in this warning and the connection proceeds.
                LOG.warn("Could not read the server's channels, so an old server is not told apart: {}",
                        unreadable.toString());
                return;
            }
            if (!oldServer) {
                return;
            }
            // When the mod container cannot be found, the local version shows as "?" and the name
            // as "obvora".
            String version = FabricLoader.getInstance().getModContainer("obvora")
                    .map(mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse("?");
            String name = FabricLoader.getInstance().getModContainer("obvora")
                    .map(mod -> mod.getMetadata().getName()).orElse("obvora");
            // The fallback text is used when the translation key is missing: %1$s is the mod name,
            // %2$s the server's version range and %3$s the local version.
            Component reason = Component.translatableWithFallback("obvora.network.version_mismatch",
                    "This server has %1$s %2$s but you have %3$s. Install the same version to join.",
                    name, "0.3.1 or earlier", version);
            LOG.info("Disconnecting from a {} 0.3.1 or earlier server: {}", name, reason.getString());
            // The disconnect goes through the configuration-phase sender, so the join ends before
            // play starts and shows this reason.
            ClientConfigurationNetworking.getSender().disconnect(reason);
        });
    }
}
