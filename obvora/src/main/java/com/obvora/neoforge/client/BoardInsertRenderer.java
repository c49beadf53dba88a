/*
 * Draws board insert items through the special model renderer API. extractArgument records
 * geometry by running renderByItem into a new TableGeometry with zero light, and submit replays
 * that geometry with the real light. renderByItem picks a tray mesh by game id and falls back to
 * ExpansionWorldRenderer for supported ids with no mesh. Unbaked is the codec-registered factory
 * that bakes a renderer.
 */
package com.obvora.neoforge.client;

import com.obvora.neoforge.item.BoardInsertItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import java.util.function.Consumer;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * First-person and item display for insertable board games.
 */
public final class BoardInsertRenderer
		implements SpecialModelRenderer<TableGeometry> {
	@Override
	public TableGeometry extractArgument(ItemStack stack) {
		// Geometry is captured once with zero light; submit applies the actual light later.
		TableGeometry geometry = new TableGeometry();
		renderByItem(stack, ItemDisplayContext.NONE, new PoseStack(), geometry,
				0, 0);
		return geometry;
	}

	@Override public void submit(TableGeometry geometry, PoseStack poses,
			SubmitNodeCollector collector, int light, int overlay,
			boolean foil, int outline) {
		if (geometry != null) geometry.submit(poses, collector, light);
	}

	/**
	 * Reports a bounding box from −1 to 2 on every axis.
	 */
	public void getExtents(Consumer<Vector3fc> output) {
		output.accept(new Vector3f(-1f, -1f, -1f));
		output.accept(new Vector3f(2f, 2f, 2f));
	}

	public record Unbaked() implements SpecialModelRenderer.Unbaked<TableGeometry> {
		public static final MapCodec<BoardInsertRenderer.Unbaked> CODEC =
				MapCodec.unit(new BoardInsertRenderer.Unbaked());

		@Override public BoardInsertRenderer bake(SpecialModelRenderer.BakingContext context) {
			return new BoardInsertRenderer();
		}

		public MapCodec<BoardInsertRenderer.Unbaked> type() {
			return CODEC;
		}
	}

	public void renderByItem(ItemStack stack, ItemDisplayContext ignored,
			PoseStack poses, GeometryBuffers buffers, int light, int overlay) {
		if (!(stack.getItem() instanceof BoardInsertItem item)) return;
		String mesh = meshFor(item.gameId());
		// Games with no tray mesh but expansion support are drawn by ExpansionWorldRenderer,
		// offset to the block centre and half a block down.
		if (mesh == null && ExpansionWorldRenderer.supports(item.gameId())) {
			poses.pushPose();
			poses.translate(.5, -.5, .5);
			ExpansionWorldRenderer.renderItem(item.gameId(), poses, buffers, light);
			poses.popPose();
			return;
		}
		if (mesh == null) return;
		poses.pushPose();
		// Chess, checkers and reversi sit at y 0.5. Connect four starts at 0.05, and every other
		// mesh is lowered a further 0.875.
		poses.translate(.5, item.gameId().equals("connect_four") ? .05 : .5, .5);
		if (!item.gameId().equals("chess") && !item.gameId().equals("checkers")
				&& !item.gameId().equals("reversi"))
			poses.translate(0f, -.875f, 0f);
		// Go 13 and 19 trays are stretched 2.5 times horizontally.
		if (item.gameId().equals("go_13") || item.gameId().equals("go_19"))
			poses.scale(2.5f, 1f, 2.5f);
		TabletopMesh.get(mesh).draw(poses, buffers, light);
		poses.popPose();
	}

	/** Maps a game id to its tray mesh id, or null when it has none. */
	private static String meshFor(String gameId) {
		// The three card games share one card mat mesh; unlisted ids get null.
		return switch (gameId) {
			case "chess", "checkers" -> "chess_tray";
			case "reversi" -> "reversi_tray";
			case "go" -> "batch2_go_9_tray";
			case "go_13" -> "batch2_go_13_tray";
			case "go_19" -> "batch2_go_19_tray";
			case "morris" -> "batch2_morris_tray";
			case "connect_four" -> "batch2_connect_four_frame";
			case "mancala" -> "batch3_mancala_tray";
			case "backgammon" -> "batch3_backgammon_tray";
			case "crazy_eights", "go_fish", "hearts" -> "batch4_card_mat";
			default -> null;
		};
	}
}
