// Stand-in for Forge's net.minecraftforge.client.event.RenderLevelStageEvent (not served by any registry).
package net.minecraftforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the game bus at each stage of drawing the level. */
public final class RenderLevelStageEvent extends Event {
    private final Stage stage;
    private final PoseStack poseStack;

    public RenderLevelStageEvent(Stage stage, PoseStack poseStack) {
        this.stage = stage;
        this.poseStack = poseStack;
    }

    public Stage getStage() {
        return stage;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** The stages posted; AFTER_LEVEL comes once the whole level is drawn. */
    public enum Stage {
        AFTER_LEVEL
    }
}
