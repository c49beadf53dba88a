// Stand-in for NeoForge's net.neoforged.neoforge.client.event.RenderLevelStageEvent (not served by any registry).
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;

import net.neoforged.bus.api.Event;

/** Posted on the game bus at stages of drawing the level. */
public abstract class RenderLevelStageEvent extends Event {
    private final PoseStack poseStack;

    protected RenderLevelStageEvent(PoseStack poseStack) {
        this.poseStack = poseStack;
    }

    public PoseStack getPoseStack() {
        return poseStack;
    }

    /** After the whole level is drawn. */
    public static final class AfterLevel extends RenderLevelStageEvent {
        public AfterLevel(PoseStack poseStack) {
            super(poseStack);
        }
    }
}
