/*
 * Clears the client-side caches of selection outlines and tabletop art together.
 */
package com.obvora.neoforge.client;

public final class ClientCaches {
    private ClientCaches() {
    }

    public static void clear() {
        SelectionOutline.clearCache();
        NativeTabletopArt.clearCaches();
    }
}
