// Stand-in for the game's net.minecraft.util.Util (not served by any registry).
package net.minecraft.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.util.Locale;

/** Clock and platform helpers. */
public final class Util {
    private Util() {
    }

    /** Milliseconds from a monotonic clock. */
    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (name.contains("win")) return OS.WINDOWS;
        if (name.contains("mac")) return OS.OSX;
        if (name.contains("linux") || name.contains("unix")) return OS.LINUX;
        return OS.UNKNOWN;
    }

    /** The operating system, able to open links in the desktop's browser. */
    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        public void openUri(URI uri) {
            try {
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                    Desktop.getDesktop().browse(uri);
                }
            } catch (IOException | UnsupportedOperationException | SecurityException e) {
                org.slf4j.LoggerFactory.getLogger(Util.class).error("Couldn't open location '{}'", uri, e);
            }
        }

        public void openUri(String uri) {
            openUri(URI.create(uri));
        }
    }
}
