// Stand-in for the game's net.minecraft.client.gui.screens.BackupConfirmScreen (not served by any registry).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks whether to back up a world before joining it. */
public final class BackupConfirmScreen extends Screen {
    public static final Component BACKUP_AND_JOIN = Component.translatable("selectWorld.backupJoinConfirmButton");
    private static final Component JOIN = Component.translatable("selectWorld.backupJoinSkipButton");
    private static final Component CANCEL = Component.translatable("gui.cancel");

    private final Runnable onCancel;
    private final Listener listener;

    public BackupConfirmScreen(Runnable onCancel, Listener listener, Component title) {
        super(title);
        this.onCancel = onCancel;
        this.listener = listener;
    }

    @Override
    protected void init() {
        int y = height / 2 + 20;
        addRenderableWidget(button(BACKUP_AND_JOIN, width / 2 - 155, y, () -> listener.proceed(true)));
        addRenderableWidget(button(JOIN, width / 2 + 5, y, () -> listener.proceed(false)));
        addRenderableWidget(button(CANCEL, width / 2 - 75, y + 24, onCancel));
    }

    private static Button button(Component label, int x, int y, Runnable action) {
        return new Button(x, y, 150, 20, label, pressed -> action.run(), Button.DEFAULT_NARRATION) {
            // These buttons draw nothing, unlike the game's buttons, which draw their background
            // and label; a press still runs the action.
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            }
        };
    }

    /** Goes on joining, with or without a backup first. */
    @FunctionalInterface
    public interface Listener {
        void proceed(boolean backup);
    }
}
