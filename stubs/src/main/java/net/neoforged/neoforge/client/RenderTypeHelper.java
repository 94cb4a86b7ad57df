// Stand-in for the host's net.neoforged.neoforge.client.RenderTypeHelper: holds only what the mod uses.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;

public final class RenderTypeHelper {
    private RenderTypeHelper() {
    }

    /** The type a block drawn outside its chunk (a moving block) uses: translucent ones get the moving-block variant. */
    public static RenderType getMovingBlockRenderType(RenderType chunkRenderType) {
        return chunkRenderType == RenderType.translucent() ? RenderType.translucentMovingBlock() : chunkRenderType;
    }
}
