// Stand-in for the game's net.minecraft.client.KeyMapping (not served by any registry).
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyModifier;

/**
 * A named action bound to a key. It counts clicks and knows whether its key is held; every made
 * mapping is listed, so a press of a key reaches the mappings bound to it.
 */
public final class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    private final InputConstants.Key key;
    private boolean down;
    private int clickCount;

    /** The category only groups mappings on the controls screen, which is not shown here. */
    public KeyMapping(String name, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Counts one click on every mapping bound to the key. */
    public static void click(InputConstants.Key key) {
        for (KeyMapping mapping : bound(key)) {
            mapping.clickCount++;
        }
    }

    /** Marks every mapping bound to the key as held or released. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : bound(key)) {
            mapping.setDown(down);
        }
    }

    private static List<KeyMapping> bound(InputConstants.Key key) {
        List<KeyMapping> found = new ArrayList<>();
        synchronized (ALL) {
            for (KeyMapping mapping : ALL) {
                if (mapping.key.equals(key)) {
                    found.add(mapping);
                }
            }
        }
        return found;
    }

    public String getName() {
        return name;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public boolean isDown() {
        return down;
    }

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Takes one counted click, if any is left. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public KeyModifier getKeyModifier() {
        return KeyModifier.NONE;
    }

    public IKeyConflictContext getKeyConflictContext() {
        return KeyConflictContext.UNIVERSAL;
    }
}
