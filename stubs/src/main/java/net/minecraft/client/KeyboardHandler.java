// Stand-in for the game's net.minecraft.client.KeyboardHandler (not served by any registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;

/** Turns key presses into held keys, key-mapping clicks and the open screen's key handling. */
public final class KeyboardHandler {
    private final Minecraft minecraft;

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key goes down: the open screen takes it, or else the mappings bound to it are clicked. */
    public void keyPress(KeyEvent event) {
        minecraft.getWindow().setKeyDown(event.key(), true);
        if (minecraft.screen != null) {
            minecraft.screen.keyPressed(event);
            return;
        }
        InputConstants.Key key = InputConstants.Type.KEYSYM.getOrCreate(event.key());
        KeyMapping.set(key, true);
        KeyMapping.click(key);
    }

    public void keyRelease(KeyEvent event) {
        minecraft.getWindow().setKeyDown(event.key(), false);
        KeyMapping.set(InputConstants.Type.KEYSYM.getOrCreate(event.key()), false);
    }
}
