// Stand-in for the game's net.minecraft.client.gui.screens.ConfirmLinkScreen (not served by any registry).
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Asks whether to open a link; the answer goes to the callback. */
public final class ConfirmLinkScreen extends Screen {
    private final BooleanConsumer callback;

    public ConfirmLinkScreen(BooleanConsumer callback, String url, boolean trusted) {
        super(Component.literal((trusted ? "Open this link? " : "Open this untrusted link? ") + url));
        this.callback = callback;
    }

    @Override
    protected void init() {
        addRenderableWidget(choice(Component.literal("Yes"), width / 2 - 105, true));
        addRenderableWidget(choice(Component.literal("No"), width / 2 + 5, false));
    }

    private Button choice(Component label, int x, boolean answer) {
        return new Button(x, height / 6 + 96, 100, 20, label, button -> callback.accept(answer), Button.DEFAULT_NARRATION) {
            @Override
            protected void extractContents(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            }
        };
    }

    /** Receives the answer: true to open the link. */
    @FunctionalInterface
    public interface BooleanConsumer {
        void accept(boolean value);
    }
}
