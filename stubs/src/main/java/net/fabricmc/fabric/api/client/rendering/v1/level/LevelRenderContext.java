// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext (not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;

/** What a level render event gives its listeners: the pose stack the level is drawn with. */
public record LevelRenderContext(PoseStack poseStack) {
}
