/*
 * Registers the client-side hooks. Renderers and the reload listener go on the mod event bus,
 * while the client command and the capture tick hooks go on the global Forge event bus or through
 * v-lib. All of it happens in one call to bind, which only adds listeners.
 */
package com.obvora.forge;

import com.obvora.neoforge.client.CaptureMetrics;
import com.obvora.neoforge.client.CaptureRun;
import com.obvora.neoforge.client.ClientCaches;
import com.obvora.neoforge.client.GameTableRenderer;
import com.obvora.neoforge.client.IssueReport;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTEntities;
import com.obvora.vlib.client.VClient;
import com.obvora.vlib.forge.client.VForgeClient;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Client-only wiring, reached through {@code DistExecutor} so it only runs on the client.
 */
public final class ForgeClient {
    private ForgeClient() {}

    /**
     * Must run once during mod construction, because the mod bus only delivers registration events
     * to listeners added before they fire; a second call would add every listener again.
     */
    public static void bind() {
        IEventBus bus = FMLJavaModLoadingContext.get().getModEventBus();
        VForgeClient.install("obvora", bus);
        bus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
            e.registerBlockEntityRenderer(TTBlockEntities.GAME_TABLE.get(), GameTableRenderer::new);
            // The seat entity gets a renderer that draws nothing, so it is never drawn.
            e.registerEntityRenderer(TTEntities.CHAIR_SEAT.get(), NoopRenderer::new);
        });
        // Client caches are cleared on every resource reload.
        bus.addListener((RegisterClientReloadListenersEvent e) ->
                e.registerReloadListener((ResourceManagerReloadListener) m -> ClientCaches.clear()));
        // The issue report command is client-side, so it hooks the client command event rather
        // than the server's command registration.
        MinecraftForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) ->
                e.getDispatcher().register(IssueReport.command()));
        // Frame metrics are only recorded during a capture run.
        if (CaptureRun.isCapturing()) {
            MinecraftForge.EVENT_BUS.addListener((TickEvent.ClientTickEvent e) -> {
                if (e.phase == TickEvent.Phase.END) CaptureMetrics.frame();
            });
        }
        // isCapturing is read only once, here at bind time, so a capture that starts later gets
        // neither this tick hook nor the frame listener above.
        if (CaptureRun.isCapturing()) VClient.clientTick(VClient.Phase.END, CaptureRun::tick);
    }
}
