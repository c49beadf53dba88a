package com.obvora.neoforge.client.capture;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Capture directives provided by an optional mod.
 *
 * <p>{@link #find()} loads {@link CreateCapture} reflectively, so its Create-typed members are
 * only resolved when Create is installed.
 */
public interface CaptureExtension {

    /**
     * Parse and start one capture directive.
     *
     * @param parts     the whitespace-split directive, command token first (index 0)
     * @param recorded  lines produced when a directive completed
     * @param refused   lines produced when a directive was refused
     * @return 1 when the directive is now pending, 8 when it was recorded at once,
     *         or {@code -1} when the extension does not know this command
     */
    int directive(Minecraft minecraft, String[] parts, List<String> recorded, List<String> refused);

    /**
     * Per-tick work: poll the pending directive and drive any client interaction it still needs.
     *
     * @return 1 while a directive is pending, 0 once idle or completed, or {@code -1} when the
     *         pending directive timed out
     */
    int tick(Minecraft minecraft, List<String> recorded, List<String> refused);

    /** The extension, or null when the optional mod is absent. */
    static CaptureExtension find() {
        try {
            // Loading by name keeps this interface from linking against CreateCapture, whose
            // Create types cannot resolve without Create. create() is static, hence the null
            // receiver.
            Object created = Class.forName("com.obvora.neoforge.client.capture.CreateCapture").getMethod("create").invoke(null);
            // create() returns null when Create is not loaded, and that null maps to null here.
            return created instanceof CaptureExtension extension ? extension : null;
        } catch (ReflectiveOperationException | LinkageError absent) {
            return null; // Create absent
        }
    }
}
