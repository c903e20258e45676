// Stand-in for the host class OverlayTexture (Minecraft 1.20.1).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** NO_OVERLAY, packed as u 0, v 10. */
    public static final int f_118083_ = 10 << 16;

    private OverlayTexture() {
    }
}
