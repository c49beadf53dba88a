// Stand-in for the game's net.minecraft.client.renderer.texture.OverlayTexture (not served by any registry).
package net.minecraft.client.renderer.texture;

/** Packed overlay coordinates: u in the low 16 bits, v in the high 16. */
public final class OverlayTexture {
    /** u 0 (no white flash), v 10 (no red hurt tint). */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {
    }
}
