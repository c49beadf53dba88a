// Stand-in for the Fabric API's net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents (not served by any registry).
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;

/** Points in the drawing of the level, fired by whoever draws it. */
public final class LevelRenderEvents {
    private LevelRenderEvents() {
    }

    /** After the translucent features are drawn. */
    public static final Event<AfterTranslucentFeatures> AFTER_TRANSLUCENT_FEATURES = EventFactory.createArrayBacked(
            AfterTranslucentFeatures.class,
            callbacks -> context -> {
                for (AfterTranslucentFeatures callback : callbacks) {
                    callback.afterTranslucentFeatures(context);
                }
            });

    /** At the end of the level's main pass. */
    public static final Event<EndMain> END_MAIN = EventFactory.createArrayBacked(EndMain.class,
            callbacks -> context -> {
                for (EndMain callback : callbacks) {
                    callback.endMain(context);
                }
            });

    @FunctionalInterface
    public interface AfterTranslucentFeatures {
        void afterTranslucentFeatures(LevelRenderContext context);
    }

    @FunctionalInterface
    public interface EndMain {
        void endMain(LevelRenderContext context);
    }
}
