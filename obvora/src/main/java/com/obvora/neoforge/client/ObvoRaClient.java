/*
 * Client-side mod entry point. Its constructor subscribes lambdas to the mod bus for the game
 * table and chair renderers, the board item's special model renderer, and a reload listener, and
 * to the NeoForge game bus for the client command. Capture-run tick and frame hooks are added only
 * if capture is already on when the constructor runs.
 */
package com.obvora.neoforge.client;

import com.obvora.neoforge.platform.Platform;
import com.obvora.neoforge.registry.TTBlockEntities;
import com.obvora.neoforge.registry.TTEntities;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.common.NeoForge;

/** Client entrypoint. Registers renderers, reload listeners and client commands. */
@Mod(value = "obvora", dist = Dist.CLIENT)
public final class ObvoRaClient {

	public ObvoRaClient(IEventBus modBus) {
		modBus.addListener((EntityRenderersEvent.RegisterRenderers e) -> {
			e.registerBlockEntityRenderer(TTBlockEntities.GAME_TABLE.get(), GameTableRenderer::new);
			// The chair seat entity gets a renderer that draws nothing, so it has a registered
			// renderer but no visible model.
			e.registerEntityRenderer(TTEntities.CHAIR_SEAT.get(), NoopRenderer::new);
		});
		modBus.addListener((RegisterSpecialModelRendererEvent e) -> e.register(Platform.id("board"), BoardItemRendering.codec()));

		// Every client resource reload empties ClientCaches, so cached data is rebuilt from the
		// new resources.
		modBus.addListener((AddClientReloadListenersEvent e) -> e.addListener(Platform.id("client_caches"), (ResourceManagerReloadListener) manager -> ClientCaches.clear()));
		NeoForge.EVENT_BUS.addListener((RegisterClientCommandsEvent e) -> e.getDispatcher().register(IssueReport.command()));
		// Capture runs are driven from client ticks and measured per rendered frame.
		if (CaptureRun.isCapturing()) {
			NeoForge.EVENT_BUS.addListener((ClientTickEvent.Post e) -> CaptureRun.tick());
			NeoForge.EVENT_BUS.addListener((RenderFrameEvent.Post e) -> CaptureMetrics.frame());
		}
	}
}
