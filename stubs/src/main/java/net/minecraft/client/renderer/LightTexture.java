// Stand-in for the host's net.minecraft.client.renderer.LightTexture: holds only what the mod uses.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 0x00F000F0;

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }
}
