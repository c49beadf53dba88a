// Stand-in for the game's net.minecraft.client.Options (not served by any registry).
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import org.lwjgl.glfw.GLFW;

/** The client's settings: the key mappings and the options the mod reads or changes. */
public final class Options {
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE,
            GLFW.GLFW_MOUSE_BUTTON_RIGHT, "key.categories.gameplay");
    public final KeyMapping keyShift = new KeyMapping("key.sneak", InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_LEFT_SHIFT, "key.categories.movement");
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    private final OptionInstance<Integer> guiScale = new OptionInstance<>(0);
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);
    private CameraType cameraType = CameraType.FIRST_PERSON;

    /** The wanted GUI scale; 0 picks the largest that fits. */
    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
